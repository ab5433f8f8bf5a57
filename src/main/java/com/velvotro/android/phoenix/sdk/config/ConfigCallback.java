package com.velvotro.android.phoenix.sdk.config;

/**
 * Interface used for handling download callbacks
 *
 */
public interface ConfigCallback {
	
	/**
	 * Callback method for a successful download
	 * @param url is provided to make the method multi-purpose
	 */
	void onSuccessfulDownload(String url);
	
	/**
	 * Callback method for a failed download
	 * @param url is provided to make the method multi-purpose
	 */
	void onFailedDownload(String url);
	
}
