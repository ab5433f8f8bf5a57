/*
 * Shows a section's videos from the editorial database as list rows. The constructor counts every
 * video for the driver's content href and loads the unread title colors. bindView fills in the
 * title, formatted publication date and thumbnail and attaches a string tag. A click marks the
 * video read in the database, refreshes the list and passes the tag to the activity's
 * openFromStub. showMore and hideMore re-run the stored query with the content href and one of the
 * driver's item counts, and runQueryOnBackgroundThread reuses those parameters. The constructor
 * and bindView call getDriver() without a null check, so the section must have a driver.
 */
package com.velvotro.android.phoenix.editorial.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;
import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.sdk.image.PolarImageEngine;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

import java.util.Hashtable;

import org.restlet.engine.util.InternetDateFormat;

public class PMVideoCursorAdapter extends EditorialCursorAdapter {

	private int _layout = 0;
	
    private String _query = null;
    
    private String[] _queryParams = null;
    
    private PMSection _sectionModel = null;
    
    private int _totalNumOfContent = 0;
    
    private PMActivity _activity = null;
    
	/**
	 * Title colors for unread videos, loaded once here so bindView does not fetch them for each
	 * row; read titles get a single flat color instead.
	 */
	private ColorStateList COLOR_VIDEO_STUB_TITLE;
    
    public PMVideoCursorAdapter(PMActivity activity, Cursor cursor, String cursorQuery, String[] cursorParams, PMSection sectionModel) {
        super(activity, cursor);
        
        _activity = activity;  // keep track of activity
        _sectionModel = sectionModel;
        _query = cursorQuery;
        _queryParams = cursorParams;
        _layout = R.layout.video_stub_view;  // standard stub view
        
        // get the total number of content in this section
        String noLimitQuery = activity.getString(R.sqlquery.EditorialSelectAllVideosBySectionNoLimit);
        // Counts by the driver's content href rather than the section href, then closes the
        // cursor, since only its size is kept.
        Cursor numOfContent = PolarEditorialEngine.getInstance().getDBAdapter().query(noLimitQuery, new String[] { sectionModel.getDriver().getContentHref() });
        if (numOfContent != null) {
        	_totalNumOfContent = numOfContent.getCount();
        	numOfContent.deactivate();
        	numOfContent.close();
        }
        else
        	_totalNumOfContent = 0;
        
        // for styles later on
        COLOR_VIDEO_STUB_TITLE = _activity.getResources().getColorStateList(R.drawable.video_stub_title);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        return li.inflate(_layout, parent, false);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        
    	// Each column is looked up by name on every bind, so the query must select these exact
    	// names.
    	final int id_index = c.getColumnIndex("_id");
    	final int href_index = c.getColumnIndex("href");
    	final int title_index = c.getColumnIndex("title");
    	final int thumb_index = c.getColumnIndex("thumb");
    	final int pubdate_index = c.getColumnIndex("pubDate");
    	final int media_href_index = c.getColumnIndex("mediaHref");
    	final int read_index = c.getColumnIndex("read");
    	
    	String idStr = c.getString(id_index);
    	String titleStr = c.getString(title_index);
    	String thumbHref = c.getString(thumb_index);
    	String pubDate = c.getString(pubdate_index);
    	String hrefStr = c.getString(href_index);
    	String mediaHref = c.getString(media_href_index);
    	
    	int readInt = c.getInt(read_index); // read == 0 is false(unread), whereas read > 0 === true(read)
    	
    	// The parsed publication date feeds the date label below.
    	InternetDateFormat pubDateObj = new InternetDateFormat(pubDate);
    	
    	// set title
    	TextView title_text  = (TextView) v.findViewById(R.id.video_title);
        if (title_text != null) {
            title_text.setText(titleStr);
            // Both branches set a color, so a recycled row never keeps the read state of the video
            // it showed before.
            if (readInt > 0)  // read 
                title_text.setTextColor(_activity.getResources().getColor(R.color.read_stub_color));
            else
            	title_text.setTextColor(COLOR_VIDEO_STUB_TITLE);
        }
        
        TextView date_text  = (TextView) v.findViewById(R.id.video_date);
        if (date_text != null) {	            	
            // The four-letter runs of E and M give full day and month names, as in "Tuesday,
            // March. 05, 2013".
            date_text.setText(DateFormat.format("EEEE, MMMM. dd, yyyy", pubDateObj.getDate()));
        }
    	
    	// set thumb or remove if no thumb available
    	WebImageView thumb = (WebImageView) v.findViewById(R.id.video_thumb);
        if (thumb != null) {
            if (thumbHref != null) {

            	thumb.setVisibility(View.VISIBLE);
            	// The image engine fills the view from thumbHref, whereas the tweet adapter has
            	// the view load its own image.
            	PolarImageEngine.getInstance().getImage(thumbHref, thumb, 200, 200);	                	

            }
            else {
            	thumb.setVisibility(View.GONE);
            }
        }
    	
    	// set tag
    	Hashtable<String, String> tag = new Hashtable<String, String>();
    	// VIDEO_STUB tells openFromStub what kind of stub it received; resourceUrl is also the key
    	// the click handler uses to find the row to mark as read.
    	tag.put("stubType", Integer.toString(PMConstants.viewObj.VIDEO_STUB));
    	tag.put("resourceUrl", hrefStr);
    	tag.put("mediaHref", mediaHref);
    	tag.put("videoId", idStr);
    	tag.put("sectionId", Integer.toString(_sectionModel.getId()));
    	tag.put("sectionHref", _sectionModel.getDriver().getContentHref());
    	
        v.setTag(tag);
        v.setFocusable(true);
        v.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (v.getTag() != null) {
        			@SuppressWarnings("unchecked")
        			Hashtable<String, String> tag = (Hashtable<String, String>) v.getTag();
        			// once a video resource url is clicked, set it to read
        			String resourceUrl = tag.get("resourceUrl");
        			// Marks the video read: an insert carrying read=1 is tried first, and a
        			// negative return falls back to updating the rows whose href matches
        			// resourceUrl.
        			ContentValues values = new ContentValues();
        			values.put("read", Integer.valueOf(1));
        			PMDatabaseAdapter dbAdapter = PolarEditorialEngine.getInstance().getDBAdapter();
        			long insert = dbAdapter.insert("editorial::video", values);
        			if (insert < 0)  dbAdapter.update("editorial::video", values, "href = ?", new String[] { resourceUrl });
        			notifyDataSetChanged();
        			
        			_activity.openFromStub(tag);
        		}
        	}
        });
    }

    /**
     * The constraint is ignored; the stored query runs again with the parameters showMore or
     * hideMore last set.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // querying our db
		return PolarEditorialEngine.getInstance().getDBAdapter().query(_query, _queryParams);
    }    
    
    @Override
	public void showMore() {
		PMDriver driver = _sectionModel.getDriver();
		if (driver != null) {
			// Expanded parameters: the driver's content href and its more-items count as a string;
			// with no driver the list is left as it is.
			_queryParams = new String[] { driver.getContentHref(), Integer.toString(driver.getItemsOnMore()) };
			Cursor newCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(_query, _queryParams);
			if (newCursor != null) {
				// The activity manages the new cursor's lifecycle, and changeCursor closes the one
				// it replaces.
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
			// Collapses the list back to the driver's cover item count, using the same steps as
			// showMore.
			_queryParams = new String[] { driver.getContentHref(), Integer.toString(driver.getItemsOnCover()) };
			Cursor newCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(_query, _queryParams);
			if (newCursor != null) {
				_activity.startManagingCursor(newCursor);  
				changeCursor(newCursor);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the count taken at construction, whichever of showMore or hideMore last ran.
	 */
	@Override
	public int getAllCount() {
		return _totalNumOfContent;
	}
	
}
