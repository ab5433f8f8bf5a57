package com.velvotro.android.phoenix.sdk.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task implementation for the retrieving config data for
 * the ad network
 *
 */
public class PMConfigAdNetworkTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Set by execute before the task starts; each instance runs only once.
	 */
	private ConfigCallback _callback;
	private String _networkUrl;
	private Context _context;
	
	/**
	 * Start the async task for retrieving config data about the
	 * ad network of the application, specifically for special ad placements
	 * and ad driver data
	 * @param context config context
	 * @param networkUrl to retrieve the json from
	 * @param callback to fire on the ui thread
	 */
	public void execute(Context context, String networkUrl, ConfigCallback callback) {
		_callback = callback;
		_networkUrl = networkUrl;
		_context = context;
		
		this.execute();
	}
	
	/**
	 * Inherited method to handle doing the work on its own thread
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
		    InputStream response = PMNetworkUtils.networkGetJSON(_networkUrl);
	    	// The current rows are snapshotted before parsing writes anything. Parsing removes
	    	// each entry it sees again, and whatever remains is deleted as stale.
	    	List<String> oldSpecialPlacements = getSpecialPlacements();
	    	List<Map<String, String>> oldSectionPlacements = getSectionPlacements();
	    	List<Integer> oldDrivers = getAdDrivers();
	    	
		    // The whole response is read into a string before parsing.
		    parseAdNetwork(PMStringHelper.inputStreamToString(response), oldSpecialPlacements, oldSectionPlacements, oldDrivers);
		} catch (Exception e) {
			PMLog.e("PMConfigAdNetworkTask/doInBackground: Unable to fetch ad network!", e);
			return false;
		}
		return true;
	}

	/**
	 * Inherited method for handling any operation that needs to occur on the ui thread
	 * @param res Generic boolean value returning true if download is successful, false otherwise
	 */
	@Override
	protected void onPostExecute(Boolean res) {
		if (res) {
			_callback.onSuccessfulDownload(_networkUrl);
		} else {
			_callback.onFailedDownload(_networkUrl);
		}
	}
	
	/**
	 * Get the special placements currently stored in the database
	 * @return a list of special placement names
	 */
	private List<String> getSpecialPlacements() {
		List<String> oldPlacements = new ArrayList<String>();
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		Cursor results = db.query(_context.getString(R.sqlquery.ConfigAllSpecialPlacements), new String[] {});
		if (results != null) {
			int nameIndex = results.getColumnIndex(PMConfigConstants.modelAttributes.NAME);
			for (int i = 0; i < results.getCount(); i++) {
				String name = results.getString(nameIndex);
				oldPlacements.add(name);
				results.moveToNext();
			}
			results.close();
		}
		return oldPlacements;
	}
	
	/**
	 * Get the section placements currently stored in the database
	 * @return a list of hashes with sectionId and location keys
	 */
	private List<Map<String, String>> getSectionPlacements() {
		List<Map<String, String>> oldPlacements = new ArrayList<Map<String, String>>();
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		Cursor results = db.query(_context.getString(R.sqlquery.ConfigAllSectionPlacements), new String[] {});
		if (results != null) {
			int sectionIdIndex = results.getColumnIndex(PMConfigConstants.modelAttributes.SECTION_ID);
			int locationIndex = results.getColumnIndex(PMConfigConstants.modelAttributes.LOCATION);
			for (int i = 0; i < results.getCount(); i++) {
				String sectionId = results.getString(sectionIdIndex);
				String location = results.getString(locationIndex);
				Map<String, String> hash = new HashMap<String, String>();
				hash.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
				hash.put(PMConfigConstants.modelAttributes.LOCATION, location);
				oldPlacements.add(hash);
				results.moveToNext();
			}
			results.close();
		}
		return oldPlacements;
	}
	
	/**
	 * Get the ad drivers currently stored in the database
	 * @return a list of ad driver id's
	 */
	private List<Integer> getAdDrivers() {
		List<Integer> oldDrivers = new ArrayList<Integer>();
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		Cursor results = db.query(_context.getString(R.sqlquery.ConfigAllAdDrivers), new String[] {});
		if (results != null) {
			int _idIndex = results.getColumnIndex(PMConfigConstants.modelAttributes._ID);
			for (int i = 0; i < results.getCount(); i++) {
				// Ids are boxed as Integer so later remove calls on this list match by value, not
				// by index.
				Integer _id = results.getInt(_idIndex);
				oldDrivers.add(_id);
				results.moveToNext();
			}
			results.close();
		}
		return oldDrivers;
	}
	
	/**
	 * Any ads that weren't accounted for in the parsing need to be removed
	 * from the database
	 * @param specialPlacements to remove
	 * @param sectionPlacements to remove
	 * @param drivers to remove
	 */
	private void removeOldModels(List<String> specialPlacements, List<Map<String, String>> sectionPlacements, List<Integer> drivers) {
		// Each list holds only entries absent from the latest response; an empty list deletes
		// nothing.
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		
		for (String key : specialPlacements) {
			db.delete("config::ad::specialPlacements", PMConfigConstants.modelAttributes.NAME+" = ?", new String[] {key});
		}
		
		for (Map<String, String> sectionKeys : sectionPlacements) {
			String sectionId = sectionKeys.get(PMConfigConstants.modelAttributes.SECTION_ID);
			String location = sectionKeys.get(PMConfigConstants.modelAttributes.LOCATION);
			// Section placements are keyed by the pair of sectionId and location.
			db.delete("config::ad::sectionPlacements", PMConfigConstants.modelAttributes.SECTION_ID+" = ? AND "+PMConfigConstants.modelAttributes.LOCATION+" = ?", new String[] {sectionId, location});
		}
		
		for (Integer driverId : drivers) {
			db.delete("config::ad::driver", PMConfigConstants.modelAttributes._ID+" = ?", new String[] {driverId.toString()});
		}
	}
	
	/**
	 * Parse the input stream that contains the JSON for the ad network of the application
	 * @param jsonStr of the overall network object
	 * @param oldSpecialPlacements old set of special placements
	 * @param oldSectionPlacements old set of section placements
	 * @param oldDrivers old set of ad drivers
	 * @throws JSONException
	 */
	private void parseAdNetwork(String jsonStr, List<String> oldSpecialPlacements, List<Map<String, String>> oldSectionPlacements, List<Integer> oldDrivers) throws JSONException {
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		JSONObject json = new JSONObject(jsonStr);
		// specialPlacements is optional, but sectionPlacements is required. If it is missing,
		// getJSONObject throws and the task reports failure. Special placements already written
		// stay, and no stale rows are removed.
		JSONObject specialPlacementsObj = json.optJSONObject(PMConfigConstants.modelAttributes.SPECIAL_PLACEMENTS);
		if (specialPlacementsObj != null) {
			Iterator<String> nameIterator = specialPlacementsObj.keys();
			while (nameIterator.hasNext()) {
				String name = nameIterator.next();
				JSONObject placement = specialPlacementsObj.getJSONObject(name);
				// Passing only the name marks this as a special-placement driver.
				long driverId = parseAdDriver(null, null, name, placement, oldDrivers);
				
				ContentValues specialPlacement = new ContentValues();
				specialPlacement.put(PMConfigConstants.modelAttributes.NAME, name);
				specialPlacement.put(PMConfigConstants.modelAttributes.DRIVER_ID, driverId);
				
				// A negative insert id is treated as an existing row with this name, which is then
				// updated instead.
				long _id = db.insert("config::ad::specialPlacements", specialPlacement);
				if (_id < 0) {
					db.update("config::ad::specialPlacements", specialPlacement, PMConfigConstants.modelAttributes.NAME+" = ?", new String[] {name});
				}
				
				// Dropping the name from the snapshot keeps this placement out of the stale
				// deletions.
				if (oldSpecialPlacements.contains(name)) {
					oldSpecialPlacements.remove(name);
				}
			}
		}
		
		JSONObject sectionPlacements = json.getJSONObject(PMConfigConstants.modelAttributes.SECTION_PLACEMENTS);
		Iterator<String> sectionIterator = sectionPlacements.keys();
		while (sectionIterator.hasNext()) {
			String sectionId = sectionIterator.next();
			JSONObject placement = sectionPlacements.getJSONObject(sectionId);
			Iterator<String> locationIterator = placement.keys();
			while (locationIterator.hasNext()) {
				String location = locationIterator.next();
				JSONObject locationObj = placement.optJSONObject(location);
				long driverId = parseAdDriver(sectionId, location, null, locationObj, oldDrivers);
				
				ContentValues sectionPlacement = new ContentValues();
				sectionPlacement.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
				sectionPlacement.put(PMConfigConstants.modelAttributes.LOCATION, location);
				sectionPlacement.put(PMConfigConstants.modelAttributes.DRIVER_ID, driverId);
				
				long _id = db.insert("config::ad::sectionPlacements", sectionPlacement);
				if (_id < 0) {
					db.update("config::ad::sectionPlacements", sectionPlacement, PMConfigConstants.modelAttributes.SECTION_ID+" = ? AND "+PMConfigConstants.modelAttributes.LOCATION+" = ?", new String[] {sectionId, location});
				}
				
				// HashMap compares by content, so this fresh map with the same sectionId and
				// location matches the snapshot entry.
				Map<String, String> hash = new HashMap<String, String>();
				hash.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
				hash.put(PMConfigConstants.modelAttributes.LOCATION, location);
				
				if (oldSectionPlacements.contains(hash)) {
					oldSectionPlacements.remove(hash);
				}
			}
		}
		
		// Deletion runs only after both sections are parsed, so every entry left in the lists was
		// missing from the response.
		removeOldModels(oldSpecialPlacements, oldSectionPlacements, oldDrivers);
	}
	
	/**
	 * Parse Ad Driver details both for special placements and section placements
	 * @param sectionId for section placements, null indicates special placements
	 * @param location for section placements, null indicates special placements
	 * @param name for special placements, null indicates section placements
	 * @param json containing the driver details
	 * @param oldDrivers old drivers
	 * @return database primary key for driver
	 * @throws JSONException
	 */
	private long parseAdDriver(String sectionId, String location, String name, JSONObject json, List<Integer> oldDrivers) throws JSONException {
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		boolean hasKeywords = false;
		// Keywords are optional. hasKeywords records whether the array was present, even if it is
		// empty.
		JSONArray keywords = json.optJSONArray(PMConfigConstants.modelAttributes.KEYWORDS);
		if (keywords != null) {
			hasKeywords = true;
		}
		
		ContentValues driver = new ContentValues();
		// For a special placement, sectionId and location are null; for a section placement, name
		// is null.
		driver.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
		driver.put(PMConfigConstants.modelAttributes.LOCATION, location);
		driver.put(PMConfigConstants.modelAttributes.NAME, name);
		// type is required, and a missing one throws, failing the whole download. The other fields
		// default to an empty string.
		driver.put(PMConfigConstants.modelAttributes.TYPE, json.getString(PMConfigConstants.modelAttributes.TYPE));
		driver.put(PMConfigConstants.modelAttributes.SITE, json.optString(PMConfigConstants.modelAttributes.SITE));
		driver.put(PMConfigConstants.modelAttributes.ZONE, json.optString(PMConfigConstants.modelAttributes.ZONE));
		driver.put(PMConfigConstants.modelAttributes.AD_UNIT_ID, json.optString(PMConfigConstants.modelAttributes.AD_UNIT_ID));
		driver.put(PMConfigConstants.modelAttributes.KEY, json.optString(PMConfigConstants.modelAttributes.KEY));
		driver.put(PMConfigConstants.modelAttributes.HAS_KEYWORDS, hasKeywords);
		
		Cursor results;
		// An existing driver is looked up by name for special placements, or by sectionId and
		// location for section placements.
		if (name == null) {
			results = db.query(_context.getString(R.sqlquery.ConfigGetSectionAdDrivers), new String[] {sectionId, location});
		} else {
			results = db.query(_context.getString(R.sqlquery.ConfigGetSpecialAdDrivers), new String[] {name});
		}
		
		long driverId;
		if (results != null) {
			int _idIndex = results.getColumnIndex(PMConfigConstants.modelAttributes._ID);
			// The id stays an Integer so oldDrivers.remove(_id) removes by value. An int would
			// select List.remove(int) and remove by index instead.
			Integer _id = results.getInt(_idIndex);
			db.update("config::ad::driver", driver, PMConfigConstants.modelAttributes._ID+" = ?", new String[] {_id.toString()});
			driverId = _id;
			if (oldDrivers.contains(_id)) {
				oldDrivers.remove(_id);
			}
			results.close();
		} else {
			// A newly inserted driver is not in oldDrivers, so it is never deleted in this run.
			driverId = db.insert("config::ad::driver", driver);
		}
		
		if (hasKeywords) {
			for (int i = 0; i < keywords.length(); i++) {
				String keyword = keywords.optString(i);
				ContentValues keywordValues = new ContentValues();
				keywordValues.put(PMConfigConstants.modelAttributes.DRIVER_ID, driverId);
				keywordValues.put(PMConfigConstants.modelAttributes.KEYWORD, keyword);
				long _id = db.insert("config::ad::keyword", keywordValues);
				// A negative id is treated as an existing driverId and keyword pair, which is
				// updated instead.
				if (_id < 0) {
					db.update("config::ad::keyword", keywordValues, PMConfigConstants.modelAttributes.DRIVER_ID+" = ? AND "+PMConfigConstants.modelAttributes.KEYWORD+" = ?", new String[] {Long.toString(driverId), keyword});
				}
			}
		}
		
		return driverId;
	}
	
}
