/*
 * Downloads one editorial article in the background: the JSON at a resource URL is fetched, mapped
 * by Jackson onto an article model and saved through the stored Context. The callback then hears
 * success or failure with that same URL. The three-argument execute must be the entry point, since
 * it fills the fields that doInBackground and onPostExecute read.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialArticleItem;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class PMEditorialArticleTask extends AsyncTask<Void, Void, Boolean> {
  private String _resourceUrl;
  private Context _context;
  private EditorialCallback _callback;

  /**
   * Stores its arguments before starting the task; like any AsyncTask, an instance runs only once,
   * so a second call throws.
   */
  public void execute(Context context, String resourceURL, EditorialCallback callback) {
   _resourceUrl = resourceURL;
   _context = context;
   _callback = callback;
   this.execute();
  }
  
  @Override
  protected Boolean doInBackground(Void... params) {
    // Any exception from fetching, parsing or saving is logged and makes the result false, so the
    // callback's failure method runs instead of the error escaping.
    Boolean success = true;
    try {
      InputStream response = PMNetworkUtils.networkGetJSON(_resourceUrl);
      PMEditorialArticleItem article = parseArticle(response);
      article.save(_context);
    }
    catch (Exception e) {
      PMLog.e("PMEditorialArticleTask/doInBackground: Error retrieving editorial article -> " + _resourceUrl, e);
      success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean res){
    if (res) {
      _callback.onSuccessfulDownload(_resourceUrl);
    } else {
      _callback.onFailedDownload(_resourceUrl);
    }
  }
  
  public PMEditorialArticleItem parseArticle(InputStream json) throws JsonParseException,
      JsonMappingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(json, PMEditorialArticleItem.class);
  }
}
