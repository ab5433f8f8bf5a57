package com.velvotro.android.phoenix.core.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.models.PMSectionCache;
import com.velvotro.android.phoenix.sdk.config.ConfigCallback;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.utility.PMSharedPreferences;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This activity is defined as the entry point into the application.
 * Therefore, this class will be responsible for activating the application and downloading the sitemap, etc.
 *
 */
public class PMSplashActivity extends PMActivity {
	
	/** A reference to the application context. **/
	private Context _appContext = null;
	
	/** Signals whether or not the activity is still alive. */
	private AtomicBoolean _appIsAlive = new AtomicBoolean(true);

    /**
     * Remove old database or preference files.
     */
    public void clearOldFiles() {
        File database = new File("/data/data/" + PMAppConfig.APP_PACKAGE_NAME + "/databases/universal_db.sqlite");

        if(database.exists()) {
            database.delete();
        }

        File configPrefs = new File("/data/data/" + PMAppConfig.APP_PACKAGE_NAME + "/shared_prefs/configPrefs.xml");

        if(configPrefs.exists()) {
            configPrefs.delete();
        }

        File editorialDatabase = new File("/data/data/" + PMAppConfig.APP_PACKAGE_NAME + "/databases/editorial_db.sqlite");

        if(editorialDatabase.exists()) {
            editorialDatabase.delete();
        }
    }
	
	/**
	 * Order matters here: the context and app info are set before the analytics, config and
	 * editorial engines start, and runtimeSwap runs before the UID is read or activation begins.
	 */
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Set the application context.
		_appContext = getApplicationContext();

        // Clear out old stored files.
		clearOldFiles();
		
		// Set the application context in the configuration class.
		PMAppConfig.context = _appContext;
		
		// Start gathering app information.
		PMAppInfo.initialize(_appContext, PMAppConfig.APP_PACKAGE_NAME);
		
		// Initialize the analytics engine.
		PMAnalyticsEngine.initialize(_appContext);
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppOpenEvent());
		PMAppInfo.getInstance().setAppOpenTime(System.currentTimeMillis());
		
		setContentView(R.layout.splash_screen);        

        PMLog.LOGGING_ENABLED = true;
		
		// Initialize the config engine.
		PolarConfigEngine.initialize(_appContext);
		
		// Initialize the editorial engine.
		PolarEditorialEngine.initialize(_appContext);
		
		// Initialize Twitter database.
		PMTwitterDatabase.initialize(_appContext);

        PMSharedPreferences.initialize(_appContext);
		
		PMLog.CONFIG_ENVIRONMENT = PMConfigConstants.HOSTNAME;
		PMLog.CONFIG_VERSION = PMConfigConstants.CONFIG_VERSION;

        // Run runtimeSwap for some dynamic changes.
        PolarConfigEngine.getInstance().runtimeSwap(_appContext);
		
		// Try to activate if there is no UID yet.
		if(PolarConfigEngine.getInstance().getUID().equals("")) {
			PolarConfigEngine.getInstance().activate(PMAppConfig.APP_SHORT_NAME, new ConfigCallback() {
				
				@Override
				public void onSuccessfulDownload(String resourceUrl) {
					String UID = PolarConfigEngine.getInstance().getUID();
					PMLog.v("PMSplashActivity/ActivationCallback: Activation successful! -> UID : " + UID);
					PMAnalyticsEngine.getInstance().activationPacket(System.currentTimeMillis());
				}
				
				@Override
				public void onFailedDownload(String resourceUrl) {
					PMLog.e("PMSplashActivity/ActivationCallback: Activation unsuccessful!");
				}
			});
		}
		else {
			PMLog.SUB_HASH = PolarConfigEngine.getInstance().getUID();
		}
		
		// Initialize the analytics timer.
		setupAlarm(String.valueOf(PMConstants.times.THIRTY_SECONDS), PMAppConfig.APP_PACKAGE_NAME + ".sendAnalytics", _appContext);
		
		// An early read of root sections already stored from a previous run, before the sitemap
		// download finishes.
		fetchRootSections();
		
		// Download the sitemap
		PolarConfigEngine.getInstance().getSiteMap(PMAppConfig.APP_SHORT_NAME, new ConfigCallback() {
			@Override
			public void onSuccessfulDownload(String resourceUrl) {
				// The result is computed before the ad network request so that both of its
				// callbacks launch with the same decision.
				final boolean versionResult = checkClientVersion(PMAppInfo.getInstance().getAppVersion());

				PMLog.v("PMSplashActivity/OnSitemapDownloaded: Sitemap downloaded successful!");
				
				PolarConfigEngine.getInstance().getAdNetwork(PMAppConfig.APP_SHORT_NAME, "mocean", new ConfigCallback() {
					@Override
					public void onSuccessfulDownload(String resourceUrl) {
						PMLog.v("PMSplashActivity/getAdNetwork: Ad network downloaded successful!");
						
						// The root sections are read again because the sitemap download may have
						// changed the config database since the first fetch in onCreate.
						fetchRootSections();
						
						launchHome(versionResult);
					}
					
					@Override
					public void onFailedDownload(String resourceUrl) {
						PMLog.e("PMSplashActivity/getAdNetwork: Ad network download failed -> " + resourceUrl);
						
						fetchRootSections();
						
						launchHome(versionResult);
					}
				});
			}
			
			@Override
			public void onFailedDownload(String resourceUrl) {
				PMLog.e("PMSplashActivity/OnSitemapDownloaded: Sitemap download failed! -> " + resourceUrl);
				
				// A failed sitemap download skips the version check and the ad network, and still
				// uses whatever root sections the earlier fetch cached.
				launchHome(true);
			}

			// Home opens only while this activity is alive, the version check passed and root
			// sections were loaded; otherwise the splash screen stays up with no further attempt.
			public void launchHome(final boolean versionResult) {
				if(_appIsAlive.get()) {
					if(versionResult) {
						if (PMSectionCache.getInstance().getRootSections() != null) {
							Intent homeActivity = new Intent(PMSplashActivity.this, PMHomeActivity.class);
							startActivity(homeActivity);
							finish();
						}
					}
				}
			}
		});
	}
	
	public void fetchRootSections() {
		PMDatabaseAdapter configDB = PolarConfigEngine.getInstance().getDBAdapter();
		
		// The cache is cleared first so that a second call does not add the root sections twice.
		PMSectionCache.getInstance().clear();
		
		// The argument "0" selects sections whose parent is 0, which this method treats as the
		// root sections.
		Cursor queryResults = configDB.query(getString(R.sqlquery.ConfigSelectChildSections), new String[] {"0"});
		
		if(queryResults != null) {
			// Each PMSection is built from the cursor's current row, and the cursor is moved on
			// after each one.
			for(int i = 0; i < queryResults.getCount(); i++) {
				PMSection rootSection = new PMSection(this, queryResults);
				PMSectionCache.getInstance().put(rootSection.getId(), rootSection);
				PMSectionCache.getInstance().addRootSection(rootSection);
				
				queryResults.moveToNext();
			}	
			queryResults.close();
		}
	}
	
	/**
	 * Check the client version against the version in the config and display appropriate messages.
	 * @param currentVersion The current client version, obtained through a call to PMAppInfo.getInstance().getAppVersion().
	 * @return False if the client is older than the minimum version from the config or a version can't be parsed, true otherwise.
	 */
	public boolean checkClientVersion(String currentVersion) {
		SharedPreferences configPrefs = PolarConfigEngine.getInstance().getPreferences();
		String marketUrl = configPrefs.getString("upgradeClientUrl", null);
		String minVersion = configPrefs.getString("minClientVersion", null);
				
		// Missing preferences mean there is nothing to compare against, so the launch is allowed
		// rather than blocked.
		if(currentVersion == null || minVersion == null || marketUrl == null) {
			return true;
		}
		
		try {
			// Parse the current app version and then the minVersion from the server.
            String[] curVersion = currentVersion.substring(1).split("\\.");
            String[] serverVersion = minVersion.substring(1).split("\\.");

	        if(curVersion.length > 3) {
	        	throw new IllegalArgumentException("Current version length it greater than 3!");
	        }
	        if(serverVersion.length > 3) {
	        	throw new IllegalArgumentException("Server version length it greater than 3!");
	        }
	        
	        // Only the leading parts present in both versions are compared, so "v1.2" against a
	        // minimum of "v1.2.1" counts as up to date and returns true.
	        for(int i = 0; i < serverVersion.length && i < curVersion.length; i++) {
	        	int server = Integer.parseInt(serverVersion[i]);
	        	int client = Integer.parseInt(curVersion[i]);

	        	// If the server has a greater number, then prompt user to upgrade.
	        	if(server > client) {
	        		showUpdateDialog(marketUrl);
	        		
	        		return false;
	        	}
	        	else
	        	// If the server has a smaller number, break out and don't ask user to upgrade.
	        	if(server < client) {
	        		break;
	        	}
	        }
		}
		// If there is any parse error, we shouldn't allow the user to continue.
		catch(IllegalArgumentException e) {
			PMLog.e(e.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tells the user that this version is too old; the button opens the market page of the upgrade.
	 * @param marketUrl The upgradeClientUrl from the config.
	 */
	public void showUpdateDialog(final String marketUrl) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.client_upgrade_available)
			.setMessage(R.string.client_upgrade_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.upgrade_client, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
				}
			})
			.show();
	}
	
	/**
	 * A leading prefix character is dropped as in checkClientVersion; a non-numeric part throws
	 * NumberFormatException.
	 */
	public Integer[] parseVersion(final String version) {
		String[] split = version.substring(1).split("\\.");
		
		Integer[] versions = new Integer[split.length];
		
		for(int i = 0; i < split.length; i++) {
			versions[i] = new Integer(split[i]);
		}
		
		return versions;
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		PolarConfigEngine.getInstance().cancelRunningTasks();
		
		// Clearing the flag stops any sitemap callback that arrives after destruction from
		// starting the home screen.
		_appIsAlive.set(false);
	}
	
	private void setupAlarm(String waitTime, String eventFilter, Context con) {
		AlarmManager mgr = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(eventFilter);
		// Request code 0 and flags 0 mean a later call with the same action reuses the matching
		// PendingIntent, so this alarm replaces any earlier one for that action.
		PendingIntent pi = PendingIntent.getBroadcast(con, 0, i, 0);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Long.valueOf(waitTime), pi);
	}

}
