/*
 * Wraps a SQLiteOpenHelper whose schema comes from a PMDatabaseConfig, which supplies the database
 * name and version, creates and drops the tables, lists the table names and names the dump file.
 * Reads go through query, which returns a cursor already on its first row, or null. cursorToJSON,
 * getJSONFromTable and toJSON build on it to turn every configured table into JSON, and
 * writeDBToFile saves that JSON to app-private storage. update, insert and delete are synchronized
 * on the adapter and quote the table name. A version change drops every table and recreates the
 * schema empty.
 */
package com.velvotro.android.phoenix.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the setup/access to underlying SQLite databases. This class should be generically implemented
 * across all applications, the only difference being the underlying database type/configuration.
 * 
 * */
public class PMDatabaseAdapter
{
    // Members ------------------------------------------------------------------------------------------
    protected DatabaseHelper _databaseHelper;
    protected PMDatabaseConfig _dbConfig;

    // Methods ------------------------------------------------------------------------------------------
    /**
     * Constructor
     * 
     * @param context
     * @param dbConfig
     */
    public PMDatabaseAdapter(Context context, PMDatabaseConfig dbConfig)
    {
        // Must be set before the helper is built, because DatabaseHelper's onCreate and onUpgrade
        // read this outer field.
        _dbConfig = dbConfig;
        _databaseHelper = new DatabaseHelper(context, _dbConfig);
    }

    /**
     * Run a raw query; returns null if the query fails or yields no rows
     */
    public Cursor query(String query, String[] selection)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        // The first open can run onCreate or onUpgrade. It sits outside the try, so a failure to
        // open reaches the caller instead of returning null.
        db = _databaseHelper.getReadableDatabase();

        try
        {
            cursor = db.rawQuery(query, selection);
            // An empty result closes the cursor and returns null, the same as an error, so callers
            // cannot tell the two apart. A returned cursor is on its first row, which cursorToJSON
            // relies on.
            if (!cursor.moveToFirst())
            {
                cursor.close();
                cursor = null;
            }
        }
        catch (SQLiteException err)
        {
            PMLog.e("PMDatabaseAdapter : Error fetching model data array! ", err);
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;

    }

    /**
     * Update the table with the ContentValues
     */
    public synchronized int update(String table, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        // The name is wrapped in single quotes, so "articles" becomes 'articles'. SQLite accepts a
        // quoted string where a table name is expected, but a name containing a single quote would
        // not parse.
        table = "'" + table + "'";
        return db.update(table, values, where, whereArgs);
    }

    /**
     * Insert into the table the ContentValues
     */
    public synchronized long insert(String table, ContentValues values)
    {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();

        // Stays -1 when insertOrThrow raises a constraint violation. Any other SQLite exception
        // still propagates to the caller.
        long id = -1;
        try
        {
            table = "'" + table + "'";
            id = db.insertOrThrow(table, null, values);
        }
        catch (SQLiteConstraintException e)
        {
            // TODO: make handling of this exception better
        }
        return id;
    }

    /**
     * Delete items in the table
     */
    public synchronized int delete(String tableName, String whereClause, String[] whereArgs)
    {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        try
        {
            tableName = "'" + tableName + "'";
            return db.delete(tableName, whereClause, whereArgs);
        }
        catch (SQLiteException err)
        {
            PMLog.e("PMDatabaseAdapter/deleteModels: Error deleting models!", err);
        }
        // Returns -1 after a failure, as insert does, so callers can tell an error from deleted rows.
        return -1;
    }

    /**
     * Convert a cursor of models to a JSONArray of models
     */
    public JSONArray cursorToJSON(Cursor models)
    {
        JSONArray modelsJSON = new JSONArray();
        // The cursor must already be on its first row, as query leaves it; a fresh cursor at
        // position -1 would fail on the first read. The cursor is closed at the end, so the caller
        // must not reuse it.
        while (!models.isAfterLast())
        {
            int columnCount = models.getColumnCount();
            JSONObject model = new JSONObject();
            for (int i = 0; i < columnCount; i++)
            {
                try
                {
                    // Every column is read as text, so an integer 5 becomes "5". For a NULL column
                    // org.json's put removes the key, so that column is absent from the object.
                    model.put(models.getColumnName(i), models.getString(i));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            modelsJSON.put(model);
            models.moveToNext();
        }
        models.close();
        return modelsJSON;
    }

    /*
     * Dump Methods
     */
    public PMDatabaseConfig getConfig()
    {
        return _dbConfig;
    }

    public JSONArray getJSONFromTable(String tableName)
    {
        Cursor rows = query("SELECT * FROM '" + tableName + "'", null);
        return rows == null ? null : cursorToJSON(rows);
    }

    public JSONObject toJSON()
    {
        JSONObject dbJSON = new JSONObject();

        try
        {
            for (String tableName : _dbConfig.getTableNames())
            {
                JSONArray jArray = getJSONFromTable(tableName);
                if (jArray == null)
                {
                    // A table with no rows, or whose query failed, is written as an empty object
                    // {}, while a table with rows is written as an array, so readers of the dump
                    // must accept both shapes.
                    dbJSON.put(tableName, new JSONObject());
                }
                else
                {
                    dbJSON.put(tableName, jArray);
                }
            }
        }
        catch (JSONException e)
        {
            PMLog.e("PMDatabaseAdapter: Error writing database to file", e);
            // On any JSON error the partly built result is discarded and an empty object is
            // returned.
            dbJSON = new JSONObject();
        }

        return dbJSON;
    }

    public void writeDBToFile(Context context)
    {
        try
        {
            FileOutputStream fos = context.openFileOutput(_dbConfig.getDumpFilename(), Context.MODE_PRIVATE);
            try
            {
                fos.write(toJSON().toString().getBytes());
            }
            finally
            {
                // The close in finally runs even if the write fails. An IOException from write or
                // close is caught and logged by the outer handler.
                fos.close();
            }
        }
        catch (FileNotFoundException e)
        {
            PMLog.e("PMDatabaseAdapter: Unable to find file!", e);
        }
        catch (IOException e)
        {
            PMLog.e("PMDatabaseAdapter: Error performing file IO on database dump", e);
        }
    }

    public void destroyDatabase()
    {
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        // Only drops through the config and does not call createFromConfig afterward.
        _dbConfig.destroyFromConfig(database);
    }

    public void closeDatabase()
    {
        // After close, the next getReadableDatabase or getWritableDatabase call reopens the
        // database.
        _databaseHelper.close();
    }

    // Private Classes ------------------------------------------------------------------------------------------
    protected class DatabaseHelper extends SQLiteOpenHelper
    {
        private Context _context;

        DatabaseHelper(Context context, PMDatabaseConfig dbConfig)
        {
            // The config's version decides when onUpgrade runs. For example, a stored version of 3
            // opened with config version 4 triggers it.
            super(context, dbConfig.getName(), null, dbConfig.getVersion());
            _context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            _dbConfig.createFromConfig(db, _context);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            PMLog.w("Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Drops every table the config knows and then rebuilds the schema, so all stored rows
            // are lost on any version increase.
            _dbConfig.destroyFromConfig(db);
            onCreate(db);
        }
    }
}
