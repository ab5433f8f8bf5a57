package com.velvotro.android.phoenix.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.editorial.activities.PMArticleActivity;
import com.velvotro.android.phoenix.editorial.activities.PMPhotoGalleryGridActivity;
import com.velvotro.android.phoenix.editorial.activities.PMVideoPlayerActivity;
import com.velvotro.android.phoenix.twitter.PMTwitterActivity;
import com.velvotro.android.phoenix.utility.PMConstants;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Base class of the application's screens: a handler, the loading and network error dialogs,
 * and opening a stub's full view.
 */
public class PMActivity extends Activity {
	
	/** A handler for posting work to the UI thread. */
	protected Handler _handler = new Handler();
	
	/** The loading dialog, while it is shown. */
	private ProgressDialog _loadingDialog = null;
	
	public void showLoadingDialog() {
		// The null check keeps a single dialog, so repeated calls do not stack dialogs.
		if(_loadingDialog == null) {
			// The dialog is indeterminate and can be cancelled by the user.
			_loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading_text), true, true);
		}
	}
	
	public void hideLoadingDialog() {
		if(_loadingDialog != null) {
			_loadingDialog.dismiss();
			_loadingDialog = null;
		}
	}
	
	public void showNetworkErrorDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.network_error_title)
			.setMessage(R.string.network_error_msg)
			.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Opens the full view of a stub; the tag's "stubType" picks the screen and the tag itself is
	 * passed on as the "viewTag" extra.
	 */
	public void openFromStub(Hashtable<String, String> tag) {
		Class<?> screen;
		
		// parseInt throws NumberFormatException when stubType is missing or not a number. A number
		// that matches no case opens nothing.
		switch(Integer.parseInt(tag.get(PMConstants.extras.STUB_TYPE))) {
			case PMConstants.viewObj.ARTICLE_STUB:
				screen = PMArticleActivity.class;
				break;
			case PMConstants.viewObj.VIDEO_STUB:
				screen = PMVideoPlayerActivity.class;
				break;
			case PMConstants.viewObj.GALLERY_STUB:
				screen = PMPhotoGalleryGridActivity.class;
				break;
			case PMConstants.viewObj.TWEET_STUB:
				screen = PMTwitterActivity.class;
				break;
			default:
				return;
		}
		
		Intent intent = new Intent(this, screen);
		// The extra carries a HashMap copy of the tag, not the Hashtable itself.
		intent.putExtra(PMConstants.extras.VIEW_TAG, new HashMap<String, String>(tag));
		startActivity(intent);
	}
}
