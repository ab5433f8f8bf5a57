package com.velvotro.android.phoenix.views.utility;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.PMAdContainer;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.editorial.adapters.EditorialCursorAdapter;
import com.velvotro.android.phoenix.editorial.adapters.PMArticleCursorAdapter;
import com.velvotro.android.phoenix.editorial.adapters.PMGalleryCursorAdapter;
import com.velvotro.android.phoenix.editorial.adapters.PMTwitterCursorAdapter;
import com.velvotro.android.phoenix.editorial.adapters.PMVideoCursorAdapter;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.PMListView;
import com.velvotro.android.phoenix.views.PMSectionHeader;
import com.velvotro.android.phoenix.views.PMTabButtonBar;
import com.velvotro.android.phoenix.views.PMViewMoreFooter;

/**
 * Builds the root view for each kind of section. List sections combine pieces in a MergeAdapter in
 * the order they are added: top ad, optional header, feed rows, optional view-more footer, bottom
 * ad.
 */
public class PMViewBuilder {

	/**
	 * A single shared instance, filling the parent in both directions, used for every web view
	 * added to a holder.
	 */
	private static ViewGroup.LayoutParams webviewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	/**
	 * Returns the not-available layout only when the section has no content. Otherwise it returns
	 * null, which callers pass straight back.
	 */
	public static View generateInvalidLayout(final PMActivity activity, final PMSection sectionModel) {
		View	result = null;
		// Lets verify the view type of this layout
		if (sectionModel.hasContent() == false) {
			PMLog.e("PMViewBuilder/buildSectionView: Invalid view type defined!");
			result = LayoutInflater.from(activity).inflate(R.layout.content_not_available, null);
		}

		return result;		
	}

	
	/**
	 * Generate a view for a loading webpage section
	 */
	public static LinearLayout buildLinkSectionView(final PMActivity activity, final PMSection sectionModel) {
		// The loading layout is what the caller gets first. With a null URL no web view is
		// created, and this layout is the final result.
		final LinearLayout	webViewHolder = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.loading_layout, null);
		webViewHolder.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.watermark));
		
		// Grab a copy of the driver
		PMDriver sectionDriver = sectionModel.getDriver();
		// Grab the URL 
		String url = sectionDriver.getURL();
		
		// If we have a valid url
		if (url != null) {
		
			// Create the web view
			WebView	web = new WebView(activity);
			WebSettings webSettings = web.getSettings();
			
			// Password and form data are not stored. JavaScript is enabled for the linked page.
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);
	
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
	
			// Grab focus
			web.requestFocus(View.FOCUS_DOWN);
	
			// Set touch listener
			web.setOnTouchListener(new View.OnTouchListener() {
	            // Focus is requested on each tap, so key input goes to the web view. Returning
	            // false leaves the event unconsumed, so the WebView still handles scrolling, zoom
	            // and links.
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	               switch (event.getAction()) {
	                  case MotionEvent.ACTION_DOWN:
	                  case MotionEvent.ACTION_UP:
	                     if (!v.hasFocus()) {
	                        v.requestFocus();
	                     }
	                     break;
	               }
	               return false;
	            }
	         });
			
			web.setWebViewClient(new WebViewClient() {
				
				// Set what happens onPageFinished (Successful paint of the webview)
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            	// This can run on every page finish. removeAllViews also detaches this same
	            	// web view if an earlier finish already added it; adding a view that still has
	            	// a parent throws.
	            	PMLog.v("PMViewBuilder/buildLinkSectionView: Loaded WAP Page!" );
	            	// Kill off old content
	            	webViewHolder.removeAllViews();
	            	// Throw in new web view and show it
	            	webViewHolder.addView(view, webviewParams);
	            }
	        });
	
			// Loading starts before the web view is attached anywhere. The holder is returned
			// right away and swapped over when the page finishes.
			web.loadUrl(url);
			
		}
		
		// Return the view which will be progressively updated as content loads
		return webViewHolder;
	}

	/**
	 * Generate a view for an editorial feed
	 */
	public static View buildEditorialSectionView(final boolean manualRefresh, final PMActivity activity, final PMSection sectionModel) {
		View	result = null;
		
		// Grab a copy of the driver
		PMDriver sectionDriver = sectionModel.getDriver();
		
		// Let's grab a list of articles for this section and build the list
		if (sectionDriver.getView().equals("vlist") || sectionDriver.getView().equals("vlinear")) {

			PMListView	view = new PMListView(activity);
			
			// Add it away! And return it
			result = view;
			
			MergeAdapter	listAdapter = new MergeAdapter();
			
			// Add top ad
			PMAdContainer topAd = sectionModel.getAd("top");
			if (topAd != null)
			{
				// A cached ad is refreshed only on a manual refresh or when it has not loaded yet;
				// otherwise the loaded ad is reused.
				if (manualRefresh || !topAd.loaded()) {
					topAd.refreshAd();
				}
				listAdapter.addView(topAd);
			}
			
			// Add section items
			addSectionToAdapter(activity, sectionModel, listAdapter, false);
						
			// Add bottom ad
			PMAdContainer bottomAd = sectionModel.getAd("bottom");
			if (bottomAd != null)
			{
				if (manualRefresh || !bottomAd.loaded()) {
					bottomAd.refreshAd();
				}
				listAdapter.addView(bottomAd);
			}
			
			// Throw adapter at view
			view.setAdapter(listAdapter);

		} else {
			// Only the views "vlist" and "vlinear" build a list. Any other view may yield null
			// when the section has content.
			result = generateInvalidLayout(activity, sectionModel);
		}
		
		return result;
	}
	
	/**
	 * Generate a view for a container section, based on its layout
	 */
	public static View buildContainerSectionView(final boolean manualRefresh, final PMActivity activity, final PMSection sectionModel) {
		// Grab a copy of the driver
		PMDriver sectionDriver = sectionModel.getDriver();

		// If the container is stacked linear, throw the whole thing together under one list view
		if (sectionDriver.getLayout().equals("linear")) {
			// Layout names are compared exactly; any other value goes to the invalid layout, which
			// can be null.
			return buildStackedLinearSectionView(manualRefresh, activity, sectionModel);

			// If container is subTabs, we have a PMTabButtonBar
		} else if (sectionDriver.getLayout().equals("tabs")) {
			return buildSubTabsSectionView(activity, sectionModel);
		} else {
			return generateInvalidLayout(activity, sectionModel);
		}
	}

	/**
	 * Return an adapter for a given stacked linear section 
	 */
	public static View buildStackedLinearSectionView(final boolean manualRefresh, final PMActivity activity, final PMSection sectionModel) {
		PMListView	genView = new PMListView(activity);

		MergeAdapter	listAdapter = new MergeAdapter();

		// Add top ad
		PMAdContainer topAd = sectionModel.getAd("top");
		if (topAd != null)
		{
			// Kickoff an ad refresh
			if (manualRefresh || !topAd.loaded()) {
				topAd.refreshAd();
			}
			listAdapter.addView(topAd);
		}

		// Add each child section with a header
		for (PMSection section : sectionModel.getSections()) {

			// Each child gets its own header and is queried by its own driver type. A child with
			// an unmatched type contributes only its header.
			addSectionToAdapter(activity, section, listAdapter, true);		

		}

		// Add bottom ad
		PMAdContainer bottomAd = sectionModel.getAd("bottom");
		if (bottomAd != null)
		{
			// Kickoff an ad refresh
			if (manualRefresh || !bottomAd.loaded()) {
				bottomAd.refreshAd();
			}
			listAdapter.addView(bottomAd);
		}

		genView.setAdapter(listAdapter);
		return genView;		
	}

	/**
	 * Return a tab button holder for the given section model
	 */
	public static View buildSubTabsSectionView(final PMActivity activity, final PMSection sectionModel) {
		PMTabButtonBar subTabs = new PMTabButtonBar(activity, 1, sectionModel.getSections());
		subTabs.selectTab(0);
		return subTabs;
	}
   
	/**
	 * Return an adapter for a given twitter feed 
	 */
	public static View buildTwitterSectionView(final boolean manualRefresh, final PMActivity activity, final PMSection sectionModel) {
		PMListView	genView = new PMListView(activity);
	
		MergeAdapter	listAdapter = new MergeAdapter();
	
		// Add top ad
		PMAdContainer topAd = sectionModel.getAd("top");
		if (topAd != null)
		{
			// Kickoff an ad refresh
			if (manualRefresh || !topAd.loaded()) {
				topAd.refreshAd();
			}
			listAdapter.addView(topAd);
		}
	
		// Add section items
		addSectionToAdapter(activity, sectionModel, listAdapter, false);
	
		// Add bottom ad
		PMAdContainer bottomAd = sectionModel.getAd("bottom");
		if (bottomAd != null)
		{
			// Kickoff an ad refresh
			if (manualRefresh || !bottomAd.loaded()) {
				bottomAd.refreshAd();
			}
			listAdapter.addView(bottomAd);
		}
	
		genView.setAdapter(listAdapter);
		genView.setAdapter(listAdapter);
		return genView;
	}
	

	/**
	 * The query takes two options in this order: a content href, and the items-on-cover count as
	 * text. A null cursor means no feed adapter, though the header is still added when asked for.
	 */
	private static void addSectionToAdapter(final PMActivity activity, final PMSection section, final MergeAdapter listAdapter, final boolean addHeader) {

		EditorialCursorAdapter	feedSectionListAdapter = null;
		// Grab a copy of the driver
		PMDriver sectionDriver = section.getDriver();

		// If it's an article feed, or a CMS driver
		if (sectionDriver.getType().equals("ArticleFeedDriver") ||
				sectionDriver.getType().equals("CMSDriver")) {
			// Create the query statement and prepare the options
			String queryStatement = activity.getString(R.sqlquery.EditorialSelectAllArticlesBySection);
			String queryOptions[] = new String[2];
			queryOptions[0] = sectionDriver.getContentHref();
			queryOptions[1] = Integer.toString(sectionDriver.getItemsOnCover());

			// Create the cursor
			Cursor c = PolarEditorialEngine.getInstance().getDBAdapter().query(queryStatement, queryOptions);

			// If we got some records
			if (c != null) {
				// Let's start managing the lifecycle of the cursor
				activity.startManagingCursor(c);
				// Generate a new adapter for the list
				feedSectionListAdapter = new PMArticleCursorAdapter(activity, c, queryStatement, queryOptions, section);
			}

			// Otherwise if it's a video driven section
		} else if (sectionDriver.getType().equals("VideoFeedDriver")) {
			// Create the query statement and prepare the options
			String queryStatement = activity.getString(R.sqlquery.EditorialSelectAllVideosBySection);
			String queryOptions[] = new String[2];
			queryOptions[0] = sectionDriver.getContentHref();
			queryOptions[1] = Integer.toString(sectionDriver.getItemsOnCover());

			// Create the cursor
			Cursor c = PolarEditorialEngine.getInstance().getDBAdapter().query(queryStatement, queryOptions);

			// If we got some records
			if (c != null) {
				// Let's start managing the lifecycle of the cursor
				activity.startManagingCursor(c);
				// Generate a new adapter for the list
				feedSectionListAdapter = new PMVideoCursorAdapter(activity, c, queryStatement, queryOptions, section);
			}

			// Otherwise if it's a gallery driven section
		} else if (sectionDriver.getType().equals("GalleryFeedDriver")) {
			// Create the query statement and prepare the options
			String queryStatement = activity.getString(R.sqlquery.EditorialSelectAllGalleriesBySection);
			String queryOptions[] = new String[2];
			queryOptions[0] = sectionDriver.getContentHref();
			queryOptions[1] = Integer.toString(sectionDriver.getItemsOnCover());

			// Create the cursor
			Cursor c = PolarEditorialEngine.getInstance().getDBAdapter().query(queryStatement, queryOptions);

			// If we got some records
			if (c != null) {
				// Let's start managing the lifecycle of the cursor
				activity.startManagingCursor(c);
				// Generate a new adapter for the list
				feedSectionListAdapter = new PMGalleryCursorAdapter(activity, c, queryStatement, queryOptions, section);
			}
			// Otherwise if it's a twitter driven section
		} else if (sectionDriver.getType().equals("TwitterDriver")) {
			// Create the query statement and prepare the options
			String queryStatement = activity.getString(R.sqlquery.TwitterSelectAllTweetsForSection);
			String queryOptions[] = new String[2];
			// Twitter sections bind the section's own href rather than the driver's content href,
			// and read from the Twitter database.
			queryOptions[0] = section.getHref();
			queryOptions[1] = Integer.toString(sectionDriver.getItemsOnCover());

			// Create the cursor
			Cursor c = PMTwitterDatabase.getInstance().readModels(queryStatement, queryOptions);

			// If we got some records
			if (c != null) {
				// Let's start managing the lifecycle of the cursor
				activity.startManagingCursor(c);
				// Generate a new adapter for the list
				feedSectionListAdapter = new PMTwitterCursorAdapter(activity, c, queryStatement, queryOptions, section);
			}
		}

		// Generate a section header item
		if (addHeader)
			listAdapter.addView(new PMSectionHeader(activity, section));
		// Push the adapter into the merged list adapter
		if (feedSectionListAdapter != null) {
			// The header was added just before, so it sits above the feed rows.
			listAdapter.addAdapter(feedSectionListAdapter);
			// See if we have enough articles to justify adding an "view more" cell
			if (sectionDriver.hasMore() && (feedSectionListAdapter.getAllCount() - sectionDriver.getItemsOnCover()) > 0) {
				// The footer is shown only when the driver reports more items and the row count
				// exceeds the cover count. For example, 15 rows with 10 on the cover gives 5 and
				// adds a footer; 10 rows gives 0 and adds none. The true flag makes this row
				// enabled, unlike the header.
				listAdapter.addView(new PMViewMoreFooter(activity, feedSectionListAdapter, section), true);
			}
		}
	}
}
