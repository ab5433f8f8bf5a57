/*
 * Implements PMDatabaseConfig to describe the editorial SQLite database: its file name, version,
 * dump filename, eight table names, each table's primary-key columns and column list, and the SQL
 * that creates the tables or empties them. The static block builds the lookup collections once at
 * class load, so every instance shares them. createFromConfig issues eight CREATE TABLE statements
 * and then five statements read from app resources, while destroyFromConfig deletes all rows but
 * keeps the tables. The key and column lists repeat the names in the CREATE TABLE strings and must
 * be kept in step with them by hand.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velvotro.android.pfwinsiderlite.R;
import com.velvotro.android.phoenix.utility.PMDatabaseConfig;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMEditorialDBConfig implements PMDatabaseConfig {

  /**
   * File name of the SQLite database, returned by getName.
   */
  private static final String DATABASE_NAME = "editorial.db";
  /**
   * Name of the JSON dump file, returned by getDumpFilename.
   */
  private static final String DATABASE_DUMP_FILENAME = "editorial_db.json";
  /**
   * Schema version reported by getVersion; the CREATE TABLE strings below describe this version.
   */
  private static final int DATABASE_VERSION = 1;
  /**
   * All eight table names in the order the static block adds them, which differs from the creation
   * order in createFromConfig; the list is static and shared by every instance.
   */
  public static ArrayList<String> tableNames = new ArrayList<String>();
  /**
   * Maps a table name to the ordered column names of its primary key; filled once in the static
   * block and read by getTablePrimaryKey.
   */
  private static Hashtable<String, ArrayList<String>> tablesPrimaryKey;
  /**
   * Maps a table name to the ordered names of every column it stores; filled once in the static
   * block and read by getTableColumnsForTable.
   */
  private static Hashtable<String, ArrayList<String>> tablesColumns;

  /**
   * Table names of the editorial database; each one contains "::", which is why the SQL below
   * wraps them in quotes.
   */
  public static final class tableNameConsts{
    public static final String SECTION_TABLE = "editorial::section";
    public static final String ARTICLE_TABLE = "editorial::article";
    public static final String GALLERY_TABLE = "editorial::gallery";
    public static final String VIDEO_TABLE = "editorial::video";
    public static final String CONTENT_OBJECT_TABLE = "editorial::contentObject";
    public static final String IMAGE_META_TABLE = "editorial::imageMeta";
    public static final String VIDEO_RIGHTS_TABLE = "editorial::videoRights";
    public static final String EMBED_TABLE = "editorial::embed";
  }

  /**
   * Runs once when the class loads, before any instance method can read the collections; it
   * registers every table name, then one key list and one column list per table.
   */
  static
  {
    tableNames.add(tableNameConsts.SECTION_TABLE);
    tableNames.add(tableNameConsts.ARTICLE_TABLE);
    tableNames.add(tableNameConsts.VIDEO_TABLE);
    tableNames.add(tableNameConsts.GALLERY_TABLE);
    tableNames.add(tableNameConsts.CONTENT_OBJECT_TABLE);
    tableNames.add(tableNameConsts.IMAGE_META_TABLE);
    tableNames.add(tableNameConsts.EMBED_TABLE);
    tableNames.add(tableNameConsts.VIDEO_RIGHTS_TABLE);

    tablesPrimaryKey = new Hashtable<String, ArrayList<String>>();
    // The article key is (_id, href), matching PRIMARY KEY(_id, href) in
    // createTableEditorialArticle.
    ArrayList<String> currentKey= new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes._ID);
    currentKey.add(PMEditorialConstants.modelAttributes.HREF);
    tablesPrimaryKey.put(tableNameConsts.ARTICLE_TABLE, currentKey);

    // Each table gets a fresh list, because reusing one list object would make several tables
    // share and change the same entries.
    currentKey = new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes.ITEM_ID);
    currentKey.add(PMEditorialConstants.modelAttributes.VIDEO_RIGHT);
    tablesPrimaryKey.put(tableNameConsts.VIDEO_RIGHTS_TABLE, currentKey);

    currentKey = new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes._ID);
    currentKey.add(PMEditorialConstants.modelAttributes.HREF);
    tablesPrimaryKey.put(tableNameConsts.GALLERY_TABLE, currentKey);
    
    currentKey = new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes._ID);
    currentKey.add(PMEditorialConstants.modelAttributes.HREF);
    tablesPrimaryKey.put(tableNameConsts.VIDEO_TABLE, currentKey);
    
    // Content objects are keyed by item id plus ordinal, so one item can hold one row per ordinal
    // value, e.g. ordinals 0, 1 and 2 for three blocks.
    currentKey = new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes.ITEM_ID);
    currentKey.add(PMEditorialConstants.modelAttributes.ORDINAL);

    tablesPrimaryKey.put(tableNameConsts.CONTENT_OBJECT_TABLE, currentKey);
    
    // Image metadata has a one-column key, href, so there is at most one row per image href.
    currentKey = new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes.HREF);
    tablesPrimaryKey.put(tableNameConsts.IMAGE_META_TABLE, currentKey);

    // Embeds need three key columns: the same item and ordinal may carry several embeds that
    // differ only by embedId.
    currentKey = new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes.ITEM_ID);
    currentKey.add(PMEditorialConstants.modelAttributes.ORDINAL);
    currentKey.add(PMEditorialConstants.modelAttributes.EMBED_ID);
    tablesPrimaryKey.put(tableNameConsts.EMBED_TABLE, currentKey);

    // Section rows are keyed by the pair of hrefs, so one resource can appear under several
    // sections but never twice under the same one.
    currentKey = new ArrayList<String>();
    currentKey.add(PMEditorialConstants.modelAttributes.SECTION_HREF);
    currentKey.add(PMEditorialConstants.modelAttributes.RESOURCE_HREF);
    tablesPrimaryKey.put(tableNameConsts.SECTION_TABLE, currentKey);
    
    
    // Each column list names every column of the matching CREATE TABLE, in its own order; for the
    // article table that is 13 columns.
    tablesColumns = new Hashtable<String, ArrayList<String>>();
    ArrayList<String> currentColumns= new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes._ID);
    currentColumns.add(PMEditorialConstants.modelAttributes.UPDATE_TIME);
    currentColumns.add(PMEditorialConstants.modelAttributes.TYPE);
    currentColumns.add(PMEditorialConstants.modelAttributes.ORDINAL);
    currentColumns.add(PMEditorialConstants.modelAttributes.TITLE);
    currentColumns.add(PMEditorialConstants.modelAttributes.SUMMARY);
    currentColumns.add(PMEditorialConstants.modelAttributes.AUTHOR);
    currentColumns.add(PMEditorialConstants.modelAttributes.PUBDATE);
    currentColumns.add(PMEditorialConstants.modelAttributes.HREF);
    currentColumns.add(PMEditorialConstants.modelAttributes.LINK);
    currentColumns.add(PMEditorialConstants.modelAttributes.THUMB);
    currentColumns.add(PMEditorialConstants.modelAttributes.PRIMARY_IMAGE);
    currentColumns.add(PMEditorialConstants.modelAttributes.READ);
    
    tablesColumns.put(tableNameConsts.ARTICLE_TABLE, currentColumns);

    // Video rights store only their two key columns.
    currentColumns = new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes.ITEM_ID);
    currentColumns.add(PMEditorialConstants.modelAttributes.VIDEO_RIGHT);
    tablesColumns.put(tableNameConsts.VIDEO_RIGHTS_TABLE, currentColumns);

    // Gallery columns are the article columns minus primaryImage, as in its CREATE TABLE, giving
    // 12.
    currentColumns= new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes._ID);
    currentColumns.add(PMEditorialConstants.modelAttributes.UPDATE_TIME);
    currentColumns.add(PMEditorialConstants.modelAttributes.TYPE);
    currentColumns.add(PMEditorialConstants.modelAttributes.ORDINAL);
    currentColumns.add(PMEditorialConstants.modelAttributes.TITLE);
    currentColumns.add(PMEditorialConstants.modelAttributes.SUMMARY);
    currentColumns.add(PMEditorialConstants.modelAttributes.AUTHOR);
    currentColumns.add(PMEditorialConstants.modelAttributes.PUBDATE);
    currentColumns.add(PMEditorialConstants.modelAttributes.HREF);
    currentColumns.add(PMEditorialConstants.modelAttributes.LINK);
    currentColumns.add(PMEditorialConstants.modelAttributes.THUMB);
    currentColumns.add(PMEditorialConstants.modelAttributes.READ);
    
    tablesColumns.put(tableNameConsts.GALLERY_TABLE, currentColumns);

    // Video columns drop author and primaryImage and add length and mediaHref, matching
    // createTableEditorialVideo, 13 in all.
    currentColumns= new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes._ID);
    currentColumns.add(PMEditorialConstants.modelAttributes.UPDATE_TIME);
    currentColumns.add(PMEditorialConstants.modelAttributes.TYPE);
    currentColumns.add(PMEditorialConstants.modelAttributes.ORDINAL);
    currentColumns.add(PMEditorialConstants.modelAttributes.TITLE);
    currentColumns.add(PMEditorialConstants.modelAttributes.SUMMARY);
    currentColumns.add(PMEditorialConstants.modelAttributes.PUBDATE);
    currentColumns.add(PMEditorialConstants.modelAttributes.LENGTH);
    currentColumns.add(PMEditorialConstants.modelAttributes.MEDIA_HREF);
    currentColumns.add(PMEditorialConstants.modelAttributes.LINK);
    currentColumns.add(PMEditorialConstants.modelAttributes.HREF);
    currentColumns.add(PMEditorialConstants.modelAttributes.THUMB);
    currentColumns.add(PMEditorialConstants.modelAttributes.READ);
    
    tablesColumns.put(tableNameConsts.VIDEO_TABLE, currentColumns);

    // Content object columns are the two key columns plus type, data and href.
    currentColumns = new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes.ITEM_ID);
    currentColumns.add(PMEditorialConstants.modelAttributes.ORDINAL);
    currentColumns.add(PMEditorialConstants.modelAttributes.TYPE);
    currentColumns.add(PMEditorialConstants.modelAttributes.DATA);
    currentColumns.add(PMEditorialConstants.modelAttributes.HREF);
    tablesColumns.put(tableNameConsts.CONTENT_OBJECT_TABLE, currentColumns);

    // Image metadata keeps _id as an ordinary column; only href is in its key.
    currentColumns = new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes.HREF);
    currentColumns.add(PMEditorialConstants.modelAttributes.TITLE);
    currentColumns.add(PMEditorialConstants.modelAttributes.CAPTION);
    currentColumns.add(PMEditorialConstants.modelAttributes.ATTRIBUTION);
    currentColumns.add(PMEditorialConstants.modelAttributes._ID);
    tablesColumns.put(tableNameConsts.IMAGE_META_TABLE, currentColumns);


    // Embed columns are its three key columns plus href.
    currentColumns = new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes.ITEM_ID);
    currentColumns.add(PMEditorialConstants.modelAttributes.ORDINAL);
    currentColumns.add(PMEditorialConstants.modelAttributes.EMBED_ID);
    currentColumns.add(PMEditorialConstants.modelAttributes.HREF);
    tablesColumns.put(tableNameConsts.EMBED_TABLE, currentColumns);


    // The section table has only its two key columns.
    currentColumns = new ArrayList<String>();
    currentColumns.add(PMEditorialConstants.modelAttributes.SECTION_HREF);
    currentColumns.add(PMEditorialConstants.modelAttributes.RESOURCE_HREF);
    tablesColumns.put(tableNameConsts.SECTION_TABLE, currentColumns);
    
  }

  /**
   * Each CREATE statement puts the table name in single quotes, which SQLite accepts as a table
   * name here, because "::" cannot appear in a bare identifier.
   */
  private static final String createTableEditorialArticle =
      "CREATE TABLE '" + tableNameConsts.ARTICLE_TABLE + "' (" 
      + " _id TEXT NOT NULL,"
      + "ordinal INTEGER,"
      + "ut TEXT,"
      + "type TEXT NOT NULL,"
      + "href TEXT,"
      + "title TEXT,"
      + "summary TEXT,"
      + "pubDate TEXT,"
      + "author TEXT,"
      + "link TEXT,"
      + "thumb TEXT,"
      + "primaryImage TEXT,"
      + "read INTEGER,"
      + "PRIMARY KEY(_id, href))";

  /**
   * DELETE FROM with no WHERE clause removes every row but leaves the table and its schema; each
   * destroy string below does the same for its own table.
   */
  private static final String destroyTableEditorialArticle =
      "DELETE FROM '" + tableNameConsts.ARTICLE_TABLE + "'";
  
  private static final String createTableEditorialGallery =
      "CREATE TABLE '" + tableNameConsts.GALLERY_TABLE + "' (" 
      + " _id TEXT NOT NULL,"
      + "ordinal INTEGER,"
      + "ut TEXT,"
      + "type TEXT NOT NULL,"
      + "href TEXT,"
      + "title TEXT,"
      + "summary TEXT,"
      + "pubDate TEXT,"
      + "author TEXT,"
      + "link TEXT,"
      + "thumb TEXT,"
      + "read INTEGER,"
      + "PRIMARY KEY(_id, href))";

  private static final String destroyTableEditorialGallery =
      "DELETE FROM '" + tableNameConsts.GALLERY_TABLE + "'";

  /**
   * The composite key allows many rights per item, but the same item and right can be stored only
   * once.
   */
  private static final String createTableEditorialVideoRights =
      "CREATE TABLE '" + tableNameConsts.VIDEO_RIGHTS_TABLE + "' (" 
      + "itemId TEXT NOT NULL,"
      + "videoRight TEXT,"
      + "PRIMARY KEY(itemId, videoRight))";

  private static final String destroyTableEditorialVideoRights =
      "DELETE FROM '" + tableNameConsts.VIDEO_RIGHTS_TABLE + "'";

  private static final String createTableEditorialVideo =
      "CREATE TABLE '" + tableNameConsts.VIDEO_TABLE + "' (" 
      + " _id TEXT NOT NULL,"
      + "ordinal INTEGER,"
      + "ut TEXT,"
      + "type TEXT NOT NULL,"
      + "href TEXT,"
      + "title TEXT,"
      + "summary TEXT,"
      + "pubDate TEXT,"
      + "length INTEGER,"
      + "link TEXT,"
      + "thumb TEXT,"
      + "mediaHref TEXT,"
      + "read INTEGER,"
      + "PRIMARY KEY(_id, href))";

  private static final String destroyTableEditorialVideo =
      "DELETE FROM '" + tableNameConsts.VIDEO_TABLE + "'";
  
  /**
   * itemId and ordinal are both NOT NULL because together they form the key.
   */
  private static final String createTableEditorialContentObject =
      "CREATE TABLE '" + tableNameConsts.CONTENT_OBJECT_TABLE + "' (" 
      + "itemId TEXT NOT NULL,"
      + "ordinal INTEGER NOT NULL,"
      + "data TEXT,"
      + "type TEXT NOT NULL,"
      + "href TEXT,"
      + "PRIMARY KEY(itemId, ordinal))";
  
  private static final String destroyTableEditorialContentObject =
      "DELETE FROM '" + tableNameConsts.CONTENT_OBJECT_TABLE + "'";
  
  /**
   * Rows are keyed on href alone, so inserting a second row with the same href conflicts with the
   * first.
   */
  private static final String createTableImageData =
      "CREATE TABLE '" + tableNameConsts.IMAGE_META_TABLE + "' (" 
      + "href TEXT NOT NULL,"
      + "title TEXT,"
      + "caption TEXT," 
      + "attribution TEXT,"
      + "_id TEXT,"
      + "PRIMARY KEY(href))";
  
  private static final String destroyTableImageData =
      "DELETE FROM '" + tableNameConsts.IMAGE_META_TABLE+ "'";
  
  /**
   * The key spans itemId, ordinal and embedId, each declared NOT NULL.
   */
  private static final String createTableEditorialEmbed =
      "CREATE TABLE '" + tableNameConsts.EMBED_TABLE+ "' (" 
      + "itemId TEXT NOT NULL,"
      + "ordinal INTEGER NOT NULL,"
      + "embedId TEXT NOT NULL," 
      + "href TEXT,"
      + "PRIMARY KEY(itemId, ordinal, embedId))";
  
  private static final String destroyTableEditorialEmbed =
      "DELETE FROM '" + tableNameConsts.EMBED_TABLE+ "'";
  
  /**
   * Rows of this table are what PMEditorialDeletionReceiver removes by sectionHref.
   */
  private static final String createTableEditorialSection =
      "CREATE TABLE '" + tableNameConsts.SECTION_TABLE+ "' (" 
      + "sectionHref TEXT NOT NULL,"
      + "resourceHref TEXT,"
      + "PRIMARY KEY(sectionHref, resourceHref)"
      + ")";


  private static final String destroyTableEditorialSection =
      "DELETE FROM '" + tableNameConsts.SECTION_TABLE+ "'";
  @Override
  public int getVersion() {
    return DATABASE_VERSION;
  }

  /**
   * Creates all eight tables, then runs five SQL statements read from the app's resources under
   * R.sqlquery, so the Context must resolve those resources. All statements run in order inside
   * one try: an exception from any of them is logged, not rethrown, and every statement after it
   * is skipped, leaving the tables created so far in place.
   */
  @Override
  public void createFromConfig(SQLiteDatabase db, Context context) {
    try {
      db.execSQL(createTableEditorialArticle);
      db.execSQL(createTableEditorialVideo);
      db.execSQL(createTableEditorialGallery);
      db.execSQL(createTableEditorialContentObject);
      db.execSQL(createTableEditorialVideoRights);
      db.execSQL(createTableImageData);
      db.execSQL(createTableEditorialEmbed);
      db.execSQL(createTableEditorialSection);
      
      
      // These run only after every CREATE TABLE has succeeded, so any of the eight tables they
      // refer to already exists.
      db.execSQL(context.getString(R.sqlquery.EditorialSectionCascadeDelete));
      db.execSQL(context.getString(R.sqlquery.EditorialArticleCascadeDelete));
      db.execSQL(context.getString(R.sqlquery.EditorialGalleryCascadeDelete));
      db.execSQL(context.getString(R.sqlquery.EditorialVideoCascadeDelete));
      db.execSQL(context.getString(R.sqlquery.EditorialImageCascadeDelete));
    }
    catch (Exception e) {
      PMLog.e("PMEditorialDatabaseConfig: Unable to create database!", e);
    }
  }

  /**
   * Empties all eight tables in turn, leaving their definitions in place; an exception stops the
   * remaining deletes and is only logged.
   */
  @Override
  public void destroyFromConfig(SQLiteDatabase db) {
    try {
      db.execSQL(destroyTableEditorialArticle);
      db.execSQL(destroyTableEditorialVideo);
      db.execSQL(destroyTableEditorialGallery);
      db.execSQL(destroyTableEditorialContentObject);
      db.execSQL(destroyTableEditorialVideoRights);
      db.execSQL(destroyTableImageData);
      db.execSQL(destroyTableEditorialEmbed);
      db.execSQL(destroyTableEditorialSection);
    }
    catch (Exception e) {
      PMLog.e("PMEditorialDatabaseConfig: Unable to destroy database!", e);
    }

  }

  @Override
  public String getName() {
    return DATABASE_NAME;
  }
  
  /**
   * Returns the shared list from the static block, not a copy, so changing it changes what every
   * later caller sees. An unknown name gives null, and a null name throws NullPointerException,
   * because Hashtable rejects null keys.
   */
  public ArrayList<String> getTableColumnsForTable(String tableName) {
    return tablesColumns.get(tableName);
  }

  /**
   * Returns the shared static list itself, not a copy.
   */
  @Override
  public ArrayList<String> getTableNames() {
    return tableNames;
  }



  @Override
  public String getDumpFilename() {
    return DATABASE_DUMP_FILENAME;
  }

  /**
   * Follows the same lookup rules as getTableColumnsForTable; for example, the embed table gives
   * [itemId, ordinal, embedId].
   */
  public ArrayList<String> getTablePrimaryKey(String tableName) {
    return tablesPrimaryKey.get(tableName);
  }
}
