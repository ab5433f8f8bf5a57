package com.velvotro.android.phoenix.editorial.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

/**
 * PMGalleryCursorAdapter extends EditorialCursorAdapter forming adapter responsible for displaying galleries
 * on editorial cover or section pages
 * 
 * 
 */
public class PMGalleryCursorAdapter extends EditorialCursorAdapter {
	/**
	 * Gallery version of the article adapter; it uses the same query and limit handling but
	 * different layout, columns and click data.
	 */
	private int _layout = 0;
	private String _query = null;
	private String[] _queryParams = null;
	private PMSection _sectionModel = null;
	private int _totalNumOfContent = 0;
	private PMActivity _activity = null;
	private ColorStateList COLOR_GALLERY_STUB_TITLE;
	private ColorStateList COLOR_GALLERY_STUB_SUMMARY;
	
	/**
	 * Class constructor. Responsible for initialization of the adapter
	 * 
	 * @param activity
	 *            Reference to a parent activity
	 * @param cursor
	 *            Cursor referencing raw data source
	 * @param cursorQuery
	 *            SQL query generating data source
	 * @param cursorParams
	 *            Parameters for limiting data source
	 * @param sectionModel
	 *            Reference to a model defining section configuration
	 */
	@SuppressWarnings("deprecation")
	public PMGalleryCursorAdapter(PMActivity activity, Cursor cursor, String cursorQuery, String[] cursorParams, PMSection sectionModel) {
		super(activity, cursor);
		
		_activity = activity;
		_sectionModel = sectionModel;
		_query = cursorQuery;
		_queryParams = cursorParams;
		_layout = R.layout.gallery_stub_view;
		
		// Counts all galleries in the section with no limit, apart from the rows that are
		// displayed.
		String noLimitQuery = _activity.getString(R.sqlquery.EditorialSelectAllGalleriesBySectionNoLimit);
		Cursor numOfContent = PolarEditorialEngine.getInstance().getDBAdapter().query(noLimitQuery, 
								new String[]{sectionModel.getDriver().getContentHref()});
		if(numOfContent != null) {
			_totalNumOfContent = numOfContent.getCount();
			numOfContent.deactivate();
			numOfContent.close();
		}
		else _totalNumOfContent = 0;	
		
		COLOR_GALLERY_STUB_TITLE = _activity.getResources().getColorStateList(R.drawable.gallery_stub_title);
		COLOR_GALLERY_STUB_SUMMARY = _activity.getResources().getColorStateList(R.drawable.gallery_stub_summary);
	}
	
	/**
	 * Responsible for preparing layout view that will be populated with data from database
	 * 
	 * @param context
	 *            Context reference to a parent activity
	 * @param cursor
	 *            Cursor referencing data source
	 * @param parent
	 *            View containing this view
	 * 
	 * @return View
	 *            Fully formed view exposing all the properties
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with the context passed in, where the article adapter uses the parent activity.
		LayoutInflater _inflator = LayoutInflater.from(context);
		View view = _inflator.inflate(_layout, parent, false);
		
		return view;
	}

	
	/**
	 * Responsible for populating view with data coming from a database
	 * 
	 * @param v
	 *            View that properties need to be populated inside
	 * @param context
	 *            Context reference to a parent activity
	 * @param cursor
	 *            Cursor referencing data source
	 */
	@SuppressWarnings("deprecation")
	public void bindView(View v, Context context, Cursor cursor) {
		// Identify the source data
		int titleI = cursor.getColumnIndex("title");
		int thumbI = cursor.getColumnIndex("thumb");
		int pubDateI = cursor.getColumnIndex("pubDate");
		int hrefI = cursor.getColumnIndex("href");
		int idI = cursor.getColumnIndex("_id");
		int summaryI = cursor.getColumnIndex("summary");
		int readI = cursor.getColumnIndex("read");
		
		// Extract data from cursor
		String titleStr = cursor.getString(titleI);
		String thumbHref = cursor.getString(thumbI);
		String pubDate = cursor.getString(pubDateI);
		String hrefStr = cursor.getString(hrefI);
		String idStr = cursor.getString(idI);
		String summaryStr = cursor.getString(summaryI);
		int readInt = cursor.getInt(readI);
		
		
		// Set additional properties
		InternetDateFormat pubDateObj = new InternetDateFormat(pubDate);
		
		// Set title field
		TextView title_text = (TextView)v.findViewById(R.id.gallery_title);
		if(title_text != null) {
			title_text.setText(titleStr);
			if(readInt > 0) title_text.setTextColor(_activity.getResources().getColor(R.color.read_stub_color));
			else title_text.setTextColor(COLOR_GALLERY_STUB_TITLE);
		}
		
		// Set date published field
		TextView date_text = (TextView)v.findViewById(R.id.gallery_date);
		// Like the article adapter, this needs pubDate to be non-null and parseable.
		if(date_text != null) date_text.setText(DateFormat.format("EEEE, MMMM. dd, yyyy", pubDateObj.getDate()));
		
		// Set summary field properties
		TextView summary_text = (TextView)v.findViewById(R.id.gallery_summary);
		if(summary_text != null) summary_text.setVisibility(View.GONE);
		
		// Initialize thumbnail field
		WebImageView thumb = (WebImageView)v.findViewById(R.id.gallery_thumb);
		if(thumb != null) {
			if(thumbHref != null) {
				thumb.setVisibility(View.VISIBLE);
				PolarImageEngine.getInstance().getImage(thumbHref, thumb, 200, 200);
			} else thumb.setVisibility(View.GONE);
		}
		
		// Prepare stub data used to tell application how to handle it once it's clicked
		Hashtable<String, String> tag = new Hashtable<String, String>();
		// Stub type 3 marks a gallery, and galleryId carries the row's _id so the photos can be
		// found.
		tag.put("stubType", Integer.toString(PMConstants.viewObj.GALLERY_STUB));
		tag.put("resourceUrl", hrefStr);
		tag.put("sectionHref", _sectionModel.getDriver().getContentHref());
		tag.put("sectionId", Integer.toString(_sectionModel.getId()));
		tag.put("galleryId", idStr);
		
		v.setTag(tag);
		v.setFocusable(true);
		
		// This copy of the row is never read; the click handler builds its own values.
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v.getTag() != null) {
					@SuppressWarnings("unchecked")
					Hashtable<String, String> tag = (Hashtable<String, String>)v.getTag();
					String href = tag.get("resourceUrl");
					
					ContentValues values = new ContentValues();
					PMDatabaseAdapter _db = null;
					
					values.put("read", Integer.valueOf(1));
					
					_db = PolarEditorialEngine.getInstance().getDBAdapter();
					// The insert is tried first and the href-matched update is used only when the
					// insert fails.
					if(_db.insert("editorial::gallery", values) < 0) 
						_db.update("editorial::gallery", values, "href = ?", new String[]{href});
					
					// update the list
					notifyDataSetChanged();
					
					_activity.openFromStub(tag);
				}
			}
		});
	}
	
	/**
	 * Responsible for populating raw data using SQL query passed into the constructor
	 * 
	 * @param constraint
	 *            Parameter(s) for constraining data source to a limited subset
	 * 
	 * @return Cursor resource referencing part of the query result set used to populate adapter
	 */
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return PolarEditorialEngine.getInstance().getDBAdapter().query(_query, _queryParams);
	}
	
	/**
	 * Responsible for querying database for additional galleries when
	 * user clicks "more" button
	 *
	 */
	public void showMore() { 
		PMDriver driver = _sectionModel.getDriver();
		if(driver != null) {
			// Query parameters are the section href and then the row limit used for "more".
			_queryParams = new String[]{driver.getContentHref(), Integer.toString(driver.getItemsOnMore())};
			Cursor newCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(_query, _queryParams);
			
			if(newCursor != null) {
				_activity.startManagingCursor(newCursor);
				this.changeCursor(newCursor);
				this.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Responsible for hiding galleries on the cover when
	 * user clicks "hide" button, takes the user into
	 * the top of the list
	 *  
	 */
	public void hideMore() {
		PMDriver driver = _sectionModel.getDriver();
		if(driver != null) {
			// Sets the limit back to the cover size.
			_queryParams = new String[]{driver.getContentHref(), Integer.toString(driver.getItemsOnCover())};
			Cursor newCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(_query, _queryParams);
			
			if(newCursor != null) {
				_activity.startManagingCursor(newCursor);
				this.changeCursor(newCursor);
				this.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Responsible for returning total number of content defined for the section
	 * 
	 * @return 
	 *            Number of content associated with the section
	 */
	public int getAllCount() { return _totalNumOfContent; }
}
