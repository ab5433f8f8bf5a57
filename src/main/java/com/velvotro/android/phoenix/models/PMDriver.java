package com.velvotro.android.phoenix.models;

import android.database.Cursor;

/**
 * PMDriver is a wrapper for the driver settings of a section
 * from the configuration.
 */
public class PMDriver 
{
	private int _sectionId;
	private int _itemsOnCover;
	private int _itemsOnMore;
    private String _layout;
	private String _type;
	private String _view;
	private String _contentHref;
	private String _source_param;
	private String _source_type;
	private String _url;
	private boolean _showDate;
	private boolean _share;
	private boolean _inbox;
	private boolean _more;
	
	/**
	 * getSectionId returns the section_id of the corresponding section
	 * 
	 * @return The section's id
	 */
	public int getSectionId() {
		return _sectionId;
	}
	
	/**
	 * getItemsOnCover returns the number of articles to show in the cover.
	 * 
	 * @return The number of articles for the cover
	 */
	public int getItemsOnCover() {
		return _itemsOnCover;
	}
	
	/**
	 * getItemsOnMore returns the number of articles to show in the more_container.
	 * 
	 * @return The number of articles for the more_container
	 */
	public int getItemsOnMore() {
		return _itemsOnMore;
	}
	
	/**
	 * getType returns the driver type for the section
	 * 
	 * @return The section driver type
	 */
	public String getType() {
		return _type;
	}
	
	/**
	 * getView returns the name of the view controller that should be loaded to
	 * show this driver.
	 * 
	 * @return The name of the view controller.
	 */
	public String getView() {
		return _view;
	}
	
    /**
     * getSourceParam returns the name of the twitter feed.
     * This field is only relevant for twitter drivers.
     * 
     * @return The name of the twitter source for source type.
     */
    public String getSourceParam() {
    	return _source_param;
    }
    
    /**
     * getSourceType returns the type of the twitter feed.
     * This field is only relevant for twitter drivers.
     * Example: hash or list
     * 
     * @return The type of twitter source.
     */
    public String getSourceType() {
    	return _source_type;
    }
    
    /**
     * getLayout returns the name of the layout for the section.
     * 
     * @return The name of the layout
     */
    public String getLayout() {
    	return _layout;
    }
    
    /**
     * getURL will return the web URL associated with the section
     * 
     * @return The URL for the section
     */
    public String getURL() {
    	return _url;
    }
    
	/**
	 * getContentHref returns the content href for the driver
	 * 
	 * @return The driver's content
	 */
	public String getContentHref() {
		return _contentHref;
	}
	
	/**
	 * showDate returns how whether to show the date for the 
	 * articles in a section;
	 * 
	 * @return Whether to show the date or not.
	 */
	public boolean showDate() {
		return _showDate;
	}
	
	/**
	 * useInbox returns whether the inbox should be showed with the 
	 * articles in a section;
	 * 
	 * @return Whether to use the inbox or not.
	 */
	public boolean useInbox() {
		return _inbox;
	}

	/**
	 * share returns whether or not sharing should be enabled for the section
	 * 
	 * @return whether sharing is on or not
	 */
	public boolean share() {
        return _share;
    }

    /**
     * hasMore returns whether the more button should be enabled
     * or not.
     * 
     * @return whether more button is enabled or not.
     */
    public boolean hasMore() {
        return _more;
    }

    /**
     * Reads one driver row from the cursor's current position. The cursor is not advanced or
     * closed here.
     */
    public PMDriver(Cursor cursor)
    {
    	int sectionIdIndex = cursor.getColumnIndex("_id");
    	int typeIndex = cursor.getColumnIndex("type");
    	int viewIndex = cursor.getColumnIndex("view");
    	// The flags are stored as text and parsed with Boolean.parseBoolean. Only "true", in any
    	// case, gives true. Any other text, or NULL, leaves the field false.
    	int showDateIndex = cursor.getColumnIndex("showDate");
    	int itemsOnCoverIndex = cursor.getColumnIndex("itemsOnCover");
    	int itemOnMoreIndex = cursor.getColumnIndex("itemsOnMore");
    	int inboxIndex = cursor.getColumnIndex("inbox");
    	int shareIndex = cursor.getColumnIndex("share");
    	int moreIndex = cursor.getColumnIndex("more");
    	int contentHrefIndex = cursor.getColumnIndex("contentHref");
    	int sourceParamIndex = cursor.getColumnIndex("source_param");
    	int sourceTypeIndex = cursor.getColumnIndex("source_type");
        int layoutIndex = cursor.getColumnIndex("layout");
        int urlIndex = cursor.getColumnIndex("url");

    	// A NULL integer column reads as 0, so itemsOnCover and itemsOnMore default to 0.
    	_sectionId = cursor.getInt(sectionIdIndex);
        _type = cursor.getString(typeIndex);
        _view = cursor.getString(viewIndex);
        
        // This temp is reused for each boolean column below.
        String temp = cursor.getString(showDateIndex);
        if (temp != null)
            _showDate = Boolean.parseBoolean(temp);
        
        _itemsOnCover = cursor.getInt(itemsOnCoverIndex);
        _itemsOnMore = cursor.getInt(itemOnMoreIndex);
        
        temp = cursor.getString(inboxIndex);
        if (temp != null)
            _inbox = Boolean.parseBoolean(temp);
        
		temp = cursor.getString(shareIndex);
        if (temp != null)
            _share = Boolean.parseBoolean(temp);

        temp = cursor.getString(moreIndex);
        if (temp != null)
            _more = Boolean.parseBoolean(temp);
        
        _contentHref = cursor.getString(contentHrefIndex);
        
        _source_param = cursor.getString(sourceParamIndex);
        _source_type = cursor.getString(sourceTypeIndex);
        _layout = cursor.getString(layoutIndex);
        _url = cursor.getString(urlIndex);
    }
}
