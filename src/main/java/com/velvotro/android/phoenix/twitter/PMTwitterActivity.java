/*
 * Shows one tweet handed over through the launching intent. onCreate reads a serialized string
 * map, looks up the section, attaches that section's top and bottom ads, and fills the text and
 * profile-image views. The options menu builds a status from the tweet text and opens a retweet,
 * edit-retweet or reply dialog. onCreate records the start time, which onDestroy uses after
 * removing the ads to log a view-end analytics event.
 */
package com.velvotro.android.phoenix.twitter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.PMAdContainer;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.models.PMSectionCache;

import java.util.HashMap;

/**
 * The Tweet-centered activity.
 *
 */
public class PMTwitterActivity extends PMActivity {
    
    private LinearLayout _bottomAd;
    private LinearLayout _topAd;
    
    private TextView _user;
    private TextView _name;
	private TextView _createdAt;
	private TextView _text;
	private WebImageView _thumb;
	
	private String _nameStr;
	private String _textStr;
	private String _userStr;
	private String _createdAtStr;
	private String _thumbURL;
	private String _id;
	private String _sectionId;
	private PMSection _section;
	/**
	 * Set once in onCreate, so the end event spans from creation to destruction.
	 */
	private long _startTime;
	
	@Override
    public void onCreate(Bundle savedInstance) {
		super.onCreate( savedInstance);
        this.setContentView(R.layout.twitter_view);
        
        //Start time for the end-of-view analytics event
        _startTime = System.currentTimeMillis();
        
        //Crack open this Intent to get all the modeled data we need for this view
        @SuppressWarnings("unchecked")
		HashMap<String,String> tweetModel = (
        		HashMap<String,String>)getIntent().getExtras().getSerializable("viewTag");
        // sectionId must be a decimal string naming a section already in the cache, since
        // Integer.valueOf parses it and the looked-up section is used without a null check.
        _sectionId = tweetModel.get("sectionId");
        _section = PMSectionCache.getInstance().get(Integer.valueOf(_sectionId));
        
        //Information from the tag
        _id = tweetModel.get("_id");
        _userStr = tweetModel.get("screen_name");
        _nameStr = tweetModel.get("name");
        _createdAtStr = tweetModel.get("created_at");
        _textStr = tweetModel.get("text");
        _thumbURL = tweetModel.get("profile_image_url");
        
        //Layouts for the ad drivers
        _topAd = (LinearLayout) this.findViewById(R.id.tweet_top_ad);
		_bottomAd = (LinearLayout) this.findViewById(R.id.tweet_bottom_ad);
		
		//Text views
		_createdAt = (TextView) this.findViewById(R.id.twitterview_created_at);
		_user = (TextView) this.findViewById(R.id.twitterview_user);
		_text = (TextView) this.findViewById(R.id.twitterview_text);
		_name = (TextView) this.findViewById(R.id.twitterview_name);
		_thumb = (WebImageView) this.findViewById(R.id.twitterview_thumb);
		
		//Attach the top and bottom ads, if the section has them
	    LayoutParams layoutParams = 
        		new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    // A null result leaves the container as the layout defines it. Only a returned ad is built
	    // with createAd, added at full width and made visible.
	    PMAdContainer adDriver = _section.createChildActivityAd(this, _section.getAdDriver("top"));
	    if (adDriver != null) {
	    	adDriver.createAd();
	    	_topAd.addView(adDriver,layoutParams);
	    	_topAd.setVisibility(View.VISIBLE);
	    }
	    adDriver =  _section.createChildActivityAd(this, _section.getAdDriver("bottom"));
	    if (adDriver != null) {
	    	adDriver.createAd();
	    	_bottomAd.addView(adDriver,layoutParams);
	    	_bottomAd.setVisibility(View.VISIBLE);
	    }
		
		if (_userStr != null) {
			_user.setText(_userStr);
		}
		
		if (_nameStr != null) {
			_name.setText(_nameStr);
		}
		else {
			// Only the name view is hidden when its value is missing; the other views keep their
			// layout text.
			_name.setVisibility(View.GONE);
		}
		
		if (_createdAtStr != null) {
			_createdAt.setText(_createdAtStr);
		}
		
		if (_textStr != null) {
			_text.setText(_textStr);
		}
		
		if (_thumbURL != null) {
			// The URL must be set before loadImage, which fetches it into the view.
			_thumb.setImageUrl(_thumbURL);
			_thumb.loadImage();
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.twitter_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		final String DEFAULT = "";
		// The status is the tweet text with empty strings on both sides.
		final String status = PMTwitterHelper.buildStatus(DEFAULT,_textStr,DEFAULT);
		// This runs before the switch, so _id must hold a numeric tweet id for any menu selection,
		// including items the switch does not handle.
		final long tweetId = Long.parseLong(_id);
		final Dialog dialog;
		
		switch (pItem.getItemId()) {
	    	case R.id.twittermenu_retweet:
	    		//Retweet dialog
	    		dialog = PMTwitterDialog.buildRetweetDialog(this,tweetId,status);
	    		dialog.show();
	    		break;
	    	case  R.id.twittermenu_retweetedit:
	    		//Get an edit dialog for this retweet
	    		dialog = PMTwitterDialog.buildTweetDialog(this,status);
	    		dialog.show();
	    		break;
	    	case  R.id.twittermenu_reply:
		    	//Get a reply dialog for this tweet
		    	dialog = PMTwitterDialog.buildReplyDialog(this,status,tweetId);
		    	dialog.show();
		    	break;
	    }
		
		// Handled items also reach the superclass, whose return value is passed back.
		return super.onOptionsItemSelected(pItem);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//Clear everything up!
		_topAd.removeAllViews();
		// Both containers are emptied of the ad views onCreate added, and then the start time
		// feeds the view-end event.
		_bottomAd.removeAllViews();
		
		//Start time was grabbed at the beginning of this view, now we can manufacture an end time event
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeTweetViewEndEvent(_startTime, _id, _sectionId));
	}
}
