// Stand-in for the Google ads SDK's GoogleAdView: a plain placeholder banner (the word "Ad" on a
// solid background). showAds reports onStartFetchAd then onFinishFetchAd on the main thread; no
// network.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

	private AdViewListener _listener;

	public GoogleAdView(Context context) {
		super(context);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("Ad");
	}

	public void setAdViewListener(AdViewListener listener) {
		_listener = listener;
	}

	public void showAds(AdSpec spec) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (_listener != null) {
					_listener.onStartFetchAd();
					_listener.onFinishFetchAd();
				}
			}
		});
	}
}
