/*
 * Shows a gallery's images as a grid of thumbnails and opens the full gallery activity at the
 * tapped position. onCreate reads the ids from the intent's "viewTag" map, applies orientation
 * branding, then asks the editorial engine for the gallery. On success ReadGalleryItems queries
 * the stored rows off the UI thread, collects each row's href into _imageUrls, and builds
 * ImageGridAdapter back on the UI thread. The adapter and onConfigurationChanged share _width and
 * _height, which size every image URL the grid requests, while _pushingActivity stops the
 * lifecycle analytics from counting the hop into the gallery as the app going to the background.
 */
package com.velvotro.android.phoenix.editorial.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.github.droidfu.widgets.WebImageView;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.sdk.image.PolarImageEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PMPhotoGalleryGridActivity extends PMActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{

	private String 									_resourceHref;
	
	private Cursor									_galleryItems;
	
	private int										_width;
	
	private int										_height;
	
	private GridView								_gridview;
	
	private ImageGridAdapter 						_adapter;
	
	private HashMap<String, String>					_galleryModel;
	
	private List<String>							_imageUrls;
	
	private String 									_galleryId;
	
	private String 									_sectionId;
	
	private RelativeLayout							_imageBar;
	
	private Configuration							_initialConfig;
	
	private long									_startTime;
	/**
	 * Set when a grid tap launches the gallery and cleared in onRestart, so the stop and restart
	 * caused by that launch send no app background or foreground events.
	 */
	private boolean									_pushingActivity;
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _pushingActivity = false;
        setContentView(R.layout.gallery_grid);
        showLoadingDialog();
        _startTime = System.currentTimeMillis();
        _imageBar = (RelativeLayout)findViewById(R.id.imagebar);
        
        //Set up the payload which includes slide content
        Bundle extras = this.getIntent().getExtras();
        // Unchecked cast: the extras must hold a serializable HashMap under "viewTag" with
        // sectionId, galleryId and resourceUrl, or the lines below throw or read null.
        _galleryModel  = (HashMap<String,String>)extras.getSerializable("viewTag");
        _sectionId = _galleryModel.get("sectionId");
        _galleryId = _galleryModel.get("galleryId");
        _resourceHref = _galleryModel.get("resourceUrl");
        
        _initialConfig = this.getResources().getConfiguration();
        if(_initialConfig != null)
        {
        	// Calls the full handler for the starting orientation. _adapter is still null, so only
        	// branding and its analytics apply; the gallery id is already read for them.
        	onConfigurationChanged(_initialConfig);
        }
        //once the content arrives, read the gallery items and build the grid
        PolarEditorialEngine.getInstance().getGallery(_resourceHref, new EditorialCallback()  {
    		 
    		 public void onSuccessfulDownload(String resourceUrl)
    		 {
    			 // A new task is built for each successful download because an AsyncTask instance
    			 // can be executed only once.
    			 new ReadGalleryItems().execute(); 
    			
    		 }
    		 
    		 public void onFailedDownload(String resourceUrl)
    		 {
    			 PMLog.e("PMPhotoGalleryActivity/GalleryDownloaded: Unable to download gallery!");
    			 hideLoadingDialog(); 
    			 showNetworkErrorDialog();
    		 }
    		});
       
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		
		PMLog.v("PMPhotoGalleryGridActivity/onSelected: Launching photo gallery slide...");
				
		PMAnalyticsEngine.getInstance().addEvent(
				PMAnalyticsEvents.makeGalleryInteractionEvent(_galleryId,"gridClick"));
		PMAnalyticsEngine.getInstance().addEvent(
				PMAnalyticsEvents.makeGalleryInteractionEvent(_galleryId,"switchToFlow"));
		
		Intent galleryIntent = new Intent(this, PMPhotoGalleryActivity.class);
		// The same model map is forwarded so the gallery activity reads the same ids and href, and
		// galleryPosition makes it select the tapped image first.
		galleryIntent.putExtra("viewTag", _galleryModel);
		galleryIntent.putExtra("galleryPosition", position);
		// Must be set before startActivity, because starting the gallery leads to this activity's
		// onStop, which checks the flag.
		_pushingActivity = true;
		this.startActivity(galleryIntent);
	}
	
	/* Ignore, just not necessary */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		
	}
	
	/* Ditto */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	/**
	 * 
	 * 
	 * ImageGridAdapter
	 * 
	 * Provides an inner-class to process our gallery list
	 *
	 */
	public class ImageGridAdapter extends BaseAdapter{
		
		public ImageGridAdapter()
		{
			// Rereads the current configuration and computes the image size before the grid asks
			// for any cell, so the first URLs already match the orientation.
			_initialConfig = PMPhotoGalleryGridActivity.this.getResources().getConfiguration();
	        if(_initialConfig != null)
	        {
	        	onRotation(_initialConfig.orientation);
	        }
		}

		@Override
		public int getCount() {
			// Relies on _galleryItems being non-null; the adapter is only created after the query
			// returned a cursor.
			return _galleryItems.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			WebImageView imgView;
	        
            	// Each call inflates a new cell and sizes it as a square with the
            	// R.dimen.image_grid edge in pixels.
            	imgView = (WebImageView)LayoutInflater.from(PMPhotoGalleryGridActivity.this).inflate(R.layout.gallery_grid_image, null);
                int dimension = getResources().getDimensionPixelSize(R.dimen.image_grid);
                imgView.setLayoutParams(new AbsListView.LayoutParams(dimension, dimension));
            	
                // The href for this grid position is turned into a URL scaled to the current
                // _width and _height, so the URL changes after a rotation.
                imgView.setImageUrl(PolarImageEngine.getInstance().buildImageURL(
                		_imageUrls.get(position), 
                			_width, _height));
                imgView.loadImage();
			
                return imgView;      
		}
		
		/*
		 *
		 * onRotation
		 * 
		 * checks with the information whether or not we are displaying on a landscape
		 * and sets the image dimensions accordingly
		 */
		public void onRotation(int orientation)
		{
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				 // In landscape the display height feeds the width and the display width feeds the
				 // height. Example with display width 480 and height 800: landscape gives 640 x
				 // 384, portrait gives 384 x 560, with the int casts truncating the fractions.
				 _width = (int)(PMAppInfo.getInstance().getDisplayHeight() * 0.8);
				 _height = (int)(PMAppInfo.getInstance().getDisplayWidth() * 0.8);
			} else {
				 _width = (int)(PMAppInfo.getInstance().getDisplayWidth() * 0.8);
				 _height = (int)(PMAppInfo.getInstance().getDisplayHeight() * 0.7); 
			}
			
			// Makes the grid redraw its cells, so the cells ask for images at the new size.
			notifyDataSetChanged();
		}
		
	}
	
	public class ReadGalleryItems extends AsyncTask<Void, Void, Boolean>{	
		
		@Override
		protected Boolean doInBackground(Void...params)
		{
			_galleryItems = PolarEditorialEngine.getInstance().getDBAdapter().query(
		    getString(R.sqlquery.EditorialSelectAllGalleryItemsForHref),
		    new String[]{_resourceHref});
			if(_galleryItems != null) {
				PMPhotoGalleryGridActivity.this.startManagingCursor(_galleryItems);
				// Read once before the loop; every row uses the same "href" column index.
				int hrefIndex = _galleryItems.getColumnIndex("href");
				
				_imageUrls = new ArrayList<String>();
				// Reads the row under the cursor and then advances, adding one href per row in
				// cursor order, so grid position i shows _imageUrls entry i.
				for(int i = 0; i < _galleryItems.getCount(); i++)
				{
					String href = _galleryItems.getString(hrefIndex);	
					_imageUrls.add(href);
					_galleryItems.moveToNext();
				}
				return true;
			}else{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			// False only when the query gave no cursor, which is reported with the same network
			// error dialog as a failed download.
			if(res)
			{
				_gridview = (GridView)PMPhotoGalleryGridActivity.this.findViewById(R.id.gridview);
				_adapter = new ImageGridAdapter();
		        _gridview.setAdapter(_adapter);
		    

		        _gridview.setOnItemClickListener(PMPhotoGalleryGridActivity.this);
		        _gridview.setOnItemSelectedListener(PMPhotoGalleryGridActivity.this);
		        hideLoadingDialog();
			}else{
				hideLoadingDialog();
				showNetworkErrorDialog();
			}
		}
		
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		hideShowBranding(newConfig);
		// _adapter stays null until the items have loaded, so a change before then only updates
		// branding and analytics.
		if(_adapter != null)
		{
			//Let the adapter recompute the image dimensions for the new orientation
			_adapter.onRotation(newConfig.orientation);
		}
    }
    
    public void hideShowBranding(Configuration newConfig)
    {
    	// Other orientation values match neither case, so the image bar keeps its state and no
    	// event is logged.
    	switch(newConfig.orientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			_imageBar.setVisibility(View.GONE);
			PMAnalyticsEngine.getInstance().addEvent(
					PMAnalyticsEvents.makeChangeOrientationGallery(_galleryId,"toLandscape"));			
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			_imageBar.setVisibility(View.VISIBLE);
			PMAnalyticsEngine.getInstance().addEvent(
					PMAnalyticsEvents.makeChangeOrientationGallery(_galleryId,"toPortrait"));
			break;
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// _startTime is set only in onCreate, so this event covers the whole time the grid
    	// activity existed.
    	PMAnalyticsEngine.getInstance().addEvent(
    			PMAnalyticsEvents.makeGalleryIndexOverviewEvent(_startTime, _sectionId, _galleryId));
    	
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// No background event is sent when the activity is finishing or when it stopped only
		// because the gallery was pushed on top.
		if(!isFinishing() && !_pushingActivity)
		{
			PMAnalyticsEngine.getInstance().addEvent(
					PMAnalyticsEvents.makeAppBackgroundEvent(PMAppInfo.getInstance().getAppForegroundTime()));
		}		
	}
	
    @Override
	public void onRestart() {
		super.onRestart();
		// Returning from the pushed gallery is not a return to the app, so the foreground event,
		// the rating open count and the foreground time are skipped.
		if(!_pushingActivity) {
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppForegroundEvent());
			PolarConfigEngine.getInstance().incrementAppRatingOpens();
			PMAppInfo.getInstance().setAppForegroundTime(System.currentTimeMillis());
		}
		// Cleared on every restart so that later stops and restarts are reported again.
		_pushingActivity = false;
	}


}
