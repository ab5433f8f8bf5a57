// Stand-in for droid-fu's WebImageView: an ImageView that shows a grey placeholder and then the
// image downloaded from its URL. Only the members the app calls: the layout and code constructors,
// setImageUrl and loadImage.
package com.github.droidfu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageView extends ImageView {

	private String _imageUrl;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageDrawable(new ColorDrawable(Color.LTGRAY));
	}

	public WebImageView(Context context, String imageUrl, boolean autoLoad) {
		super(context);
		setImageDrawable(new ColorDrawable(Color.LTGRAY));
		_imageUrl = imageUrl;
		if (autoLoad) {
			loadImage();
		}
	}

	public void setImageUrl(String imageUrl) {
		_imageUrl = imageUrl;
	}

	/**
	 * Shows the placeholder, downloads the image on a background thread and sets it on the main
	 * thread, unless the view has been given another URL in the meantime (recycled list rows).
	 */
	public void loadImage() {
		final String url = _imageUrl;
		if (url == null) {
			return;
		}
		setImageDrawable(new ColorDrawable(Color.LTGRAY));
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Thread loader = new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					public void run() {
						if (url.equals(_imageUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		}, "WebImageView");
		loader.setDaemon(true);
		loader.start();
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("WebImageView", "Could not load " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
