/*
 * Holds a process-wide engine that owns the app Context, a database adapter built from
 * PMConfigDBConfig, and a table of started fetch tasks. initialize must run before getInstance
 * returns anything but null, and the model classes reach the database through
 * getInstance().getDBAdapter(). activate, getSiteMap and getAdNetwork each build a request URL
 * from PMConfigConstants and the shortname, start a task with the context, URL and callback, and
 * record it so cancelRunningTasks can stop tasks that are still running. Settings live in the
 * "configPrefs" preference file, which getUID, getPreferences and the sitemap save share.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.Hashtable;
import java.util.Set;

public class PolarConfigEngine
{
	/**
	 * Stays null until initialize is called; each later initialize replaces it with a new engine
	 * and a new database adapter.
	 */
	private static PolarConfigEngine _instance = null;
	private Context _context = null;
	private PMDatabaseAdapter _configDB = null;
	/**
	 * Holds the tasks under the key each request method passes to put; a later request with the
	 * same key overwrites the entry, so only the newest task for that key can be cancelled.
	 */
	private Hashtable<String, AsyncTask<Void, Void, Boolean>> _runningTasks = new Hashtable<String, AsyncTask<Void,Void, Boolean>>();
	
	/**
	 * Package-private, so outside callers go through initialize.
	 */
	PolarConfigEngine(Context context) {
		_context = context;
		_configDB = new PMDatabaseAdapter(_context, new PMConfigDBConfig());
	}
	
	public static void initialize(Context context)
	{
		_instance = new PolarConfigEngine(context);
	}
	
	public static PolarConfigEngine getInstance() {
		return _instance;
	}
	
	public PMDatabaseAdapter getDBAdapter() {
		return _configDB;
	}
	
	public String getUID() {
		// Returns an empty string when no uid has been stored in configPrefs.
		return _context.getSharedPreferences("configPrefs", Context.MODE_PRIVATE).getString("uid", "");
	}
	
	public void activate(String shortname, ConfigCallback callback)
	{
		PMConfigActivateTask task = new PMConfigActivateTask();
		StringBuffer activateUrl = new StringBuffer();
		// With shortname "demo" this yields HOSTNAME + "/config/" + CONFIG_VERSION + "/" +
		// CONFIG_FORMAT + "/demo/android/activate".
		activateUrl.append(PMConfigConstants.HOSTNAME);activateUrl.append("/config/");activateUrl.append(PMConfigConstants.CONFIG_VERSION);activateUrl.append("/");activateUrl.append(PMConfigConstants.CONFIG_FORMAT);activateUrl.append("/");activateUrl.append(shortname);activateUrl.append("/");activateUrl.append("android");activateUrl.append("/");activateUrl.append("activate");
		task.execute(_context, activateUrl.toString(), callback);
		_runningTasks.put(activateUrl.toString(), task);
	}
	
	public void getSiteMap(String shortname, ConfigCallback callback)
	{
		PMConfigSitemapTask task = new PMConfigSitemapTask();
		StringBuffer sitemapUrl = new StringBuffer();
		// Same prefix as activate, then CONFIG_LANGUAGE and "/sitemap" in place of "activate".
		sitemapUrl.append(PMConfigConstants.HOSTNAME);sitemapUrl.append("/config/");sitemapUrl.append(PMConfigConstants.CONFIG_VERSION);sitemapUrl.append("/");sitemapUrl.append(PMConfigConstants.CONFIG_FORMAT);sitemapUrl.append("/");sitemapUrl.append(shortname);sitemapUrl.append("/");sitemapUrl.append("android");sitemapUrl.append("/");sitemapUrl.append(PMConfigConstants.CONFIG_LANGUAGE);sitemapUrl.append("/sitemap");
		task.execute(_context, sitemapUrl.toString(), callback);
		_runningTasks.put(sitemapUrl.toString(), task);
	}
	
	public void getAdNetwork(String shortname, String adNetwork, ConfigCallback callback) {
		PMConfigAdNetworkTask task = new PMConfigAdNetworkTask();
		StringBuffer adNetworkUrl = new StringBuffer();
		// After the language segment it adds "/ads/" and the network name.
		adNetworkUrl.append(PMConfigConstants.HOSTNAME);adNetworkUrl.append("/config/");adNetworkUrl.append(PMConfigConstants.CONFIG_VERSION);adNetworkUrl.append("/");adNetworkUrl.append(PMConfigConstants.CONFIG_FORMAT);adNetworkUrl.append("/");adNetworkUrl.append(shortname);adNetworkUrl.append("/");adNetworkUrl.append("android");adNetworkUrl.append("/");adNetworkUrl.append(PMConfigConstants.CONFIG_LANGUAGE);adNetworkUrl.append("/ads/");adNetworkUrl.append(adNetwork);
		task.execute(_context, adNetworkUrl.toString(), callback);
		// Registered under the network name, so a second request for the same network replaces the
		// earlier entry.
		_runningTasks.put(adNetwork.toString(), task);
	}
	
	public SharedPreferences getPreferences() {
		return _context.getSharedPreferences("configPrefs", Context.MODE_PRIVATE);
	}
	
	public void cancelRunningTasks()
	{
		Set<String> keys = _runningTasks.keySet();
		for(String key : keys)
		{
			AsyncTask<Void,Void,Boolean> task = _runningTasks.get(key);
			// Only tasks in the RUNNING state are cancelled, with interruption; pending or
			// finished tasks are left alone and no entry is removed from the table.
			if(task.getStatus() == AsyncTask.Status.RUNNING)
				task.cancel(true);
		}
	}
	
	/**
	 * Overrides the global HOSTNAME and the app shortname for every later request; if runtimeStore
	 * has no configHostname or appShortname, the current value is kept.
	 */
	public void runtimeSwap(Context context)
	{
		SharedPreferences runtimeStore = context.getSharedPreferences("runtimeStore",Context.MODE_PRIVATE);
		PMConfigConstants.HOSTNAME = runtimeStore.getString("configHostname", PMConfigConstants.HOSTNAME);
		PMAppConfig.APP_SHORT_NAME = runtimeStore.getString("appShortname", PMAppConfig.APP_SHORT_NAME);
	}
	
	public void incrementAppRatingOpens()
	{
		// Reads through the singleton rather than this, so it uses the most recently initialized
		// engine's preferences.
		SharedPreferences configPrefs = PolarConfigEngine.getInstance().getPreferences();
		// Defaults to 0, so the first call stores 1; commit writes synchronously.
		Integer currentOpens = configPrefs.getInt("currentOpens",0);
		currentOpens = currentOpens + 1;
		SharedPreferences.Editor editor = configPrefs.edit();
		editor.putInt("currentOpens", currentOpens);
		editor.commit();
	}
}
