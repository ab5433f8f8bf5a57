/*
 * Holds app-rating prompt settings (store key, two phrases, two open counts), filled through
 * setters and staged into a preferences editor by save. save does not commit; the caller must
 * commit the editor, as PMConfigSitemapTree.save does.
 */
package com.velvotro.android.phoenix.sdk.config.models;

import android.content.SharedPreferences;

public class PMConfigAppRating {
	
	private String _appStoreKey;
	private String _initialPhrase;
	private String _laterPhrase;
	private int _initialOpens;
	private int _laterOpens;
	
	public PMConfigAppRating() 
	{
		
	}
	
	public String getAppStoreKey() {
		return _appStoreKey;
	}
	
	public void setAppStoreKey(String appStoreKey) {
		_appStoreKey = appStoreKey;
	}
	
	public String getInitialPhrase() {
		return _initialPhrase;
	}

	public void setInitialPhrase(String initialPhrase) {
		_initialPhrase = initialPhrase;
	}

	public String getLaterPhrase() {
		return _laterPhrase;
	}

	public void setLaterPhrase(String laterPhrase) {
		_laterPhrase = laterPhrase;
	}

	public int getInitialOpens() {
		return _initialOpens;
	}

	public void setInitialOpens(int initialOpens) {
		_initialOpens = initialOpens;
	}

	public int getLaterOpens() {
		return _laterOpens;
	}

	public void setLaterOpens(int laterOpens) {
		_laterOpens = laterOpens;
	}
	
	public void save(SharedPreferences.Editor edit)
	{
		edit.putString("appStoreKey", _appStoreKey);
		// Counts never set are written as 0, the int default.
		edit.putInt("initialOpens", _initialOpens);
		edit.putString("initialPhrase", _initialPhrase);
		edit.putInt("laterOpens", _laterOpens);
		edit.putString("laterPhrase", _laterPhrase);
	}
	
}
