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

/**
 * Shows article stubs for one section; the query and its parameters are kept so the list can be
 * queried again with a different limit.
 */
public class PMArticleCursorAdapter extends EditorialCursorAdapter {	
	private int _layout = 0;
	private String _query = null;
	private String[] _queryParams = null;
	private PMSection _sectionModel = null;
	private int _totalNumOfContent = 0;
	private PMActivity _activity = null;
	private ColorStateList COLOR_ART_STUB_TITLE;
	private ColorStateList COLOR_ART_STUB_SUMMARY;
	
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
	public PMArticleCursorAdapter(PMActivity activity, Cursor cursor, String cursorQuery, String[] cursorParams, PMSection sectionModel) {
		super(activity, cursor);
		
		_activity = activity;
		_sectionModel = sectionModel;
		_query = cursorQuery;
		_queryParams = cursorParams;
		_layout = R.layout.article_stub_view;
		
		// Let's find out number of content on cover
		String noLimitQuery = _activity.getString(R.sqlquery.EditorialSelectAllArticlesBySectionNoLimit);
		// Counts every article in the section with the query that has no limit, so getAllCount can
		// be larger than the number of rows shown.
		Cursor numOfContent = PolarEditorialEngine.getInstance().getDBAdapter().query(noLimitQuery, 
				new String[]{sectionModel.getDriver().getContentHref()});
		
		if(numOfContent != null) {
			_totalNumOfContent = numOfContent.getCount();
			// The count is the only thing needed, so the cursor is closed right away rather than
			// left open.
			numOfContent.deactivate();
			numOfContent.close();
		}
		else _totalNumOfContent = 0;
		
		COLOR_ART_STUB_TITLE = _activity.getResources().getColorStateList(R.drawable.article_stub_title);
		COLOR_ART_STUB_SUMMARY = _activity.getResources().getColorStateList(R.drawable.article_stub_summary);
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
		// Inflate layout
		LayoutInflater _inflator = LayoutInflater.from(_activity);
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
		int hrefI = cursor.getColumnIndex("href");
		int titleI = cursor.getColumnIndex("title");
		int thumbI = cursor.getColumnIndex("thumb");
		int pubDateI = cursor.getColumnIndex("pubDate");
		int summaryI = cursor.getColumnIndex("summary");
		int authorI = cursor.getColumnIndex("author");
		int readI = cursor.getColumnIndex("read");

		// Extract data from database
		String summaryStr = cursor.getString(summaryI);
		String titleStr = cursor.getString(titleI);
		String thumbHref = cursor.getString(thumbI);
		String pubDate = cursor.getString(pubDateI);
		String hrefStr = cursor.getString(hrefI);
		String authorStr = cursor.getString(authorI);
		int readInt = cursor.getInt(readI);
		
		// Set additional properties
		InternetDateFormat pubDateObj = new InternetDateFormat(pubDate);
		
		// Set title field
		TextView title_text = (TextView)v.findViewById(R.id.article_title);
		if(title_text != null) {
			title_text.setText(titleStr);
			
			// Read stubs get a fixed colour; unread ones use the state list so pressed and focused
			// states still change colour.
			if(readInt > 0) title_text.setTextColor(_activity.getResources().getColor(R.color.read_stub_color));
			else title_text.setTextColor(COLOR_ART_STUB_TITLE);
		}
		
		// Set date published field
		TextView date_text = (TextView)v.findViewById(R.id.article_date);
		// Throws if pubDate is null or not parseable, because the InternetDateFormat object above
		// is built without a check.
		if(date_text != null) date_text.setText(DateFormat.format("EEEE, MMMM. dd, yyyy", pubDateObj.getDate()));
		
		// Set summary field properties
		TextView summary_text = (TextView)v.findViewById(R.id.article_summary);
		if(summary_text != null) summary_text.setVisibility(View.GONE);
		
		// Initialize thumbnail field
		WebImageView thumb = (WebImageView)v.findViewById(R.id.article_thumb);
		if(thumb != null) {
			if(thumbHref != null) {
				thumb.setVisibility(View.VISIBLE);
				// Thumbnails are requested at 200 by 200; rows without a thumb hide the view so
				// recycled rows don't show an old image.
				PolarImageEngine.getInstance().getImage(thumbHref, thumb, 200, 200);
			} else thumb.setVisibility(View.GONE);
		}
		
		// Prepare stub data used to tell application how to handle it once it's clicked
		Hashtable<String, String> tag = new Hashtable<String, String>();
		// Stub type 1 marks an article, telling openFromStub how to open it.
		tag.put("stubType", Integer.toString(PMConstants.viewObj.ARTICLE_STUB));
		tag.put("resourceUrl", hrefStr);
		tag.put("sectionHref", _sectionModel.getDriver().getContentHref());
		tag.put("sectionId", Integer.toString(_sectionModel.getId()));
		tag.put("share", Boolean.toString(_sectionModel.getDriver().share()));
		tag.put("author", authorStr);
		tag.put("title", titleStr);
		tag.put("pubDate", pubDate);
		tag.put("summary", summaryStr);
		
		v.setFocusable(true);
		v.setTag(tag);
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
					// The update matched on href runs only when the insert fails, for example when
					// the row already exists.
					if(_db.insert("editorial::article", values) < 0) 
							_db.update("editorial::article", values, "href = ?", new String[]{href});
					
					// Marks the list as changed so the title can be redrawn in the read colour.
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
	 * Responsible for querying database for additional articles when
	 * user requests more content by clicking "more" button
	 *
	 */
	public void showMore() { 
		PMDriver driver = _sectionModel.getDriver();
		if(driver != null) {
			// The second parameter is the row limit, so the query must take the section href first
			// and the limit second.
			_queryParams = new String[]{driver.getContentHref(), Integer.toString(driver.getItemsOnMore())};
			Cursor newCursor = PolarEditorialEngine.getInstance().getDBAdapter().query(_query, _queryParams);
			
			if(newCursor != null) {
				// The activity takes over the new cursor's lifecycle, and changeCursor closes the
				// cursor it replaces.
				_activity.startManagingCursor(newCursor);
				this.changeCursor(newCursor);
				this.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Responsible for hiding articles on the cover when
	 * user requests to hide content by clicking "hide" button, takes the user into
	 * the top of the list
	 *  
	 */
	public void hideMore() {
		PMDriver driver = _sectionModel.getDriver();
		if(driver != null) {
			// Goes back to the smaller cover limit, again in the order href, then limit.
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
	 * Responsible for returning total number of content displayed on cover
	 * 
	 * @return 
	 *            Number of content displayed on cover
	 */
	public int getAllCount() { return _totalNumOfContent; }
}
