package com.velvotro.android.phoenix.editorial.activities;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.HashMap;

/**
 * Plays the video whose link arrives in the "viewTag" map of the intent extras. A loading dialog
 * stays up until the player reports prepared or error.
 */
public class PMVideoPlayerActivity extends PMActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private String _URL;
	private MediaController _control;
	private VideoView _video;
	private LinearLayout _imageBar;
	private String _videoId;
	private String _sectionId;
	/** The position reached, read at stop while the player still holds it. */
	private int _watchedPosition;
	
	/**
	 * Called when the activity is created. All activity components are attached at this point, 
	 * therefore everything needed for UI creation should be initialized here
	 * 
	 * @param savedInstanceState
	 *            Saved instance state of the activity if available
	 */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressWarnings("unchecked")
		HashMap<String, String> tag = (HashMap<String, String>) getIntent().getExtras().get("viewTag");
        _URL = tag.get("mediaHref");
        _videoId = tag.get("videoId");
        _sectionId = tag.get("sectionId");
        _handler = new Handler();
        
        // Without "mediaHref" no layout is set, so _video, _control and _imageBar all stay null
        // for the life of the activity.
        if(_URL != null) {
        	_control = new MediaController(this);
            setContentView(R.layout.media_player);
            _imageBar = (LinearLayout)findViewById(R.id.imagebar);
            _video = (VideoView)findViewById(R.id.video_player);
            
            // Applies the orientation at launch, because onConfigurationChanged only runs on later
            // rotations.
            Configuration config = getResources().getConfiguration();
    		if (config != null) {
	            checkOrientation(config);
    		}
    		
    		// Shown before the source is set so that onPrepared or onError always has a dialog to
    		// hide.
    		showLoadingDialog();
            _video.setVideoURI(Uri.parse(_URL));
            _control.setMediaPlayer(_video);
            _control.setAnchorView(_video);
            _video.setMediaController(_control);
            _video.setOnErrorListener(this);
            _video.setOnPreparedListener(this);
            _video.requestFocus();
            // Calling start before preparation is finished is allowed; playback begins once the
            // source is ready.
            _video.start();
        }
        else { // Display error message
        	hideLoadingDialog();
        	showNetworkErrorDialog();
        	PMLog.e("PMVideoPlayerActivity/onCreate: Unable to play video!");
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        
        checkOrientation(newConfig);
        // Uses _control without a null check, so this assumes onCreate found a URL.
        _control.hide();
    }
    
    /**
     * Hides the image bar in landscape and shows it in portrait; other orientations leave it as it
     * is.
     */
    public void checkOrientation(Configuration newConfig) {
    	int orientation = newConfig.orientation;
    	switch(orientation) {
    		case Configuration.ORIENTATION_PORTRAIT :
    			_imageBar.setVisibility(LinearLayout.VISIBLE);
    			break;
    		case Configuration.ORIENTATION_LANDSCAPE :
    			_imageBar.setVisibility(LinearLayout.GONE);
    			break;
    		default :
    			break;
    	}
    }

    public boolean onError(MediaPlayer player, int what, int extra) {
    	hideLoadingDialog();
    	PMLog.e("PMVideoPlayerActivity/onCreate: Unable to play video!");
    	// Returning false lets VideoView go on with its own error handling, which includes the
    	// completion callback.
    	return false;
    }

    public void onPrepared(MediaPlayer mp) {
    	hideLoadingDialog();
    }
    
    /**
	 * Called before the activity gets destroyed. All activity components are still available
	 * at this point
	 */
	public void onDestroy() {
		// Reports the position reached at the last stop as the watch time; when no video was ever
		// set up, nothing is reported.
		super.onDestroy();
		
		// Track how long the user watched the video
		if(_video != null)
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeVideoViewTrackingEvent(_watchedPosition,
		    		   _videoId, _sectionId));
	}
	
	/**
	 * Called when another activity is taking focus. At this point if the application is being pushed into background,
	 * application BG event should be logged and background time should be calculated
	 */
	public void onStop() {
		// The surface and the player go with the window after this, so the position is read first.
		if(_video != null)
			_watchedPosition = _video.getCurrentPosition();
		super.onStop();
		
		// A finishing activity is leaving on purpose, so only a stop without finishing counts as
		// the app going to the background.
		if(!isFinishing()) 
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppBackgroundEvent(
					PMAppInfo.getInstance().getAppForegroundTime()));
	}
	
	/**
	 * Called when the activity is about to start interacting with the user.
	 */
	public void onRestart() {
		super.onRestart();
		
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppForegroundEvent());
		PolarConfigEngine.getInstance().incrementAppRatingOpens();
		// Resets the foreground start time that onStop reads for the next background event.
		PMAppInfo.getInstance().setAppForegroundTime(System.currentTimeMillis());
	}
}
