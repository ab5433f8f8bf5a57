package com.velvotro.android.phoenix.models;

import android.content.Context;
import android.database.Cursor;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.restlet.engine.util.InternetDateFormat;

/**
 * PMArticle is a wrapper for Polar's atom feed <entry> element.
 * An Article represents a container for articles from the atom feed.
 */
public class PMArticle 
{
	private String _id;		            // The id of the article (uri)
	private String _type;		        // The media type of the content
	private String _title;	            // The title of the article.
	private String _summary;	        // The summary of the article is the short main point of article.
	private InternetDateFormat _ut;	    // The last modified date of the article.
	private String _link;		        // The link attribute is a pointer to a graphical web representation of the entry forming the feed.  The URL is of arbitrary size.  Origin article.  (eg, Associated Press).
	private String _href;		        // The URL should always point to a graphical web representation of the entry.  The URL is of arbitrary size.
	private String _author;		        // The author is an arbitrary optional string.
	private InternetDateFormat _pubDate;// The published Date is a typical HTTP formatted date to identify the date and time the article was publish
	private ArrayList<PMContentObject> _contentObjects = null;  // Pointer to any content art that is embedded with the article.

    private PMImage _thumb;
    private PMImage _primaryImage;
    /**
     * Reads one row from a cursor that the caller has already positioned. The cursor is never
     * moved or closed here. Content, thumb and primary image stay null until their setters are
     * called.
     */
    public PMArticle(Cursor articleProperties)
    {
    	int idIndex = articleProperties.getColumnIndex("_id");
        int typeIndex = articleProperties.getColumnIndex("type");
        int titleIndex = articleProperties.getColumnIndex("title");
        int summaryIndex = articleProperties.getColumnIndex("summary");
        int authorIndex = articleProperties.getColumnIndex("author");
        int linkIndex = articleProperties.getColumnIndex("link");
        int hrefIndex = articleProperties.getColumnIndex("href");
        int pubdateIndex = articleProperties.getColumnIndex("pubDate");
        int utIndex = articleProperties.getColumnIndex("ut");

        // A column missing from the cursor gives index -1, and the getString call then fails.
        // Every column named above must be present in the query.
        _id = articleProperties.getString(idIndex);
        _type = articleProperties.getString(typeIndex);
        _title = articleProperties.getString(titleIndex);
        _summary = articleProperties.getString(summaryIndex);
        _href = articleProperties.getString(hrefIndex);
        
		// Dates are wrapped only when present, so getPubDate and getUt return null for a NULL
		// column.
		String tempVal = articleProperties.getString(pubdateIndex);
        if (tempVal != null)
            _pubDate = new InternetDateFormat(tempVal);

        tempVal = articleProperties.getString(utIndex);
        if (tempVal != null)
            _ut = new InternetDateFormat(tempVal);

        _author = articleProperties.getString(authorIndex);
        _link = articleProperties.getString(linkIndex);
    }

    /**
     * getPubDate returns the publication date of the article.
     * This article property is from the pubDate element
     *
     * @return The pubDate of the article.
     */
    public InternetDateFormat getPubDate() {
        return _pubDate;
    }

    /**
     * getUt returns the ut date of the article.
     * This article property is from the ut element.
     *
     * @return The ut date of the article.
     */
    public InternetDateFormat getUt() {
        return _ut;
    }

    /**
     * getId returns the unique id of the article.
     * This article property is from the id element.
     *
     * @return The id of the article.
     */
    public String getId() {
    	return _id;
    }

    /**
     * getType returns the type of the article.
     * This article property is from the type element.
     *
     * @return The type of the article.
     */
    public String getType() {
    	return _type;
    }

    /**
     * getTitle returns the title of the article.
     * This article property is from the title element.
     *
     * @return The title of the article.
     */
    public String getTitle() {
    	return _title;
    }

    /**
     * getSummary returns the summary of the article.
     * This article property is from the summary element.
     *
     * @return The summary of the article.
     */
    public String getSummary() {
    	return _summary;
    }

    /**
     * getHref returns the href of the article.
     * This article property is from the href element.
     *
     * @return The href of the article.
     */
    public String getHref() {
    	return _href;
    }

    /**
     * getContent returns the content of the article.
     * This article property is from the content elements
     * in the article.
     *
     * @return The content of the article.
     */
    public ArrayList<PMContentObject> getContent() {
    	// Returns null until setContents has run. After that it is the live list, not a copy.
    	return _contentObjects;
    }

    /**
     * getLink returns the link of the article.
     * This article property is from the link element.
     *
     * @return The link of the article.
     */
    public String getLink() {
    	return _link;
    }

    /**
     * getAuthor returns the author of the article.
     * This article property is from the author element.
     *
     * @return The author of the article.
     */
    public String getAuthor() {
    	return _author;
    }
    
    /**
     * getPrimaryImage returns the head image for the article.
     * This article property is from the <image /> element.
     *
     * @return The image object for this article.
     */
    public PMImage getPrimaryImage() {
    	return _primaryImage;
    }
    
    /**
     * getThumb returns a thumbnail representation for the article.
     * This is the image referenced by the <thumb /> element.
     *
     * @return A PMImage for the thumb
     */
    public PMImage getThumb() {
    	return _thumb;
    }

    /**
     * setContents populates the contents ArrayList.
     * It should only be populated once.  The cursor
     * should contain all the contents of the article.
     *  
     * @param articleContents - The cursor for all the contents.
     */
    public void setContents(Context context, Cursor articleContents)
    {
    	int hrefIndex = articleContents.getColumnIndex("href");
    	
    	_contentObjects = new ArrayList<PMContentObject>();
    	
    	for (int i=0; i<articleContents.getCount(); i++)
    	{
    		// The href is read before the content object is built, because the image lookup below
    		// keys on this raw column.
    		String href = articleContents.getString(hrefIndex);
    		PMContentObject contentObj = new PMContentObject(articleContents);
    		// A null type throws NullPointerException here.
    		if (contentObj.getType().equals("html"))
    		{
    			// Embeds are looked up by item id plus ordinal. For example, item "a" with ordinal
    			// 2 passes the arguments {"a", "2"}.
    			Cursor embedObjects = PolarEditorialEngine.getInstance().getDBAdapter().query(context.getString(R.sqlquery.EditorialSelectAllEmbedForEmbedID), new String[]{ contentObj.getItemId(), Integer.toString(contentObj.getOrdinal()) });
    			if (embedObjects != null) {
        			contentObj.setEmbed(context, embedObjects);
        			embedObjects.close();
        			// The DOM is parsed only when the embed query returned a cursor, so
        			// getParsedDOM stays null for html without embeds.
        			contentObj.setParsedDOM(Jsoup.parse(contentObj.getData()));
    			}
    		}
    		
    		// Image metadata is looked up only for typed images that have an href. The cursor is
    		// closed as soon as the PMImage has been read from it.
    		if (href != null && contentObj.getType().equals("image"))
    		{
    			Cursor metaObject = PolarEditorialEngine.getInstance().getDBAdapter().query(context.getString(R.sqlquery.EditorialSelectImageByImageHref), new String[]{ href });
    			if (metaObject != null) {
       				contentObj.setImage(metaObject);
        			metaObject.close();
    			}

    		}
    		
    		_contentObjects.add(contentObj);
    		// Advancing comes last, so each iteration reads the row the loop started on.
    		articleContents.moveToNext();
    	}
    }

    /**
     * setThumb just creates a pmimage object for the thumb.
     * 
     * @param thumbProperties - A cursor for the thumb properties.
     */
    public void setThumb(Cursor thumbProperties)
    {
    	_thumb = new PMImage(thumbProperties);
    }
    
    /**
     * setPrimaryImage just creates a pmimage object for the primary image.
     * 
     * @param primaryImageProperties - A cursor for the primaryImage properties.
     */
    public void setPrimaryImage(Cursor primaryImageProperties)
    {
    	_primaryImage = new PMImage(primaryImageProperties);
    }
}
