// Stand-in for the Google ads SDK's AdView: a plain placeholder banner (the word "Ad" on a solid
// background). loadAd reports onReceiveAd to the listener on the main thread; no network.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

	private AdListener _listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinWidth((int) (size.width * density));
		setMinHeight((int) (size.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("Ad");
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (_listener != null) {
					_listener.onReceiveAd(AdView.this);
				}
			}
		});
	}
}
