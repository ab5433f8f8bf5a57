/*
 * Turns each photo row of a cursor into a tag holding its source URL, optional text fields,
 * 1-based position and a screen-sized image URL. getView builds an image view from that processed
 * URL, and onRotation rewrites only the processed URLs from the kept originals before refreshing
 * the list.
 */
package com.velvotro.android.phoenix.editorial.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.github.droidfu.widgets.WebImageView;
import com.velvotro.android.phoenix.sdk.image.PolarImageEngine;
import com.velvotro.android.phoenix.utility.PMAppInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMPhotoGalleryAdapter extends BaseAdapter {
	private ArrayList<Hashtable<String, String>> _imgTags = new ArrayList<Hashtable<String, String>>();
	private int _count = 0;
	private Context _context;
	
	public PMPhotoGalleryAdapter(Context c, Cursor data, int orientation) {
		_context = c;
		
		// fetch data
		_count = data.getCount();
		int idI = data.getColumnIndex("_id");
		int titleI = data.getColumnIndex("title");
		int captionI = data.getColumnIndex("caption");
		int attributionI = data.getColumnIndex("attribution");
		int hrefI = data.getColumnIndex("href");
		int width = 0;
		int height = 0;
		
		// Landscape swaps the display sides: with a display width of 480 and height of 800,
		// landscape requests 640 by 384 and portrait 384 by 640.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = PMAppInfo.getInstance().getDisplayHeight();
			height = PMAppInfo.getInstance().getDisplayWidth();
		} else {
			width = PMAppInfo.getInstance().getDisplayWidth();
			height = PMAppInfo.getInstance().getDisplayHeight();			
		}
		
		// Each row is read from the cursor's current position and the cursor only advances
		// afterwards, so it must already sit on its first row; getCount stays at this row count.
		for(int i=0;i<data.getCount();i++) {
			Hashtable<String, String> tag = new Hashtable<String, String>();
			// get original href, place it into tag
			String href = data.getString(hrefI);
			tag.put("href", href);
			
			// build url with image engine, original size * .8
			String processedHref = PolarImageEngine.getInstance().buildImageURL(href,
					(int) (width*.8),(int)  (height*.8));
			
			// set title
			String title = data.getString(titleI);
			// Optional fields are stored only when present, since Hashtable rejects null values,
			// so readers of a tag must expect missing keys.
			if(title != null) tag.put("title", title);
			
			// set caption
			String caption = data.getString(captionI);
			if(caption != null) tag.put("caption", caption);
			
			// set attribution
			String attribution = data.getString(attributionI);
			if(attribution != null) tag.put("attribution", attribution);
			
			// set original _id
			String id = data.getString(idI);
			if(id != null) tag.put("_id", id);
			
			tag.put("processedHref", processedHref);
			// Positions are 1-based: list index 0 holds 1.
			tag.put("position", Integer.toString(i+1));
			
			_imgTags.add(tag);
			data.moveToNext();
		}		
	}
	
	public Hashtable<String, String> getTagForPosition(int position) {
		return _imgTags.get(position);
	}
	
	public int getCount() {
		return _count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		//get tag
		Hashtable<String, String> tag = _imgTags.get(position);
		WebImageView imageView = new WebImageView(_context, tag.get("processedHref"), true);
		imageView.setTag(tag);
	
		return imageView;
	}
	
	public void onRotation(int orientation) {
		int width=0;
		int height=0;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = (int)(PMAppInfo.getInstance().getDisplayHeight()*.8);
			height = (int)(PMAppInfo.getInstance().getDisplayWidth()*.8);
		} else {
			width = (int)(PMAppInfo.getInstance().getDisplayWidth()*.8);
			height = (int)(PMAppInfo.getInstance().getDisplayHeight()*.8);			
		}
		
		// iterate over tags
		for(int i=0;i<getCount();i++) {
			Hashtable<String, String> tag = _imgTags.get(i);
			// Sizes are rebuilt from the kept original href rather than the last processed URL, so
			// repeated rotations never stack.
			String href = tag.get("href");
			tag.put("processedHref", PolarImageEngine.getInstance().buildImageURL(href, width, height));
		}
		notifyDataSetChanged();
	}
}
