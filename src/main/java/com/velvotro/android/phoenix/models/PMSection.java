package com.velvotro.android.phoenix.models;

import android.database.Cursor;
import android.os.AsyncTask;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.advertising.PMAdContainer;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.config.models.PMAdDriver;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterClient;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * A section is generally loaded from the atom files using the section
 * id.  The section will load the hrefs from the atom files after the
 * section is created.  The feed items need to be pulled off a SAX parser
 * or this base model class needs to break out.
 */
public class PMSection {
	private int _id;
	private String _name;
	private String _href;
	private String _parent;
	private String _icon;
	private PMDriver _driver;
    private ArrayList<PMSection> _sections = null;
    public Map<String, PMAdContainer> _ads = new HashMap<String, PMAdContainer>();
    public Map<String, PMAdDriver> _adDrivers = new HashMap<String, PMAdDriver>();
    
    private boolean _hasContent = false;
    private volatile int _numOfChildsLoading = 0;
    private HashSet<EditorialCallback> _childCallbacks = new HashSet<EditorialCallback>(); 
    
	/**
	 * GetId returns the section's id field from database
	 * 
	 * @return The section's id
	 */
	public int getId() {
		return _id;
	}
	
	/**
	 * getName returns the section's name field from database
	 * 
	 * @return The section's name
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * getHref returns the section's href field from database
	 * 
	 * @return The section's href
	 */
	public String getHref() {
		return _href;
	}

	/**
	 * getParent returns the section's parent field from the database
	 * 
	 * @return The section's parent;
	 */
	public String getParent() {
		return _parent;
	}
	
	/**
	 * getIcon returns the section's icon field from the database
	 * 
	 * @return The section's icon
	 */
	public String getIcon() {
		return _icon;
	}
	
	/**
	 * getSections returns the section's child sections
	 * 
	 * @return The child sections
	 */
	public ArrayList<PMSection> getSections() {
		return _sections;
	}
	
	public PMDriver getDriver() {
		return _driver;
	}
	
    /**
     * PMSection is a basic container for Section data and associated rules required
     * to drive the application.  The section may be created directly by the component
     * creating it or the section may be created by the configuration manager.
     * 
     * @param activity
     * @param cursor - The cursor positioned on the section's row.
     */
    public PMSection(PMActivity activity, Cursor cursor)
    {
    	int idIndex = cursor.getColumnIndex("_id");
    	int nameIndex = cursor.getColumnIndex("name");
    	int hrefIndex = cursor.getColumnIndex("href");
    	int parentIndex = cursor.getColumnIndex("_parent");
    	int iconIndex = cursor.getColumnIndex("icon");
    	
    	// Get section metadata
		_id = cursor.getInt(idIndex);
        _name = cursor.getString(nameIndex);
        _href = cursor.getString(hrefIndex);
        _parent = cursor.getString(parentIndex);
        _icon = cursor.getString(iconIndex);
        
        // Get driver metadata
        PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
        // The result is used without a null check, unlike the queries below. deactivate before
        // close is redundant but harmless.
        Cursor queryResults = db.query(activity.getString(R.sqlquery.ConfigDriverAllByID), new String[]{ Integer.toString(_id) });
        _driver = new PMDriver(queryResults);
        queryResults.deactivate();
        queryResults.close();
        
        // Get section's children
        queryResults = db.query(activity.getString(R.sqlquery.ConfigSelectChildSections), new String[]{ Integer.toString(_id) });
        // A section without children keeps an empty list.
        _sections = new ArrayList<PMSection>();
        if (queryResults != null)
        {
            
            for (int i=0; i<queryResults.getCount(); i++) {
                // The child reads the shared cursor at its current row, so moveToNext must follow
                // each construction.
                PMSection childSection = new PMSection(activity, queryResults);

                // Put in the section cache.
                PMSectionCache.getInstance().put(childSection.getId(), childSection);
                
                // Put in the sections children.
                _sections.add(childSection);
                queryResults.moveToNext();
            }
            
            // Close cursor.
            queryResults.close();
        }
        
        // Get section's ad drivers
        queryResults = db.query(activity.getString(R.sqlquery.ConfigAllAdDriversForSection), new String[]{ Integer.toString(_id) }); 
        if (queryResults != null)
        {
        	int locationIndex = queryResults.getColumnIndex("location");
        	
        	for (int i=0; i<queryResults.getCount(); i++)
        	{
        		String location = queryResults.getString(locationIndex);
        		
        		PMAdDriver driver = new PMAdDriver(activity, queryResults);
        		// One driver per location. A duplicate location replaces the earlier driver and
        		// container.
        		_adDrivers.put(location, driver);
        		_ads.put(location, new PMAdContainer(activity, driver));
        		queryResults.moveToNext();
        	}
        	queryResults.close();
        }
        
        // Determine if the section has content or not.
    	if (_driver.getType().equals("ContainerDriver"))
    	{
            if (_driver.getLayout().equals("linear")) {
                // For container (linear) sections, the has content flag
                // really just means that all the children in this subtree
                // have content.
                _hasContent = checkContainerSection(activity);
            } else {
                // For container (tab) sections, the has content flag
                // refers to only the first tab.  Each other tab will
                // be set false/true depending on whether it has content.
                _hasContent = true;
            }
    	} else if (_driver.getType().equals("TwitterDriver")) {
            // Check if the twitter driver has content in the database.
            _hasContent = checkTwitterSection(activity, _href);
    	} else {
            // Assume all non-twitter drivers are editorial drivers.
            // Check if the editorial driver has content in the database.
            _hasContent = checkEditorialSection(activity, _driver.getContentHref());
    	}
    }
    
    /**
     * Any non-null cursor counts as content. This relies on the adapter returning null for an
     * empty result. A null href is treated as no content.
     */
    private boolean checkEditorialSection(PMActivity activity, String editorialSectionHref) {
        boolean res = false;
        
        if (editorialSectionHref != null)
        {
            Cursor sectionContents = PolarEditorialEngine.getInstance().getDBAdapter().query(activity.getString(R.sqlquery.EditorialSectionBySectionHref), new String[]{ editorialSectionHref });
            if (sectionContents != null) {
                res = true;
                sectionContents.close();
            } else {
                res = false;
            }
        }
        
        return res;
    }
    
    private boolean checkTwitterSection(PMActivity activity, String href) {
        boolean res = false;
        
        // The second argument "1" is bound into the query as a limit or flag parameter, so this is
        // an existence check.
        Cursor sectionContents = PMTwitterDatabase.getInstance().readModels(activity.getString(R.sqlquery.TwitterSelectAllTweetsForSection), new String[]{ href, "1" });
        if (sectionContents != null) {
            res = true;
            sectionContents.close();
        } else {
            res = false;
        }
        
        return res;
    }
    
    /**
     * True only when every child's driver lookup and content check succeed. Having no child query
     * result counts as no content. The loop continues after a failure, so every child is still
     * checked.
     */
    private boolean checkContainerSection(PMActivity activity) {
        boolean res  = true;
        
        Cursor subSections = PolarConfigEngine.getInstance().getDBAdapter().query(activity.getString(R.sqlquery.ConfigSelectChildSections), new String[]{ Integer.toString(_id) });
        if (subSections != null)
        {
            // Check if subsections exist.
            for (int i=0; i<subSections.getCount(); i++) {
                int hrefIndex = subSections.getColumnIndex("href");
                int idIndex = subSections.getColumnIndex("_id");
                
                // Get subsection href and id
                String href = subSections.getString(hrefIndex);
                int id = subSections.getInt(idIndex);
                
                // Get subsection driver
                Cursor subSectionDriver = PolarConfigEngine.getInstance().getDBAdapter().query(activity.getString(R.sqlquery.ConfigDriverAllByID), new String[]{ Integer.toString(id) });
                if (subSectionDriver != null)
                {
                    int contentHrefIndex = subSectionDriver.getColumnIndex("contentHref");                    
                    int typeIndex = subSectionDriver.getColumnIndex("type");
                    
                    // Get the content href and type of driver
                    String type = subSectionDriver.getString(typeIndex);
                    String contentHref = subSectionDriver.getString(contentHrefIndex);
                    
                    // A null driver type throws here.
                    if (type.equals("TwitterDriver")) {
                    // Do special checking for twitter drivers
                        if (!checkTwitterSection(activity, href)) {
                            res = false;
                        }
                    } else if (type.equals("ContainerDriver")) {
                    // A child container has already checked its own children
                        if (!PMSectionCache.getInstance().get(id).hasContent()) {
                            res = false;
                        }
                    } else {
                    // Assume all non-twitter drivers are editorial drivers
                        if (!checkEditorialSection(activity, contentHref)) {
                            res = false;
                        }
                    }
                    
                    subSectionDriver.close();
                }
                else
                {
                    res = false;
                }
                
                subSections.moveToNext();
            }
            
            subSections.close();
        }
        else
        {
            res = false;
        }
        
        return res;
    }
    
    public boolean hasContent() {
        return _hasContent;
    }
    
    public void setHasContent(boolean hasContent) {
    	_hasContent = hasContent;
    }
    
    /**
     * Maps the driver type to a numeric code. A type missing from driverTypesRefs unboxes null and
     * throws NullPointerException. Unknown codes do nothing, so the callback is never invoked.
     */
    public void loadSection(PMActivity activity, EditorialCallback callback) {
        int driverTypeInt = PMConfigConstants.driverTypesRefs.get(_driver.getType());
        switch (driverTypeInt) {
            case PMConfigConstants.driverTypesInt.ARTICLE_FEED_DRIVER:
            case PMConfigConstants.driverTypesInt.CMS_FEED_DRIVER:
            case PMConfigConstants.driverTypesInt.VIDEO_FEED_DRIVER:
            case PMConfigConstants.driverTypesInt.GALLERY_FEED_DRIVER:
            	loadEditorialSection(activity, callback);
            	break;
            case PMConfigConstants.driverTypesInt.CONTAINER_DRIVER:
                loadContainerSection(activity, callback);
                break;
            case PMConfigConstants.driverTypesInt.TWITTER_DRIVER:
            	loadTwitterSection(activity, callback);
            	break;
            case PMConfigConstants.driverTypesInt.LINK_DRIVER:
            	callback.onSuccessfulDownload(_href);
            	break;
            default:
        }
    }
    
    /**
     * For a linear layout, the parent reports success once after every child has succeeded, or
     * at once with zero children. The first child failure is reported as the parent's failure, and
     * the children after it no longer count. Any other layout besides "tabs" never calls back.
     */
    private void loadContainerSection(PMActivity activity, final EditorialCallback callback) {
        if (_driver.getLayout().equals("linear")) {
        	// The counter is set before any child starts, because a child may complete
        	// synchronously during loadSection.
        	_numOfChildsLoading = _sections.size();
        	if (_numOfChildsLoading == 0) {
        		callback.onSuccessfulDownload(_href);
        	}
            for (PMSection section : _sections) {
                EditorialCallback childCallback = new EditorialCallback()
            	{
	        		@Override
	        		public void onSuccessfulDownload(String resourceUrl) 
	        		{
	        			// The decrement is not atomic. volatile does not make -- safe if children
	        			// complete on different threads.
	        			_numOfChildsLoading--;
	        			if (_numOfChildsLoading == 0) {
	        				callback.onSuccessfulDownload(_href);
	        			}
	        		}
	        		
	        		@Override
	        		public void onFailedDownload(String resourceUrl) {
	        			if (_numOfChildsLoading > 0) {
	        				_numOfChildsLoading = -1;
	        				callback.onFailedDownload(_href);
	        			}
	        		}
        		};
        		
        		// Keeps the anonymous callbacks strongly reachable while the downloads are
        		// pending.
        		_childCallbacks.add(childCallback);
        		section.loadSection(activity, childCallback);
            }
        } else if (_driver.getLayout().equals("tabs")) {
        	callback.onSuccessfulDownload(_href);
        }
    }
    
    private void loadTwitterSection(PMActivity activity, EditorialCallback callback) {
    	new DownloadTweets().execute(activity, callback);
    }
    
    private void loadEditorialSection(PMActivity activity, EditorialCallback callback) {
    	String contentHref = _driver.getContentHref();
    	PolarEditorialEngine.getInstance().getEditorialSection(contentHref, callback);
    }
    
    
	/**
	 * Makes a call to the ad server and refreshes the ad container.
	 */
	public void refreshAds() 
	{
		Set<String> adIds = _ads.keySet();
		for (String key : adIds)
		{
			PMAdContainer ad = _ads.get(key);
			ad.refreshAd();
		}
	}
	
	/**
	 * Get the ad driver created for the section.  If the driver was never
	 * specified for location, null will returned.
	 * 
	 * @param location
	 * @return The ad driver for the section
	 */
	public PMAdDriver getAdDriver(String location) {
		return _adDrivers.get(location);
	}
	
	/**
	 * Get the ad created for the child section activity.  If the ad driver
	 * is undefined for the section location, null will be returned.
	 * 
	 * @param location - The location for the ad container.
	 * @return The ad container for the location
	 */
	public PMAdContainer getAd(String location) {
		return _ads.get(location);
	}
	
	public PMAdContainer createChildActivityAd(PMActivity activity, PMAdDriver driver) {
		return (driver != null) ? new PMAdContainer(activity, driver) : null;
	}

    public class DownloadTweets extends AsyncTask<Void, Void, Boolean>
    {
        private EditorialCallback _callback;
        private PMActivity _tweetActivity;

        /**
         * Stores the arguments before super.execute(), because doInBackground reads them. An
         * AsyncTask can execute only once, so this instance cannot be reused.
         */
        public void execute(PMActivity activity, EditorialCallback callback) {
            _callback = callback;
            _tweetActivity = activity;

            super.execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashSet<String> previousTweets = new HashSet<String>();
    
                // Get all previously downloaded tweets.
                String query = _tweetActivity.getString(R.sqlquery.TwitterSelectAllTweetsForSectionNoLimit);
                // Collects the ids already stored for this section. The feed client receives this
                // set and is expected to remove ids still present in the feed. Whatever remains
                // afterwards is deleted below.
                String[] queryParams = { PMSection.this._href };
    
                Cursor twitterCursor = PMTwitterDatabase.getInstance().readModels(query, queryParams);
                if (twitterCursor != null) {
                    int idIndex = twitterCursor.getColumnIndex("_id");
    
                    // Put all the previously downloaded tweets into a HashSet for fast searching.
                    for (int i=0; i<twitterCursor.getCount(); i++) {
                        String id = twitterCursor.getString(idIndex);
                        previousTweets.add(id);
    
                        twitterCursor.moveToNext();
                    }
                    twitterCursor.close();
                }
    
                // Fetch tweets from the feed for this twitter driver.
                ArrayList<Hashtable<String, String>> tweetModels = PMTwitterClient.getDataFromFeed(previousTweets, _driver.getSourceType(), _driver.getSourceParam());
    
                // Write new tweets.
                if (tweetModels != null && tweetModels.size() != 0) {
                    PMTwitterDatabase.getInstance().writeModels(_href, tweetModels);
                } else {
                    PMLog.v("No tweet models were returned!");
                    return true;
                }
    
                // Delete all tweets that are not tweets in the current response.
                for (String id : previousTweets) {
                    // Deletes the ids left in the set, which are stored tweets no longer in the
                    // feed response.
                    PMTwitterDatabase.getInstance().deleteModels("twitter::tweets", "_id = ? AND sectionHref = ?", new String[] { id, _href });
                }
            } 
            catch (Exception e) 
            {
                PMLog.e("PMSection/DownloadTweets: Failed to download tweets for section " + e);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean res) {
            if (res) {
                _callback.onSuccessfulDownload(_href);
            } else {
                _callback.onFailedDownload(_href);
            }

        }
    }
}
