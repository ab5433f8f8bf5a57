/*
 * Builds the home screen from the cached root sections, one main tab per section in a
 * PMTabButtonBar, and records the screen's lifecycle in PMAnalyticsEngine: a foreground event on
 * restart, a background event on stop, and a root-section end plus an app close event on destroy.
 * The rate-app check reads counters and phrases from the config engine's shared preferences. It
 * runs on create and again on every restart, where the open count is incremented first so the
 * check sees the new value. The menu refreshes the current tab, shares the app or sends feedback
 * by mail, or shows the about dialog, and all but the refresh queue their own analytics event.
 */
package com.velvotro.android.phoenix.core.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.models.PMSectionCache;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.views.PMTabButtonBar;

/**
 * The home screen: the root sections as main tabs, the main menu and the rate-app prompt.
 * The splash has already built the root sections, so nothing is downloaded here.
 */
public class PMHomeActivity extends PMActivity {
	
	/** Start of the current root section view; PMTabButtonBar ends and restarts it on a manual refresh. */
	public static long _analyticsStartTime;
	
	/**
	 * Set in onCreate and used later by the refresh menu item and by onDestroy.
	 */
	private PMTabButtonBar _tabBar;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the bar is built and its first tab selected, so the first root section's view
		// is timed from the screen's creation.
		_analyticsStartTime = System.currentTimeMillis();
		
		setContentView(R.layout.home_activity_layout);
		
		_tabBar = new PMTabButtonBar(this, 0, PMSectionCache.getInstance().getRootSections());
		((FrameLayout) findViewById(R.id.home_main_container)).addView(_tabBar, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		// The bar cannot select a tab it does not have.
		if(!PMSectionCache.getInstance().getRootSections().isEmpty())
			_tabBar.selectTab(0);
		
		// The first rate-app check of this screen; onRestart repeats it on each return.
		checkAppRating();
	}
	
	/**
	 * Shows the rate-app dialog once "currentOpens" reaches "initialOpens", or "laterOpens" after
	 * the user chose later. Rate and no thanks set "hideAppRating", which ends the prompts.
	 */
	public void checkAppRating() {
		final SharedPreferences configPrefs = PolarConfigEngine.getInstance().getPreferences();
		// Without an app store key there is no store page to open, so the prompt is skipped
		// entirely.
		final String appStoreKey = configPrefs.getString(PMConfigConstants.modelAttributes.APP_STORE_KEY, null);
		
		if(appStoreKey == null || configPrefs.getBoolean(PMConfigConstants.modelAttributes.HIDE_APP_RATING, false))
			return;
		
		// HAS_SHOWN switches both the threshold and the phrase: false uses INITIAL_OPENS and
		// INITIAL_PHRASE, true uses LATER_OPENS and LATER_PHRASE.
		boolean later = configPrefs.getBoolean(PMConfigConstants.modelAttributes.HAS_SHOWN, false);
		int opens = configPrefs.getInt(later ? PMConfigConstants.modelAttributes.LATER_OPENS
				: PMConfigConstants.modelAttributes.INITIAL_OPENS, 0);
		String phrase = configPrefs.getString(later ? PMConfigConstants.modelAttributes.LATER_PHRASE
				: PMConfigConstants.modelAttributes.INITIAL_PHRASE, "");
		
		// Example: with initialOpens 5 and currentOpens 4 the check returns. After the next
		// restart increments currentOpens to 5, the dialog shows. A missing threshold reads as 0,
		// so the dialog then shows on every check.
		if(configPrefs.getInt(PMConfigConstants.modelAttributes.CURRENT_OPENS, 0) < opens)
			return;
		
		// Only the three buttons change the preferences. If the dialog is cancelled any other way,
		// nothing is stored and the prompt appears again at the next check.
		new AlertDialog.Builder(this)
			.setMessage(phrase)
			.setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeRateAppEvent("rate"));
					// Hiding is committed before the store opens, so the prompt does not come back
					// whatever happens in the store.
					configPrefs.edit().putBoolean(PMConfigConstants.modelAttributes.HIDE_APP_RATING, true).commit();
					// The market: URI asks the store app to open the listing for appStoreKey.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appStoreKey)));
				}
			})
			.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeRateAppEvent("later"));
					// The count starts again, now toward laterOpens.
					configPrefs.edit().putInt(PMConfigConstants.modelAttributes.CURRENT_OPENS, 0)
						.putBoolean(PMConfigConstants.modelAttributes.HAS_SHOWN, true).commit();
				}
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeRateAppEvent("noThanks"));
					// Same as rate, without opening the store.
					configPrefs.edit().putBoolean(PMConfigConstants.modelAttributes.HIDE_APP_RATING, true).commit();
				}
			})
			.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuitem_refresh:
				// Only the current tab is refreshed; the other sections are left as they are.
				_tabBar.refreshCurrentSection(true);
				return true;
			case R.id.menuitem_share_app:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle mail.
				shareIntent.setType("message/rfc822");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_app_subject));
				// send_to_friend_link is a format string; app_link is substituted into it.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_to_friend_link, getString(R.string.app_link)));
				// The event is queued before the chooser opens, so it counts the choice to share
				// even if the user then cancels.
				PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeSendAppToFriendEvent());
				startActivity(Intent.createChooser(shareIntent, getString(R.string.email_intent_title)));
				return true;
			case R.id.menuitem_send_feedback:
				Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
				feedbackIntent.setType("message/rfc822");
				// EXTRA_EMAIL takes an array of recipient addresses.
				feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.feedback_email_address_to)});
				feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
				PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeSendAppFeedbackEvent());
				startActivity(Intent.createChooser(feedbackIntent, getString(R.string.email_intent_title)));
				return true;
			case R.id.menuitem_about:
				showAboutDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The time the about dialog stays open is recorded when it is dismissed.
	 */
	private void showAboutDialog() {
		// Captured as final so the dismiss listener can measure how long the dialog stayed open.
		final long startTime = System.currentTimeMillis();
		Dialog about = new Dialog(this);
		about.setContentView(R.layout.about_layout);
		about.setTitle(R.string.menu_about);
		
		WebView webView = (WebView) about.findViewById(R.id.about_webview);
		// The page is built inline from the app name and version, so no network is needed.
		webView.loadData("<html><body><h3>" + getString(R.string.app_name) + "</h3><p>"
				+ PMAppInfo.getInstance().getAppVersion() + "</p></body></html>", "text/html", "utf-8");
		
		about.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAboutEndEvent(startTime));
			}
		});
		about.show();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// When the activity is not finishing, it is only leaving the screen, so foreground time
		// since getAppForegroundTime is recorded. A finishing activity records the app close in
		// onDestroy instead.
		if(!isFinishing())
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppBackgroundEvent(
					PMAppInfo.getInstance().getAppForegroundTime()));
	}
	
	/**
	 * A return to the home screen counts as an open, so the rate-app check runs again here.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		
		// The foreground event comes first, then the open count is incremented before
		// checkAppRating reads it. The foreground time and the section timer then restart from
		// now.
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppForegroundEvent());
		PolarConfigEngine.getInstance().incrementAppRatingOpens();
		PMAppInfo.getInstance().setAppForegroundTime(System.currentTimeMillis());
		_analyticsStartTime = System.currentTimeMillis();
		
		checkAppRating();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Same guard as in onCreate: with no root sections no tab was selected, so there is no
		// section view to end.
		if(!PMSectionCache.getInstance().getRootSections().isEmpty())
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeRootNavEndEvent(
					_analyticsStartTime, _tabBar.getCurrentSection().getId()));
		// Total session length, measured from the app open time that PMAppInfo holds.
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppCloseEvent(
				PMAppInfo.getInstance().getAppOpenTime()));
	}
}
