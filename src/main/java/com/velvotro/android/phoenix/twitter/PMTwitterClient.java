/*
 * Downloads one twitter source through PMNetworkUtils, reads the whole response as a string and
 * parses it as JSON. makeModel then turns each tweet into a flat string table. Search results
 * carry the user fields on the tweet itself, while list statuses nest them in a user object. Each
 * response type has its own date format, and both are parsed in Locale.US into epoch milliseconds.
 * After the models are built, the ids still present in the feed are removed from the caller's
 * previousIds set.
 */
package com.velvotro.android.phoenix.twitter;

import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.utility.PMConstants.twitterKeys;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the tweets of a twitter driver's source: a hash tag search ("hash") or the statuses of a
 * list named "owner/slug" ("list"). Any network or parse failure is thrown to the caller.
 */
public class PMTwitterClient {
    /**
     * The two APIs write created_at differently, so each one gets its own date pattern below.
     */
    private static final String SEARCH_URL = "http://search.twitter.com/search.json?q=";
    private static final String LIST_URL = "http://api.twitter.com/1/%s/lists/%s/statuses.json";
    private static final String SEARCH_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
    private static final String STATUS_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    /**
     * Returns one model per tweet (_id, text, created_at in epoch millis, name, screen_name,
     * profile_image_url) and removes from previousIds every id that is still in the feed.
     */
    public static ArrayList<Hashtable<String, String>> getDataFromFeed(HashSet<String> previousIds, String sourceType, String sourceParam) throws Exception {
        ArrayList<Hashtable<String, String>> models = new ArrayList<Hashtable<String, String>>();

        // Any other sourceType returns an empty list and leaves previousIds untouched.
        if ("hash".equals(sourceType)) {
            // The tag is URL-encoded so characters such as # and spaces survive in the query
            // string.
            JSONArray results = new JSONObject(getJSON(SEARCH_URL + URLEncoder.encode(sourceParam, "UTF-8"))).getJSONArray(twitterKeys.RESULTS);
            // Locale.US lets the English day and month names parse on devices set to other
            // languages.
            SimpleDateFormat format = new SimpleDateFormat(SEARCH_DATE_FORMAT, Locale.US);
            for (int i = 0; i < results.length(); i++) {
                JSONObject tweet = results.getJSONObject(i);
                String user = tweet.getString(twitterKeys.FROM_USER);
                // A search result has only from_user, so it serves as both the name and the screen
                // name.
                models.add(makeModel(tweet, format, user, user, tweet.getString(twitterKeys.PROFILE_IMAGE_URL)));
            }
        } else if ("list".equals(sourceType)) {
            // The parameter must contain a slash; without one, list[1] throws and the exception
            // reaches the caller.
            String[] list = sourceParam.split("/");
            JSONArray statuses = new JSONArray(getJSON(String.format(LIST_URL, list[0], list[1])));
            SimpleDateFormat format = new SimpleDateFormat(STATUS_DATE_FORMAT, Locale.US);
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject tweet = statuses.getJSONObject(i);
                JSONObject user = tweet.getJSONObject(twitterKeys.USER);
                models.add(makeModel(tweet, format, user.getString(twitterKeys.NAME), user.getString(twitterKeys.SCREEN_NAME), user.getString(twitterKeys.PROFILE_IMAGE_URL)));
            }
        }

        // Afterwards previousIds holds only the ids that have dropped out of the feed.
        for (Hashtable<String, String> model : models) {
            previousIds.remove(model.get(twitterKeys._ID));
        }
        return models;
    }

    private static Hashtable<String, String> makeModel(JSONObject tweet, SimpleDateFormat format, String name, String screenName, String imageUrl) throws Exception {
        Hashtable<String, String> model = new Hashtable<String, String>();
        model.put(twitterKeys._ID, tweet.getString(twitterKeys.ID));
        model.put(twitterKeys.TEXT, tweet.getString(twitterKeys.TEXT));
        // An unparsable date throws ParseException, which aborts the whole feed rather than
        // skipping the tweet.
        model.put(twitterKeys.CREATED_AT, Long.toString(format.parse(tweet.getString(twitterKeys.CREATED_AT)).getTime()));
        model.put(twitterKeys.NAME, name);
        model.put(twitterKeys.SCREEN_NAME, screenName);
        model.put(twitterKeys.PROFILE_IMAGE_URL, imageUrl);
        return model;
    }

    private static String getJSON(String url) throws Exception {
        InputStream in = PMNetworkUtils.networkGetJSON(url);
        try {
            // The \A delimiter makes the whole stream one token; an empty stream makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            // Closed in finally, so the stream is released even when reading fails.
            in.close();
        }
    }
}
