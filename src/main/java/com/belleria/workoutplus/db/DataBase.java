/*
 * Wraps one process-wide SQLite connection for table-level insert, update, delete, query and raw
 * SQL calls. The helper and database handle are static, so the first instance created opens them
 * and every later instance shares them, whatever Context it gets. Each operation fetches the
 * writable database from the helper again before it runs. Query methods also store the returned
 * Cursor in the public mCursor field, which the next query overwrites; nothing in this class
 * closes it.
 */
package com.belleria.workoutplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBase {

    private Context mContext;
    private static SQLiteDatabase mDB;
    private static DataBaseHelper mDatabaseHelper;
    public Cursor mCursor;

    public DataBase(Context context) {
        // Only the first instance creates the helper, using that instance's Context. Opening the
        // database right away means any schema create or upgrade runs inside this constructor.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DataBaseHelper(context);
            getSQLiteDatabase();
        }
        mContext = context;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        if (mDB == null) {
            mDB = mDatabaseHelper.getWritableDatabase();
        }
        return mDB;
    }

    /**
     * db sql delete
     */
    public int deleteDB(String sTableName, String strWhereClause, String[] strWhereArgs) {
        // Returns the number of deleted rows. A null where clause makes SQLiteDatabase delete
        // every row in the table.
        mDB = mDatabaseHelper.getWritableDatabase();
        return mDB.delete(sTableName, strWhereClause, strWhereArgs);
    }


    /**
     * db sql insert
     */
    public long insertDB(String sTableName, ContentValues cvFields) {
        mDB = mDatabaseHelper.getWritableDatabase();
        // Returns the new row id, or -1 when the insert fails, for example on a UNIQUE conflict.
        return mDB.insert(sTableName, null, cvFields);
    }

    /**
     * db sql update
     */
    public int updateDB(String sTableName, ContentValues cvInFields,
                        String strWhereClause, String[] strWhereArgs) {
        mDB = mDatabaseHelper.getWritableDatabase();
        return mDB.update(sTableName, cvInFields, strWhereClause, strWhereArgs);

    }

    /**
     * db sql rawquery
     */
    public Cursor executeRawQuery(String query) {
        mDB = mDatabaseHelper.getWritableDatabase();
        // The query is run without bind arguments, so any values must already be inside the SQL
        // string.
        mCursor = mDB.rawQuery(query, null);
        return mCursor;
    }

    public void executeSql(String query) {
        mDB = mDatabaseHelper.getWritableDatabase();
        mDB.execSQL(query);
    }

    /**
     * db sql query
     */
    public Cursor queryDB(String sTableName, String[] saReturnCols,
                          String strWhereClause, String[] strWhereArgs,
                          String strOrderby) {
        mDB = mDatabaseHelper.getWritableDatabase();
        // Group-by and having are passed as null; the cursor is also kept in mCursor.
        mCursor = mDB.query(sTableName, saReturnCols, strWhereClause, strWhereArgs, null, null, strOrderby);
        return mCursor;
    }

    public Cursor queryDB(String sTableName, String[] saReturnCols,
                          String strWhereClause, String[] strWhereArgs,
                          String strOrderby, String strLimit) {
        mDB = mDatabaseHelper.getWritableDatabase();
        // strLimit is passed through unchanged; for example, "10" caps the cursor at ten rows.
        mCursor = mDB.query(sTableName, saReturnCols, strWhereClause, strWhereArgs, null, null, strOrderby, strLimit);
        return mCursor;
    }

    public void close() {
    }

    public void dbClose() {
    }

}
