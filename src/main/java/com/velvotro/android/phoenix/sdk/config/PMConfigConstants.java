/*
 * Holds the shared constants of the config layer: the preferences file name, server and request
 * settings, driver type names with their numeric ids, and string keys. The activation and ad
 * network tasks use these keys both as JSON field names and as database column names. The static
 * block fills driverTypesRefs once, when the class is first loaded, from the two nested name and
 * id classes. A lookup such as driverTypesRefs.get("TwitterDriver") therefore yields 3.
 */
package com.velvotro.android.phoenix.sdk.config;

import java.util.Hashtable;

public class PMConfigConstants {
	
	/**
	 * Name of the SharedPreferences file in which PMConfigActivateTask keeps the fallback uuid and
	 * the uid returned on activation. Reads and writes must use this same name, or a stored uuid
	 * is not found again and a new one is generated.
	 */
	public static final String CONFIG_PREFS = "configPrefs";
	/**
	 * These settings are public static but not final, so any code may reassign them at run time.
	 */
	public static String HOSTNAME = "http://config-server.example";
	
	/**
	 * Sent as the app version inside the activation request built by PMConfigActivateTask.
	 */
	public static String CONFIG_VERSION = "v1.0.1";
	public static String CONFIG_LANGUAGE = "en";
	public static String CONFIG_FORMAT = "json";
	
	/*Hashtable linking driver type names to their numeric ids*/
	public static Hashtable<String, Integer> driverTypesRefs = new Hashtable<String, Integer>();
	static {
		// The nested classes hold compile-time constants, so their values are already set when
		// this block runs. A name absent from the table makes Hashtable.get return null, which
		// throws a NullPointerException if unboxed to int.
		driverTypesRefs.put(PMConfigConstants.driverTypes.ARTICLE_FEED_DRIVER, PMConfigConstants.driverTypesInt.ARTICLE_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.CMS_FEED_DRIVER, PMConfigConstants.driverTypesInt.CMS_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.CONTAINER_DRIVER, PMConfigConstants.driverTypesInt.CONTAINER_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.GALLERY_FEED_DRIVER, PMConfigConstants.driverTypesInt.GALLERY_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.VIDEO_FEED_DRIVER, PMConfigConstants.driverTypesInt.VIDEO_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.TWITTER_DRIVER, PMConfigConstants.driverTypesInt.TWITTER_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.LINK_DRIVER, PMConfigConstants.driverTypesInt.LINK_DRIVER);
	}
	
	/**
	 * Driver type names as they are keyed in driverTypesRefs. Adding a type means adding a name
	 * here, an id in driverTypesInt and a put in the static block.
	 */
	public static final class driverTypes {
		public static final String ARTICLE_FEED_DRIVER = "ArticleFeedDriver";
		public static final String CONTAINER_DRIVER = "ContainerDriver";
		public static final String TWITTER_DRIVER = "TwitterDriver";
		public static final String CMS_FEED_DRIVER = "CMSDriver";
		public static final String VIDEO_FEED_DRIVER = "VideoFeedDriver";
		public static final String GALLERY_FEED_DRIVER = "GalleryFeedDriver";
		public static final String LINK_DRIVER = "LinkDriver";
	}
	
	/**
	 * Ids 1 to 7 are distinct. Keep them so, since driverTypesRefs maps names to these values and
	 * two names sharing one id could not be told apart.
	 */
	public static final class driverTypesInt {
		public static final int ARTICLE_FEED_DRIVER = 1;
		public static final int CONTAINER_DRIVER = 2;
		public static final int TWITTER_DRIVER = 3;
		public static final int CMS_FEED_DRIVER = 4;
		public static final int VIDEO_FEED_DRIVER = 5;
		public static final int GALLERY_FEED_DRIVER = 6;
		public static final int LINK_DRIVER = 7;
	}
	
	/**
	 * Names of ad driver types, kept apart from the content driver types above and not entered in
	 * driverTypesRefs.
	 */
	public static final class adDriver {
		public static final String DART_DRIVER = "DartAdDriver";
		public static final String GOOGLE_DRIVER = "GoogleAdDriver";
		public static final String MOCEAN_DRIVER = "MOceanAdDriver";
	}
	
	/**
	 * NAME, SECTION_ID and LOCATION, for instance, are read from the ad network JSON and also used
	 * as column names in delete and update clauses, so renaming one changes both the parsed field
	 * and the queried column.
	 */
	public static final class modelAttributes {
		public static final String TYPE = "type";
		public static final String SOURCE = "source";
		public static final String LAYOUT = "layout";
		public static final String SECTIONS = "sections";
		public static final String INBOX = "inbox";
		public static final String LOCATION = "location";
		public static final String CONTENT_HREF = "contentHref";
		public static final String HIDE_APP_RATING = "hideAppRating";
		public static final String APP_STORE_KEY = "appStoreKey";
		public static final String LATEST_CLIENT_VERSION = "latestClientVersion";
		public static final String MIN_CLIENT_VERSION = "minClientVersion";
		public static final String UPGRADE_CLIENT_URL = "upgradeClientUrl";
		public static final String CURRENT_OPENS = "currentOpens";
		public static final String INITIAL_OPENS = "initialOpens";
		public static final String LATER_OPENS = "laterOpens";
		public static final String INITIAL_PHRASE = "initialPhrase";
		public static final String LATER_PHRASE = "laterPhrase";
		public static final String HAS_SHOWN = "hasShown";
		public static final String SHOW_DATE = "showDate";
		/**
		 * Primary key column of the ad driver rows. parseAdDriver reads it back to update an
		 * existing driver and to strike that driver from the list of drivers to delete.
		 */
		public static final String _ID = "_id";
		public static final String ORDINAL = "_ordinal";
		public static final String NAME = "name";
		public static final String UUID = "uuid";
		public static final String UID = "uid";
		public static final String ICON = "icon";
		public static final String URL = "url";
		public static final String SHARE = "share";
		public static final String PARENT = "_parent";
		public static final String FIRST_OPEN = "first_open";
		public static final String SOURCE_TYPE = "source_type";
		public static final String MANUFACTURER = "manufacturer";
		public static final String MODEL = "model";
		public static final String OS_VERSION = "os_version";
		public static final String APP = "app";
		public static final String VERSION = "version";
		public static final String MCC = "mcc";
		public static final String MNC = "mnc";
		public static final String SID = "sid";
		public static final String CARRIER = "carrier";
		public static final String PHONE_NUMBER = "phone_number";
		public static final String DISCOVERY = "discovery";
		public static final String SOURCE_PARAM = "source_param";
		public static final String DEVICE = "device";
		public static final String USER = "user";
		public static final String ID = "id";
		public static final String HREF = "href";
		public static final String SECTION = "section";
		public static final String SITE = "site";
		public static final String ZONE = "zone";
		public static final String AD_UNIT_ID = "adUnitId";
		public static final String DEVICETYPE = "deviceType";
		public static final String TOP = "top";
		public static final String BOTTOM = "bottom";
		public static final String MORE = "more";
		public static final String DRIVER_TYPE = "driver_type";
		public static final String ITEMS_ON_COVER = "itemsOnCover";
		public static final String ITEMS_ON_MORE = "itemsOnMore";
		public static final String KEYWORD = "keyword";
		public static final String KEY = "key";
		public static final String VIEW = "view";
		public static final String DRIVER = "driver";
		public static final String SPECIAL_PLACEMENTS = "specialPlacements";
		public static final String SECTION_PLACEMENTS = "sectionPlacements";
		public static final String SECTION_ID = "sectionId";
		public static final String KEYWORDS = "keywords";
		/**
		 * KEYWORDS_ID and HAS_KEYWORDS share the value "hasKeywords", so either names the same
		 * column. parseAdDriver writes it as a boolean that is true only when the driver JSON
		 * carries a keywords array.
		 */
		public static final String KEYWORDS_ID = "hasKeywords";
		public static final String HAS_KEYWORDS = "hasKeywords";
		public static final String DRIVER_ID = "driverId";
	}
	
	/**
	 * These values equal modelAttributes.TOP and BOTTOM, so a location key taken from either class
	 * compares equal.
	 */
	public static final class adLocations {
		public static final String TOP = "top";
		public static final String BOTTOM = "bottom";
	}
	
}
