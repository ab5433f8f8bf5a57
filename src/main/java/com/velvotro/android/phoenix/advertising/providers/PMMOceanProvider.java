/*
 * Fetches one mOcean ad over HTTP and turns the XML reply into a link/image map. getOnlineAd
 * starts a new AsyncTask whose background step calls downloadMOcean and whose UI-thread step hands
 * a non-null map to the callback. getOnlineAdHash runs the same download synchronously on the
 * calling thread, and downloadMOcean returns null on any failure.
 */
package com.velvotro.android.phoenix.advertising.providers;

import android.os.AsyncTask;

import com.velvotro.android.phoenix.advertising.PMMOceanCallback;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class PMMOceanProvider {
	
	private String _url;

	public PMMOceanProvider(String url) {
		_url = url;
	}
	
	public void getOnlineAd(PMMOceanCallback callback) {
		PMLog.v("PMMOceanAdProvider/getOnlineAd: Getting Ad");
		new GetOnlineAdTask().execute(callback);
	}

	public Map<String, String> getOnlineAdHash(int position) {
		return this.downloadMOcean(_url);
	}
	
	
	private Map<String, String> downloadMOcean(String url) {
		try {
			String userAgentString = PMAppInfo.getInstance().getUserAgentString();			
			// The encoded user-agent is appended with no separator, so it lands directly after
			// whatever _url ends with.
			url = url + URLEncoder.encode(userAgentString);
			
			HttpPost httpost = new HttpPost(url);			
			DefaultHttpClient httpclient = new DefaultHttpClient();				
			try {
				HttpResponse response = httpclient.execute(httpost);
				HttpEntity responseEntity = response.getEntity();				  
		        InputStream inStream = responseEntity.getContent();
		        
		        PMLog.v("PMMOceanProvider/downloadMOcean: Ad download response -> " + response.getStatusLine());
		        PMMOceanParser parser = new PMMOceanParser(inStream);
		        // The return value is computed before the finally block runs, so the stream is
		        // fully parsed before the connection manager shuts down.
		        return parser.parse();			
			} finally {
				// Closes the connection, and with it the response stream.
				httpclient.getConnectionManager().shutdown();
			}
			
		} catch(Exception ex) {
			PMLog.e("PMMOceanProvider/downloadMOcean: Error downloading ad -> " + ex);		
			return null;
		}
	}
	
	//--- [AsyncTask to fetch the latest mOcean ad] ----------------------------------------------------
	public class GetOnlineAdTask extends AsyncTask<Void, Void, Map<String, String>> {
		private PMMOceanCallback _callback;
		
		public void execute(PMMOceanCallback callback) {
			_callback = callback;
			// Stores the callback, then calls AsyncTask's own execute with no parameters. A task
			// runs only once, so getOnlineAd builds a new one per call.
			this.execute(new Void[0]);
		}
		
		//--- [Download the latest ad (runs on non-UI Thread)] -------------------------------
		protected Map<String, String> doInBackground(Void... arg0) {
			try {
				return PMMOceanProvider.this.downloadMOcean(_url);
			} catch (Exception ex) {
				PMLog.e("PMMOceanAdProvider/getOnlineAd/Exception getting ad -> ", ex);
				return null;
			}
		}
		
		//--- [Update the UI] ----------------------------------------------------------------
		protected void onPostExecute(Map<String, String> res) {
			// A null result means the download failed, and the callback is then not called. An
			// empty map from an unreadable reply is still passed on.
			if(res != null) {
				_callback.onSuccesfulDownload(res);
			}
		}
	}
}
