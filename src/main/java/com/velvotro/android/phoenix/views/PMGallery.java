package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of layout gallery_view, for PMPhotoGalleryActivity.
 */
@SuppressWarnings("deprecation")
public class PMGallery extends Gallery {
	
	/**
	 * Inflating from layout XML needs this two-argument constructor.
	 */
	public PMGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
