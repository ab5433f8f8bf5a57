/*
 * Shows a section's cached tweets as list rows. The constructor counts every tweet in the section
 * with a no-limit query. newView inflates the tweet stub layout, and bindView fills in the text,
 * screen name, thumbnail and relative age and attaches a string tag that a click hands to the
 * activity's openFromStub. showMore and hideMore re-run the stored query with the section href and
 * one of the driver's item counts, then swap in the new cursor. runQueryOnBackgroundThread reuses
 * whatever parameters those two calls last set. getAllCount reports the count taken at
 * construction, since nothing later updates it.
 */
package com.velvotro.android.phoenix.editorial.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMConstants;

import java.util.Date;
import java.util.Hashtable;

public class PMTwitterCursorAdapter extends EditorialCursorAdapter {

	/**
	 * Layout resource inflated for every row, fixed to the tweet stub layout in the constructor.
	 */
	private int _layout = 0;

    private String _query = null;
    
    /**
     * Bind arguments for _query; showMore and hideMore replace them, so a later background requery
     * uses the item count most recently chosen.
     */
    private String[] _queryParams = null;
    
    private PMSection _sectionModel = null;
    
    /**
     * Stays zero when the count query returns no cursor.
     */
    private int _totalNumOfContent = 0;
    
    private PMActivity _activity = null;
    
    public PMTwitterCursorAdapter(PMActivity activity, Cursor cursor, String cursorQuery, String[] cursorParams, PMSection sectionModel) {
        super(activity, cursor);
        
        _activity = activity;
        _sectionModel = sectionModel;
        _query = cursorQuery;
        _queryParams = cursorParams;
        _layout = R.layout.tweet_stub_view;
        
        // get the total number of content in this section
        String noLimitQuery = activity.getString(R.sqlquery.TwitterSelectAllTweetsForSectionNoLimit);
        // The count query binds only the section href, while showMore and hideMore also bind an
        // item count; only the cursor's size is used, so it is closed right after getCount.
        Cursor numOfContent = PMTwitterDatabase.getInstance().readModels(noLimitQuery, new String[] { sectionModel.getHref() });
        if (numOfContent != null) {
        	_totalNumOfContent = numOfContent.getCount();
        	numOfContent.deactivate();
        	numOfContent.close();
        }
        else
        	_totalNumOfContent = 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        return li.inflate(_layout, parent, false);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        
    	// Columns are looked up by name on each bind, so the query must select these exact names;
    	// getColumnIndex returns -1 for a column that is absent.
    	final int created_at_index = c.getColumnIndex("created_at");
    	final int text_index = c.getColumnIndex("text");
    	final int name_index = c.getColumnIndex("name");
    	final int screen_name_index = c.getColumnIndex("screen_name");
    	final int thumb_index = c.getColumnIndex("profile_image_url");
    	final int id_index = c.getColumnIndex("_id");
    	
    	String textStr = c.getString(text_index);
    	TextView text_text = (TextView) v.findViewById(R.id.tweet_text);
    	if (textStr != null) text_text.setText(textStr);
    	
    	String screenNameStr = c.getString(screen_name_index);
    	String nameStr = c.getString(name_index);
    	TextView name_text = (TextView) v.findViewById(R.id.tweet_user);
    	// The screen name, not the display name, is what the row shows; nameStr goes only into the
    	// tag.
    	if (screenNameStr != null) name_text.setText(screenNameStr);
    	
    	// set thumb or remove if no thumb available
    	String thumbHref = c.getString(thumb_index);
    	WebImageView thumb = (WebImageView) v.findViewById(R.id.tweet_thumb);
        // The layout may lack a thumbnail view, hence the null check; GONE rather than INVISIBLE
        // lets the text reclaim the space, and a recycled row that showed an image before is
        // hidden again.
        if (thumb != null) {
            if (thumbHref != null) {
            	thumb.setVisibility(View.VISIBLE);
            	thumb.setImageUrl(thumbHref);
            	thumb.loadImage();
            }
            else {
            	thumb.setVisibility(View.GONE);
            }
        }
    	
    	String createdAt = c.getString(created_at_index);
    	String prettyDate = null;
    	try {
    		prettyDate = prettifyDate(createdAt);
    	} catch (NumberFormatException e) {
    		// A null or non-numeric created_at leaves the date blank.
    	}

    	TextView created_at_text  = (TextView) v.findViewById(R.id.tweet_created_at);
        if (createdAt != null) created_at_text.setText(prettyDate);
        
        String id = c.getString(id_index);
                
        // set tag
        Hashtable<String, String> tag = new Hashtable<String, String>();
    	// Stub type 4 is the value openFromStub receives for tweet stubs; the video adapter sends
    	// 2. A null column leaves its key out, because Hashtable.put throws NullPointerException
    	// on a null value.
    	tag.put("stubType", Integer.toString(PMConstants.viewObj.TWEET_STUB));
    	if (textStr != null) tag.put("text", textStr);
    	if (nameStr != null) tag.put("name", nameStr);
    	if (screenNameStr != null) tag.put("screen_name", screenNameStr);
    	// The tag carries the relative text, such as the minutes-ago string, not the raw
    	// millisecond value.
    	if (prettyDate != null) tag.put("created_at", prettyDate);
    	if (thumbHref != null) tag.put("profile_image_url", thumbHref);
    	tag.put("_id", id);
    	tag.put("sectionId", Integer.toString(_sectionModel.getId()));
    	tag.put("sectionHref", _sectionModel.getHref());
    	
        v.setFocusable(true);
        v.setTag(tag);
        // The listener reads the tag back from the clicked view instead of capturing these locals,
        // so a recycled view opens the row it was last bound to.
        v.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (v.getTag() != null) {
        			@SuppressWarnings("unchecked")
					Hashtable<String, String> tag = (Hashtable<String, String>) v.getTag();
        			_activity.openFromStub(tag);
        		}
        	}
        });
        
    }

    /**
     * The filter constraint is ignored; the stored query simply runs again with the stored
     * parameters.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // querying our db
		return PMTwitterDatabase.getInstance().readModels(_query, _queryParams);
    }    
    
    @Override
	public void showMore() {
		PMDriver driver = _sectionModel.getDriver();
		if (driver != null) {
			// The second parameter is the driver's expanded item count as a string, for example
			// the section href and "20" when getItemsOnMore returns 20; with no driver nothing
			// changes.
			_queryParams = new String[] { _sectionModel.getHref(), Integer.toString(driver.getItemsOnMore()) };
			Cursor newCursor = PMTwitterDatabase.getInstance().readModels(_query, _queryParams);
			if (newCursor != null) {
				// The activity takes over the new cursor's lifecycle, and changeCursor closes the
				// cursor it replaces.
				_activity.startManagingCursor(newCursor);  
				changeCursor(newCursor);
				notifyDataSetChanged();
			}
		}
	}    
    
    @Override
	public void hideMore() {
		PMDriver driver = _sectionModel.getDriver();
		if (driver != null) {
			// Same steps as showMore, but with the cover item count to shrink the list back.
			_queryParams = new String[] { _sectionModel.getHref(), Integer.toString(driver.getItemsOnCover()) };
			Cursor newCursor = PMTwitterDatabase.getInstance().readModels(_query, _queryParams);
			if (newCursor != null) {
				_activity.startManagingCursor(newCursor);  
				changeCursor(newCursor);
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getAllCount() {
		return _totalNumOfContent;
	}
	
    /**
     * Turns an epoch-millisecond string into a relative age by subtracting it from the current
     * time and picking the first band the difference fits.
     */
    private String prettifyDate(String created_at) {
    	
    	Date today = new Date();
    	// created_at is parsed as a number of epoch milliseconds, so a non-numeric value throws
    	// NumberFormatException and a null one throws too; bindView catches it.
    	Long createdAtMillis = new Long(created_at);

    	Long diff = today.getTime() - createdAtMillis;

    	String timeString = "";
    	final long one_sec = 1000L;
    	final long one_min = one_sec * 60L;
    	final long one_hour = one_min * 60L;
    	final long one_day = one_hour * 24L;

    	// Example: 90 seconds old gives diff 90000, which fails the 7000 and 60000 tests and
    	// passes 120000, so it reads one minute ago; 5 hours gives 18000000, past 7200000 but
    	// under 86400000, so it reads "5" plus hours_ago. A future timestamp makes diff negative
    	// and lands in the first band.
    	if (diff < one_sec * 7L) timeString = _activity.getString(R.string.few_seconds_ago);
    	else if (diff < one_min) timeString = ((Integer) (int) Math.floor(diff/one_sec)).toString() + " " + _activity.getString(R.string.seconds_ago);
    	else if (diff < one_min * 2L) timeString = _activity.getString(R.string.one_minute_ago);
    	else if (diff < one_hour) timeString = ((Integer) (int) Math.floor(diff/one_min)).toString() + " " + _activity.getString(R.string.minutes_ago);
    	else if (diff < one_hour * 2L) timeString = _activity.getString(R.string.one_hour_ago);
    	else if (diff < one_day) timeString = ((Integer) (int) Math.floor(diff/one_hour)).toString() + " " + _activity.getString(R.string.hours_ago);
    	else if (diff > one_day && diff < one_day * 2L) timeString = _activity.getString(R.string.yesterday);
    	else if (diff < one_day * 365L) timeString = ((Integer) (int) Math.floor(diff/one_day)).toString() + " " + _activity.getString(R.string.days_ago);
    	else timeString = _activity.getString(R.string.over_year_ago);

    	return timeString;
    }
}
