package com.velvotro.android.phoenix.editorial.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * EditorialCursorAdapter forms the base abstract class for all the adapters used to display editorial cover
 * and section screens along with a utility method showMore() responsible for loading additional content
 * when "more" button is clicked. Typically, this adapter is used to display article or gallery stubs
 * with content source defined by the cursor
 * 
 */
public abstract class EditorialCursorAdapter extends CursorAdapter {
	
	/**
	 * Class constructor
	 * 
	 * @param context
	 *            Context reference to a parent activity
	 * @param cursor
	 *            Cursor referencing raw data source
	 */
	public EditorialCursorAdapter(Context context, Cursor cursor) {
		// Subclasses supply newView and bindView; the show and hide hooks do nothing unless
		// overridden.
		super(context, cursor);
	}
	
	/**
	 * Virtual method responsible for querying database for additional articles/galleries when
	 * user requests more content by clicking "more" button
	 *
	 */
	public void showMore() {} 
	
	
	/**
	 * Virtual method responsible for hiding articles/galleries on the cover when
	 * user requests to hide content by clicking "hide" button, takes the user into
	 * the top of the list
	 *  
	 */
	public void hideMore() { }
	
	
	/**
	 * Virtual method responsible for returning total number of content displayed on cover
	 * 
	 * @return 
	 *            Number of content displayed on cover
	 */
	public int getAllCount() { return 0; }
}
