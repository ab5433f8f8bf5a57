package com.velvotro.android.phoenix.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Interface class for specifying a database configuration. This configuration will be used for creating and
 * destroying the underlying database, including SQLite. Files will be used to implement the current "configurations"
 * for each database.
 * 
 */
public interface PMDatabaseConfig
{
    // Methods ------------------------------------------------------------------------------------------
    /**
     * Get the name of the current database
     * 
     * @return dbName: The name of the current database
     */
    String getName();

    /**
     * Version Number of the current database
     * 
     * @return dbVersionNumber
     */
    int getVersion();

    /**
     * Create the database from the specified configuration mechanism
     * 
     * @param database
     * @param context
     */
    void createFromConfig(SQLiteDatabase database, Context context);

    /**
     * Destroy the associated database
     * 
     * @param database
     */
    void destroyFromConfig(SQLiteDatabase database);

    /**
     * Get the dump filename for this database - this is used when writing the JSON dump to an external file
     * 
     * @return dumpFilename
     */
    String getDumpFilename();

    /**
     * Get all involved table names in the database
     * 
     * @return tableNames
     */
    ArrayList<String> getTableNames();
}
