package com.velvotro.android.phoenix.models;

import android.content.Context;
import android.database.Cursor;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;

/**
 *         PMEmbed is a wrapper for resources that are associated with the 
 *         contents of the article that need to be referenced for embedding.
 *         The data represented in this control are canidates for multiple 
 *         different views in our native application.  Embeds are a reference
 *         to support non-standard content types within an atom feed.
 *         
 *         Embed items currently supported by PMEmbeds are:
 *         ** Image
 */
public class PMEmbed 
{
	/**
	 * Together with _ordinal, this matches the query arguments that PMArticle uses to fetch
	 * embeds.
	 */
	private String _itemId;   // _itemId and _ordinal are keys that tie the PMEmbed to the appropriate PMContentObject
	private int _ordinal;	  // ordinal is really a weak key because the ordinal field is expected to be >0 in some feeds.
	private String _embedId;	
	private String _href;	// Optional URL where the embed can be found if not defined as in line content in the XML.
	private PMImage _image = null;	// Embeds may contain an image
	
	/**
	 * getItemId returns the item id for the embed
	 * 
	 * @return The embed's item id
	 */
	public String getItemId() {
		return _itemId;
	}
	
	/**
	 * getEmbedId returns the embed Id for the embed
	 * 
	 * @return The embed's embed id
	 */
	public String getEmbedId() {
		return _embedId;
	}
	
	/**
	 * getHref returns the href for the embedded object.
	 * If the embedded object has meta data, then it will
	 * be attached to the PMEmbed object.
	 * 
	 * @return The embed's href
	 */
	public String getHref() {
		return _href;
	}
	
	/**
	 * getOrdinal returns the ordinal for the embed
	 * 
	 * @return The embed's ordinal
	 */
	public int getOrdinal() {
		return _ordinal;
	}
	
	/**
	 * getImageObj returns the image object associated with the
	 * embed.
	 * 
	 * @return The embed's image object.
	 */
	public PMImage getImageObj() {
		return _image;
	}
	
	/**
	 * Reads the cursor's current row, then runs a separate image query keyed on the href. The
	 * query's result is used without checking for a row, so the image can be built even when the
	 * href is null or unmatched, depending on what the adapter returns.
	 */
	public PMEmbed(Context context, Cursor embedObject)
	{
    	int itemIdIndex = embedObject.getColumnIndex("itemId");
    	int ordinalIndex = embedObject.getColumnIndex("ordinal");
    	int embedIdIndex = embedObject.getColumnIndex("embedId");
    	int hrefIndex = embedObject.getColumnIndex("href");

    	_itemId = embedObject.getString(itemIdIndex);
    	_ordinal = embedObject.getInt(ordinalIndex);
    	_embedId = embedObject.getString(embedIdIndex);
    	_href = embedObject.getString(hrefIndex);
    	
		Cursor embedImage = PolarEditorialEngine.getInstance().getDBAdapter().query(context.getString(R.sqlquery.EditorialSelectImageByImageHref), new String[]{ _href });
		// _image stays null only when the adapter returns null. The cursor is closed once its row
		// has been read.
		if (embedImage != null) 
		{
			_image = new PMImage(embedImage);
			embedImage.close();
		}
	}
	
}
