package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.engine.util.InternetDateFormat;

/**
 * Async task for activating the user by registering with the
 * config server
 *
 */
public class PMConfigActivateTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Set by execute(Context, String, ConfigCallback) before the task starts, then read on both
	 * the background thread and the UI thread.
	 */
	private String _activateUrl;
	private Context _context;
	private ConfigCallback _callback;
	private JSONObject _request;
	
	/**
	 * Start the async task with a context and the url to request to
	 * @param context for the apps shared prefs
	 * @param activateUrl is the url to retrieve the activation from
	 * @param callback to fire on the ui thread
	 */
	public void execute(Context context, String activateUrl, ConfigCallback callback) {
		_context = context;
		_activateUrl = activateUrl;
		_callback = callback;
		// The request is built on the calling thread before the task starts. So the device lookups
		// and the preference write in getDeviceID happen there, not in doInBackground.
		_request = generateActivationRequest();
		// An AsyncTask runs only once, so each instance supports a single call of this method; a
		// second call throws IllegalStateException.
		this.execute();
	}
	
	/**
	 * Use java's uuid generator to generate a unique identifier string
	 * for fallback purposes only when getting the device id
	 * @return the unique identifier in string form
	 */
	private String generateUUID() {
		// Each call yields a new value. The fallback id stays stable only because getDeviceID
		// stores it in the config prefs.
		return PMStringHelper.generateHashFromString(UUID.randomUUID().toString());
	}
	
	/**
	 * Get the device ID
	 * Checks in the order of deviceID -> androidID -> macaddress -> uuid
	 * @return the generated string as device id
	 */
	@SuppressWarnings("static-access")
	private String getDeviceID() {
		String deviceID;
		TelephonyManager teleManager = (TelephonyManager)_context.getSystemService(_context.TELEPHONY_SERVICE);
		String androidId = android.provider.Settings.Secure.getString(_context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The prefix records which source produced the id, for example "aid:" followed by the
		// Android ID. Equal raw values from different sources therefore give different ids.
		if (teleManager.getDeviceId() != null) {
			deviceID = "id:"+teleManager.getDeviceId();
		} else if (androidId != null) {
			deviceID = "aid:"+androidId;
		} else {
			WifiManager wifi = (WifiManager)_context.getSystemService(_context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info.getMacAddress() != null) {
				deviceID = "mac:"+info.getMacAddress();
			} else {
				SharedPreferences configPrefs = _context.getSharedPreferences(PMConfigConstants.CONFIG_PREFS, 0);
				// A stored uuid is reused so the fallback id is the same across launches. A new
				// one is generated only when none is stored.
				String uuid = configPrefs.getString(PMConfigConstants.modelAttributes.UUID, null);
				if (uuid == null) {
					uuid = generateUUID();
				}
				deviceID = "uuid:"+uuid;
				SharedPreferences.Editor editor = configPrefs.edit();
				editor.putString(PMConfigConstants.modelAttributes.UUID, uuid);
				editor.commit();
			}
		}
		return deviceID;
	}
	
	/**
	 * Get the registration string with all of the parameters needed
	 * by the architecture
	 * @return JSONObject of the registration object
	 */
	private JSONObject generateActivationRequest() {
		JSONObject request = new JSONObject();
		// The timestamp is taken when the request is built, so every activation reports the
		// current time as first_open.
		InternetDateFormat timeObj = new InternetDateFormat(System.currentTimeMillis());
		try {
			JSONObject discovery = new JSONObject();
			discovery.put(PMConfigConstants.modelAttributes.SOURCE, "market");
			discovery.put(PMConfigConstants.modelAttributes.FIRST_OPEN, timeObj.toString());
			JSONObject device = new JSONObject();
			device.put(PMConfigConstants.modelAttributes.MANUFACTURER, Build.MANUFACTURER);
			device.put(PMConfigConstants.modelAttributes.MODEL, Build.MODEL);
			device.put(PMConfigConstants.modelAttributes.OS_VERSION, Build.VERSION.RELEASE);
			device.put(PMConfigConstants.modelAttributes.ID, getDeviceID());
			JSONObject app = new JSONObject();
			app.put(PMConfigConstants.modelAttributes.VERSION, PMConfigConstants.CONFIG_VERSION);
			JSONObject location = new JSONObject();
			location.put(PMConfigConstants.modelAttributes.MCC, PMAppInfo.getInstance().getMCC());
			location.put(PMConfigConstants.modelAttributes.SID, PMAppInfo.getInstance().getSID());
			location.put(PMConfigConstants.modelAttributes.MNC, PMAppInfo.getInstance().getMNC());
			location.put(PMConfigConstants.modelAttributes.CARRIER, Build.BRAND);
			JSONObject user = new JSONObject();
			user.put(PMConfigConstants.modelAttributes.PHONE_NUMBER, PMAppInfo.getInstance().getPhoneNumber());
			request.put(PMConfigConstants.modelAttributes.DISCOVERY, discovery);
			request.put(PMConfigConstants.modelAttributes.DEVICE, device);
			request.put(PMConfigConstants.modelAttributes.APP, app);
			request.put(PMConfigConstants.modelAttributes.LOCATION, location);
			request.put(PMConfigConstants.modelAttributes.USER, user);
		} catch (JSONException e) {
			PMLog.e("PMConfigActivateTask/generateActivationRequest: Unable to generate a request for activation!", e);
			e.printStackTrace();
			// Any JSON failure yields null rather than a partly filled request.
			request = null;
		}
		return request;
	}
	
	/**
	 * Inherited method overridden to handle doing the activation on the background
	 * thread
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean res = true;
		try {
			// Any exception from posting or parsing, including a malformed response, is reported
			// as a failed download.
			InputStream response = PMNetworkUtils.networkPost(_activateUrl, _request);
			parseActivation(response);
		} catch (Exception e) {
			PMLog.e("PMConfigActivateTask/doInBackground: Unable to activate!", e);
			res = false;
		}
		return res;
	}
	
	/**
	 * Method fired after the request is completed on the background thread.
	 * Using the ConfigCallback interface to return to the caller that requested
	 * the config
	 */
	@Override
	protected void onPostExecute(Boolean res) {
		// Runs on the UI thread. The callback gets the same url for success and failure, so one
		// listener can serve several tasks.
		if (res) {
			_callback.onSuccessfulDownload(_activateUrl);
		} else {
			_callback.onFailedDownload(_activateUrl);
		}
	}
	
	/**
	 * Parsing of the input stream returned from the server and storing
	 * the returned uid
	 * @param json response from server
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void parseActivation(InputStream json) throws JsonParseException, JsonMappingException, IOException {
		Map<String, Object> configJSON;
		ObjectMapper mapper = new ObjectMapper();
		// The uid entry must be a string or absent. Another JSON type throws ClassCastException,
		// and an absent key stores null.
		configJSON = mapper.readValue(json, Map.class);
		
		SharedPreferences appStorage = _context.getSharedPreferences(PMConfigConstants.CONFIG_PREFS, 0);
		SharedPreferences.Editor edit = appStorage.edit();
		edit.putString(PMConfigConstants.modelAttributes.UID, (String)configJSON.get(PMConfigConstants.modelAttributes.UID));
		// commit writes synchronously, which blocks only the background thread when called from
		// doInBackground.
		edit.commit();
		
		// The logger receives the same uid that was just saved.
		PMLog.SUB_HASH = (String)configJSON.get(PMConfigConstants.modelAttributes.UID);
	}
	
	
}
