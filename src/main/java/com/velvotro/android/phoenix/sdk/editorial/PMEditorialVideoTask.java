/*
 * Fetches one video's JSON from a full URL on a background thread, maps it directly onto a
 * PMEditorialVideoItem with Jackson, and saves it. The callback then receives success or failure
 * along with that same URL. The caller supplies the complete URL, unlike the section task, which
 * adds the host itself.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialVideoItem;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class PMEditorialVideoTask extends AsyncTask<Void,Void,Boolean>
{
	private String _resourceURL;
	private Context _context;
	private EditorialCallback _callback;
	
	/**
	 * Use this instead of the inherited execute, once per instance; the fields must be set before
	 * the worker thread reads them.
	 */
	public void execute(Context context, String resourceURL, EditorialCallback callback)
	{
		_resourceURL = resourceURL;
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
			InputStream response = PMNetworkUtils.networkGetJSON(_resourceURL);
			PMEditorialVideoItem video = parseVideo(response);
			video.save(_context);
			success = true;
		}
		catch(Exception e)
		{
			// Any failure, including JSON that Jackson cannot map onto the video type, ends here
			// and is reported as a failed download.
			PMLog.e("PMEditorialVideoTask/doInBackground: Unable to retrieve editorial video -> " + _resourceURL,e);
			success = false;
		}
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean res)
	{
		if(res)
		{
			_callback.onSuccessfulDownload(_resourceURL);
		}
		else
		{
			_callback.onFailedDownload(_resourceURL);
		}
	}
	
	public PMEditorialVideoItem parseVideo(InputStream json) throws JsonParseException, JsonMappingException, IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		
		return mapper.readValue(json, PMEditorialVideoItem.class);
	}
}
