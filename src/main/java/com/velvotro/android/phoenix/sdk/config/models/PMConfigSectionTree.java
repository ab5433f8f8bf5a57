/*
 * Wraps a single section subtree and re-saves it at the position that section already has in the
 * database. save looks up the stored parent and ordinal for the root section's id and hands them
 * to PMConfigSectionNode.save, so the subtree's rows are rewritten without moving the root. A
 * sitemap must have been saved first.
 */
package com.velvotro.android.phoenix.sdk.config.models;

import android.database.Cursor;

import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.LinkedHashSet;

public class PMConfigSectionTree
{
	private String _comment;
	private String _app;
	private String _deviceType;
	private String _latestClientVersion;
	private PMConfigSectionNode _section;
	
	
	public void setComment(String comment)
	{
		_comment = comment;
	}
	
	public void setApp(String app)
	{
		_app = app;
	}
	
	public void setDeviceType(String deviceType)
	{
		_deviceType = deviceType;
	}
	
	public void setLatestClientVersion(String latestClientVersion)
	{
		_latestClientVersion = latestClientVersion;
	}
	
	public void setSection(PMConfigSectionNode section)
	{
		_section = section;
	}
	
	public String getApp()
	{
		return _app;
	}
	
	public String getDeviceType()
	{
		return _deviceType;
	}
	
	public String getLatestClientVersion()
	{
		return _latestClientVersion;
	}
	
	public String getComment()
	{
		return _comment;
	}
	
	public void save() throws Exception
	{
		PMDatabaseAdapter _db = PolarConfigEngine.getInstance().getDBAdapter();
		
		// The root section's id is the only query argument; a null cursor is reported as a missing
		// section.
		Cursor cursor = _db.query("config::section", new String[]{Integer.toString(_section.getId())});
		if(cursor == null) {
			throw new Exception("PMConfigSectionTree/save: Section requested was not found in the database! Make sure a sitemap call was previously done.");
		}
		
		int parentCol = cursor.getColumnIndex("_parent");
		int ordinalCol = cursor.getColumnIndex("_ordinal");
		
		// Read from the cursor's current row before it is closed.
		int parentId = cursor.getInt(parentCol);
		int ordinal = cursor.getInt(ordinalCol);
		
		cursor.close();
		
		// Seeded with the root id; PMConfigSectionNode.save removes only descendant ids, so the
		// root id stays in the set.
		LinkedHashSet<Integer> sectionToBeUpdated = new LinkedHashSet<Integer>();
		sectionToBeUpdated.add(_section.getId());
		
		_section.save(parentId, ordinal, sectionToBeUpdated);
		
	}
}
