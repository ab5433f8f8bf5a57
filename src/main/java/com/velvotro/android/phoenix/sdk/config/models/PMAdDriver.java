/*
 * Builds an ad-driver record from the row a database cursor currently points at, reading each
 * column by name. When the row's hasKeywords value is 1 it runs a second query through the
 * engine's database adapter to load that driver's keywords, which needs PolarConfigEngine to be
 * initialized. getFullAdUrl turns type, site and zone into an ad request URL for one type, returns
 * an empty string for "GoogleAdDriver", and throws for any other type.
 */
package com.velvotro.android.phoenix.sdk.config.models;

import android.content.Context;
import android.database.Cursor;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class PMAdDriver
{
	private Integer _driverId;
	private String _type;
	private String _name;
	private String _location;
	private String _sectionId;
	private String _adUnitId;
	private String _zone;
	private String _site;
	private String _key;
	
	/**
	 * True only when the hasKeywords column holds exactly 1.
	 */
	private boolean _hasKeywords = false;
	/**
	 * Stays null when the driver has no keywords, so getKeywords can return null rather than an
	 * empty list.
	 */
	private List<String> _keywords;
	
	/**
	 * The caller positions the cursor and keeps ownership; it is read but not moved or closed
	 * here.
	 */
	public PMAdDriver(Context context, Cursor cursor) {
		
		int driverIdIndex = cursor.getColumnIndex("_id");
		int typeIndex = cursor.getColumnIndex("type");
		int adUnitIndex = cursor.getColumnIndex("adUnitId");
		int zoneIndex = cursor.getColumnIndex("zone");
		int siteIndex = cursor.getColumnIndex("site");
		int nameIndex = cursor.getColumnIndex("name");
		int keyIndex = cursor.getColumnIndex("key");
		int locationIndex = cursor.getColumnIndex("location");
		int sectionIdIndex = cursor.getColumnIndex("sectionId");
		int hasKeywordsIndex = cursor.getColumnIndex("hasKeywords");
		
		_driverId = cursor.getInt(driverIdIndex);
		_type = cursor.getString(typeIndex);
		_name = cursor.getString(nameIndex);
		_location = cursor.getString(locationIndex);
		_sectionId = cursor.getString(sectionIdIndex);
		_adUnitId = cursor.getString(adUnitIndex);
		_zone = cursor.getString(zoneIndex);
		_site = cursor.getString(siteIndex);
		_hasKeywords = (cursor.getInt(hasKeywordsIndex)==1) ? true : false;
		_key = cursor.getString(keyIndex);

		
		if(_hasKeywords)
		{
			_keywords = new ArrayList<String>();
			// The driver id is the only query argument; driver 7 passes {"7"}.
			Cursor keywordsCursor = PolarConfigEngine.getInstance().getDBAdapter().query(context.getString(R.sqlquery.ConfigKeywordsForDriver), new String[]{_driverId.toString()});
			if(keywordsCursor != null)
			{
				int keywordIndex = keywordsCursor.getColumnIndex("keyword");
				// Reads one keyword per row for getCount rows, advancing after each read, then
				// closes the cursor it opened; a null cursor leaves the list empty.
				for(int i=0; i<keywordsCursor.getCount(); i++) {
					String keyword = keywordsCursor.getString(keywordIndex);
					_keywords.add(keyword);
					keywordsCursor.moveToNext();
				}
				keywordsCursor.close();
			}
		}
	}
	
	public Integer getDriverId()
	{
		return _driverId;
	}
	
	public String getSectionId()
	{
		return _sectionId;
	}
	
	public String getLocation()
	{
		return _location;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getType() {
		return _type;
	}
	
	public String getSite() {
		return _site;
	}
	
	public String getZone() {
		return _zone;
	}
	
	public String getAdUnitId() {
		return _adUnitId;
	}
	
	public List<String> getKeywords() {
		return _keywords;
	}
	
	public String getKey() {
		return _key;
	}
	
	public String getFullAdUrl() throws NotImplementedException
	{
		StringBuffer adUrl = new StringBuffer();
		// A null type throws NullPointerException here.
		if(_type.equals("MOceanAdDriver"))
		{
			// Site and zone are appended as stored, and the URL ends with "ua=" carrying no value.
			adUrl.append("http://ads.mocean.mobi/ad?site=");adUrl.append(_site);adUrl.append("&zone=");adUrl.append(_zone);adUrl.append("&adstype=2&key=3&count=1&ua=");
		}
		else if(_type.equals("GoogleAdDriver"))
		{
			
		}
		else
		{
			// The message names the config version, not the unsupported type.
			throw new NotImplementedException("Ad driver type is currently not supported for " + PMConfigConstants.CONFIG_VERSION);
		}
		return adUrl.toString();
	}
	
	@Override
	public String toString() {
		// Falls back to "sectionId:location" when there is no name, for example "12:top".
		return (_name == null) ? _sectionId + ":" + _location : _name;
	}
}
