/*
 * Shows one article of a section full screen and lets the user move to neighbouring articles by
 * swipe or menu. onCreate builds the first page from the stub passed in the intent. LoadActivity
 * then loads the swipe animations and the section's article hrefs in the background, and finally
 * calls loadArticleContent. That method makes sure the article body is stored locally and starts
 * LoadWebview, which injects the body into the page. Moving to another article builds a fresh page
 * in the ViewFlipper, cancels pending loads and repeats that load, while the current href, index
 * and _articleModels cache tie navigation, sharing, orientation and view-time analytics together.
 */
package com.velvotro.android.phoenix.editorial.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.PMAdContainer;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEngine;
import com.velvotro.android.phoenix.analytics.PMAnalyticsEvents;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.models.PMArticle;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.models.PMSectionCache;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterHelper;
import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.utility.PMHtmlGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The PMArticleActivity is used to view articles in a fullscreen context.
 */
public class PMArticleActivity extends PMActivity
{
	/**
	 * A fling counts as a swipe only when it travels more than 120 pixels horizontally and its
	 * horizontal speed exceeds 200; GestureDetector reports velocity in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
    /**
     * _currentLayout is the page being shown; _prevLayout keeps the page just replaced so
     * loadArticleContent can remove it from the flipper after the new one is displayed.
     */
    private LinearLayout _currentLayout;
    private LinearLayout _prevLayout;
    private LinearLayout _imageBar;
	private WebView _articleView;
	private ViewFlipper _flipper;
	private String _sectionId;
	private String _articleHref;
	private String _sectionHref;

	/**
	 * Stubs for every article in the section, in query order, indexed by mCurrentArticleIndex when
	 * the neighbouring page is built.
	 */
	private ArrayList<HashMap<String, String>> _sectionStubs;
    private HashMap<String, String> _stubTag = null;
	private PMSection _sectionModel;
	/**
	 * Loaded article models keyed by href, filled on LoadWebview's background thread and read on
	 * the UI thread, which Hashtable's synchronized methods allow. A missing entry means the
	 * article has not finished loading, and callers then skip analytics, sharing or orientation
	 * events.
	 */
	private Hashtable<String, PMArticle> _articleModels = new Hashtable<String, PMArticle>();
	private LoadWebview _loadWebview;
    /**
     * Filled by LoadActivity. Until then it is null, _totalArticleCount is 0 and
     * mCurrentArticleIndex is 0, so nextArticle (0 + 1 < 0) and previousArticle (0 > 0) both do
     * nothing.
     */
    private String[] _allArticleHrefs;
	private LoadActivity _loadActivity;
    private GestureDetector _gestureDetector;
    private Animation _slideLeftIn;
    private Animation _slideLeftOut;
    private Animation _slideRightIn;
    private Animation _slideRightOut;
    private int mCurrentArticleIndex;
    private int _totalArticleCount;
    private boolean _share;
    private MenuItem _nextItem;
    private MenuItem _prevItem;
    private MenuItem _shareItem;
    /**
     * Time the current article started being viewed; every article view event measures from it,
     * and each navigation resets it.
     */
    private long _startTime;
    /**
     * Each article is reported to analytics as page 1 of 1.
     */
    private static final int PAGE_NUMBER = 1;
    private static final int TOTAL_PAGES = 1;
    private final String MIME_TYPE_HTML = "text/html";
    private final String ENCODING_UTF8 = "utf-8";
    
	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstance Input bundle used to restore last session.
	 */
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		
		setContentView(R.layout.article_view);
					
		Intent intent = getIntent();
		// The intent must carry a serializable map under "viewTag" with at least "sectionId";
		// "resourceUrl" and "sectionHref" identify the opening article and its section.
		_stubTag = (HashMap<String, String>)intent.getExtras().getSerializable("viewTag");
		_articleHref = _stubTag.get("resourceUrl");
		_sectionHref = _stubTag.get("sectionHref");
		// parseBoolean yields false for a missing entry, so the share item is hidden unless
		// "share" is exactly "true" in any case.
		_share = Boolean.parseBoolean(_stubTag.get("share"));
		_sectionStubs = getAllStubsForSection(_sectionHref);
		
		_sectionId = _stubTag.get("sectionId");
		
		// sectionId is parsed as an integer, so a missing or non-numeric value fails here; the
		// cached section must exist because buildArticleView asks it for ads.
		_sectionModel = PMSectionCache.getInstance().get(Integer.valueOf(_sectionId));
		// Every touch passes through dispatchTouchEvent to this detector, so swipes work over the
		// WebView and the scroll view.
		_gestureDetector = new GestureDetector(new ArticleFlingListener());
		_startTime = System.currentTimeMillis();
		// buildArticleView sets _currentLayout, which is then added as the flipper's first child.
		buildArticleView(_stubTag);
		_flipper = (ViewFlipper)findViewById(R.id.article_flipper);
		_flipper.setBackgroundColor(Color.WHITE);
		_flipper.addView(_currentLayout);
		_imageBar = (LinearLayout)findViewById(R.id.imagebar);
		
		Configuration config = getResources().getConfiguration(); 
		// Sets the image bar for the starting orientation; no article model is loaded yet, so no
		// orientation event is sent from here.
		if (config != null)
		{
			checkOrientation(config);
		}
		
		// Everything that needs the section's href list, including the first content load, waits
		// for this task.
		_loadActivity = new LoadActivity();
		_loadActivity.execute();
	}
	
	/**
	 * Renders the stub into the raw article template and adds density-specific CSS so the page
	 * shows the stub at once; the full content is injected later by LoadWebview into this same
	 * page.
	 */
	public void fillWebViewWithStub(WebView webview, HashMap<String, String> stub)
	{
        String stubHtml = PMHtmlGenerator.insertStubIntoTemplate(stub, getResources().openRawResource(R.raw.article_view_template_1));
        String cssPageHTML = null;
        CharSequence cssBlock = null;
        
        switch (PMAppInfo.getInstance().getScreenDensity())
        {
        	//low-density
            case DisplayMetrics.DENSITY_LOW:
            	// Each CSS string is wrapped in HTML comment markers before PMHtmlGenerator
            	// inserts it into the page.
            	cssBlock = "<!-- " + getString(R.string.article_ldpi_css) + " -->";
            	cssPageHTML = PMHtmlGenerator.injectCSStoHtml(stubHtml, cssBlock);
            	break;

            //high-density
            case DisplayMetrics.DENSITY_HIGH:
            	cssBlock = "<!-- " + getString(R.string.article_hdpi_css) + " -->";
            	cssPageHTML = PMHtmlGenerator.injectCSStoHtml(stubHtml, cssBlock);
            	break;

            //default medium-density
            case DisplayMetrics.DENSITY_MEDIUM:
            // Any density other than low or high, such as extra-high, falls through to the
            // medium-density CSS.
            default:
            	cssBlock = "<!-- " + getString(R.string.article_mdpi_css) + " -->";
            	cssPageHTML = PMHtmlGenerator.injectCSStoHtml(stubHtml, cssBlock);
        }
		
        // No base URL or history URL is given; the HTML is passed as UTF-8 text.
        webview.loadDataWithBaseURL(null, cssPageHTML, MIME_TYPE_HTML, ENCODING_UTF8, null);
	}
	
	/**
	 * Creates a brand-new page and overwrites _currentLayout and _articleView, so callers must
	 * save the old layout first if they still need to remove it. The page is a scroll view holding
	 * the optional top ad above the WebView.
	 */
	public void buildArticleView(HashMap<String, String> stubTag)
	{	
		PMAdContainer adContainer;
		_currentLayout = new LinearLayout(this);
		_currentLayout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollOverlay = new ScrollView(this);
		LinearLayout subLayout = new LinearLayout(this);
		subLayout.setOrientation(LinearLayout.VERTICAL);
		scrollOverlay.addView(subLayout);
				
		_articleView = new WebView(this);	
		WebSettings webSettings = _articleView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// JavaScript must be on because LoadWebview fills the page through javascript: URLs.
		webSettings.setJavaScriptEnabled(true);
		fillWebViewWithStub(_articleView, stubTag);

		// The section's "top" ad driver decides whether an ad is shown; a null container leaves
		// the page without an ad.
		adContainer = _sectionModel.createChildActivityAd(this, _sectionModel.getAdDriver("top"));
		if (adContainer != null)
		{
			adContainer.createAd();
			subLayout.addView(adContainer);
		}
		
		subLayout.addView(_articleView);
		_currentLayout.addView(scrollOverlay);
	}
	
	/**
	 * Reads the author, title, pubDate and summary of each article in the section into one map per
	 * row, in the order the query returns; a null cursor yields an empty list.
	 */
	public ArrayList<HashMap<String, String>> getAllStubsForSection(String sectionHref)
	{
		Cursor sectionCursor = null;
		HashMap<String, String> stub;
		int i;
		
		ArrayList<HashMap<String, String>> sectionStubs = new ArrayList<HashMap<String, String>>();

        sectionCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(getString(R.sqlquery.EditorialSelectAllArticlesBySectionNoLimit),
        		new String[] { sectionHref });

		if (sectionCursor != null)
		{			
				int authorIndex = sectionCursor.getColumnIndex("author");
				int titleIndex = sectionCursor.getColumnIndex("title");
				int pubIndex = sectionCursor.getColumnIndex("pubDate");
				int summaryIndex = sectionCursor.getColumnIndex("summary");
							
				// The loop runs getCount() times and advances the cursor after each row; the
				// cursor is closed here because the activity does not manage it.
				for (i = 0; i < sectionCursor.getCount(); i++)
				{
					stub = new HashMap<String, String>();
				    stub.put("author", sectionCursor.getString(authorIndex));
					stub.put("title", sectionCursor.getString(titleIndex));
					stub.put("pubDate", sectionCursor.getString(pubIndex));
					stub.put("summary", sectionCursor.getString(summaryIndex));					
					sectionStubs.add(stub);	
					sectionCursor.moveToNext();			
				}
				
				sectionCursor.close();
		}
		
		return sectionStubs;
	}
		
	/**
	 * A non-null content cursor is taken to mean the article body is already stored, so the view
	 * is filled straight away. Otherwise the engine downloads the body and the callback starts the
	 * fill. A failed download only logs, leaving the page with its stub content.
	 */
	public void loadArticleContent()
	{
		Cursor testCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(getString(R.sqlquery.EditorialSelectArticleContentByHref),
				new String[] { _articleHref });
		
		if(testCursor != null)
		{
			testCursor.close();
			_loadWebview = new LoadWebview();
			_loadWebview.execute();
		}
		else
		{
				PolarEditorialEngine.getInstance().getArticle(_articleHref, new EditorialCallback()
				{
					public void onSuccessfulDownload(String resourceUrl)
					{
						_loadWebview = new LoadWebview();
						_loadWebview.execute();
					}
					
					public void onFailedDownload(String resourceUrl)
					{
						PMLog.e("PMArticleActivity/ArticleCallback: Unable to download article!");
					}
				});
		}
		
		// By now the new page has been added and shown, so the replaced page can be dropped; on
		// the first load _prevLayout is still null.
		if (_prevLayout != null)
		{
			_flipper.removeView(_prevLayout);
		}
		
	}
    
    /**
     * Records the view time of the article being left, then builds the next page from its stub and
     * shows it with the animation set by the caller. It then updates the href and menu items and
     * loads the new content. With 5 articles and index 3, the index becomes 4, next is hidden and
     * previous is shown.
     */
    public void nextArticle()
    {
    	
    	if (mCurrentArticleIndex + 1 < _totalArticleCount)
    	{
    		//Submit last article view
    		PMArticle articleModel = _articleModels.get(_articleHref);
    		if (articleModel != null)
    		{
	    		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeArticleViewEvent(_startTime, _sectionId, articleModel.getId(), PAGE_NUMBER, TOTAL_PAGES));
    		}
    		
    		_startTime = System.currentTimeMillis();
    		
	    	 mCurrentArticleIndex += 1;
	    	 HashMap<String, String> stub;
	    	 
	     	 //Remove any outstanding requests for the previous article
	    	 PolarEditorialEngine.getInstance().cancelRunningTasks();
	    	 // Also cancels a fill still running for the old article, because its onPostExecute
	    	 // writes into the _articleView field, which buildArticleView is about to point at the
	    	 // new page.
	    	 onCancelLoadWebview();
	    	  
	         _prevLayout = _currentLayout;
	         // The stub list and the href array both come from the section query for _sectionHref,
	         // so one index selects both.
	         stub = _sectionStubs.get(mCurrentArticleIndex);
	         buildArticleView(stub);
	         _flipper.addView(_currentLayout);
	         _flipper.showNext();

	         if(mCurrentArticleIndex < _totalArticleCount)
	         {
	        	_articleHref = _allArticleHrefs[mCurrentArticleIndex];
	         }
	         // Menu items are null until the options menu has been created.
	         if (_nextItem != null && _prevItem != null)
	         {
	        	 if (mCurrentArticleIndex == (_totalArticleCount - 1))
	        	 {
	        		 _nextItem.setVisible(false);
	        	 }
	        	 else
	        	 {
	        		 _nextItem.setVisible(true);
	        	 }
	        	 _prevItem.setVisible(true);
	         }

	         loadArticleContent();
    	}
     }
    
    /**
     * Mirror of nextArticle: from index 1 the index becomes 0, previous is hidden and next is
     * shown.
     */
    public void previousArticle()
    {
    	if (mCurrentArticleIndex > 0)
    	{
    		//Submit last article view
    		PMArticle articleModel = _articleModels.get(_articleHref);
    		if (articleModel != null)
    		{
	       		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeArticleViewEvent(_startTime, _sectionId, articleModel.getId(), PAGE_NUMBER, TOTAL_PAGES));
    		}
    		
    		_startTime = System.currentTimeMillis();
    		mCurrentArticleIndex -= 1;
    		HashMap<String, String> stub;
	    	 
	     	 //Remove any outstanding requests for the previous article
	    	 PolarEditorialEngine.getInstance().cancelRunningTasks();
	    	 onCancelLoadWebview();
	    	  
	         _prevLayout = _currentLayout;
	         stub = _sectionStubs.get(mCurrentArticleIndex);
	         buildArticleView(stub);
	         _flipper.addView(_currentLayout);
	         _flipper.showPrevious();
	         
	         if(mCurrentArticleIndex >= 0)
	         {
	        	 _articleHref = _allArticleHrefs[mCurrentArticleIndex];
	         }
	         
	         if (_prevItem != null && _nextItem != null)
	         {
	        	 if (mCurrentArticleIndex == 0)
	        	 {
	        		 _prevItem.setVisible(false);
	        	 }
	        	 else
	        	 {
	        		 _prevItem.setVisible(true);
	        	 }	        	 
	        	 _nextItem.setVisible(true);	        		 
	         }
	         loadArticleContent();
    	}
     }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) 
    {
	    // The view hierarchy handles the touch first, so taps and scrolling still work; the value
	    // returned is the detector's, not the views'.
	    super.dispatchTouchEvent(e);
	    return _gestureDetector.onTouchEvent(e); 
    }
    
    /**
     * Fling listener, sets up animations and fires off 
     * actions for gestures.
     *
     */
    public class ArticleFlingListener extends GestureDetector.SimpleOnGestureListener
    {
    	/**
    	 * Distance runs from the down event to the up event. A move from x 400 to x 250 at
    	 * velocity -500 gives 150 > 120 and 500 > 200, so it goes to the next article. Vertical
    	 * motion is ignored, and the fling is always reported as consumed.
    	 */
    	@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {    		
    		if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {	
            	// right to left swipe    	  
    			_flipper.setInAnimation(_slideLeftIn);
    			_flipper.setOutAnimation(_slideLeftOut);
                nextArticle();
            }
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
            	// left to right swipe
            	_flipper.setInAnimation(_slideRightIn);
            	_flipper.setOutAnimation(_slideRightOut);
            	previousArticle(); 
            }
            return true;
        }
    	
    }
    
    /**
     * Share the article via Intent
     */
    public void shareArticle()
    {
    	// Does nothing until the current article's model is loaded; a missing link is shared as an
    	// empty string along with the title.
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	PMArticle model = _articleModels.get(_articleHref);
    	if(model != null)
    	{
    		String title = model.getTitle();
    		String link = "";
    		if(model.getLink() != null)
    		{
    			link = model.getLink();
    		}
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, PMTwitterHelper.buildStatus("", title, link));
    		startActivity(Intent.createChooser(shareIntent,getString(R.string.share_title)));
    	}
    }
    
	/**
	 * Method that calls closes out this view, 
	 * cancels running threads and sends analytics.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		PMArticle articleModel;
		
		// Both background tasks are cancelled so they do not call back into a destroyed activity,
		// and the time spent on the final article is reported before the engine's downloads are
		// cancelled.
		onCancelLoadActivity();
		onCancelLoadWebview();
		
       articleModel = _articleModels.get(_articleHref);
       if (articleModel != null)
       {
    	   //Submit last article view
    	   PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeArticleViewEvent(_startTime, _sectionId, articleModel.getId(), PAGE_NUMBER, TOTAL_PAGES));
       }

		PolarEditorialEngine.getInstance().cancelRunningTasks();
	}
	
	/**
	 * Cancels a currently running LoadActivity thread.
	 */
	public void onCancelLoadActivity()
	{
		if (_loadActivity != null)
		{
		    // Only a running task is cancelled and cleared; a finished or pending task stays
		    // referenced. Passing true may interrupt the background thread.
		    if (_loadActivity.getStatus() == AsyncTask.Status.RUNNING) 
		    {
		    	_loadActivity.cancel(true);
		    	_loadActivity = null;
		    }
		}
	}
	
	/**
	 * Cancels a currently running LoadWebview thread.
	 */
	public void onCancelLoadWebview()
	{
		if (_loadWebview != null)
		{
			if (_loadWebview.getStatus() == AsyncTask.Status.RUNNING) 
			{
				_loadWebview.cancel(true);
				_loadWebview = null;
			}
		}
	}
	
	 /**
	 * Called when the orientation has changed, causes a redraw of necessary components.
	 * @param newConfig - The Configuration object representing the update configuration
	 * 					  of the device.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		checkOrientation(newConfig);
	}

    
    /**
     * Utility method to determine the type of orientation change.  
     * This is called when the device is rotated.
     * Shows the ImageBar in portrait and 
     * hides it in landscape.
     * @param newConfig The Configuration object representing the update configuration
     * 					  of the device.
     */
    
    public void checkOrientation(Configuration newConfig)
    {
    	// Only portrait and landscape are handled, so any other orientation value leaves the image
    	// bar as it is; the orientation event is sent only once the current article's model is
    	// loaded.
    	int orientation = newConfig.orientation;
    	PMArticle articleModel = _articleModels.get(_articleHref);
    	
    	switch (orientation)
    	{
    		case Configuration.ORIENTATION_PORTRAIT:
    			_imageBar.setVisibility(View.VISIBLE);
    			if (articleModel != null)
    			{
    				//Send rotated analytics event
				    PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeChangeOrientationArticle(articleModel.getId(), "toPortrait"));
    			}
    			break;
    		case Configuration.ORIENTATION_LANDSCAPE:
    			_imageBar.setVisibility(View.GONE);
    			if (articleModel != null)
    			{
    				PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeChangeOrientationArticle(articleModel.getId(), "toLandscape"));
    			}
    			break;
    	}
    }
    
	/**
	 * Inititialize the specific menu for this activity.
	 *
	 * @param menu The menu object to inflate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.article_menu, menu);
		
		 // Before LoadActivity finishes, _totalArticleCount is 0, so 0 == -1 fails and next stays
		 // visible, while index 0 hides previous.
		 _nextItem = menu.findItem(R.id.menuitem_nextArticle);
		 
		 if (mCurrentArticleIndex == (_totalArticleCount -  1))
		 {
			 _nextItem.setVisible(false);
		 }
		 
		 _prevItem = menu.findItem(R.id.menuitem_prevArticle);
		 if (mCurrentArticleIndex == 0)
		 {
			 _prevItem.setVisible(false);
		 }
		 
		 _shareItem = menu.findItem(R.id.menuitem_share);
		 // The share item shows only where the section's driver enables sharing.
		 if (!_share)
		 {
			 _shareItem.setVisible(false);
		 }
		
		return true;
	}
	
	/**
	 * Callback for the options menu.
	 * @param item The MenuItem that was clicked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		switch (item.getItemId())
		{
		case R.id.menuitem_nextArticle:
            // The animations are set before navigating so the flipper slides in the matching
            // direction; they are null until LoadActivity has loaded them.
            _flipper.setInAnimation(_slideLeftIn);
            _flipper.setOutAnimation(_slideLeftOut);
            nextArticle();
            break;
		case R.id.menuitem_prevArticle:
            _flipper.setInAnimation(_slideRightIn);
            _flipper.setOutAnimation(_slideRightOut);
            previousArticle();
            break;
		case R.id.menuitem_share:
			shareArticle();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	/**
	 * Adds events to the PMAnalyticsEngine and calls 
	 * super(), called when view goes to background.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
        // Only log a background event when the activity is not being closed
        if(!isFinishing())
        {
        	// Reports how long the app was in the foreground, using the start time last set by
        	// onRestart.
        	PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppBackgroundEvent(PMAppInfo.getInstance().getAppForegroundTime()));
        }
		
	}
	
	/**
	 * Calls super(), adds events to the PMAnalyticsEngine 
	 * and updates the appForegroundTime to the current system time,
	 * called when user returns to app.
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();
		PMAnalyticsEngine.getInstance().addEvent(PMAnalyticsEvents.makeAppForegroundEvent());
		// Each return to this screen counts as one more app open for app rating and resets the
		// foreground start time that onStop reports from.
		PolarConfigEngine.getInstance().incrementAppRatingOpens();
		PMAppInfo.getInstance().setAppForegroundTime(System.currentTimeMillis());
	}
	
	/**
	 * Background loader for the webview, loads WebView with content.
	 */
	public class LoadWebview extends AsyncTask<Void, Void, PMArticle>
	{	
		private String contentsHtml;
		private String primaryImage;
		// The href of the article this load is for, taken on the UI thread when the load is made.
		private String _href = _articleHref;
		
		/**
		 * Marks the article read, then reads its metadata, content and primary image by href. The
		 * content and image are turned into HTML fragments here so onPostExecute only has to
		 * inject them; each fragment stays null when its cursor is null.
		 */
		protected PMArticle doInBackground(Void... args)
		{
			 PMArticle article = null;
			 PMDatabaseAdapter dbAdapter;
			 
			 ContentValues values = new ContentValues();
			 values.put("read", 1);
			 
			 dbAdapter = PolarEditorialEngine.getInstance().getDBAdapter();
			 // A negative insert result is taken as failure, and the existing row with this href
			 // then gets read = 1 instead.
			 if(dbAdapter.insert("editorial::article", values) < 0)
			 {
				 dbAdapter.update("editorial::article", values, "href = ?", new String[] { _href });
			 }
			 
			 Cursor articleCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(getString(R.sqlquery.EditorialSelectArticleByHref),
				        new String[] { _href });
			 
			 Cursor articleContents = PolarEditorialEngine.getInstance().getDBAdapter().query(getString(R.sqlquery.EditorialSelectArticleContentByHref),
				        new String[] { _href });
			
			 Cursor articlePrimaryImage = PolarEditorialEngine.getInstance().getDBAdapter().query(getString(R.sqlquery.EditorialSelectPrimaryImageByHref),
				        new String[] { _href });

			if (articleCursor != null)
			{
				article = new PMArticle(articleCursor);
				//Only get contents/primary image if articleCursor was set correctly
				startManagingCursor(articleCursor);
				if (articleContents != null)
				{
					article.setContents(PMArticleActivity.this, articleContents);
					startManagingCursor(articleContents);
					contentsHtml = PMHtmlGenerator.createContentsDiv(article.getContent());
				}
				
				if (articlePrimaryImage != null)
				{
					article.setPrimaryImage(articlePrimaryImage);
					startManagingCursor(articlePrimaryImage);
					primaryImage = PMHtmlGenerator.createImageDiv(article.getPrimaryImage());
				}

				// Caching the model under its href is what lets navigation analytics, sharing and
				// orientation events find it.
				_articleModels.put(_href, article);
			}
			
			return article;
		}


		/**
		 * Does nothing when the article could not be read.
		 */
		protected void onPostExecute(PMArticle res)
		{

			 if (res != null)
			 {
				// Ties link handling to this article's id; a WebView is only touched on the UI thread.
				_articleView.setWebViewClient(new PMArticleWebViewClient(PMArticleActivity.this, res.getId()));
				if (contentsHtml != null)
					{
					 	
					 	//Escape data to javascript
					 	contentsHtml = StringEscapeUtils.escapeJavaScript(contentsHtml);
						// The script replaces the inner HTML of the element with id "content" in
						// the template page; escaping keeps quotes and line breaks from ending the
						// string literal early.
						_articleView.loadUrl("javascript:(function() { document.getElementById(\"content\").innerHTML = \"" + contentsHtml + "\";})()");
					}
			
					if (primaryImage != null)
					{
						primaryImage = StringEscapeUtils.escapeJavaScript(primaryImage);
						// Same injection for the element with id "primaryImage".
						_articleView.loadUrl("javascript:(function() { document.getElementById(\"primaryImage\").innerHTML = \"" + primaryImage + "\";})()");
					}
			 }
		}
	}
	
	/**
	 * Loads animations for the fling listener on the view,
	 * as well as saving the article hrefs.
	 */
	public class LoadActivity extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Cycles through the database and grabs all 
		 * the href's for articles in this section and assigns them to an array. 
		 */
		private void getArticleHrefs()
		{
			// Stores the hrefs of every article in the section in query order and sets
			// mCurrentArticleIndex to the position of the opening article; if that article is not
			// found, the index stays 0. Nothing is set when the section href or the cursor is
			// null.
			Cursor sectionCursor;
			String currentHref;
			if(_sectionHref != null)
			{
				sectionCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(getString(R.sqlquery.EditorialSelectAllArticlesBySectionNoLimit),
		        	new String[] { _sectionHref });			
				
				if (sectionCursor != null)
				{
					startManagingCursor(sectionCursor);
					_totalArticleCount = sectionCursor.getCount();
					_allArticleHrefs = new String[_totalArticleCount];
					for (int i = 0; i < _totalArticleCount; i++)
					{
						int hrefIndex = sectionCursor.getColumnIndex("href");
						currentHref = sectionCursor.getString(hrefIndex);
						if (currentHref.equals(_articleHref))
						{
							mCurrentArticleIndex = i;
						}
						sectionCursor.moveToNext();
						_allArticleHrefs[i] = currentHref;
					}
				}
			}
		}
		
		/**
		 * Load the swipe animations, then get all of the hrefs 
		 * for articles in this section and store them in an array.
		 */
		@Override
		protected Void doInBackground(Void... args)
		{
	        // Loaded off the UI thread; until this finishes, the flipper has no in and out
	        // animations.
	        _slideLeftIn = AnimationUtils.loadAnimation(PMArticleActivity.this, R.anim.slide_left_in);
	        _slideLeftOut = AnimationUtils.loadAnimation(PMArticleActivity.this, R.anim.slide_left_out);
	        _slideRightIn = AnimationUtils.loadAnimation(PMArticleActivity.this, R.anim.slide_right_in);
	        _slideRightOut = AnimationUtils.loadAnimation(PMArticleActivity.this, R.anim.slide_right_out);
	        
	        getArticleHrefs();
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread after the hrefs and index are set, starting the first content
			// load.
			loadArticleContent();
		}	
	}
}
