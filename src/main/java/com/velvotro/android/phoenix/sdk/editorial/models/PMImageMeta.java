/*
 * Holds an image's id, href, title, caption and attribution, filled by setters or from a string
 * map. It writes them as one imageMeta row through the editorial engine's database adapter. save
 * tries an insert and, on a negative result, updates the row with the same href instead.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import android.content.ContentValues;

import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.Map;

/**
 * Image metadata implementation
 *
 */
public class PMImageMeta {
	private String _id;
	private String _href;
	private String _title;
	private String _caption;
	private String _attribution;

	public void setHref(String href) {
		_href = href;
	}
	
	public String getHref() {
		return _href;
	}

	public void setId(String id) {
		_id = id;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setCaption(String caption) {
		_caption = caption;
	}

	public void setAttribution(String attribution) {
		_attribution = attribution;
	}

	public String getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public String getCaption() {
		return _caption;
	}

	public String getAttribution() {
		return _attribution;
	}

	public void buildFromTable(Map<String, String> content) {
		this._id = content.get("_id");
		this._href = content.get("href"); 
		this._title = content.get("title");
		this._caption = content.get("caption");
		this._attribution = content.get("attribution");
	}
	
	public boolean save() {
		// Insert Thumb
		PMDatabaseAdapter _db = PolarEditorialEngine.getInstance().getDBAdapter();
		long result = _db.insert("editorial::imageMeta", this.toValues());
		if (result < 0) {
			// probably already exists, so should update values
			_db.update("editorial::imageMeta", 
					this.toValues(), 
					"href = ?", 
					new String[]{this._href});
		} 
		// The result is true on every path, whether the insert or the fallback update ran.
		return true;
	}
	
	/**
	 * href is written even when null, while the other columns are added only when set. An update
	 * from a partly filled object therefore leaves those other columns unchanged.
	 */
	public ContentValues toValues() {
		ContentValues v = new ContentValues();
		v.put("href", this._href);
		if (this._title != null)
			v.put("title", this._title);
		if (this._caption != null)
			v.put("caption", this._caption);
		if (this._attribution != null)
			v.put("attribution", this._attribution);
		if (this._id != null)
			v.put("_id", this._id);
		return v;
	}
}
