/*
 * Models one article entry and writes it to the editorial database. The section task fills it from
 * a parsed JSON map with buildFromTable, sets its feed position, and then calls save. save upserts
 * the article row keyed by href, then saves the thumbnail, the primary image and the content
 * objects. toValues turns the fields into the column values for that row and stores images only as
 * href references.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import android.content.ContentValues;
import android.content.Context;

import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.ArrayList;
import java.util.Map;

import org.restlet.engine.util.InternetDateFormat;

public class PMEditorialArticleItem implements EditorialItem
{
	private InternetDateFormat _pubDate;
    private String _id;
    private String _type;
    private String _title;
    private String _summary;
    private String _href;
    private String _link;
    private String _author;
    private InternetDateFormat _ut;
    /**
     * Boxed so that toValues can tell an unset ordinal from zero and leave the column out.
     */
    private Integer _contentItemOrdinal;
    private Integer _read;
    /**
     * Filled only through setContent; buildFromTable leaves it untouched.
     */
    private ArrayList<PMEditorialContentObject> _contentObjects;
    private PMImageMeta _thumb;
    private PMImageMeta _primaryImage;
    
    // Table name:: editorial::article
    
    /*
     *	+ id: string (i)
     *	+ ut: dateTime (i)
     * +	a type: string
     * +	a title: string
     * +	a summary: string
     * +	a pubDate: dateTime (i)
     *  + r href: string 
     * + ordinal: integer
     * +	w read: integer
     * +  a link: string
     * +  a author: string
     *	contentObject: []
     *	thumb: mediaObject
     *	primaryImage: mediaObject
     */

    public void setPubDate(String pubDate) 
    {
        // Dates are kept as InternetDateFormat objects and written back through toString in
        // toValues.
        this._pubDate = new InternetDateFormat(pubDate);
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setType(String type) {
        this._type = type;
    }

    public void setTitle(String title) {
        this._title = title;
    }
    
    public void setSummary(String summary) {
        this._summary = summary;
    }
    
    public void setHref(String href) {
        this._href = href;
    }

    public void setUt(String ut) {
        this._ut = new InternetDateFormat(ut);
    }
    
    public void setContent(ArrayList<PMEditorialContentObject> contentObjects)
    {
    	_contentObjects = contentObjects;
    }

    public InternetDateFormat getPubDate() 
    {
        return _pubDate;
    }

    public InternetDateFormat getUt() {
        return _ut;
    }

    public String getId() 
    {
        return _id;
    }

    public String getType() 
    {
        return _type;
    }

    public String getTitle() 
    {
        return _title;
    }
    
    public String getSummary()
    {
    	return _summary;
    }
    
    public String getHref()
    {
    	return _href;
    }

    public ArrayList<PMEditorialContentObject> getContent()
    {
    	return _contentObjects;
    }
    
    public void setAuthor(String author)
    {
    	_author = author;
    }
    
    public void setLink(String link)
    {
    	_link = link;
    }
    
    public void setThumb(PMImageMeta thumbnail)
    {
    	_thumb = thumbnail;
    }
    
    public void setPrimaryImage(PMImageMeta primaryImage)
    {
    	_primaryImage = primaryImage;
    }

    public String getLink()
    {
    	return _link;
    }
    
    public String getAuthor()
    {
    	return _author;
    }
    
    public PMImageMeta getPrimaryImage()
    {
    	return _primaryImage;
    }
    
    public PMImageMeta getThumb()
    {
    	return _thumb;
    }
    
    @Override
    public void setOrdinal(int contentItemOrdinal) 
    {
    	_contentItemOrdinal = contentItemOrdinal;
    }
    
    /**
     * Each field is read from its JSON key and cast to String; a key absent from the map leaves
     * that field null, and link and author are then omitted by toValues.
     */
    public void buildFromTable(Map<String,?> content)
    {
    	_id = (String) content.get("id");
		_ut = new InternetDateFormat((String) content.get("ut"));
		_type = (String) content.get("type");
		_title = (String) content.get("title");
		_summary = (String) content.get("summary");
		_pubDate = new InternetDateFormat((String) content.get("pubDate"));
		_href = (String) content.get("href");
		_link = (String) content.get("link");
		_author = (String) content.get("author");
		
		// After parsing basic information, parse media-objects.
		Map<String,String> thumbTable = (Map<String,String>) content.get("thumb");
		// Without a thumb entry, _thumb keeps its previous value, so a freshly built item writes
		// no thumb column.
		if(thumbTable != null)
		{
			_thumb = new PMImageMeta();
			_thumb.buildFromTable(thumbTable);
		}
		
		// Content objects are not built from the table here.
    }
    
    @Override
    public void save(Context context) throws Exception
    {
    	// The database is reached through the engine singleton rather than the context argument,
    	// so initialize must have run first.
    	PMDatabaseAdapter _db = PolarEditorialEngine.getInstance().getDBAdapter();
    	
		// A negative insert result is taken to mean the row already exists, so the same values,
		// built again by toValues, are written over it by href.
		if(_db.insert("editorial::article", this.toValues()) < 0)
			_db.update("editorial::article", this.toValues(), "href = ?", new String[]{_href});
		
		// Save generated thumb and metadata.
    	if(_thumb != null)
    	{
    		_thumb.save();
    	}
    	
    	// Save generated primary image and metadata.
    	if(_primaryImage != null)
    	{
    		_primaryImage.save();
    	}
    	
    	// Save content objects in order, numbering them from 1.
    	if(_contentObjects != null)
    	{
    		// Rows are addressed as (article id, 1), (article id, 2) and so on, which is also how
    		// the content object's update clause finds them; this numbering is separate from the
    		// item's zero-based feed ordinal.
    		int ordinal = 1;
    		for(PMEditorialContentObject itemObj: _contentObjects)
    		{
    			itemObj.setOrdinal(ordinal);
    			itemObj.setItemId(_id);
    			itemObj.save();
    			ordinal++;
    		}
    	}
    }

    public ContentValues toValues()
    {
    	ContentValues values = new ContentValues();
    	
    	// Base admin fields.
    	values.put("_id", _id);
    	// _ut and _pubDate are dereferenced here, so both must be set; buildFromTable always
    	// assigns them.
    	values.put("ut", _ut.toString());
    	
    	// Base item fields, required for all items.
    	values.put("type", _type);
    	values.put("title", _title);
    	values.put("summary", _summary);
    	values.put("pubDate", _pubDate.toString());
    	values.put("href", _href);
    	
    	// Only added if an ordinal was set.
    	if(_contentItemOrdinal != null)
    		values.put("ordinal", _contentItemOrdinal);
    	
    	// Only set if item is a read item.
    	if(_read != null)
    		values.put("read", _read);
    	
    	// Link and author are optional and are left out when null rather than written as null.
    	if(_link != null)
    		values.put("link", _link);
    	
    	if(_author != null)
    		values.put("author", _author);
    	
    	// Generate thumb references.
    	if(_thumb != null)
    		values.put("thumb", _thumb.getHref());
    	
    	// Generate primary image references.
    	if(_primaryImage != null)
    		values.put("primaryImage", _primaryImage.getHref());
    	
    	return values;
    }
}
