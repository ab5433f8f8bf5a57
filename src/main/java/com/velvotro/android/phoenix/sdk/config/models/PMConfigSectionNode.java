/*
 * One node of a section tree that writes itself and all its descendants into the "config::section"
 * table, and its optional driver map into "config::driver". Each write tries insert first and
 * falls back to an update by _id when insert returns a negative row id. save recurses depth-first,
 * giving each child this node's id as parent and its list position as ordinal. It also removes
 * each child's id from the caller's set, so the ids left there are ones the saved tree did not
 * contain.
 */
package com.velvotro.android.phoenix.sdk.config.models;

import android.content.ContentValues;

import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PMConfigSectionNode
{
	private int _id;
	private String _name;
	private String _href;
	private Map<String, String> _driver; // driver will listed as a sub-doc, however since we don't know the shape, a Map<> will expand to it.
	private String _icon;
	private List<PMConfigSectionNode> _sections;
	
	public void setId(int id) {
		_id = id;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	public void setHref(String href)
	{
		_href = href;
	}
	
	public void setDriver(Map<String, String> driver) {
		_driver = driver;
	}
	
	public void setSections(List<PMConfigSectionNode> sections)
	{
		_sections = sections;
	}
	
	public void setIcon(String icon)
	{
		_icon = icon;
	}
	
	public int getId()
	{
		return _id;
	}
	
	/**
	 * currentSectionIDs may be null; parentId and ordinal are stored in this node's row.
	 */
	public void save(int parentId, int ordinal, Set<Integer> currentSectionIDs) throws Exception
	{
		PMDatabaseAdapter _db = PolarConfigEngine.getInstance().getDBAdapter();
		
		// save section
		ContentValues sectionValues = new ContentValues();
		sectionValues.put("_id", _id);
		sectionValues.put("name", _name);
		sectionValues.put("href", _href);
		sectionValues.put("_parent", parentId);
		sectionValues.put("_ordinal", ordinal);
		
		if(_icon != null) {
			sectionValues.put("icon", _icon);
		}
		// save driver
		LinkedHashMap<String, String> driver = (LinkedHashMap<String, String>)_driver;
		if(driver != null)
		{
			ContentValues driverValues = new ContentValues();
			Set<String> keys = driver.keySet();
			for(String key : keys)
			{
				// Each map key becomes a column name, so config::driver needs a column for every
				// key the server sends.
				driverValues.put(key, driver.get(key));
			}
			// Set after copying the map so the driver row always shares the section's id.
			driverValues.put("_id", _id);
			
			String type = driver.get("type");
			// Thrown before this node's inserts, so neither its driver nor its section row is
			// written, though sections saved earlier stay written.
			if (type == null) {
				throw new Exception("PMConfigSitemapTree/save: No type property was listed in the driver for section " + _id);
			}
			sectionValues.put("driver_type", type);
			long rowId = _db.insert("config::driver", driverValues);
			
			// A negative row id means the insert failed and is treated as an existing row to
			// update.
			if(rowId < 0) // entry exists already
			{
				_db.update("config::driver", driverValues, "_id = ?", new String[]{Integer.toString(_id)});
			}
		}
				
		long rowId = _db.insert("config::section", sectionValues);
		if(rowId < 0)
		{
			_db.update("config::section", sectionValues, "_id = ?", new String[]{Integer.toString(_id)});
		}
		
		if(_sections != null)
		{
			// Children [A, B, C] are saved with ordinals 0, 1 and 2, each with this node's id as
			// parent.
			int currOrdinal = 0;
			for(PMConfigSectionNode node : _sections) {
				if(currentSectionIDs != null) {
					// Only child ids are removed here; this node's own id is removed by whoever
					// saves it.
					currentSectionIDs.remove(node.getId());
				}
				node.save(_id, currOrdinal, currentSectionIDs);
				currOrdinal++;
			}
		}
	}
}
