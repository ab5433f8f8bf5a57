/*
 * Collects the app's shared string keys, byte sizes and millisecond durations as static final
 * fields in nested classes, grouped by where they are used: intent extras, analytics and network
 * JSON fields, twitter JSON keys, ad and view-type codes, and the preference file and keys that
 * PMTwitterHelper reads and writes. Two classes may hold the same value under different names, so
 * changing one constant never updates another. The eventFilters values are the one group built
 * from another class, each prefixed with PMAppConfig.APP_PACKAGE_NAME.
 */
package com.velvotro.android.phoenix.utility;

import com.velvotro.android.phoenix.configuration.PMAppConfig;

/**
 * Application-wide Constants
 */
public class PMConstants
{
    // Base Keys/Values
    public static final String BASE_LOG_TAG = "com.polarmobile.";
    public static final String DEVICE_TYPE = "android";
    
    // Files
    public static final String SNAPSHOT_LOG_FILE = "snapshot_file";
    
    public static final class sizes
    {
        /**
         * Sizes are in bytes: ONE_K is 1024 and EIGHT_K is 8192. PMFileIO reads in ONE_K chunks
         * and uses EIGHT_K both for input buffering and as the starting capacity of its output
         * buffer.
         */
        public static final int ONE_K = 1 * 1024;
        public static final int EIGHT_K = 8 * 1024;
    }
    
    public static final class times
    {
        /**
         * Durations are in milliseconds, so ONE_MINUTE is 60000, THIRTY_SECONDS is 30000 and
         * FIFTEEN_MINUTES is 900000. Pass them only where a millisecond value is expected.
         */
        public static final int ONE_MINUTE = 1 * 60 * 1000;
        public static final int THIRTY_SECONDS = 30 * 1000;
        public static final int FIFTEEN_MINUTES = 15 * 60 * 1000;
    }
    
    public static final class commonModelAttributes
    {
        /**
         * ID and _ID are separate keys. The value "_id" also appears as advertising.ID and
         * twitterKeys._ID, and each copy must be edited on its own.
         */
        public static final String ID = "id";
        public static final String _ID = "_id";
    }
    
    public static final class modelValues
    {
        /**
         * Flags are stored as the strings "1" and "0", not as booleans, so compare them with
         * equals against these constants.
         */
        public static final String TRUE = "1";
        public static final String FALSE = "0";
    }

    // View Types
    public static final class viewTypes
    {
        public static final String LINEAR = "linear";
        public static final String VLIST = "vlist";
        public static final String VLINEAR = "vlinear";
        public static final String TABS = "tabs";
    }
    
    // Activity Passing Extra Constants
    public static final class extras
    {
        /**
         * Sender and receiver must use the same constant. The value "sectionHref" also appears as
         * twitterKeys.SECTION_HREF, while analytics.SECTION_ID is "sectionID" and differs in case
         * from "sectionId" here, so the two section-id keys are not interchangeable.
         */
        public static final String SECTION_ID = "sectionId";
        public static final String SECTION_HREF = "sectionHref";
        public static final String RESOURCE_URL = "resourceUrl";
        public static final String SECTION_HREFS = "sectionHrefs";
        public static final String STUB_TYPE = "stubType";
        public static final String GALLERY_ID = "galleryId";
        public static final String ROOT_SECTIONS = "rootSections";
        public static final String GALLERY_POSITION = "galleryPosition";
        public static final String SHARE = "share";
        public static final String VIDEO_ID = "videoId";
        public static final String VIEW_TAG = "viewTag";
    }
    
    public static final class debugInfo
    {
        public static final String DEBUG_LOG_TITLE = "Phoenix - Android";
        public static final String APP_SHORT_NAME = "SHORTNAME";
        public static final String PASSWORD = "###polar";
        public static final String SUB_HASH = "SUBSCRIPTION HASH";
        public static final String DEVICE = "DEVICE";
        public static final String OS_VERSION = "OS VERSION";
        public static final String VERSION = "PLATFORM VERSION";
        public static final String ENVIRONMENT = "ENVIRONMENT";
    }

    public static final class advertising
    {
        /**
         * Ad positions are ints, TOP being 0 and BOTTOM 1; the remaining entries are string keys.
         * ID reuses "_id".
         */
        public static final int TOP = 0; 
        public static final int BOTTOM = 1; 
        public static final String LINK_TAG = "ADLT";  
        public static final String BITMAP = "adBitmap";  
        public static final String ADS_HASH = "asHash";
        public static final String IMAGE_URL = "imageURL";
        public static final String ID = "_id";
        public static final String WEBSITE = "website";
    }

    public static final class viewObj
    {
        /**
         * Each code names one kind of view object, so values must stay distinct. Stub kinds take 1
         * to 4, and ARTICLE_VIEW and TABS take 11 and 12.
         */
        public static final int ARTICLE_STUB = 1; 
        public static final int VIDEO_STUB = 2; 
        public static final int GALLERY_STUB = 3;
        public static final int TWEET_STUB = 4;
        public static final int ARTICLE_VIEW = 11; 
        public static final int TABS = 12;
    }

    public static final class analytics
    {
        /**
         * Keys of the analytics JSON payload. Their capitalisation, such as "sectionID" and
         * "adID", is part of the key and must be kept exactly.
         */
        public static final String JSON_KEY = "analyticsJSON";
        public static final String EVENTS = "events";
        public static final String EVENT = "event";
        public static final String COMPONENT = "component";
        public static final String PUBLICATION = "publication";
        public static final String SECTION_ID = "sectionID";
        public static final String TIMESTAMP = "timestamp";
        public static final String PROVIDER_NAME = "providerName";
        public static final String METHOD = "method";
        public static final String ACTION = "action";
        public static final String ORDINAL = "ordinal";
        public static final String TYPE = "type";
        public static final String AD_ID = "adID";
        public static final String AD_LOCATION = "adLocation";
        public static final String AD_TYPE = "adType";
        public static final String ARTICLE_STUB_ID = "articleStubID";
        public static final String TWEET_ID = "tweetID";
        public static final String GALLERY_ID = "galleryID";
        public static final String TIME_SPENT = "timeSpent";
        public static final String TOTAL_PAGES = "totalPages";
        public static final String PAGE_NUMBER = "pageNumber";
        public static final String ONLINE = "online";
        public static final String EMAIL = "email";
        public static final String UUID = "uuid";

        // Extra info added on to the base analytics object
        public static final String DEVICE_IP_ADDRESS = "deviceIPAddress";
        public static final String URL = "url";
        public static final String DEVICE_TYPE = "deviceType";
        /**
         * These keys carry the codes PMAppInfo splits from the network operator string. PMAppInfo
         * reports "unknown" when the operator string is shorter than three characters or a part is
         * empty.
         */
        public static final String MCC = "mcc";
        public static final String MNC = "mnc";
        public static final String IMAGE_ID = "imageID";
        public static final String CARRIER = "carrier";
        public static final String DEVICE_MODEL = "deviceModel";
        public static final String USERHASH = "userhash";
        public static final String VIDEO_STUB_ID = "videoStubID";
    }
    
    /** Event Filters */
    public static final class eventFilters
    {
        /**
         * Each filter is the app package name plus a suffix, for example the package name followed
         * by ".sitemapReceived". Senders and receivers should use the constant rather than retype
         * the text.
         */
        public static final String SITEMAP_RECEIVED = PMAppConfig.APP_PACKAGE_NAME + ".sitemapReceived";
        public static final String CONFIG_TO_EDITORIAL_SECTION_CULL =
                PMAppConfig.APP_PACKAGE_NAME + ".configToEditorialSitemapSectionCull";
        public static final String ACTIVATION_RECEIVED = PMAppConfig.APP_PACKAGE_NAME + ".activationRecieved";
        public static final String ANALYTICS_SENT = PMAppConfig.APP_PACKAGE_NAME + ".analyticsSent";
        public static final String TWITTER_DOWNLOAD = PMAppConfig.APP_PACKAGE_NAME + ".twitterDownload";
        public static final String AD_CALLBACK = PMAppConfig.APP_PACKAGE_NAME + ".adCallback";
        public static final String REFRESH_AD_CALLBACK = PMAppConfig.APP_PACKAGE_NAME + ".refreshAdCallback";
    }

    public static final class network
    {
        /**
         * The device-size keys are named DISPLAY_* but their values are "deviceHeight" and
         * "deviceWidth".
         */
        public static final String MODEL = "model";
        public static final String BRAND = "brand";
        public static final String MANUFACTURER = "manufacturer";
        public static final String OS_VERSION = "osVersion";
        public static final String DISPLAY_HEIGHT = "deviceHeight";
        public static final String DISPLAY_WIDTH = "deviceWidth";
        public static final String SDK_VERSION = "sdkVersion";
        public static final String APP_VERSION = "appVersion";
        public static final String APP_SHORTNAME = "appShortname";
        public static final String LANGUAGE = "language";
        public static final String UID = "uid";

        // Maximum number of times HTTP request will follow a redirect.
        public static final int HTTP_REDIRECTS = 3;
    }

    /** Twitter Keys */
    public static final class twitterKeys
    {
        /**
         * Keys of the twitter JSON responses. ID ("id") and _ID ("_id") are different keys.
         */
        public static final String RESULTS = "results";
        public static final String TEXT = "text";
        public static final String CREATED_AT = "created_at";
        public static final String NAME = "name";
        public static final String SCREEN_NAME = "screen_name";
        public static final String ID = "id";
        public static final String PROFILE_IMAGE_URL = "profile_image_url";
        public static final String FROM_USER = "from_user";
        public static final String _ID = "_id";
        public static final String TWEET_MODEL = "tweetModel";
        public static final String SECTION_HREF = "sectionHref";
        public static final String USER = "user";

    }

    public static final class twitterPrefs
    {
        /**
         * TWITTER_PREFS names the preferences file, and the other three are keys inside it whose
         * values match their constant names. PMTwitterHelper writes all three together, and
         * getUserTokens returns a map keyed by the two token key constants.
         */
        public static final String TWITTER_PREFS = "twitterPrefs";
        public static final String TWITTER_USER_NAME_KEY = "TWITTER_USER_NAME_KEY";
        public static final String TWITTER_ACCESS_TOKEN_KEY = "TWITTER_ACCESS_TOKEN_KEY";
        public static final String TWITTER_ACCESS_TOKEN_SECRET_KEY = "TWITTER_ACCESS_TOKEN_SECRET_KEY";
    }
}
