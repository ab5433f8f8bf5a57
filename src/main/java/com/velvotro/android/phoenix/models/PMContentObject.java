package com.velvotro.android.phoenix.models;

import android.content.Context;
import android.database.Cursor;

import java.util.Hashtable;

import org.jsoup.nodes.Document;

/**
 *         PMContentObject is a wrapper for an element in an GRID entries content array within Polar's atom feed.
 *         A PMContentObject consisted of 3 basic attributes: Type, Data, and Href.
 *         
 *         ** Type is an identifier for the application to identify the content.
 *         ** Data is a non-standardized field that generally returns short text string or in the case of embedded articles an HTML string.
 * 	              This data field should never be mistaken for a primary driver of functionality within the application.  However, the
 *                data field does need to be passed along to the view control. 
 *         ** Href is a URL  
 */
public class PMContentObject 
{
	private String _type;	//media type of the content
	private String _data;	//Data buffer of the data
	private String _href;	//Where to find the URL if linked as content is not part of Atom feed
	private String _itemId;
	private int _ordinal;
    private Document _parsedDOM = null;
	private Hashtable<String, PMEmbed> _embed;
	private PMImage _meta;
    /**
     * Reads the current row only and does not advance the cursor. An ordinal stored as NULL reads
     * as 0.
     */
    public PMContentObject(Cursor objectProperties)
    {
        int itemIdIndex = objectProperties.getColumnIndex("itemId");
    	int typeIndex = objectProperties.getColumnIndex("type");
        int dataIndex = objectProperties.getColumnIndex("data");
        int ordinalIndex = objectProperties.getColumnIndex("ordinal");
        int hrefIndex = objectProperties.getColumnIndex("href");

        _type = objectProperties.getString(typeIndex);
        _data = objectProperties.getString(dataIndex);
        _href = objectProperties.getString(hrefIndex);
        _itemId = objectProperties.getString(itemIdIndex);
        _ordinal = objectProperties.getInt(ordinalIndex);
    }
    
    /**
     * getItemId returns the itemId for this content object.
     * 
     * @return The object's itemId.
     */
    public String getItemId()  {
    	return _itemId;
    }
    
    /**
     * getOrdinal returns the ordinal for the current content object
     * in the article.
     * 
     * @return The object's ordinal.
     */
    public int getOrdinal() {
    	return _ordinal;
    }
    
    /**
     * getParsedDOM returns the parsed DOM for html content objects.
     * 
     * @return The parsed DOM for html content objects.
     */
    public Document getParsedDOM() {
    	return _parsedDOM;
    }
    
    /**
     * getType returns the type of the object's data.
     * For example, if the data is html, then the type='html'.
     * 
     * @return The type for this content object.
     */
    public String getType()  {
    	return _type;
    }
    
    /**
     * getData returns the data element of the content
     * object.
     * 
     * @return The data for the object.  
     */
    public String getData() {
    	return _data;
    }
    
    /**
     * getHref returns the URL for this object.
     * 
     * @return The href for the object.
     */
    public String getHref() {
    	return _href;
    }
    
    public PMImage getMeta() {
    	return _meta;
    }
    
    /**
     * Keyed by embed id. Null until setEmbed has run, and returned as the live table.
     */
    public Hashtable<String, PMEmbed> getEmbed() {
    	return _embed;
    }
    
    /**
     * Walks getCount rows from the current position. Embeds that share an id overwrite each other,
     * so the last row wins. A null embed id makes Hashtable.put throw.
     */
    public void setEmbed(Context context, Cursor embedObjects)
    {
    	_embed = new Hashtable<String, PMEmbed>();
    	for (int i=0; i<embedObjects.getCount(); i++)
    	{
    		PMEmbed embed = new PMEmbed(context, embedObjects);
    		_embed.put(embed.getEmbedId(), embed);
    		embedObjects.moveToNext();
    	}
    }
    
	/**
	 * The metadata comes from the cursor's current row. Closing the cursor is left to the caller.
	 */
	public void setImage(Cursor imageObject) 
	{
		_meta = new PMImage(imageObject);
	}
	
	public void setParsedDOM(Document DOM)
	{
		_parsedDOM = DOM;
	}
}
