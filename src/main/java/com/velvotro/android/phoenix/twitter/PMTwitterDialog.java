/*
 * Three public builders share buildDialog and differ only in the action code, title and target id.
 * The dialog is prefilled with the saved user name and the status text. Pressing Post starts a
 * PostTask, which signs in with stored tokens or with user name and password, then saves or
 * deletes the tokens according to the checkbox. It then retweets, replies or posts a new status.
 * The task returns a string resource id, which onPostExecute shows as a toast on the UI thread and
 * also uses to decide whether to close the dialog.
 */
package com.velvotro.android.phoenix.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.utility.PMConstants.twitterPrefs;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.Hashtable;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The sign-in and post dialogs of the tweet screen. The consumer key and secret and the service
 * URLs are twitter4j's own settings (twitter4j.properties or system properties).
 */
public class PMTwitterDialog {
    /**
     * Action codes passed from the builders to PostTask and compared only within this class.
     */
    private static final int RETWEET = 0;
    private static final int TWEET = 1;
    private static final int REPLY = 2;

    /**
     * A plain retweet: the status is shown but cannot be edited.
     */
    public static Dialog buildRetweetDialog(Activity activity, long id, String status) {
        return buildDialog(activity, RETWEET, R.string.retweet, status, id);
    }

    public static Dialog buildTweetDialog(Activity activity, String status) {
        // A new tweet targets no existing status, so the id is 0, and PostTask reads it only for
        // retweets and replies.
        return buildDialog(activity, TWEET, R.string.retweet_with_edit, status, 0);
    }

    public static Dialog buildReplyDialog(Activity activity, String status, long id) {
        return buildDialog(activity, REPLY, R.string.reply, status, id);
    }

    private static Dialog buildDialog(final Activity activity, final int action, int title, String status, final long id) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.twitter_popup);
        dialog.setTitle(title);

        final EditText userName = (EditText) dialog.findViewById(R.id.etxtUserNameShare);
        final EditText password = (EditText) dialog.findViewById(R.id.etxtPasswordShare);
        final EditText comment = (EditText) dialog.findViewById(R.id.etxtComment);
        final CheckBox save = (CheckBox) dialog.findViewById(R.id.chxSaveShare);

        String savedUser = PMTwitterHelper.getUserName();
        // The save box starts checked when a user name was saved, so tokens stay stored unless the
        // user unchecks it.
        if (savedUser != null) {
            userName.setText(savedUser);
            save.setChecked(true);
        }
        comment.setText(status);
        // For a retweet the text is shown but disabled; PostTask ignores it for that action.
        comment.setEnabled(action != RETWEET);

        ((Button) dialog.findViewById(R.id.btnPostShare)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read when Post is pressed, not when the dialog was built.
                new PostTask(activity, dialog, action, id, userName.getText().toString(),
                    password.getText().toString(), comment.getText().toString(), save.isChecked()).execute();
            }
        });
        return dialog;
    }

    /**
     * Signs in and posts off the main thread; the result is shown as a toast, and the dialog is
     * dismissed once the post succeeded.
     */
    private static class PostTask extends AsyncTask<Void, Void, Integer> {
        private Activity _activity;
        private Dialog _dialog;
        private int _action;
        private long _id;
        private String _user;
        private String _password;
        private String _text;
        private boolean _save;

        PostTask(Activity activity, Dialog dialog, int action, long id, String user, String password, String text, boolean save) {
            _activity = activity;
            _dialog = dialog;
            _action = action;
            _id = id;
            _user = user;
            _password = password;
            _text = text;
            _save = save;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Twitter twitter = new TwitterFactory().getInstance();

                // Use the tokens saved for this user, else sign in with user name and password.
                Hashtable<String, String> tokens = PMTwitterHelper.getUserTokens(_user);
                AccessToken token;
                // Tokens saved for the typed user name take precedence, and the password field is
                // then not used.
                if (tokens.containsKey(twitterPrefs.TWITTER_ACCESS_TOKEN_KEY)) {
                    token = new AccessToken(tokens.get(twitterPrefs.TWITTER_ACCESS_TOKEN_KEY), tokens.get(twitterPrefs.TWITTER_ACCESS_TOKEN_SECRET_KEY));
                    twitter.setOAuthAccessToken(token);
                } else {
                    token = twitter.getOAuthAccessToken(_user, _password);
                }

                // This step runs before posting, so a successful sign-in is saved, or its tokens
                // deleted, even when the post itself then fails.
                if (_save) {
                    PMTwitterHelper.saveUserTokens(_user, token.getToken(), token.getTokenSecret());
                } else {
                    PMTwitterHelper.deleteUserTokens();
                }

                if (_action == RETWEET) {
                    twitter.retweetStatus(_id);
                } else if (_action == REPLY) {
                    // A reply is a status update that carries the id of the tweet being answered.
                    twitter.updateStatus(new StatusUpdate(_text).inReplyToStatusId(_id));
                } else {
                    twitter.updateStatus(_text);
                }
                // A string resource id, which onPostExecute both displays and compares.
                return R.string.twitter_post_successful;
            } catch (TwitterException e) {
                PMLog.e("PMTwitterDialog: Unable to post to twitter", e);
                // One error code gets its own duplicate-tweet message; every other twitter error
                // gets the general message.
                return (e.getErrorCode() == 187) ? R.string.error_duplicate_tweet : R.string.error_twitter;
            } catch (Exception e) {
                PMLog.e("PMTwitterDialog: Unable to post to twitter", e);
                return R.string.error_twitter;
            }
        }

        @Override
        protected void onPostExecute(Integer message) {
            // Toast.makeText accepts the resource id directly; this runs on the UI thread.
            Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
            // On failure the dialog stays open, so the user can correct the entries and post
            // again.
            if (message == R.string.twitter_post_successful) {
                _dialog.dismiss();
            }
        }
    }
}
