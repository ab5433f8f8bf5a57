/*
 * Models one block of an item's body and persists it along with its image metadata and embeds. The
 * owning item sets the item id and position before calling save. save upserts the row in
 * editorial::contentObject keyed by those two values and saves the optional meta under this
 * block's href. It then writes one embed row and one image-metadata row for each embed entry.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import android.content.ContentValues;

import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PMEditorialContentObject 
{
	/*
	 * 	Table name:: editorial::contentObject
	 * 
	 *		id
	 *		i itemid
	 * 	i ordinal
	 * 	a href
	 *		a type
	 *		a data
	 *		a meta
	 *		a embed
	 */
	
	private String _href;
	private String _type;
	private String _data;
	private PMImageMeta _meta;
	/**
	 * Maps each embed id to an object that is read as holding an href string and a meta map of
	 * strings.
	 */
	private Map<String,Map<String,?>> _embed;
	/**
	 * Id of the owning item; together with _ordinal it forms the key used by every update in this
	 * class.
	 */
	private String _itemId;
	private int _ordinal;
    
    public void setItemId(String itemId)
    {
    	this._itemId = itemId;
    }
    
    public String getItemId()
    {
    	return this._itemId;
    }
    
    public void setOrdinal(int ordinal)
    {
    	this._ordinal = ordinal;
    }
    
    public int getOrdinal()
    {
    	return this._ordinal;
    }
    
    public void setType(String type) 
    {
        this._type = type;
    }
    
    public String getType()
    {
    	return this._type;
    }
    
    public void setData(String data) {
        this._data = data;
    }

    public void setHref(String href) 
    {
        this._href = href;
    }

    public void setMeta(PMImageMeta meta) 
    {
        this._meta = meta;
    }

    public void setEmbed(Map<String,Map<String,?>> embed) {
        this._embed = embed;
    }

    public String getData()
    {
    	return _data;
    }

    public String getHref()
    {
    	return _href;
    }
    public PMImageMeta getMeta()
    {
    	return _meta;
    }

    public Map<String,Map<String,?>> getEmbed()
    {
    	return _embed;
    }

    
    /**
     * setItemId and setOrdinal must be called first; otherwise _ordinal defaults to 0.
     */
    public void save() throws Exception
    {
    	PMDatabaseAdapter _db = PolarEditorialEngine.getInstance().getDBAdapter();

		// On a negative insert result the existing row is updated instead, matched by item id and
		// ordinal as strings; for example, the third block of item a1 matches itemId = a1 AND
		// ordinal = 3.
		if(_db.insert("editorial::contentObject", this.toValues()) < 0)
			_db.update("editorial::contentObject", this.toValues(), "itemId = ? AND ordinal = ?", new String[]{_itemId,Integer.toString(_ordinal)});
		
		if(_meta != null)
		{
			// The meta's href is overwritten with this block's href before saving, which ties the
			// image metadata to the block.
			_meta.setHref(_href);
			_meta.save();
		}
		
		if(_embed != null)
		{
			saveEmbed();
		}
    }
    
    private void saveEmbed() throws Exception
    {	
    	Set<String> keys = _embed.keySet();
    	
    	PMDatabaseAdapter _db = PolarEditorialEngine.getInstance().getDBAdapter();
    	
    	for(String key: keys)
    	{
    		// Each embed yields two upserts: a link row keyed by item id, ordinal and embed id,
    		// and an imageMeta row keyed by the embed's href.
    		Map<String,?> embedObject = _embed.get(key);
    		ContentValues embedValues = new ContentValues();
    		embedValues.put("itemId", _itemId);
    		embedValues.put("ordinal", _ordinal);
    		embedValues.put("embedId",key);
    		String href = (String)embedObject.get("href");
    		embedValues.put("href", href);
    		
    		if(_db.insert("editorial::embed", embedValues) < 0)
    			_db.update("editorial::embed", embedValues, "itemId = ? AND ordinal = ? AND embedId = ?", new String[]{_itemId,Integer.toString(_ordinal),key});
    	
    		ContentValues embedImageValues = new ContentValues();
    		embedImageValues.put("href",href);
    		LinkedHashMap<String,String> meta = (LinkedHashMap<String,String>) embedObject.get("meta");
    		String title = meta.get("title");
    		String caption = meta.get("caption");
    		String attribution = meta.get("attribution");
    		
    		// A missing title, caption or attribution is left out of the values rather than stored
    		// as null.
    		if(title != null) embedImageValues.put("title",title);
    		if(caption != null) embedImageValues.put("caption",caption);
    		if(attribution != null) embedImageValues.put("attribution", attribution);
    		
    		if(_db.insert("editorial::imageMeta", embedImageValues) < 0)
    			_db.update("editorial::imageMeta", embedImageValues, "href = ?", new String[]{href});
    	}
    }
    
    public ContentValues toValues()
    {
    	ContentValues values = new ContentValues();
    	
    	values.put("itemId",_itemId);
    	values.put("ordinal",_ordinal);
    	if(_href != null) values.put("href",_href);
    	if(_type != null) values.put("type",_type);
    	if(_data != null) values.put("data",_data);

    	return values;
    }
}
