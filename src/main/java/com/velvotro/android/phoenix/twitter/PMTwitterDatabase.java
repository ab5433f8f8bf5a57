/*
 * Keeps tweets in their own SQLite database through a PMDatabaseAdapter. The nested
 * TwitterDBConfig supplies the adapter with the database name, version, dump filename, table list
 * and create and clear SQL. writeModels performs an upsert: it updates the row matching the tweet
 * id and section, and inserts only when no row changed. Reads and deletes take raw SQL clauses
 * with bound arguments. Until initialize has run, getInstance returns null.
 */
package com.velvotro.android.phoenix.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvotro.android.phoenix.utility.PMConstants.twitterKeys;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMDatabaseConfig;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stores the downloaded tweets of every twitter section in its own database. A tweet is keyed by
 * its id and the section it was downloaded for, so two sections may hold the same tweet.
 */
public class PMTwitterDatabase {
    /**
     * The name contains "::", so the SQL below always wraps it in quotes.
     */
    public static final String TWEETS_TABLE = "twitter::tweets";

    private static PMTwitterDatabase _instance = null;
    private PMDatabaseAdapter _dbAdapter;

    private PMTwitterDatabase(Context context) {
        _dbAdapter = new PMDatabaseAdapter(context, new TwitterDBConfig());
    }

    /**
     * Each call replaces the instance, as the other engines' initialize does.
     */
    public static void initialize(Context context) {
        _instance = new PMTwitterDatabase(context);
    }

    public static PMTwitterDatabase getInstance() {
        return _instance;
    }

    /**
     * Returns a cursor on the first row, or null when the query yields nothing.
     */
    public Cursor readModels(String sql, String[] args) {
        // The args fill the ? placeholders in sql, in order.
        return _dbAdapter.query(sql, args);
    }

    /**
     * Updates each tweet already stored for the section and inserts the others.
     */
    public void writeModels(String sectionHref, ArrayList<Hashtable<String, String>> models) {
        for (Hashtable<String, String> model : models) {
            ContentValues values = new ContentValues();
            // Each model key becomes a column name, so the keys must match the table's columns.
            for (Map.Entry<String, String> entry : model.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
            // Put after the model's entries, so it overrides any sectionHref the model already
            // carries.
            values.put(twitterKeys.SECTION_HREF, sectionHref);

            String[] whereArgs = { model.get(twitterKeys._ID), sectionHref };
            // update returns the number of changed rows, and 0 means this tweet is not yet stored
            // for this section. Example: tweet 42 written for sections A and then B gives two
            // rows, because the key pairs differ.
            if (_dbAdapter.update(TWEETS_TABLE, values, "_id = ? AND sectionHref = ?", whereArgs) == 0) {
                _dbAdapter.insert(TWEETS_TABLE, values);
            }
        }
    }

    public void deleteModels(String table, String where, String[] args) {
        _dbAdapter.delete(table, where, args);
    }

    public void clearTweets() {
        _dbAdapter.destroyDatabase();
    }

    public void closeDatabase() {
        _dbAdapter.closeDatabase();
    }

    private static class TwitterDBConfig implements PMDatabaseConfig {
        private static final String DATABASE_NAME = "twitter.db";
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_DUMP_FILENAME = "twitter_db.json";

        /**
         * created_at holds the tweet time as epoch milliseconds, in text.
         */
        private static final String createTableTweets =
            "CREATE TABLE '" + TWEETS_TABLE + "' (" +
                "_id TEXT NOT NULL," +
                "sectionHref TEXT NOT NULL," +
                "text TEXT," +
                "created_at TEXT," +
                "name TEXT," +
                "screen_name TEXT," +
                "profile_image_url TEXT," +
                "PRIMARY KEY (_id, sectionHref))";

        /**
         * DELETE empties the table but keeps it, so no create step is needed afterwards.
         */
        private static final String destroyTableTweets = "DELETE FROM '" + TWEETS_TABLE + "'";

        /**
         * The same list object is returned by getTableNames on every call.
         */
        private static ArrayList<String> tableNames = new ArrayList<String>();
        static {
            tableNames.add(TWEETS_TABLE);
        }

        @Override
        public void createFromConfig(SQLiteDatabase db, Context context) {
            // A failure is only logged, so the adapter carries on and the problem shows up only in
            // the log.
            try {
                db.execSQL(createTableTweets);
            } catch (Exception e) {
                PMLog.e("PMTwitterDatabase: Unable to create database!", e);
            }
        }

        @Override
        public void destroyFromConfig(SQLiteDatabase db) {
            try {
                db.execSQL(destroyTableTweets);
            } catch (Exception e) {
                PMLog.e("PMTwitterDatabase: Unable to destroy database!", e);
            }
        }

        @Override
        public String getName() {
            return DATABASE_NAME;
        }

        @Override
        public int getVersion() {
            return DATABASE_VERSION;
        }

        @Override
        public String getDumpFilename() {
            return DATABASE_DUMP_FILENAME;
        }

        @Override
        public ArrayList<String> getTableNames() {
            return tableNames;
        }
    }
}
