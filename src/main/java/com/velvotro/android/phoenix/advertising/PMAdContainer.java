/*
 * Shows one banner ad whose source is picked by the driver's type string: an mOcean image fetched
 * in the background, a DoubleClick banner, or an AdMob banner. The container starts hidden, and
 * each branch makes it visible only once its ad arrives, logging an impression event at that
 * point. createAd and refreshAd rebuild the ad. insertAd receives mOcean results on the UI thread,
 * and onClick opens the stored mOcean link.
 */
package com.velvotro.android.phoenix.advertising;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.github.droidfu.widgets.WebImageView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdSpec;
import com.google.ads.AdView;
import com.google.ads.AdViewListener;
import com.google.ads.DoubleClickSpec;
import com.google.ads.GoogleAdView;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.providers.PMMOceanProvider;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.sdk.config.models.PMAdDriver;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class PMAdContainer extends LinearLayout implements View.OnClickListener {

	private WebImageView _imageView;
	private PMActivity _activity = null;
	private PMAdDriver _adDriver;
	/**
	 * Link taken from the parsed mOcean "website" value. It is null until insertAd runs.
	 */
	private String _adUrl;
	private boolean _loaded = false;
	
	public PMAdContainer (PMActivity activity, PMAdDriver adDriver) {
		super(activity);
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		this.setFocusable(true);
		// Hidden until an ad has actually arrived, so an empty slot takes no layout space.
		this.setVisibility(View.GONE);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		Drawable adSelector = activity.getResources().getDrawable(R.drawable.ad_holder_bg);
		this.setBackgroundDrawable(adSelector);
		
		_activity = activity;	
		_adDriver = adDriver;
	}	
	
	public void refreshAd() {		
			PMLog.v("PMAdContainer/RefreshAdsReceiver: Refreshing Ads...");
			createAd();						
	}
	
	public void createAd() {		
		// Set before the type is checked, so it reads true even when the type is unsupported or
		// the download fails.
		_loaded = true;
		
		
		try {
			
			if(_adDriver.getType().equals("MOceanAdDriver")) {
				String url = _adDriver.getFullAdUrl();
				// Only this branch registers the click handler, because only insertAd fills
				// _adUrl.
				this.setOnClickListener(this);
				PMMOceanProvider provider = new PMMOceanProvider(url);
				// Download and parsing run on a background task. The callback then runs on the UI
				// thread and is skipped when the download fails, which leaves the container as it
				// was.
				provider.getOnlineAd(new PMMOceanCallback() {
					
					@Override
					public void onSuccesfulDownload(Map<String, String> hash) {
						insertAd(hash);
					}
					
				});				
							
			} else if(_adDriver.getType().equals("DartAdDriver")) {
				// Clears any earlier banner so repeated refreshes don't stack GoogleAdViews.
				this.removeAllViews();
				GoogleAdView adView = new GoogleAdView(_activity);
				// The banner and the container both stay hidden until onFinishFetchAd reports a
				// fetched ad.
				adView.setVisibility(View.GONE);
				this.addView(adView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				CustomDoubleClickSpec mySpec = new CustomDoubleClickSpec(_adDriver.getKey());
								
				adView.setAdViewListener(new AdViewListener() {		
					@Override
					public void onAdFetchFailure() {
						PMLog.e("Failed to download Google Ad!");					
					}
		
					@Override
					public void onClickAd() {
						PMLog.v("Google ad clicked!");					
					}
		
					@Override
					public void onFinishFetchAd() {
						PMLog.v("Finished fetching google ad");
						PMAdContainer.this.setVisibility(View.VISIBLE);	
						adView.setVisibility(View.VISIBLE);
						
						PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAdImpressionEvent(_adDriver.getLocation(), "mocean", "mmabanner"));
					}
		
					@Override
					public void onStartFetchAd() {
						PMLog.v("Starting Google Ad request!");
					}				
				});	
				
				adView.showAds(mySpec);
			} else if(_adDriver.getType().equals("GoogleAdDriver")) {
				this.removeAllViews();				
				AdView adView = new AdView(_activity, AdSize.BANNER, _adDriver.getAdUnitId());
				this.addView(adView);				

				AdRequest request = new AdRequest();
				
				// Each driver keyword is added to the request, so an empty list sends no keywords.
				for(String keyword : _adDriver.getKeywords()) {
					request.addKeyword(keyword);
				}					
						
				adView.setAdListener(new AdListener() {

					@Override
					public void onDismissScreen(Ad arg0) {						
						
					}

					@Override
					public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode error) {
						PMLog.e("PMAdContainer/GoogleAd: Failed to receive ad! -> " + error.toString());							
					}

					@Override
					public void onLeaveApplication(Ad arg0) {						
						
					}

					@Override
					public void onPresentScreen(Ad arg0) {					
						
					}

					@Override
					public void onReceiveAd(Ad arg0) {
						PMLog.v("Displaying AdMob advertisement...");							
						PMAdContainer.this.setVisibility(View.VISIBLE);
						
						PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAdImpressionEvent(_adDriver.getLocation(), "mocean", "mmabanner"));
					}
					
				});
						
				adView.loadAd(request);
			} else {
				// Any other driver type ends here and is only logged by the catch below, so
				// nothing is added or shown.
				throw new NotImplementedException("Ad type currently not supported");
			}
		} catch (NotImplementedException nie) {
			PMLog.e(nie.toString());
		}
		
	}
	
	public void insertAd(Map<String, String> adHash) {
		// These keys match what the mOcean parser writes: "website" from the url element and
		// "imageURL" from img.
		_adUrl = adHash.get("website");
		String imageUrl = adHash.get("imageURL");		
		// The previous image is removed first. If the new reply has no image, the slot is left
		// empty and its visibility is not changed.
		this.removeAllViews();
		
		if(imageUrl != null) {
			_imageView = new WebImageView(_activity, imageUrl, true);
			_imageView.loadImage();
			this.addView(_imageView);
			this.setVisibility(View.VISIBLE);	
			
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAdImpressionEvent(_adDriver.getLocation(), "mocean", "mmabanner"));
			this.invalidate();
		}
	}
	
	//--- [Click handler] ----------------------------------------------------
	public void onClick(View view) {		
		try {
			// An empty link does nothing. A null link, from a reply without a url element, throws
			// here and ends in the catch below. trim() strips the whitespace the parser can keep
			// in the value.
			if (!_adUrl.equals("")) {
				PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAdInteractionEvent(_adDriver.getLocation(), "mocean", "mmabanner"));				
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_adUrl.trim()));
				_activity.startActivity(i);						
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}	
	}
	
	public boolean loaded() {
		return _loaded;
	}
	
	/**
	 * DoubleClick spec that sends any parameters given to addParameter after the ones the base
	 * spec generates.
	 */
	class CustomDoubleClickSpec extends DoubleClickSpec {
		private List<AdSpec.Parameter> additionalParameters = new ArrayList<AdSpec.Parameter>();

		public CustomDoubleClickSpec(String adUnitKey){
			super(adUnitKey);
		}
		
		/**
		* Add additional parameters to send with the ad request.
		*/
		public void addParameter(String name, String value) {
			additionalParameters.add(new AdSpec.Parameter(name, value));
		}

		@Override
		public List<AdSpec.Parameter> generateParameters(Context context) {
			// The base list is copied rather than appended to, so the list returned by the
			// superclass is left unchanged.
			List<AdSpec.Parameter> result = new ArrayList<AdSpec.Parameter>(super.generateParameters(context));

			for(AdSpec.Parameter p : additionalParameters) {
				result.add(p);
			}
			
			return result;
		}
	}
}
