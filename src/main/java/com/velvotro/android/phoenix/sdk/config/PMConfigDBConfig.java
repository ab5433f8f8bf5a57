/*
 * Describes the config SQLite database to a PMDatabaseConfig consumer: its file name, version 1,
 * dump file name, the SQL that builds six tables plus five statements held in app resources, and
 * the SQL that empties those tables. createFromConfig and destroyFromConfig only run statements
 * against a SQLiteDatabase they are handed, and the remaining methods return constants. The table
 * names live in tableNameConsts, so the CREATE and DELETE strings below are all built from the
 * same names.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.utility.PMDatabaseConfig;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;

public class PMConfigDBConfig implements PMDatabaseConfig {
    private static final String DATABASE_NAME = "config.db"; /* The database name for our PMConfig. */
    private static final int DATABASE_VERSION = 1; /* Our database version. */
    /**
     * Returned by getDumpFilename; nothing in this class reads or writes the file itself.
     */
    private static final String DATABASE_DUMP_FILENAME = "config_db.json";

    /**
     * The names contain colons, so every CREATE and DELETE statement below wraps them in single
     * quotes; changing a name here changes it in all of those statements at once.
     */
    public static final class tableNameConsts {
        public static final String SECTION_MODEL_TABLE = "config::section";
        public static final String DRIVER_TABLE = "config::driver";
        public static final String AD_SPECIAL_PLACEMENTS = "config::ad::specialPlacements";
        public static final String AD_SECTION_PLACEMENTS = "config::ad::sectionPlacements";
        public static final String AD_DRIVER = "config::ad::driver";
        public static final String AD_KEYWORD = "config::ad::keyword";

    }
    /**
     * Sections are keyed by the integer _id while _parent is TEXT, and PMConfigSitemapTask deletes
     * rows of this table by _id.
     */
    private static final String createTableConfigSection =
        "CREATE TABLE '" + tableNameConsts.SECTION_MODEL_TABLE + "' (" +
            "_id INTEGER NOT NULL," +
            "name TEXT," +
            "href TEXT," +
            "driver_type TEXT," +
            "_parent TEXT," +
            "_ordinal INTEGER," +
            "icon TEXT," +
            "PRIMARY KEY (_id))";

    /**
     * Besides the key, type is the only required column; showDate, itemsOnCover, itemsOnMore,
     * inbox, more and share are stored as INTEGER.
     */
    private static final String createTableConfigDriver =
        "CREATE TABLE '" + tableNameConsts.DRIVER_TABLE + "' (" +
            "_id INTEGER NOT NULL," +
            "type TEXT NOT NULL," +
            "view TEXT," +
            "showDate INTEGER," +
            "itemsOnCover INTEGER," +
            "itemsOnMore INTEGER," +
            "inbox INTEGER," +
            "more INTEGER," +
            "share INTEGER," +
            "contentHref TEXT," +
            "source_param TEXT," +
            "source_type TEXT," +
            "layout TEXT," +
            "url TEXT," +
            "PRIMARY KEY (_id))";

    /**
     * name alone is the key, so there is one row per special placement name and a second insert
     * with the same name violates it.
     */
    private static final String createTableConfigAdSpecialPlacements =
        "CREATE TABLE '" + tableNameConsts.AD_SPECIAL_PLACEMENTS + "' (" +
            "name TEXT NOT NULL," +
            "driverId INTEGER NOT NULL," +
            "PRIMARY KEY (name))";

    /**
     * Composite key: a section may have several placements, but only one row per location within
     * that section.
     */
    private static final String createTableConfigAdSectionPlacements =
        "CREATE TABLE '" + tableNameConsts.AD_SECTION_PLACEMENTS + "' (" +
            "sectionId TEXT NOT NULL," +
            "location TEXT NOT NULL," +
            "driverId INTEGER NOT NULL," +
            "PRIMARY KEY (sectionId, location))";


    /**
     * _id is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns one when an
     * insert leaves it out; sectionId and location are nullable here, unlike in the section
     * placement table.
     */
    private static final String createTableConfigAdDrivers =
        "CREATE TABLE '" + tableNameConsts.AD_DRIVER + "' (" +
            "_id INTEGER PRIMARY KEY," +
            "sectionId TEXT," +
            "location TEXT," +
            "name TEXT," +
            "type TEXT NOT NULL," +
            "site TEXT," +
            "zone TEXT," +
            "adUnitId TEXT," +
            "key TEXT," +
            "hasKeywords INTEGER)";

    /**
     * A driver can carry many keywords, but each (driverId, keyword) pair is stored once and a
     * repeat violates the key.
     */
    private static final String createTableConfigAdKeyword =
        "CREATE TABLE '" + tableNameConsts.AD_KEYWORD + "' (" +
            "driverId INTEGER NOT NULL," +
            "keyword TEXT NOT NULL," +
            "PRIMARY KEY (driverId, keyword))";


    /**
     * DELETE without a WHERE clause removes every row but keeps the table and its columns, so the
     * database can be refilled without running createFromConfig again.
     */
    private static final String destroyTableConfigSection =
        "DELETE FROM '"+ tableNameConsts.SECTION_MODEL_TABLE +"'";

    private static final String destroyTableConfigDriver =
        "DELETE FROM '"+ tableNameConsts.DRIVER_TABLE +"'";

    private static final String destroyTableConfigAdSpecialPlacements =
        "DELETE FROM '"+ tableNameConsts.AD_SPECIAL_PLACEMENTS +"'";

    private static final String destroyTableConfigAdSectionPlacements =
        "DELETE FROM '"+ tableNameConsts.AD_SECTION_PLACEMENTS +"'";

    private static final String destroyTableConfigAdDrivers =
        "DELETE FROM '"+ tableNameConsts.AD_DRIVER +"'";

    private static final String destroyTableConfigAdKeyword =
        "DELETE FROM '"+ tableNameConsts.AD_KEYWORD +"'";


    /**
     * Shared by every instance and filled once by the static block with only the section and
     * driver table names; getTableNames hands back this same list, not a copy.
     */
    public static ArrayList<String> tableNames = new ArrayList<String>();
    static {
        tableNames.add(tableNameConsts.SECTION_MODEL_TABLE);
        tableNames.add(tableNameConsts.DRIVER_TABLE);
    }

    /**
     * Used to create the schema for our Config database.
     */
    @Override
    public void createFromConfig(SQLiteDatabase db, Context context) {
        // All eleven statements share one try, so the first one that throws skips the rest and the
        // error is only logged; callers get no exception and may be left with only some tables
        // created.
        try {
            db.execSQL(createTableConfigSection);
            db.execSQL(createTableConfigDriver);
            db.execSQL(createTableConfigAdSpecialPlacements);
            db.execSQL(createTableConfigAdSectionPlacements);
            db.execSQL(createTableConfigAdDrivers);
            db.execSQL(createTableConfigAdKeyword);

            // These five statements come from app string resources through the passed Context and
            // run only after all six tables exist; a null context throws here and is caught by the
            // same handler.
            db.execSQL(context.getString(R.sqlquery.ConfigSectionCascadeDelete));
            db.execSQL(context.getString(R.sqlquery.ConfigSectionAdKeywordCascade));
            db.execSQL(context.getString(R.sqlquery.ConfigSectionAdSectionPlacementCascade));
            db.execSQL(context.getString(R.sqlquery.ConfigSectionAdSpecialPlacementCascade));
            db.execSQL(context.getString(R.sqlquery.ConfigSectionAdKeywordCascadeUpdate));

        } catch (Exception e) {
            PMLog.e("PMConfigDatabaseConfig: Unable to create database!", e);
        }
    }

    /**
     * Used to destroy all information related to our Config database.
     */
    @Override
    public void destroyFromConfig(SQLiteDatabase db) {
        // Empties the six tables in a fixed order under one try; a failure part way through leaves
        // the later tables as they were and is only logged.
        try {
            db.execSQL(destroyTableConfigSection);
            db.execSQL(destroyTableConfigDriver);
            db.execSQL(destroyTableConfigAdSpecialPlacements);
            db.execSQL(destroyTableConfigAdSectionPlacements);
            db.execSQL(destroyTableConfigAdDrivers);
            db.execSQL(destroyTableConfigAdKeyword);

        } catch (Exception e) {
            PMLog.e("PMConfigDatabaseConfig: Unable to destroy database!", e);
        }
    }

    /**
     * Add PMDatabaseConfig method override to get the Config database name.
     */
    @Override
    public String getName() {
        return DATABASE_NAME;
    }

    /**
     * Add PMDatabaseConfig method override to get the Config database version.
     */
    @Override
    public int getVersion() {
        return DATABASE_VERSION;
    }

    @Override
    public String getDumpFilename() {
        return DATABASE_DUMP_FILENAME;
    }

    /**
     * Add PMDatabaseConfig method override to get the tables associated with Config.
     */
    @Override
    public ArrayList<String> getTableNames() {
        return tableNames;
    }
}
