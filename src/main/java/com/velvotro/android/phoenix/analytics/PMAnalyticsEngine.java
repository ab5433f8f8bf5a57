package com.velvotro.android.phoenix.analytics;

import android.content.Context;
import android.content.Intent;

import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMFileIO;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide queue of analytics events. Events are kept in memory, saved to a private file so
 * they survive a restart, and posted to the config host as one packet per upload.
 */
public class PMAnalyticsEngine
{
	/**
	 * Private file holding the saved queue as a JSON array of events.
	 */
	public static final String ANALYTICS_FILE = "analytics_file";

	/**
	 * Set only by initialize; getInstance returns null until the first call.
	 */
	private static PMAnalyticsEngine _instance = null;
	private Context _context = null;
	/**
	 * Guarded by itself: events arrive from the UI thread, tasks and the upload thread.
	 */
	private final ArrayList<JSONObject> _events = new ArrayList<JSONObject>();

	/**
	 * Loads the events saved by an earlier run, if any.
	 */
	PMAnalyticsEngine(Context context) {
		_context = context;
		// A null read means there is no saved queue, and the engine starts empty.
		byte[] saved = PMFileIO.getInstance(context).getFile(ANALYTICS_FILE);
		if(saved != null) {
			try {
				// If one element is not an object, the events read before it stay queued and the
				// rest are dropped; a file that is not a JSON array leaves the queue empty.
				JSONArray events = new JSONArray(new String(saved, "UTF-8"));
				for(int i = 0; i < events.length(); i++) {
					_events.add(events.getJSONObject(i));
				}
			} catch (Exception e) {
				PMLog.e("PMAnalyticsEngine/init: Unable to read saved analytics", e);
			}
		}
	}

	public static void initialize(Context context)
	{
		// Each call replaces the instance and reloads the saved file, so events added to the old
		// instance but never saved are not carried over.
		_instance = new PMAnalyticsEngine(context);
	}

	public static PMAnalyticsEngine getInstance() {
		return _instance;
	}

	/**
	 * Queue an event for the next upload.
	 * @param event built by PMAnalyticsEvents
	 */
	public void addEvent(JSONObject event) {
		synchronized(_events) {
			_events.add(event);
		}
	}

	/**
	 * Queue the activation event once the uid is known and send the queue. The send runs on its
	 * own thread, since the caller is a UI-thread callback.
	 * @param time activation time in milliseconds
	 */
	public void activationPacket(long time) {
		JSONObject event = new JSONObject();
		try {
			// The timestamp is whole seconds, as a string: 1699 ms becomes "1".
			event.put(PMConstants.analytics.TIMESTAMP, String.valueOf(time / 1000));
			event.put(PMConstants.analytics.EVENT, "activation");
			event.put(PMConstants.analytics.COMPONENT, "core");
		} catch (final JSONException e) {
			PMLog.e("PMAnalyticsEngine/activationPacket: JSON Error ->", e);
		}
		// The event is queued even if a put failed, so it may lack some fields.
		addEvent(event);

		new Thread() {
			@Override
			public void run() {
				sendAnalytics();
			}
		}.start();
	}

	/**
	 * Write the current queue to the private analytics file.
	 */
	public synchronized void saveAnalytics() {
		JSONArray events;
		synchronized(_events) {
			events = new JSONArray(_events);
		}
		FileOutputStream fos = null;
		try {
			fos = _context.openFileOutput(ANALYTICS_FILE, Context.MODE_PRIVATE);
			fos.write(events.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			PMLog.e("PMAnalyticsEngine/saveAnalytics: Unable to save analytics", e);
		} finally {
			try {
				if(fos != null)
					fos.close();
			} catch (Exception e) {
				PMLog.e("PMAnalyticsEngine/saveAnalytics: Failed to close stream", e);
			}
		}
	}

	/**
	 * Post the queued events as one packet. On success exactly the sent events leave the queue
	 * (events added meanwhile stay), the file is rewritten and ANALYTICS_SENT is broadcast; on
	 * failure everything stays queued.
	 * @return true if the packet was accepted
	 */
	public synchronized boolean sendAnalytics() {
		ArrayList<JSONObject> sent;
		synchronized(_events) {
			// Only this snapshot is posted. Events added while the post runs are not in it and
			// stay queued.
			sent = new ArrayList<JSONObject>(_events);
		}
		// An empty queue returns false without touching the network, the same result as a failure.
		if(sent.isEmpty())
			return false;

		try {
			PMAppInfo appInfo = PMAppInfo.getInstance();
			JSONObject packet = new JSONObject();
			packet.put(PMConstants.analytics.EVENTS, new JSONArray(sent));
			packet.put(PMConstants.analytics.PUBLICATION, PMAppConfig.APP_SHORT_NAME);
			packet.put(PMConstants.analytics.USERHASH, PolarConfigEngine.getInstance().getUID());
			packet.put(PMConstants.analytics.DEVICE_TYPE, PMConstants.DEVICE_TYPE);
			packet.put(PMConstants.analytics.DEVICE_MODEL, appInfo.getDevice());
			packet.put(PMConstants.analytics.CARRIER, appInfo.getCarrier());
			packet.put(PMConstants.analytics.MCC, appInfo.getMCC());
			packet.put(PMConstants.analytics.MNC, appInfo.getMNC());

			// HOSTNAME is read now, so the debug screen's server URL applies.
			String url = PMConfigConstants.HOSTNAME + "/config/" + PMConfigConstants.CONFIG_VERSION + "/"
					+ PMConfigConstants.CONFIG_FORMAT + "/" + PMAppConfig.APP_SHORT_NAME + "/android/analytics";
			InputStream response = PMNetworkUtils.networkPost(url, packet);
			// A null stream is treated as a refusal. Nothing is removed, so the next send retries
			// the same events.
			if(response == null) {
				PMLog.e("PMAnalyticsEngine/sendAnalytics: Analytics refused by " + url);
				return false;
			}
			// The response body is not read; only its success matters.
			response.close();
		} catch (Exception e) {
			PMLog.e("PMAnalyticsEngine/sendAnalytics: Unable to send analytics", e);
			return false;
		}

		synchronized(_events) {
			// JSONObject does not override equals, so only the very objects that were sent are
			// removed. An equal-looking event added later stays.
			_events.removeAll(sent);
		}
		// Rewriting the file here stops the sent events from being loaded and sent again after a
		// restart.
		saveAnalytics();
		// The broadcast happens only after a successful send.
		_context.sendBroadcast(new Intent(PMConstants.eventFilters.ANALYTICS_SENT));
		PMLog.v("PMAnalyticsEngine/sendAnalytics: " + sent.size() + " events sent");
		return true;
	}
}
