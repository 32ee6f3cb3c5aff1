/*
 * Defines and migrates the app's SQLite schema through SQLiteOpenHelper, at schema version 12. A
 * new file runs onCreate, which builds all eleven tables in their current form. An existing file
 * with a lower stored version runs onUpgrade, which applies each block whose threshold the old
 * version is below, in order. onCreate already contains every column the upgrade blocks add, so
 * the two paths end with the same schema. tabIsExist looks a table name up in sqlite_master.
 */
package com.belleria.workoutplus.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belleria.workoutplus.common.Loog;

public class DataBaseHelper extends SQLiteOpenHelper {
    private Context mContext;

    public DataBaseHelper(Context context) {
        // The file name and version 12 go to SQLiteOpenHelper. A stored version below 12 is what
        // triggers onUpgrade on an existing file.
        super(context, "workout.db", null, 12);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Loog.d("dbCreate");
        // Table_Data rows are unique on the pair _id and _type, so the same _id can appear once
        // per type. The quoted '-1' default for _version is stored as integer -1 under SQLite's
        // INT column affinity.
        String sqlTable_Data = "CREATE TABLE [Table_Data] ("
                + "[_id] INT DEFAULT 0,"
                + "[_type] TEXT NOT NULL ,"
                + "[_title] TEXT NOT NULL,"
                + "[_week] INT DEFAULT 0,"
                + "[_level]  INT DEFAULT -1," //intensity
                + "[_sport] TEXT DEFAULT '',"
                + "[_accessories] TEXT DEFAULT '',"
                + "[_duration] TEXT DEFAULT ''," //秒
                + "[_distance] INT DEFAULT -1,"
                + "[_description] TEXT DEFAULT '',"
                + "[_image] TEXT DEFAULT'',"
                + "[_TSS] FLOAT DEFAULT -1,"
                + "[_IF] FLOAT DEFAULT -1,"
                + "[_coach] TEXT DEFAULT '',"
                + "[_updateDatetime] TEXT DEFAULT '',"
                + "[_updateDatetimeInMillis] LONG DEFAULT 0,"
                + "[_topics] TEXT DEFAULT '',"
                + "[_jsonFilePath] TEXT DEFAULT '',"//local json file path
                + "[_startTime] TEXT DEFAULT '',"
                + "[_startTimeInMillis] LONG DEFAULT 0,"
                + "[_version] INT DEFAULT '-1',"
                + "[_isFavorite] INT DEFAULT 0,"
                + "[_isShow] INT DEFAULT 1,"

                + "[_chartString] TEXT DEFAULT '',"
                + "[_updatetime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "[_createtime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "UNIQUE (_id,_type))";

//課表
        String sqlTable_Topics = "CREATE TABLE [Table_Topics] ("
                + "[_id] INT NOT NULL,"
                + "[_workoutDatetime] TEXT DEFAULT '',"
                + "[_workoutDatetimeInMillis] LONG DEFAULT 0,"
                + "[_week] INT DEFAULT 0,"
                + "[_day] INT DEFAULT 0,"
                + "[_title] TEXT DEFAULT '',"
                + "[_level] INT DEFAULT 0,"
                + "[_items] TEXT DEFAULT '',"
                + "[_dataId] TEXT DEFAULT 0)";

//課表裡的項目
        String sqlTable_Items = "CREATE TABLE [Table_Items] ("
                + "[_id] INT NOT NULL,"
                + "[_title] TEXT NOT NULL,"
                + "[_description] TEXT DEFAULT '',"
                + "[_steps] TEXT DEFAULT '',"
                + "[_goal] TEXT DEFAULT '',"
                + "[_topicsId] TEXT DEFAULT 0)";

//每個steps裡的所有陣列
        String sqlTable_Steps = "CREATE TABLE [Table_Steps] ("
                + "[_title] TEXT DEFAULT '',"
                + "[_loop] INT DEFAULT 0,"
                + "[_step] TEXT DEFAULT '',"
                + "[_break] TEXT DEFAULT '',"
                + "[_id] INT DEFAULT 0,"
                + "[_itemId] TEXT DEFAULT 0)";

//每個step
        String sqlTable_Step = "CREATE TABLE [Table_Step] ("
                + "[_title] TEXT NOT NULL,"
                + "[_duration] INT DEFAULT 0,"    //second
                + "[_distance] INT DEFAULT -1,"    //m
                + "[_ftpMin] INT DEFAULT 0,"
                + "[_ftpMax] INT DEFAULT 0,"
                + "[_hrmMin] INT DEFAULT 0,"
                + "[_hrmMax] INT DEFAULT 0,"
                + "[_rpmMin] INT DEFAULT 0,"
                + "[_rpmMax] INT DEFAULT 0,"
                + "[_spdMin] INT DEFAULT -1,"
                + "[_spdMax] INT DEFAULT -1,"
                + "[_gearRatioMin] INT DEFAULT 0,"
                + "[_gearRatioMax] INT DEFAULT 0,"
                + "[_ftpConStart] INT DEFAULT -1,"
                + "[_ftpConEnd] INT DEFAULT -1,"
                + "[_id] INT DEFAULT 0,"
                + "[_stepsId] TEXT DEFAULT 0)";

        // _name is unique and _id is an autoincrementing rowid. An insert() with a name that
        // already exists returns -1 instead of adding a row.
        String sqlTable_Party = "CREATE TABLE [Table_Party] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "[_name] TEXT NOT NULL,"
                + "[_loginStatus] INT DEFAULT 0,"
                + "[_lastSyncTime] LONG DEFAULT 0,"
                + "[_isAutoUpload] INT DEFAULT 0 ,"
                + "[_isGetRoute] INT DEFAULT 0,"
                + "[_isGetCours] INT DEFAULT 0,"
                + "UNIQUE (_name))";

        // A sync log row is unique on the combination of _id, _dataType, _sourceType and
        // _transmissionType. The same _id can therefore be logged once for each distinct
        // combination of the other three.
        String sqlTable_Party_syncLog = "CREATE TABLE [Table_Party_syncLog] ("
                + "[_id] TEXT NOT NULL,"
                + "[_dataType] INT DEFAULT 0,"
                + "[_sourceType] TEXT NOT NULL,"
                + "[_transmissionType] INT DEFAULT 0 ,"
                + "[_externalId] TEXT DEFAULT '',"
                + "[_content] TEXT DEFAULT '',"
                + "[_syncTime] LONG DEFAULT 0,"
                + "[_status] INT DEFAULT 0,"
                + "[_fileName] TEXT DEFAULT '',"
                + "[_errMsg] TEXT DEFAULT '',"
                + "UNIQUE (_id,_dataType,_sourceType,_transmissionType))";

        // Like Table_Data, routes are unique on _id together with _type, and the two timestamp
        // columns default to local time.
        String sqlTable_Route = "CREATE TABLE [Table_Route] ("
                + "[_id] TEXT NOT NULL ,"
                + "[_type] TEXT NOT NULL ,"
                + "[_name] TEXT DEFAULT '',"
                + "[_distance] DOUBLE DEFAULT 0,"
                + "[_ascent] DOUBLE DEFAULT 0,"
                + "[_descent] DOUBLE DEFAULT 0,"
                + "[_difficulty] INT DEFAULT 0,"
                + "[_thumbnail] TEXT DEFAULT '',"
                + "[_filePath] TEXT DEFAULT '',"
                + "[_isShow] INT DEFAULT 1,"
                + "[_isFavorite] INT DEFAULT 0,"
                + "[_chartString] TEXT DEFAULT '',"
                + "[_updatetime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "[_createtime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "UNIQUE (_id,_type))";

        // _startTime and _endTime are LONG values, unlike the DATETIME text columns that follow.
        // Rows are unique per _id and _type code.
        String sqlTable_Calendar = "CREATE TABLE [Table_Calendar] ("
                + "[_id] TEXT NOT NULL ,"
                + "[_type] INT DEFAULT 0,"  //1:data 2:route 3:event
                + "[_startTime] LONG DEFAULT 0,"
                + "[_endTime] LONG DEFAULT 0,"
                + "[_updatetime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "[_createtime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "UNIQUE (_id,_type))";

        // Has no unique constraint, so repeated rows with the same _sn are all kept.
        String sqlTable_Usage = "CREATE TABLE [Table_Usage] ("
                + "[_sn] TEXT NOT NULL,"
                + "[_time] LONG DEFAULT 0)";

        // Unique on _id alone. _servercode and _ownerId are NOT NULL with no default, so every
        // insert must supply them.
        String sqlTable_Event = "CREATE TABLE [Table_Event] ("
                + "[_id] TEXT NOT NULL ,"
                + "[_type] TEXT NOT NULL ,"
                + "[_name] TEXT DEFAULT '',"
                + "[_content] TEXT DEFAULT '',"
                + "[_content_id] TEXT DEFAULT NULL,"//課表或路線id
                + "[_start_DATETIME] TEXT DEFAULT '',"
                + "[_end_DATETIME] TEXT DEFAULT '',"
                + "[_start_DATETIMEInMillis] LONG DEFAULT 0,"
                + "[_end_DATETIMEInMillis] LONG DEFAULT 0,"
                + "[_description] TEXT DEFAULT '',"
                + "[_servercode] INT NOT NULL,"
                + "[_ownerId] INT NOT NULL,"
                + "[_ownerName] TEXT DEFAULT '',"
                + "[_isJoined] INT DEFAULT 0,"
                + "[_status] TEXT DEFAULT 'y',"
                + "[_updatetime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "[_createtime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                + "UNIQUE (_id))";

        // No table declares a foreign key, so the order of creation carries no constraint.
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement throws, all of
        // them roll back and no version is recorded.
        db.execSQL(sqlTable_Data);
        db.execSQL(sqlTable_Topics);
        db.execSQL(sqlTable_Items);
        db.execSQL(sqlTable_Steps);
        db.execSQL(sqlTable_Step);

        db.execSQL(sqlTable_Party);
        db.execSQL(sqlTable_Party_syncLog);
        db.execSQL(sqlTable_Route);
        db.execSQL(sqlTable_Calendar);

        db.execSQL(sqlTable_Usage);

        db.execSQL(sqlTable_Event);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Loog.d("dbUpgrade");
        // Each block checks only oldVersion, so the blocks run in sequence from the oldest one
        // needed. For example, oldVersion 5 runs every block from <6 through <11 and skips the
        // last one; oldVersion 7 runs <8, <9, <10 and <11.
        if (oldVersion < 6) {
            Loog.d("dbUpgrade oldVersion < 6");
            db.execSQL("ALTER TABLE Table_Data ADD COLUMN _TSS FLOAT DEFAULT -1");
            db.execSQL("ALTER TABLE Table_Data ADD COLUMN _IF FLOAT DEFAULT -1");
            Loog.d("dbUpgrade over!!!");
        }
        if (oldVersion < 7) {
            Loog.d("dbUpgrade oldVersion < 7");
            // Version 7 adds the favourite flag to both Table_Data and Table_Route, with the same
            // 0 default that onCreate uses.
            db.execSQL("ALTER TABLE Table_Data ADD COLUMN _isFavorite INT DEFAULT 0");
            db.execSQL("ALTER TABLE Table_Route ADD COLUMN _isFavorite INT DEFAULT 0");
            Loog.d("dbUpgrade over!!!");
        }
        if (oldVersion < 8) {
            Loog.d("dbUpgrade oldVersion < 8");
            db.execSQL("ALTER TABLE Table_Data ADD COLUMN _chartString TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE Table_Route ADD COLUMN _chartString TEXT DEFAULT ''");
            Loog.d("dbUpgrade over!!!");
        }
        if (oldVersion < 9) {
            Loog.d("dbUpgrade oldVersion < 9");
            // Both new Table_Step columns default to -1, matching their onCreate definitions.
            db.execSQL("ALTER TABLE Table_Step ADD COLUMN _ftpConStart INT DEFAULT -1");
            db.execSQL("ALTER TABLE Table_Step ADD COLUMN _ftpConEnd INT DEFAULT -1");
            Loog.d("dbUpgrade over!!!");
        }
        if (oldVersion < 10) {
            Loog.d("dbUpgrade oldVersion < 10");
            // Existing rows receive _isShow = 1, the same default that onCreate gives new
            // databases.
            db.execSQL("ALTER TABLE Table_Data ADD COLUMN _isShow INT DEFAULT 1");
            Loog.d("dbUpgrade over!!!");
        }
        if (oldVersion < 11) {
            Loog.d("dbUpgrade oldVersion < 11");
            // This definition must stay identical to onCreate's Table_Event, so upgraded and new
            // databases end with the same columns.
            String sqlTable_Event = "CREATE TABLE [Table_Event] ("
                    + "[_id] TEXT NOT NULL ,"
                    + "[_type] TEXT NOT NULL ,"
                    + "[_name] TEXT DEFAULT '',"
                    + "[_content] TEXT DEFAULT '',"
                    + "[_content_id] TEXT DEFAULT NULL,"//課表或路線id
                    + "[_start_DATETIME] TEXT DEFAULT '',"
                    + "[_end_DATETIME] TEXT DEFAULT '',"
                    + "[_start_DATETIMEInMillis] LONG DEFAULT 0,"
                    + "[_end_DATETIMEInMillis] LONG DEFAULT 0,"
                    + "[_description] TEXT DEFAULT '',"
                    + "[_servercode] INT NOT NULL,"
                    + "[_ownerId] INT NOT NULL,"
                    + "[_ownerName] TEXT DEFAULT '',"
                    + "[_isJoined] INT DEFAULT 0,"
                    + "[_status] TEXT DEFAULT 'y',"
                    + "[_updatetime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                    + "[_createtime] DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')),"
                    + "UNIQUE (_id))";
            db.execSQL(sqlTable_Event);
            Loog.d("dbUpgrade over!!!");
        }
        // a Table_Event created by the step above already has _status
        if (oldVersion >= 11 && oldVersion < 12) {
            // Only a database already at version 11 reaches this point. For example, oldVersion 11
            // adds _status, while oldVersion 10 skips this block because its Table_Event was just
            // created with _status included.
            Loog.d("dbUpgrade oldVersion < 12");
            db.execSQL("ALTER TABLE Table_Event ADD COLUMN _status TEXT DEFAULT 'y'");
            Loog.d("dbUpgrade over!!!");
        }
    }


    /**
     * Counts sqlite_master rows of type table whose name equals the trimmed argument. A null name
     * returns false at once, and any exception while opening or querying is swallowed and also
     * gives false.
     */
    public boolean tabIsExist(String tablename) {
        boolean result = false;
        if (tablename == null) {
            return false;
        }
        try {
            // Opening the readable database creates or upgrades the schema first if the file has
            // not been opened yet.
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            // The name is passed as a bound argument rather than joined into the SQL text.
            Cursor cursor = db.rawQuery(sql, new String[]{tablename.trim()});
            try {
                // count(*) always returns one row, so this step reads that single count; any value
                // above zero means the table exists.
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        result = true;
                    }
                }
            } finally {
                // The finally block closes the cursor even when reading the count throws.
                cursor.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Creates Table_Usage with the same two columns as onCreate, but only when tabIsExist reports
     * that it is missing. The check runs through tabIsExist's own readable handle, not through the
     * db passed in.
     */
    private void upgradeV1ToV2(SQLiteDatabase db) {
        boolean tabIsExist = tabIsExist("Table_Usage");
        if (!tabIsExist) {
            db.execSQL("CREATE TABLE [Table_Usage] ([_sn] TEXT NOT NULL,[_time] LONG DEFAULT 0)");
        }
    }
}
