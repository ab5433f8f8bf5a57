/*
 * Builds analytics events as JSON objects, one static factory per kind of app, ad or editorial
 * action. Each factory stamps the current wall-clock time in whole seconds, as a string, under
 * "timestamp". It sets "event", and in most cases "type". It tags "component" as core, ads or
 * editorial. Every factory that takes analyticsStartTS also adds "timeSpent", the whole seconds
 * from that start to now. No state is shared between calls, and a JSONException is logged through
 * PMLog while the event built so far is still returned.
 */
package com.velvotro.android.phoenix.analytics;

import com.velvotro.android.phoenix.utility.PMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static factories, and each call creates a fresh JSONObject, so a caller may change
 * one returned event without affecting any other.
 */
public class PMAnalyticsEvents {

    /**
     * Builds the pageView of type root for a top-level section. sectionId is an int here, so
     * sectionID is a JSON number, while the editorial factories store sectionID as the caller's
     * string.
     */
    public static JSONObject makeRootNavEndEvent(long analyticsStartTS, int sectionId) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            // now / 1000 is long division, so the fraction is cut off: now = 1999 ms gives "1", not
            // "2".
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "pageView");
            // Elapsed milliseconds are divided and truncated: a start of 10,000 ms and a now of
            // 72,500 ms give 62,500 / 1000 = "62". A start later than now gives a negative value
            // that truncates toward zero, so -1,500 ms gives "-1".
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("type", "root");
            event.put("sectionID", sectionId);
            event.put("component", "core");
        } catch (final JSONException e) {
            // On a JSONException the event is still returned below, holding only the keys that
            // were put before the failure.
            PMLog.e("PMAnalyticsEvents/makeRootNavEndEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Carries only timestamp, event and component, because no start time is passed and so no
     * timeSpent can be derived.
     */
    public static JSONObject makeAppOpenEvent() {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appOpen");
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeAppOpenEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * timeSpent runs from whatever analyticsStartTS the caller passes up to now, in truncated
     * seconds.
     */
    public static JSONObject makeAppCloseEvent(long analyticsStartTS) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appClose");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeAppCloseEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Shares the event name appInteraction with makeSendAppFeedbackEvent and differs from it only
     * in "type". The method is always the literal "email".
     */
    public static JSONObject makeSendAppToFriendEvent() {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appInteraction");
            event.put("type", "sendAppToFriend");
            event.put("action", "click");
            event.put("method", "email");
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeSendAppToFriendEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Same keys as makeSendAppToFriendEvent, with type sendAppFeedback instead.
     */
    public static JSONObject makeSendAppFeedbackEvent() {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appInteraction");
            event.put("type", "sendAppFeedback");
            event.put("action", "click");
            event.put("method", "email");
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeSendAppFeedbackEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Like makeAppOpenEvent, it carries no timeSpent.
     */
    public static JSONObject makeAppForegroundEvent() {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appForeground");
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeAppForegroundEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Adds timeSpent to the appBackground event, measured from the caller's analyticsStartTS.
     */
    public static JSONObject makeAppBackgroundEvent(long analyticsStartTS) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appBackground");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeAppBackgroundEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Click on an ad. The event's component is "ads" instead of "core", which sets it apart from
     * the app-level events. A null adId, adType or adLocation leaves out that key, because
     * JSONObject.put with a null value removes the key.
     */
    public static JSONObject makeAdInteractionEvent(String adLocation, String adId, String adType) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "adInteraction");
            event.put("type", "click");
            event.put("adID", adId);
            event.put("adType", adType);
            event.put("adLocation", adLocation);
            event.put("component", "ads");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeAdInteractionEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Differs from makeAdInteractionEvent in the event name and in having no "type" key. A null
     * argument drops its key in the same way.
     */
    public static JSONObject makeAdImpressionEvent(String adLocation, String adId, String adType) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "adImpression");
            event.put("adID", adId);
            event.put("adType", adType);
            event.put("adLocation", adLocation);
            event.put("component", "ads");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeAdImpressionEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Builds an article pageView. No check ties currentPage to totalPages, so 3 and 10 become "3"
     * and "10" and any pair of ints is accepted as given.
     */
    public static JSONObject makeArticleViewEvent(long analyticsStartTS, String sectionId,
            String articleId, int currentPage, int totalPages) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "pageView");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("type", "article"); // pageView type
            event.put("component", "editorial");
            event.put("sectionID", sectionId);
            event.put("articleStubID", articleId);
            // Integer.toString keeps the page numbers as JSON strings, matching timestamp and
            // timeSpent rather than the numeric sectionID of the root event.
            event.put("pageNumber", Integer.toString(currentPage));
            event.put("totalPages", Integer.toString(totalPages));
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeArticleViewEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Carries no timeSpent. A null articleUrl removes "url", because put with a null value drops
     * the key.
     */
    public static JSONObject makeVisitUrlEvent(String articleId, String articleUrl) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "articleInteraction");
            event.put("type", "visitURL");
            event.put("articleStubID", articleId);
            event.put("url", articleUrl);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeVisitUrlEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Produces the same keys and values as makeGalleryIndexOverviewEvent for the same arguments,
     * so the two events cannot be told apart in the output.
     */
    public static JSONObject makeGalleryViewEvent(long analyticsStartTS, String sectionId,
            String galleryId) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "pageView");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("type", "galleryIndex"); // pageView type
            event.put("galleryID", galleryId);
            event.put("sectionID", sectionId);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeGalleryViewEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Adds imageID to a gallery pageView and uses type galleryImage instead of galleryIndex.
     */
    public static JSONObject makeGalleryImageViewEvent(long analyticsStartTS, String sectionId,
            String galleryId, String imageId) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "pageView");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("type", "galleryImage"); // pageView type
            event.put("galleryID", galleryId);
            event.put("imageID", imageId);
            event.put("sectionID", sectionId);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeGalleryImageViewEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Unlike the other pageView factories, it takes no start time and derives nothing from the
     * clock except the timestamp.
     */
    public static JSONObject makeVideoViewTrackingEvent(long playbackPosition, String videoId,
            String sectionId) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "pageView");
            // playbackPosition is stored as given: it is not divided by 1000 or turned into a
            // string, so timeSpent is a JSON number here, in whatever unit the caller passes.
            event.put("timeSpent", playbackPosition);
            event.put("type", "video"); // pageView type
            event.put("videoStubID", videoId);
            event.put("sectionID", sectionId);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeVideoViewTrackingEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * Tweet pageView; timeSpent follows the same truncated-seconds rule as the other pageView
     * events.
     */
    public static JSONObject makeTweetViewEndEvent(long analyticsStartTS, String tweetId,
            String sectionId) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "pageView");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("type", "tweet"); // pageView type
            event.put("tweetID", tweetId);
            event.put("sectionID", sectionId);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeTweetViewEndEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * The only appInteraction event that carries timeSpent; the other three appInteraction
     * factories omit it.
     */
    public static JSONObject makeAboutEndEvent(long analyticsStartTS) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appInteraction");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("type", "about");
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeAboutEndEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * action is the caller's string; a null value drops the key, leaving only type rateApp.
     */
    public static JSONObject makeRateAppEvent(String action) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "appInteraction");
            event.put("action", action);
            event.put("type", "rateApp");
            event.put("component", "core");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeRateAppEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * The new orientation goes under "action". The article variant uses articleInteraction and
     * articleStubID, while makeChangeOrientationGallery uses galleryInteraction and galleryID.
     */
    public static JSONObject makeChangeOrientationArticle(String id, String newOrientation) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "articleInteraction");
            event.put("action", newOrientation);
            event.put("type", "changeOrientation");
            event.put("articleStubID", id);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeChangeOrientationArticle: JSON Error ->", e);
        }

        return event;
    }

    public static JSONObject makeChangeOrientationGallery(String id, String newOrientation) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "galleryInteraction");
            event.put("action", newOrientation);
            event.put("type", "changeOrientation");
            event.put("galleryID", id);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeChangeOrientationGallery: JSON Error ->", e);
        }

        return event;
    }

    public static JSONObject makeGalleryIndexOverviewEvent(long analyticsStartTS, String sectionId,
            String galleryId) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "pageView");
            event.put("timeSpent", String.valueOf((now - analyticsStartTS) / 1000));
            event.put("type", "galleryIndex"); // pageView type
            event.put("galleryID", galleryId);
            event.put("sectionID", sectionId);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeGalleryIndexOverviewEvent: JSON Error ->", e);
        }

        return event;
    }

    /**
     * type is always "navigate", and the caller's action string tells which navigation happened.
     */
    public static JSONObject makeGalleryInteractionEvent(String galleryId, String action) {
        final long now = System.currentTimeMillis();

        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(now / 1000));
            event.put("event", "galleryInteraction");
            event.put("action", action);
            event.put("type", "navigate");
            event.put("galleryID", galleryId);
            event.put("component", "editorial");
        } catch (final JSONException e) {
            PMLog.e("PMAnalyticsEvents/makeGalleryInteractionEvent: JSON Error ->", e);
        }

        return event;
    }
}
