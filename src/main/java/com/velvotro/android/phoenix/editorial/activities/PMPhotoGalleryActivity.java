package com.velvotro.android.phoenix.editorial.activities;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.editorial.adapters.PMPhotoGalleryAdapter;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.PMGallery;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Full-screen, swipeable view of one gallery, opened from the grid with the same "viewTag" model
 * plus a start position. Sends analytics for each image viewed and for direction of travel.
 */
public class PMPhotoGalleryActivity extends PMActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{

	private String								_resourceHref; 						//our link to this kind of assets			
	private String								_galleryId;
	private String								_sectionId;
	
	private ReadGalleryItems					_readGalleryItems;
	private Cursor								_galleryItems;
	private PMGallery							_gallery;
	private TextView							_caption;
	private TextView							_title;
	private TextView							_attribution;
	private LinearLayout						_captionContainer;
	private TextView							_current;
	private TextView							_total; 
	private RelativeLayout						_imageBar; 
	
	
	private boolean								_showCaption = true;
	private int									_imageCount;
	/**
	 * Index the gallery jumps to once its adapter is attached; read from the "galleryPosition"
	 * extra, 0 when absent.
	 */
	private int									_scrollToPosition; //In the cases where galleries are switching views
	
	@SuppressWarnings("unused")
	private int									_orientation;
	
	private long								_startTime;
	
	/**
	 * Last selected position, used to tell a real change of image from a repeated selection and to
	 * tell "prev" from "next".
	 */
	private int									_previousPosition = 0;
	
	private Configuration						_initialConfig;

	@Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.gallery_view);
        _startTime = System.currentTimeMillis();
        _gallery = (PMGallery)findViewById(R.id.gallery_view);
        _imageBar = (RelativeLayout)findViewById(R.id.imagebar);
        
        Bundle extras = this.getIntent().getExtras();
        @SuppressWarnings("unchecked")
		HashMap<String, String> galleryModel = (HashMap<String,String>)extras.getSerializable("viewTag");
        _sectionId = galleryModel.get("sectionId");
        _galleryId = galleryModel.get("galleryId");
        _resourceHref = galleryModel.get("resourceUrl");
        
        // Branding is set from the starting orientation here because onConfigurationChanged only
        // runs on later changes. Its analytics event needs the gallery id read above.
        _initialConfig = this.getResources().getConfiguration();
        if(_initialConfig != null)
        {
        	hideShowBranding(_initialConfig);
        }
        
        // The loading dialog stays up until ReadGalleryItems.onPostExecute or the failure callback
        // hides it.
        showLoadingDialog();
        
        
        _caption = (TextView)findViewById(R.id.gallery_caption);
        _title = (TextView)findViewById(R.id.gallery_title);
        _attribution = (TextView)findViewById(R.id.gallery_attribution);
        _captionContainer = (LinearLayout)findViewById(R.id.caption_container);
        
        _current = (TextView)findViewById(R.id.gallery_current);
        _total = (TextView)findViewById(R.id.gallery_total);
        _scrollToPosition = extras.getInt("galleryPosition");
        
        // resourceHref is both the download key and the query argument that later picks the
        // gallery rows.
        PolarEditorialEngine.getInstance().getGallery(_resourceHref, new EditorialCallback()  {
    		 
    		 public void onSuccessfulDownload(String resourceUrl)
    		 {
    			 //Gallery assets are stored locally now, read them off the UI thread
    			 _readGalleryItems = new ReadGalleryItems(); 
 	        	 _readGalleryItems.execute();
    		 }
    		 
    		 public void onFailedDownload(String resourceUrl)
    		 {
    			 PMLog.e("PMPhotoGalleryActivity/GalleryDownloaded: Unable to download gallery!");
    			 hideLoadingDialog();
    			 showNetworkErrorDialog();
    		 }
    		});
       
    }
	
	/**
	* Callback method to be invoked when an item in this view 
	* has been selected. This callback is OPTIONAL
	*
	* @param	parent		The adapter view containing the gallery
	* @param   	imgView		The view of that was selected inside the gallery
	* @param	position 	The position of the view that was selected inside the gallery
	* @param	id        	The row id of the item that is selected
	*/
	@Override
	public void onItemSelected(AdapterView<?> parent, View imgView,int position, long id)
	{
		// Views not built by the adapter carry no tag, so the handler does nothing for them.
		if(imgView != null)
		{
			@SuppressWarnings("unchecked")
			Hashtable<String, String> imgTag = (Hashtable<String, String>)imgView.getTag();
			if(imgTag != null)
			{
				setCaption(imgTag);
				setIndex(imgTag.get("position"));
				String imageId = ((PMPhotoGalleryAdapter) _gallery.getAdapter()).getTagForPosition(_previousPosition).get("_id");
				// The image view event is only sent when the position really changes, and it uses
				// the time since the last change. Moving 2 -> 3 logs image 2's id with the time
				// spent since the step onto 2, then restarts the clock.
				if(position != this._previousPosition) {
					PMAnalyticsEngine.getInstance().addEvent(
							PMAnalyticsEvents.makeGalleryImageViewEvent(_startTime, _sectionId, _galleryId, imageId));
					_startTime = System.currentTimeMillis();
					
					if(position < _previousPosition) {
						PMAnalyticsEngine.getInstance().addEvent(
								PMAnalyticsEvents.makeGalleryInteractionEvent(_galleryId, "prev"));
					} else if(position > _previousPosition) {
						PMAnalyticsEngine.getInstance().addEvent(
								PMAnalyticsEvents.makeGalleryInteractionEvent(_galleryId, "next"));
					}
					
					// Updated last so the prev/next comparison above still sees the old position.
					_previousPosition = position;
				}
			}
		}
	}
	
	/**
	* Callback method to be invoked when the selection disappears from this
	* view. The selection can disappear for instance when touch is activated
	* or when the adapter becomes empty. This callback is OPTIONAL
	*
	* @param	parent		The adapter view containing the gallery
	*/
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	/**
	 * Runs the gallery query off the UI thread and binds the result on it. The cursor is handed to
	 * the activity's managed cursors so it follows the activity's lifecycle.
	 */
	public class ReadGalleryItems extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params)
		{
				//Load the all of the rows associated with this particular gallery
			_galleryItems = PolarEditorialEngine.getInstance().getDBAdapter().query(
		    		 getString(R.sqlquery.EditorialSelectAllGalleryItemsForHref),
		    		 new String[]{_resourceHref});
			
			if(_galleryItems != null)
			{
				PMPhotoGalleryActivity.this.startManagingCursor(_galleryItems);
				// The count is stored here so onPostExecute can show the total without touching
				// the cursor again.
				_imageCount = _galleryItems.getCount();
			}
			return null;
				
		}
		
		@Override
		protected void onPostExecute(Void res) {
			
			
			// A null cursor leaves the gallery empty, but the loading dialog is still hidden
			// below.
			if(_galleryItems != null)
			{
				//Attach our adapter
				_gallery.setAdapter(new PMPhotoGalleryAdapter(PMPhotoGalleryActivity.this, _galleryItems, _orientation));
				_gallery.setOnItemClickListener(PMPhotoGalleryActivity.this);
				_gallery.setOnItemSelectedListener(PMPhotoGalleryActivity.this);
				// The listeners are attached before the jump so that selecting the start position
				// fires onItemSelected and updates caption and index.
				_gallery.setSelection(_scrollToPosition); 
				
				PMPhotoGalleryAdapter adapter = (PMPhotoGalleryAdapter)_gallery.getAdapter();
				// The adapter is created without knowing the real orientation, so it is given the
				// one captured in onCreate.
				adapter.onRotation(_initialConfig.orientation);
				
				Hashtable<String, String> imgTag = adapter.getTagForPosition(0);
		
				// The caption for item 0 and the index "1" are filled in even when another start
				// position was requested; the selection callback overwrites them if it fires.
				// Nothing here runs when item 0 has no tag.
				if(imgTag != null)
				{					
					setCaption(imgTag);
					_captionContainer.setVisibility(View.VISIBLE); //reset visibility
					_total.setText(Integer.toString(_imageCount));
					_current.setText("1");
				
					
				}
			
					
			}
			hideLoadingDialog();
			
		}
		
	
		
	}
	
	/**
	 * Each text field is hidden with GONE when its key is missing, so absent fields take no layout
	 * space.
	 */
	public void setCaption(Hashtable<String, String> imgTag)
	{
		
		
		String titleText = imgTag.get("title");
		if(titleText != null)
		{
			_title.setText(titleText);
			_title.setVisibility(View.VISIBLE);
		} else {
			_title.setVisibility(View.GONE); 
		}
		
		String captionText = imgTag.get("caption");
		if(captionText != null)
		{
			_caption.setText(captionText);
			_caption.setVisibility(View.VISIBLE);

		} else {
			_caption.setVisibility(View.GONE);
		}
		
		String attributionText = imgTag.get("attribution");
		if(attributionText != null)
		{
			_attribution.setText(attributionText);
			_attribution.setVisibility(View.VISIBLE);
		} else {
			_attribution.setVisibility(View.GONE);
		}
	
		
	}
	/**
	 * Shows the tag's own "position" string as is, without adding 1 to it.
	 */
	public void setIndex(String position)
	{
		_current.setText(position);
	}
	/*
	 * 
	 * onGalleryClick
	 * 
	 * Toggles showing/hiding the caption when tapping an image 
	 */
	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		PMLog.v("PMPhotoGalleryActivity/OnGalleryClick: Clicked item ->" + v);
        // INVISIBLE rather than GONE keeps the container's space, so the image does not move when
        // the caption toggles.
        if(_showCaption)
        {
        	_captionContainer.setVisibility(View.INVISIBLE); //Completely invisible
        	_showCaption = false;
        }
        else
        {
        	_captionContainer.setVisibility(View.VISIBLE);
        	_showCaption = true;
        }
		
		
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		hideShowBranding(newConfig);
		if(_gallery != null)
		{
			SpinnerAdapter adapter = _gallery.getAdapter();
			if(adapter != null)
			{
				//Let the adapter re-measure its images for the new orientation
				((PMPhotoGalleryAdapter)adapter).onRotation(newConfig.orientation);
			}
		}
    }
    
    /**
     * Hides the image bar in landscape and shows it in portrait. Each call also logs an
     * orientation event, including the first call from onCreate. Other orientations change
     * nothing.
     */
    public void hideShowBranding(Configuration newConfig)
    {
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
    	// The whole-gallery view event uses _startTime, which is reset on every image change, so
    	// it covers only the time since the last swipe.
    	PMAnalyticsEngine.getInstance().addEvent(
    			PMAnalyticsEvents.makeGalleryViewEvent(_startTime, _sectionId, _galleryId));
    	
    	PMAnalyticsEngine.getInstance().addEvent(
    			PMAnalyticsEvents.makeGalleryInteractionEvent(_galleryId,"switchToGrid"));

    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Only a real move to the background is logged. Leaving this screen through finish() is
		// not.
		if(!isFinishing())
		{
			PMAnalyticsEngine.getInstance().addEvent(
					PMAnalyticsEvents.makeAppBackgroundEvent(PMAppInfo.getInstance().getAppForegroundTime()));
		}		
	}
	
    @Override
	public void onRestart() {
		super.onRestart();
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppForegroundEvent());
		PolarConfigEngine.getInstance().incrementAppRatingOpens();
		PMAppInfo.getInstance().setAppForegroundTime(System.currentTimeMillis());
	}


}
