/*
 * Downloads a section's JSON list of content entries and brings the local editorial database in
 * line with it, on a background thread. The public execute overload stores the context, section
 * path and callback, then starts the AsyncTask. doInBackground fetches and parses the feed and
 * takes a snapshot of the hrefs the section already holds. It then saves each recognized entry as
 * an article, video or gallery with its position, links it to the section, and deletes the held
 * hrefs the feed no longer lists. onPostExecute reports the outcome to the callback with the same
 * section path.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.editorial.models.EditorialItem;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialArticleItem;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialGalleryItem;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialVideoItem;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class PMEditorialSectionTask extends AsyncTask<Void,Void,Boolean> 
{
	/**
	 * Section path without the host; the content host is prepended to it for the request, and it
	 * is stored as sectionHref in each section link row.
	 */
	private String _resourceUrl;
	private Context _context;
	private EditorialCallback _callback;
	
	/**
	 * Call this instead of the inherited execute, and only once per instance, since an AsyncTask
	 * runs a single time; the fields are set first because doInBackground reads them on the worker
	 * thread.
	 */
	public void execute(Context context, String resourceURL, EditorialCallback callback)
	{
		_resourceUrl = resourceURL;
		_context = context;
		_callback = callback;
		this.execute(new Void[0]);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		Boolean success;
		
		try
		{
			// Make HTTP request to acquire JSON data.
			InputStream response = PMNetworkUtils.networkGetJSON("http://content.example"+_resourceUrl);
			// The feed must be a top-level JSON array; Jackson turns each object in it into a
			// LinkedHashMap keyed by field name.
			ArrayList<LinkedHashMap<String,?>> contentItems = parseSection(response);
			
			PMDatabaseAdapter db = PolarEditorialEngine.getInstance().getDBAdapter();
			
			// Set of the hrefs the section holds across the three item tables; each entry found in
			// the feed is removed from it, and whatever remains is deleted after the loop.
			HashSet<String> currentContentItems = this.getCurrentContentItems(db);
			
			// Zero-based position in the feed; it advances for every entry, saved or not, so with
			// types [article, unknown, video] the article gets 0 and the video gets 2.
			int contentOrdinal = 0;
			for(LinkedHashMap<String,?> contentObjectTable: contentItems)
			{
				String contentType = (String) contentObjectTable.get("type");
				// A missing type ends the whole sync through the catch below, which leaves the
				// entries saved so far in place and skips the deletion step.
				if(contentType == null)
					throw new IllegalArgumentException("Content object not given a type!");
			
				EditorialItem contentObject = null;
				switch(PMEditorialConstants.contentTypes.get(contentType))
				{
					case PMEditorialConstants.typesRef.ARTICLE:
						contentObject = new PMEditorialArticleItem();
						break;
					case PMEditorialConstants.typesRef.VIDEO:
						contentObject = new PMEditorialVideoItem();
						break;
					case PMEditorialConstants.typesRef.GALLERY:
						contentObject = new PMEditorialGalleryItem();
						break;
					default:
						PMLog.v("PMEditorialSectionTask/doInBackground: Unrecognized content object type!");
				}
				
				if(contentObject != null)
				{
					// Fill, number, then persist: save writes the ordinal, so setOrdinal has to
					// run before it.
					contentObject.buildFromTable(contentObjectTable);
					contentObject.setOrdinal(contentOrdinal);
					contentObject.save(_context);
					
					ContentValues sectionValues = new ContentValues();
					String resourceHref = (String) contentObjectTable.get("href");
					sectionValues.put("sectionHref", _resourceUrl);
					sectionValues.put("resourceHref", resourceHref);
					// A negative insert result is treated as an existing link row, which is then
					// rewritten through its section and resource href pair.
					if(db.insert("editorial::section", sectionValues) < 0)
						db.update("editorial::section", sectionValues, "sectionHref = ? AND resourceHref = ?", new String[]{_resourceUrl,resourceHref});
					
					// If this item currently exists, remove from the set so it won't be deleted later on.
					currentContentItems.remove(contentObject.getHref());
				}
				contentOrdinal++;
			}
			
			// Now delete all the items that are still in the set.
			Iterator<String> itemsToDelete = currentContentItems.iterator();
			String hrefToDelete;
			// Each leftover href was held by the section but is absent from this feed; it is
			// deleted from all three item tables, whichever one held it.
			while(itemsToDelete.hasNext())
			{
				hrefToDelete = itemsToDelete.next();
				db.delete("editorial::article", "href = ?", new String[]{hrefToDelete});
				db.delete("editorial::gallery", "href = ?", new String[]{hrefToDelete});
				db.delete("editorial::video", "href = ?", new String[]{hrefToDelete});
			}
			
			success = true;
		}
		catch(Exception e)
		{
			// Any failure, whether network, parsing, casting or database, is logged and turned
			// into a failed download rather than thrown.
			PMLog.e("PMEditorialSectionTask/doInBackground: Unable to retrieve editorial section! "+_resourceUrl,e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Collects the href column of every article, video and gallery row returned by the stored
	 * per-section queries for _resourceUrl; duplicates across tables collapse in the set, and a
	 * null cursor adds nothing.
	 */
	private HashSet<String> getCurrentContentItems(PMDatabaseAdapter db)
	{
		HashSet<String> currentContentItems = new HashSet<String>();
		String href;
		
		Cursor articleObjects = db.query(_context.getString(R.sqlquery.EditorialSelectAllArticlesBySectionNoLimit), new String[]{_resourceUrl});
		if(articleObjects != null)
		{
			int hrefColumnIndex = articleObjects.getColumnIndex("href");
			for(int i = 0; i < articleObjects.getCount(); i++)
			{
				href = articleObjects.getString(hrefColumnIndex);
				currentContentItems.add(href);
				articleObjects.moveToNext();
			}
			articleObjects.close();
		}
		
		Cursor videoObjects = db.query(_context.getString(R.sqlquery.EditorialSelectAllVideosBySectionNoLimit), new String[]{_resourceUrl});
		if(videoObjects != null)
		{
			int hrefColumnIndex = videoObjects.getColumnIndex("href");
			for(int i = 0; i < videoObjects.getCount(); i++)
			{
				href = videoObjects.getString(hrefColumnIndex);
				currentContentItems.add(href);
				videoObjects.moveToNext();
			}
			videoObjects.close();
		}
		
		Cursor galleryObjects = db.query(_context.getString(R.sqlquery.EditorialSelectAllGalleriesBySectionNoLimit), new String[]{_resourceUrl});
		if(galleryObjects != null)
		{
			int hrefColumnIndex = galleryObjects.getColumnIndex("href");
			for(int i = 0; i < galleryObjects.getCount(); i++)
			{
				href = galleryObjects.getString(hrefColumnIndex);
				currentContentItems.add(href);
				galleryObjects.moveToNext();
			}
			galleryObjects.close();
		}
		
		return currentContentItems;
	}
	
	@Override
	protected void onPostExecute(Boolean res)
	{
		// Runs on the main thread after doInBackground; the callback receives the bare section
		// path, not the full URL.
		if(res)
		{
			_callback.onSuccessfulDownload(_resourceUrl);
		}
		else
		{
			_callback.onFailedDownload(_resourceUrl);
		}
	}
	
	/**
	 * Input and JSON errors propagate to the caller; inside doInBackground they end in the catch.
	 */
	public ArrayList<LinkedHashMap<String,?>> parseSection(InputStream json) throws JsonParseException, JsonMappingException, IOException
	{	
		ObjectMapper mapper = new ObjectMapper();
		
		return mapper.readValue(json, ArrayList.class);
	}
}
