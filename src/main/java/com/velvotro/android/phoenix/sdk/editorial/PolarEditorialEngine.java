/*
 * Holds one process-wide engine that owns the editorial database adapter and starts the download
 * tasks for sections, articles, videos and galleries. initialize must run before getInstance is
 * used, because the tasks and the model save methods reach the database through
 * getInstance().getDBAdapter() and would otherwise get null. Each started task is recorded under
 * its full URL so that cancelRunningTasks can stop the ones still running.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class PolarEditorialEngine
{
	private Context _context;
	private PMDatabaseAdapter _editorialDB;
	/**
	 * Keyed by full content URL; a second request for the same URL replaces the earlier entry, and
	 * entries stay in the map after their tasks finish.
	 */
	private Hashtable<String,AsyncTask<Void,Void,Boolean>> _runningTasks;
	private static PolarEditorialEngine _instance = null;
	
	PolarEditorialEngine(Context context) 
	{
		_context = null;
		_editorialDB = null;
		_runningTasks = new Hashtable<String,AsyncTask<Void,Void,Boolean>>();
		_context = context;
		
		_editorialDB = new PMDatabaseAdapter(context, new PMEditorialDBConfig());
		
		// Register to receive the editorial section cull signal.
		_context.registerReceiver(new PMEditorialDeletionReceiver(),new IntentFilter(PMConstants.eventFilters.CONFIG_TO_EDITORIAL_SECTION_CULL));
	}
	
	/**
	 * Each call builds a new engine, with its own database adapter and another registered deletion
	 * receiver, and replaces the previous instance.
	 */
	public static void initialize(Context context)
	{
		_instance = new PolarEditorialEngine(context);
	}
	
	public static PolarEditorialEngine getInstance()
	{
		return _instance;
	}
	
	public PMDatabaseAdapter getDBAdapter()
	{
		return _editorialDB;
	}
	
	public void getEditorialSection(String resourceURL, EditorialCallback callback)
	{
		// The section task gets the bare path because it prepends the host itself, while the map
		// key uses the full URL like the other getters.
		PMEditorialSectionTask task = new PMEditorialSectionTask();
		task.execute(_context, resourceURL, callback);
		_runningTasks.put("http://content.example"+resourceURL, task);
	}
	
	public void getArticle(String resourceURL, EditorialCallback callback)
	{
		PMEditorialArticleTask task = new PMEditorialArticleTask();
		task.execute(_context, "http://content.example"+resourceURL, callback);
		_runningTasks.put("http://content.example"+resourceURL, task);
	}
	
	public void getVideo(String resourceURL, EditorialCallback callback)
	{
		PMEditorialVideoTask task = new PMEditorialVideoTask();
		task.execute(_context, "http://content.example"+resourceURL, callback);
		_runningTasks.put("http://content.example"+resourceURL, task);
	}
	
	public void getGallery(String resourceURL, EditorialCallback callback)
	{
		PMEditorialGalleryTask task = new PMEditorialGalleryTask();
		task.execute(_context, "http://content.example"+resourceURL, callback);
		_runningTasks.put("http://content.example"+resourceURL, task);
	}
	
	/**
	 * cancelRunningTasks is used to safely shut down all running AsyncTasks started by this engine.
	 */
	public void cancelRunningTasks()
	{
		Set<String> keys = _runningTasks.keySet();

		Iterator<String> keySetIter = keys.iterator();
		AsyncTask<Void,Void,Boolean> task;

		while(keySetIter.hasNext())
		{
			task = _runningTasks.get(keySetIter.next());
			// Only tasks in the RUNNING state are cancelled; a cancelled AsyncTask calls
			// onCancelled instead of onPostExecute, so its callback is not notified.
			if(task.getStatus() == AsyncTask.Status.RUNNING)
			{
				task.cancel(true);
			}
		}
	}
}
