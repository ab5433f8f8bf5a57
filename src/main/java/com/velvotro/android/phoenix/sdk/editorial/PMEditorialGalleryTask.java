/*
 * Downloads one editorial gallery in the background: the JSON at a resource URL is fetched, bound
 * by Jackson onto a gallery model and saved through the stored Context. The callback is then told
 * the outcome on the UI thread, along with that URL. Call the three-argument execute, which sets
 * the fields the background and post-execute steps read.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialGalleryItem;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class PMEditorialGalleryTask extends AsyncTask<Void, Void, Boolean> {
  private String _resourceUrl;
  private Context _context;
  private EditorialCallback _callback;

  /**
   * Stores its arguments before starting; as with any AsyncTask, one instance can be executed only
   * once.
   */
  public void execute(Context context, String resourceURL, EditorialCallback callback) {
   _resourceUrl = resourceURL;
   _context = context;
   _callback = callback;
   this.execute();
  }
  
  @Override
  protected Boolean doInBackground(Void... params) {
    // Any exception from fetching, parsing or saving is logged and turns the result false, so the
    // callback's failure method runs instead of the error escaping.
    Boolean success = true;
    try 
    {
      InputStream response = PMNetworkUtils.networkGetJSON(_resourceUrl);
      PMEditorialGalleryItem gallery = parseGallery(response);
      gallery.save(_context);
    }
    catch (Exception e) {
      PMLog.e("PMEditorialGalleryTask/doInBackground: Failed to retrieve editorial gallery -> " + _resourceUrl, e);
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
  
  public PMEditorialGalleryItem parseGallery(InputStream json) throws JsonParseException,
      JsonMappingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(json, PMEditorialGalleryItem.class);
  }
}
