package com.velvotro.android.phoenix.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvotro.android.phoenix.utility.PMConstants.twitterPrefs;
import com.velvotro.android.phoenix.utility.PMSharedPreferences;

import java.util.Hashtable;

/**
 * Helper class for storing twitter oAuth tokens and user name.  Save tokens
 * to shared preferences when user successfully logs in with oAuth.
 *
 */
public class PMTwitterHelper
{
    /**
     * Removes all three keys in one edit so a committed state never holds a user name without its
     * tokens.
     */
    public static void deleteUserTokens()
    {
        SharedPreferences settings = PMSharedPreferences.getInstance()
            .getSharedPreferences(twitterPrefs.TWITTER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(twitterPrefs.TWITTER_USER_NAME_KEY);
        editor.remove(twitterPrefs.TWITTER_ACCESS_TOKEN_KEY);
        editor.remove(twitterPrefs.TWITTER_ACCESS_TOKEN_SECRET_KEY);
        editor.commit();
    }

    /**
     * Returns null when no user has been saved.
     */
    public static String getUserName()
    {
        SharedPreferences settings = PMSharedPreferences.getInstance()
            .getSharedPreferences(twitterPrefs.TWITTER_PREFS, Context.MODE_PRIVATE);
        return settings.getString(twitterPrefs.TWITTER_USER_NAME_KEY, null);
    }

    /**
     * Check tokens associated with the given user name.
     * If the user name is different from the saved user name, returns an empty Hashtable.
     * @param userName
     * @return tokens
     */
    public static Hashtable<String, String> getUserTokens(String userName)
    {
        SharedPreferences settings = PMSharedPreferences.getInstance()
            .getSharedPreferences(twitterPrefs.TWITTER_PREFS, Context.MODE_PRIVATE);
        String user = settings.getString(twitterPrefs.TWITTER_USER_NAME_KEY, null);
        Hashtable<String, String> tokens = new Hashtable<String, String>();
        // A null or different saved user yields an empty table, so callers must check for missing
        // keys rather than null.
        if (user != null && user.equals(userName))
        {
            String accessToken = settings.getString(twitterPrefs.TWITTER_ACCESS_TOKEN_KEY, null);
            String accessTokenSecret = settings.getString(twitterPrefs.TWITTER_ACCESS_TOKEN_SECRET_KEY, null);
            // Values may be null if only the user name was stored; Hashtable throws
            // NullPointerException on a null value.
            tokens.put(twitterPrefs.TWITTER_ACCESS_TOKEN_KEY, accessToken);
            tokens.put(twitterPrefs.TWITTER_ACCESS_TOKEN_SECRET_KEY, accessTokenSecret);
        }
        return tokens;
    }

    /**
     * All three values are written in one commit so the user name and tokens stay paired.
     */
    public static void saveUserTokens(String userName, String accessToken, String accessTokenSecret)
    {
        SharedPreferences settings = PMSharedPreferences.getInstance()
            .getSharedPreferences(twitterPrefs.TWITTER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(twitterPrefs.TWITTER_USER_NAME_KEY, userName);
        editor.putString(twitterPrefs.TWITTER_ACCESS_TOKEN_KEY, accessToken);
        editor.putString(twitterPrefs.TWITTER_ACCESS_TOKEN_SECRET_KEY, accessTokenSecret);
        editor.commit();
    }

    /**
     * Build the status by trimming the title and summary till we have 140 chars minus the url
     * @param title
     * @param summary
     * @param url
     * @return status
     */
    public static String buildStatus(String title, String summary, String url)
    {
        String etcString = "... ";
        // The "... " separator is reserved up front, leaving 136 chars for title, summary and url.
        int numTitleAndSummaryCharsAllowed = 140 - etcString.length();
        StringBuilder status = new StringBuilder(140);

        if (url != null)
        {
            // Example: a 20-char url leaves 116 chars for title and summary. A url of 137 chars or
            // more leaves none.
            numTitleAndSummaryCharsAllowed = Math.max(0, numTitleAndSummaryCharsAllowed - url.length());
        }
        if (title != null && title.length() > 0)
        {
            String titleString = title + ": ";
            status.append(titleString.substring(0, titleString.length() > numTitleAndSummaryCharsAllowed
                ? numTitleAndSummaryCharsAllowed : titleString.length()));
            // Subtracts the whole status length, which equals the title part since nothing else
            // has been appended yet.
            numTitleAndSummaryCharsAllowed -= status.length();
        }

        // Summary text is added only when more than one char of room is left.
        if (summary != null && numTitleAndSummaryCharsAllowed > 1)
        {
            status.append(summary.substring(0, summary.length() > numTitleAndSummaryCharsAllowed
                ? numTitleAndSummaryCharsAllowed : summary.length()));
        }

        // The separator and url are appended only for a non-empty url, yet its length was reserved
        // even when empty.
        if (url != null && url.length() > 0)
        {
            status.append(etcString).append(url);
        }
        return status.toString();
    }

}
