/*
 * Models one editorial video entry, filled either through its setters or from a parsed map by
 * buildFromTable, and persisted by save into the editorial engine's database adapter. toValues
 * turns the fields into column values, and save writes them first to the video table, then writes
 * the thumbnail and one row per right. Each write tries an insert and, on a negative result, falls
 * back to an update keyed on href or on item id plus right. The ut and pubDate fields must hold
 * dates before toValues or save runs.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import android.content.ContentValues;
import android.content.Context;

import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.ArrayList;
import java.util.Map;

import org.restlet.engine.util.InternetDateFormat;

/**
 * The implementation of an editorial video item
 *
 */
public class PMEditorialVideoItem implements EditorialItem {

	private InternetDateFormat _ut;
	private InternetDateFormat _pubDate;
	private String _id;
	private String _type;
	private String _title;
	private String _href;
	private String _mediaHref;
	private ArrayList<String> _rights;
	private String _summary;
	private String _link;
	private PMImageMeta  _thumb;
	/**
	 * Written to the ordinal column; it stays 0 unless setOrdinal is called.
	 */
	private int _contentItemOrdinal;
	/**
	 * The value -1 marks the length as unknown. toValues leaves the length column out while it
	 * holds -1, and buildFromTable keeps it when the map has no length.
	 */
	private int _length = -1;
	/**
	 * Nothing in this class sets it, so a save leaves the stored read state as it is.
	 */
	private Integer _read;

	public void setPubDate(String pubDate) {
		// Set pub_date
		_pubDate = new InternetDateFormat(pubDate);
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

	public void setUt(String _utStr) {
		this._ut = new InternetDateFormat(_utStr);
	}

	public void setMediaHref(String mediaHref){
		this._mediaHref = mediaHref;
	}

	public InternetDateFormat getPubDate() {
		return _pubDate;
	}

	public InternetDateFormat getUt() {
		return _ut;
	}

	public String getId() {
		return _id;
	}

	public String getType() {
		return _type;
	}

	public String getTitle() {
		return _title;
	}

	@Override
	public String getHref() {
		return _href;
	}
	
	public String getMediaHref() {
		return _mediaHref;
	}

	public void setLink(String link) {
		this._link = link;
	}

	public void setThumb(PMImageMeta Thumb) {
		this._thumb = Thumb;
	}

	public void setSummary(String summary) {
		this._summary = summary;
	}

	public void setLength(int _length) {
		this._length = _length;
	}

	public void setRights(ArrayList<String> _rights) {
		this._rights = _rights;
	}

	public ArrayList<String> getRights() {
		return _rights;
	}

	public String getSummary() {
		return _summary;
	}

	public int getLength() {
		return _length;
	}

	public String getLink() {
		return _link;
	}

	public PMImageMeta getThumb() {
		return _thumb;
	}

	@Override
	public void setOrdinal(int ordinalPlace) {
		_contentItemOrdinal = ordinalPlace;
	}

	@Override
	public void buildFromTable(Map<String, ?> content) {
		this._id = (String)content.get("id"); 
		this._ut = new InternetDateFormat((String)content.get("ut"));
		this._type = (String)content.get("type");
		this._title = (String)content.get("title");
		this._pubDate = new InternetDateFormat((String)content.get("pubDate"));
		this._href = (String)content.get("href");
		this._mediaHref = (String)content.get("mediaHref");
		// Only summary, length and link are guarded. A map without them keeps the values already
		// held, while id, type, title, href and mediaHref are overwritten even when absent.
		if(content.get("summary") != null)
			this._summary = (String)content.get("summary");
		if(content.get("length") != null)
			this._length = (Integer)content.get("length");
		if(content.get("link") != null)
			this._link = (String)content.get("link");
		// The thumbnail arrives as a nested map and becomes a new PMImageMeta only when present;
		// otherwise any earlier thumbnail stays.
		Map<String,?> thumb_table = (Map<String,?>)content.get("thumb");
		if(thumb_table != null) {
			this._thumb = new PMImageMeta();
			this._thumb.buildFromTable((Map<String,String>)thumb_table);
		}
	}

	@Override
	public void save(Context context) throws Exception {
		// Insert Video
		PMDatabaseAdapter _db = PolarEditorialEngine.getInstance().getDBAdapter();
		// Insert reports failure with a negative row id, and the same values are then written as
		// an update to the row whose href matches, so href serves as this item's key.
		long result = _db.insert("editorial::video", this.toValues());
		if (result < 0) {
			// probably already exists, so should update values
			_db.update("editorial::video", 
					this.toValues(), 
					"href = ?", 
					new String[]{this._href});
		} 

		// The thumbnail gets its own row, and the video row refers to it only through the thumb
		// column, which holds the thumbnail's href.
		if (_thumb != null) {
			_thumb.save();
		}
		
		// Insert rights
		if (this._rights != null) {
			// Each right is inserted separately. On failure the update matches only this right's row
			// of the item.
			for (String right : this._rights) {
				ContentValues v = new ContentValues();
				v.put("itemId", _id);
				v.put("videoRight", right);
				result = _db.insert("editorial::videoRights", v);
				if (result < 0) {
					// probably already exists, so should update values
					_db.update("editorial::videoRights", v, "itemId = ? AND videoRight = ?", new String[]{this._id, right});
				} 
			}
		}
	}

	/**
	 * Transform this video item to ContentValues
	 * @return the column values of this item
	 */
	public ContentValues toValues() {
		ContentValues v = new ContentValues();
		v.put("_id", this._id);
		// ut and pubDate are dereferenced here without a check, so both must be set, by setter or
		// buildFromTable, before toValues or save.
		v.put("ut", this._ut.toString());
		v.put("type", this._type);
		v.put("title", this._title);
		v.put("pubDate", this._pubDate.toString());
		v.put("href", this._href);
		v.put("mediaHref", this._mediaHref);
		v.put("ordinal", this._contentItemOrdinal);
		if (this._read != null)
			v.put("read", this._read);
		if (this._summary != null)
			v.put("summary", this._summary);
		if (this._link != null)
			v.put("link", this._link);
		if (this._thumb != null)
			v.put("thumb", this._thumb.getHref());
		if (this._length != -1)
			v.put("length", Integer.toString(this._length));
		return v;
	}

}
