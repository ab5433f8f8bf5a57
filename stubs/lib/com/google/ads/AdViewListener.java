// Stand-in for the Google ads SDK's AdViewListener: the callbacks a GoogleAdView reports to.
package com.google.ads;

public interface AdViewListener {
	void onStartFetchAd();

	void onFinishFetchAd();

	void onAdFetchFailure();

	void onClickAd();
}
