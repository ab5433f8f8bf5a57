/*
 * Models one gallery entry and writes it to the editorial database, following the same steps as
 * the article model but without a primary image. The section task fills it with buildFromTable,
 * sets its feed position, and calls save. save upserts the gallery row by href, saves the
 * thumbnail, then numbers the content objects and saves them under the gallery id. toValues builds
 * the row's column values, writing summary, author, link and thumb only when present.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import android.content.ContentValues;
import android.content.Context;

import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.ArrayList;
import java.util.Map;

import org.restlet.engine.util.InternetDateFormat;

public class PMEditorialGalleryItem implements EditorialItem
{
	private InternetDateFormat _pubDate;
    private String _id;
    private String _type;
    private String _title;
    private String _href;
    private String _link;
    private String _author;
    private String _summary;
    private InternetDateFormat _ut;
    /**
     * A plain int, so toValues always writes an ordinal, 0 if setOrdinal was never called, unlike
     * the article model's boxed field.
     */
    private int _contentItemOrdinal;
    private Integer _read;
    /**
     * Filled only through setContent; buildFromTable does not touch it.
     */
    private ArrayList<PMEditorialContentObject> _contentObjects;
    private PMImageMeta _thumb;
    
    // Table name:: editorial::gallery
    
    /*
     *	+ id: string (i)
     *	+ ut: dateTime (i)
     * +	a type: string
     * +	a title: string
     * +	a pubDate: dateTime (i)
     *  + r href: string 
     * +  a link: string
     * +  a author: string
     *	contentObject: []
     *	thumb: mediaObject
     */

    public void setPubDate(String pubDate) 
    {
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
    
    public void setSummary(String summary)
    {
    	_summary = summary;
    }
    
    public String getSummary()
    {
    	return _summary;
    }
    
    public String getLink()
    {
    	return _link;
    }
    
    public String getAuthor()
    {
    	return _author;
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
     * that field null.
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
		// Without a thumb entry, no PMImageMeta is built and a freshly built item writes no thumb
		// column.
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
    	// The adapter comes from the engine singleton, so initialize must have run first.
    	PMDatabaseAdapter _db = PolarEditorialEngine.getInstance().getDBAdapter();
    	
		// A negative insert result is treated as an existing row, which is then overwritten by
		// href with a freshly built set of values.
		if(_db.insert("editorial::gallery", this.toValues()) < 0)
			_db.update("editorial::gallery", this.toValues(), "href = ?", new String[]{_href});
		
		// Save generated thumb and metadata.
    	if(_thumb != null)
    	{
    		_thumb.save();
    	}
    	
    	// Save content objects in order, numbering them from 1.
    	if(_contentObjects != null)
    	{
    		// Content rows are addressed by (gallery id, position); for example, the second object
    		// becomes (id, 2), which matches the update clause in PMEditorialContentObject.save.
    		int ordinal = 1;
    		for(PMEditorialContentObject contentObj: _contentObjects)
    		{
    			contentObj.setItemId(_id);
    			contentObj.setOrdinal(ordinal);
    			contentObj.save();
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
    	values.put("pubDate", _pubDate.toString());
    	values.put("href", _href);
    	
    	values.put("ordinal", _contentItemOrdinal);
    	
    	// Only set if item is a read item.
    	if(_read != null)
    		values.put("read", _read);
    	
    	// Summary is optional for galleries, whereas the article model always writes it.
    	if(_summary != null)
    		values.put("summary", _summary);
    	
    	if(_author != null)
    		values.put("author", _author);
    	
    	if(_link != null)
    		values.put("link", _link);
    	
    	// Generate thumb references.
    	if(_thumb != null)
    		values.put("thumb", _thumb.getHref());
    	
    	return values;
    }
}
