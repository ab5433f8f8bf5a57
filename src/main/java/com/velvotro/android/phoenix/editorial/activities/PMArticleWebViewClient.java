/*
 * Intercepts every link the article page tries to open and never lets the WebView load it itself.
 * Links starting with "tel:" are dropped. Links starting with "ADLT" are split on "::", with the
 * third part logged as an ad interaction and the second opened with ACTION_VIEW. Any other link is
 * logged as a visit from this article and opened only after the user confirms a dialog.
 */
package com.velvotro.android.phoenix.editorial.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;

public class PMArticleWebViewClient extends WebViewClient {

	private Context _context;
	private boolean _isAd;
	private String _articleId;
	private String _url;
	private AlertDialog _navigatingAway;
	
	public PMArticleWebViewClient(Context ctx, String articleId)
	{
		_context = ctx;
		_articleId = articleId;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// For example "ADLT::<target>::<id>" splits into {"ADLT", "<target>", "<id>"}, so data[1]
		// is opened and data[2] is logged.
		_isAd = url.startsWith("ADLT");
		
		if (url.startsWith("tel:"))
		{
			//Phone links are consumed without any action
		}
		else if (_isAd)
		{
			// If it is an ad that was clicked, log an event so it can be 
			// tracked and open it in the browser
			String[] data = url.split("::");
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAdInteractionEvent(data[2], "mocean", "mmabanner"));
			String adUrl = data[1];
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
			_context.startActivity(myIntent);
		
		}
		else
		{
			PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeVisitUrlEvent(_articleId, url));
			// Kept in a field so the OK button's listener opens the most recent link, trimmed of
			// surrounding whitespace.
			_url = url;
			_navigatingAway = new AlertDialog.Builder(_context)
				.setTitle(_context.getString(R.string.nav_away_title))
				.setPositiveButton(_context.getString(R.string.okay), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						//In the case of OK button open the URL in the browser
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url.trim()));
						_context.startActivity(myIntent);
				    }
				})
				.setNegativeButton(_context.getString(R.string.cancel), new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    }
				})
				.create();
			_navigatingAway.show();
		}
		
		// Returning true tells the WebView the URL was handled, so the page itself stays where it
		// is.
		return true;
	}
}
