package com.velvotro.android.phoenix.models;

import android.database.Cursor;

/**
 * PMImage is a wrapper for Polar's atom feed <image>/<thumb> element.  This
 * element belongs to an entry. 
 */
public class PMImage 
{
	/**
	 * Getters return raw column values, which may be null.
	 */
	public String getHref() {
		return _href;
	}

	public String getTitle() {
		return _title;
	}

	public String getCaption() {
		return _caption;
	}

	public String getAttribution() {
		return _attribution;
	}

	private String _href;            // Image URL
	private String _title;           // Title Attribute of Image (typically for accessibility)
	private String _caption;         // Image Caption Displayed (typically under photo)
	private String _attribution;     // Image Attributes Displayed (typically photo by)
	
    /**
     * Reads the cursor's current row. Every column must exist, or getColumnIndex returns -1 and
     * the read fails. Neither moves nor closes the cursor.
     */
    public PMImage(Cursor imageProperties)
    {
		int hrefIndex = imageProperties.getColumnIndex("href");
    	int titleIndex = imageProperties.getColumnIndex("title");
        int captionIndex = imageProperties.getColumnIndex("caption");
        int attributionIndex = imageProperties.getColumnIndex("attribution");

        _href = imageProperties.getString(hrefIndex);
        _title = imageProperties.getString(titleIndex);
        _caption = imageProperties.getString(captionIndex);
        _attribution = imageProperties.getString(attributionIndex);

    }
}
