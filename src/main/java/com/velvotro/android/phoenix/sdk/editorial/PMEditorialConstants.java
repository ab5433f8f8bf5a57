/*
 * Holds the string and integer constants the editorial code shares: the host, content type names
 * and their numeric codes, and the attribute names that PMEditorialDBConfig uses as column names.
 * Every field is static and final; only the contents of the type lookup table change, filled by
 * the static block when the class loads.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import java.util.Hashtable;

public class PMEditorialConstants {
  public static final String HOSTNAME = "http://editorial-host.example";

  // TODO: Add an enumeration instead
  public static final Hashtable<String, Integer> contentTypes = new Hashtable<String, Integer>();
  static {
    // Maps each type name to its numeric code, e.g. "gallery" to 3; the keys are the same strings
    // as in types, so looking up types.VIDEO gives 2.
    contentTypes.put("article", typesRef.ARTICLE);
    contentTypes.put("video", typesRef.VIDEO);
    contentTypes.put("gallery", typesRef.GALLERY);
  }
  
  /**
   * String values for the kind of a piece of content, kept apart from the item type names in
   * types.
   */
  public static final class contentItemTypes {
    public static final String PLAIN = "plain" ;
    public static final String IMAGE = "image" ;
    public static final String HTML = "html";
    public static final String VIDEO ="video";
    
  }
  /**
   * Numeric codes stored as the values of contentTypes.
   */
  public static final class typesRef {
    public static final int ARTICLE = 1;
    public static final int VIDEO = 2;
    public static final int GALLERY = 3;
  }
  public static final class types {
    public static final String ARTICLE = "article";
    public static final String VIDEO = "video";
    public static final String GALLERY = "gallery";
  }
  /**
   * Attribute names that double as the column names of the editorial tables; for example
   * UPDATE_TIME is the short column "ut", and _ID and ID are different keys.
   */
  public static final class modelAttributes {
    public static final String DATA = "data";
    
    public static final String META = "meta";
    
    public static final String ORDINAL = "ordinal";
    
    // common article items
    public static final String TYPE = "type";
    public static final String _ID = "_id";
    public static final String TITLE = "title";
    public static final String SUMMARY = "summary";
    public static final String PUBDATE = "pubDate";
    public static final String AUTHOR = "author";
    public static final String HREF = "href";
    public static final String LINK = "link";
    public static final String THUMB = "thumb";
    public static final String UPDATE_TIME = "ut";

    public static final String READ = "read";
    
    // article items
    public static final String PRIMARY_IMAGE = "primaryImage";
    
    // video items
    public static final String LENGTH = "length";
    public static final String MEDIA_HREF = "mediaHref"; 
    public static final String ATTRIBUTION = "attribution";
    public static final String CAPTION = "caption";
    
    public static final String POSITION = "position";
    public static final String PROCESSED_HREF = "processedHref";
    public static final String COMMENT = "comment";
    public static final String EMBED = "embed";
    public static final String EMBED_ID = "embedId";
    public static final String ID = "id";
    
    // videoRights
    public static final String VIDEO_RIGHT = "videoRight";
    /**
     * Section table columns; a row links one section href to one resource href.
     */
    public static final String SECTION_HREF = "sectionHref";
    public static final String RESOURCE_HREF = "resourceHref";
    public static final String NAME = "name";
    public static final String ITEM_ID = "itemId";
  }
}
