/*
 * Holds the database file name, the schema version, and the table names, column names, type codes
 * and SQL text for a local SQLite workout schema. Most table sections first define name constants
 * and then build a CREATE TABLE string by joining those same constants, so renaming a constant
 * changes both the DDL and any query that uses it. ALTER TABLE strings add later columns with the
 * same type and default as the matching CREATE string, so a table upgraded in place and one
 * created fresh give rows the same default values. No SQL runs here; every member is a static
 * final value.
 */
package com.belleria.workoutplus.db;

public class DataBaseParameter {

	/**
	 * CREATE TABLE without IF NOT EXISTS fails on a table that already exists, so the CREATE
	 * strings below cannot reshape an existing table. The ALTER strings bring such a table up to
	 * the same columns, and this number sits beside them as the schema version.
	 */
	public static final int DB_VERSION = 12;
	public static final String DB_NAME ="workout.db";
	
	//===========================common column=====================================
	public static final String COMMON_COLUMN_ID = "_id";
	public static final String COMMON_COLUMN_TIME_STAMP = "_timestamp";
	/**
	 * Both datetime columns are added to the Calendar, Data, Event and Route tables. Their
	 * default, DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'), is a 'YYYY-MM-DD HH:MM:SS' text in device
	 * local time. It applies only on insert and the schema has no trigger, so an UPDATE leaves
	 * _updatetime at its insert value unless the statement sets it.
	 */
	public static final String COMMON_COLUMN_UPDATE_DATETIME = "_updatetime";
	public static final String COMMON_COLUMN_CREATE_DATETIME = "_createtime";
	public static final String COMMON_COLUMN_RESERVE1 = "_reserve1";
	public static final String COMMON_COLUMN_RESERVE2 = "_reserve2";
	public static final String COMMON_COLUMN_RESERVE3 = "_reserve3";
	
	//===========================Table_Usage=====================================	
	public static final String Table_Usage = "Table_Usage";
	public static final String Usage_SN = "_sn";
	public static final String Usage_Time = "_time";
	
	//===========================Table_Calendar=====================================
	public static final int CALENDAR_TYPE_Record = 0;
	public static final int CALENDAR_TYPE_Plan = 1;
	public static final int CALENDAR_TYPE_Event = 2;
	
	/**
	 * Calendar rows are unique on the pair (_id, _type), so one id may appear once for each
	 * CALENDAR_TYPE value. When an insert omits _type it gets 0, which equals
	 * CALENDAR_TYPE_Record.
	 */
	public static final String Table_Calendar = "Table_Calendar";
	/**
	 * Same text as COMMON_COLUMN_ID. Many tables here reuse '_id', '_type', '_title' and similar
	 * names, so a join across these tables has to qualify each column with its table.
	 */
	public static final String Calendar_id = "_id";
	public static final String Calendar_type = "_type";
	/**
	 * LONG and DATETIME are not SQLite storage classes. By SQLite's affinity rules, a declared
	 * type with no INT, CHAR, TEXT, BLOB, REAL, FLOA or DOUB in it gets NUMERIC affinity, so
	 * whole-number values stored here stay integers.
	 */
	public static final String Calendar_startTime = "_startTime";
	public static final String Calendar_endTime = "_endTime";
	
	/**
	 * Identifiers are wrapped in square brackets, which SQLite accepts as quoting. The UNIQUE
	 * clause uses the bare names, which resolve to the same columns because each name is a plain
	 * identifier.
	 */
	public static final String Create_Table_Calendar = "CREATE TABLE " +"["+ Table_Calendar +"]"+ " (" +
			"["+Calendar_id+"]" + " TEXT NOT NULL ," +
			"["+Calendar_type+"]" + " INT DEFAULT 0," +
			"["+Calendar_startTime+"]" + " LONG DEFAULT 0," +
			"["+Calendar_endTime+"]" + " LONG DEFAULT 0," +
			"["+COMMON_COLUMN_UPDATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"["+COMMON_COLUMN_CREATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"UNIQUE (" +Calendar_id+","+Calendar_type+")" + ")";

	//===========================Table_Data=====================================
	public static final int DATA_TYPE_Record = 0;
	public static final int DATA_TYPE_Plan = 1;
	public static final int DATA_TYPE_Route = 2;
	public static final int DATA_TYPE_RenewToken = 3;
	
	/**
	 * Data rows are unique on (_id, _type). _type is TEXT NOT NULL while the DATA_TYPE codes are
	 * ints, so under TEXT affinity an integer bound as 2 is stored as the text '2'. An insert that
	 * omits _type fails.
	 */
	public static final String Table_Data = "Table_Data";
	public static final String Data_id = "_id";
	public static final String Data_type = "_type";
	public static final String Data_title = "_title";
	public static final String Data_week = "_week";
	public static final String Data_level = "_level";
	public static final String Data_sport = "_sport";
	public static final String Data_accessories = "_accessories";
	public static final String Data_duration = "_duration";
	public static final String Data_distance = "_distance";
	public static final String Data_description = "_description";
	public static final String Data_image = "_image";
	public static final String Data_TSS = "_TSS";
	public static final String Data_IF = "_IF";
	public static final String Data_coach = "_coach";
	/**
	 * Several dates here have both a TEXT column and a LONG *InMillis column. The schema does not
	 * link the two, so they agree only if every write sets both.
	 */
	public static final String Data_updateDatetime = "_updateDatetime";
	public static final String Data_updateDatetimeInMillis = "_updateDatetimeInMillis"; 
	public static final String Data_topics = "_topics";
	public static final String Data_jsonFilePath = "_jsonFilePath";
	public static final String Data_startTime = "_startTime";
	public static final String Data_startTimeInMillis = "_startTimeInMillis";
	public static final String Data_jsonversion = "_version";
	public static final String Data_isFavorite = "_isFavorite";
	public static final String Data_chartString = "_chartString";
	public static final String Data_isShow = "_isShow";
	/**
	 * A fresh table and an upgraded table order their columns differently. ALTER TABLE ADD COLUMN
	 * appends, so a table upgraded through the ALTER strings below has _TSS, _IF, _isFavorite,
	 * _chartString and _isShow at its end, in the order the ALTERs ran. A fresh table has them in
	 * the middle. Read cursor columns by name, not by index.
	 */
	public static final String Create_Table_Data = "CREATE TABLE " +"["+ Table_Data+"]"+" (" +
			"["+Data_id+"]" + " INT DEFAULT 0," +
			"["+Data_type+"]" + " TEXT NOT NULL ," +
			"["+Data_title+"]" + " TEXT NOT NULL," +
			"["+Data_week+"]" + " INT DEFAULT 0," +
			"["+Data_level+"] " + " INT DEFAULT -1," +
			"["+Data_sport+"]" + " TEXT DEFAULT ''," +
			"["+Data_accessories+"]" + " TEXT DEFAULT ''," +
			"["+Data_duration+"]" + " TEXT DEFAULT ''," +
			"["+Data_distance+"]" + " INT DEFAULT -1," +
			"["+Data_description+"]" + " TEXT DEFAULT ''," +
			"["+Data_image+"]" + " TEXT DEFAULT''," +
			"["+Data_TSS+"]" + " FLOAT DEFAULT -1," +
			"["+Data_IF+"]" + " FLOAT DEFAULT -1," +
			"["+Data_coach+"]" + " TEXT DEFAULT ''," +
			"["+Data_updateDatetime+"]" + " TEXT DEFAULT ''," +
			"["+Data_updateDatetimeInMillis+"]" + " LONG DEFAULT 0," +
			"["+Data_topics+"]" + " TEXT DEFAULT ''," +
			"["+Data_jsonFilePath+"]" + " TEXT DEFAULT ''," +
			"["+Data_startTime+"]" + " TEXT DEFAULT ''," +
			"["+Data_startTimeInMillis+"]" + " LONG DEFAULT 0," +
			"["+Data_jsonversion+"]" + " INT DEFAULT '-1'," +
			"["+Data_isFavorite+"]" + " INT DEFAULT 0," +
			"["+Data_isShow+"]" + " INT DEFAULT 1," +
			"["+Data_chartString+"]" + " TEXT DEFAULT ''," +
			"["+COMMON_COLUMN_UPDATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"["+COMMON_COLUMN_CREATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"UNIQUE (" +Data_id+","+Data_type+")" +
			 ")";
	/**
	 * Uses the same INT DEFAULT 0 as Create_Table_Data, so rows that existed before the upgrade
	 * read 0, as new rows do. Running it on a table that already has the column fails with a
	 * duplicate column error, so it fits only the upgrade path for older tables.
	 */
	public static final String DATABASE_ALTER_Data_isFavorite = "ALTER TABLE " +
			Table_Data + " ADD COLUMN "+Data_isFavorite+" INT DEFAULT 0";
	public static final String DATABASE_ALTER_Data_chartString = "ALTER TABLE " +
			Table_Data + " ADD COLUMN "+Data_chartString+" TEXT DEFAULT ''";
	/**
	 * FLOAT takes REAL affinity. Existing rows read -1, the same default a fresh table gives.
	 */
	public static final String DATABASE_ALTER_Data_TSS = "ALTER TABLE " +
			Table_Data + " ADD COLUMN "+Data_TSS+" FLOAT DEFAULT -1";
	public static final String DATABASE_ALTER_Data_IF= "ALTER TABLE " +
			Table_Data + " ADD COLUMN "+Data_IF+" FLOAT DEFAULT -1";
	/**
	 * Rows present before the upgrade read 1, the value a fresh insert also gets when it omits
	 * _isShow.
	 */
	public static final String DATABASE_ALTER_Data_isShow = "ALTER TABLE " +
			Table_Data + " ADD COLUMN "+Data_isShow+" INT DEFAULT 1";        
	
	
	//===========================Table_Event=====================================
	public static final int EVENT_TYPE_Route = 0;
	public static final int EVENT_TYPE_Plan = 1;
	
	public static final String Table_Event = "Table_Event";
	public static final String Event_id = "_id";
	public static final String Event_type = "_type";
	public static final String Event_name = "_name";
	public static final String Event_content = "_content";
	public static final String Event_content_id = "_content_id";
	public static final String Event_start_DATETIME = "_start_DATETIME";
	public static final String Event_end_DATETIME = "_end_DATETIME";
	public static final String Event_start_DATETIMEInMillis = "_start_DATETIMEInMillis";
	public static final String Event_end_DATETIMEInMillis = "_end_DATETIMEInMillis";
	public static final String Event_description = "_description";
	public static final String Event_servercode = "_servercode";
	public static final String Event_ownerId = "_ownerId";
	public static final String Event_ownerName = "_ownerName";
	public static final String Event_isJoined = "_isJoined";
	public static final String Event_status = "_status";
	/**
	 * Calendar, Data and Route are unique on an id and type pair, but Event rows are unique on _id
	 * alone, so two event types cannot share an id. _id, _type, _servercode and _ownerId are NOT
	 * NULL with no default, so every insert has to supply them. _content_id is the one column here
	 * declared DEFAULT NULL.
	 */
	public static final String Create_Table_Event = "CREATE TABLE " +"["+ Table_Event+"]"+" (" +
			"["+Event_id+"]" + " TEXT NOT NULL ," +
			"["+Event_type+"]" + " TEXT NOT NULL ," +
			"["+Event_name+"]" + " TEXT DEFAULT ''," +
			"["+Event_content+"]" + " TEXT DEFAULT ''," +
			"["+Event_content_id+"]" + " TEXT DEFAULT NULL," +
			"["+Event_start_DATETIME+"]" + " TEXT DEFAULT ''," +
			"["+Event_end_DATETIME+"]" + " TEXT DEFAULT ''," +
			"["+Event_start_DATETIMEInMillis+"]" + " LONG DEFAULT 0," +
			"["+Event_end_DATETIMEInMillis+"]" + " LONG DEFAULT 0," +
			"["+Event_description+"]" + " TEXT DEFAULT ''," +
			"["+Event_servercode+"]" + " INT NOT NULL," +
			"["+Event_ownerId+"]" + " INT NOT NULL," +
			"["+Event_ownerName+"]" + " TEXT DEFAULT ''," +
			"["+Event_isJoined+"]" + " INT DEFAULT 0," +
			"["+Event_status+"]" + " TEXT DEFAULT 'y'," +
			"["+COMMON_COLUMN_UPDATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"["+COMMON_COLUMN_CREATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"UNIQUE (" +Event_id+")" + ")";
	/**
	 * Existing event rows receive 'y', the same _status default that Create_Table_Event gives new
	 * rows.
	 */
	public static final String DATABASE_ALTER_Event_status = "ALTER TABLE " +
			Table_Event + " ADD COLUMN "+Event_status+" TEXT DEFAULT 'y'";


	//===========================Table_Route=====================================
	public static final String Table_Route = "Table_Route";
	public static final String Route_id = "_id";
	public static final String Route_type = "_type";
	public static final String Route_name = "_name";
	public static final String Route_distance = "_distance";
	public static final String Route_ascent = "_ascent";
	public static final String Route_descent = "_descent";
	public static final String Route_difficulty = "_difficulty";
	public static final String Route_thumbnail = "_thumbnail";
	public static final String Route_filePath = "_filePath";
	public static final String Route_isShow = "_isShow";
	public static final String Route_isFavorite = "_isFavorite";
	public static final String Route_chartString = "_chartString";
	
	/**
	 * Route rows are unique on (_id, _type). _distance, _ascent and _descent are declared DOUBLE,
	 * which takes REAL affinity, and default to 0.
	 */
	public static final String Create_Table_Route = "CREATE TABLE " +"["+ Table_Route+"]"+" (" +
			"["+Route_id+"]" + " TEXT NOT NULL ," +
			"["+Route_type+"]" + " TEXT NOT NULL ," +
			"["+Route_name+"]" + " TEXT DEFAULT ''," +
			"["+Route_distance+"]" + " DOUBLE DEFAULT 0," +
			"["+Route_ascent+"]" + " DOUBLE DEFAULT 0," +
			"["+Route_descent+"]" + " DOUBLE DEFAULT 0," +
			"["+Route_difficulty+"]" + " INT DEFAULT 0," +
			"["+Route_thumbnail+"]" + " TEXT DEFAULT ''," +
			"["+Route_filePath+"]" + " TEXT DEFAULT ''," +
			"["+Route_isShow+"]" + " INT DEFAULT 1," +
			"["+Route_isFavorite+"]" + " INT DEFAULT 0," +
			"["+Route_chartString+"]" + " TEXT DEFAULT ''," +
			"["+COMMON_COLUMN_UPDATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"["+COMMON_COLUMN_CREATE_DATETIME+"]" + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
			"UNIQUE (" +Route_id+","+Route_type+")" +
			 ")";
	
	/**
	 * Gives existing routes the fresh-table default of 0. As with the Data ALTERs, running it
	 * again fails once the column exists.
	 */
	public static final String DATABASE_ALTER_Route_isFavorite = "ALTER TABLE " +
			Table_Route + " ADD COLUMN "+Route_isFavorite+" INT DEFAULT 0";
	public static final String DATABASE_ALTER_Route_chartString = "ALTER TABLE " +
			Table_Route + " ADD COLUMN "+Route_chartString+" TEXT DEFAULT ''";
	
	//===========================Table_Topics=====================================
	public static final String Table_Topics = "Table_Topics";
	public static final String Topic_id = "_id";
	public static final String Topic_workoutDatetime = "_workoutDatetime";
	public static final String Topic_workoutDatetimeInMillis = "_workoutDatetimeInMillis";
	public static final String Topic_week = "_week";
	public static final String Topic_day = "_day";
	public static final String Topic_title = "_title";
	public static final String Topic_level = "_level";
	public static final String Topic_items = "_items";
	public static final String Topic_startTime = "_startTime";
	
	public static final String Topic_endTime = "_endTime";
	public static final String Topic_dataId = "_dataId";
	/**
	 * Topics, Items, Steps and Step declare no UNIQUE clause or primary key, so inserting the same
	 * values twice leaves two rows. Each of them has a TEXT column ending in "Id" (_dataId,
	 * _topicsId, _itemId, _stepsId) with DEFAULT 0. Under TEXT affinity that default is stored as
	 * the text '0', and no foreign key checks the value.
	 */
	public static final String Create_Table_Topics = "CREATE TABLE " +"["+ Table_Topics+"]"+" (" +
			"["+Topic_id+"]" + " INT NOT NULL," +
			"["+Topic_workoutDatetime+"]" + " TEXT DEFAULT ''," +
			"["+Topic_workoutDatetimeInMillis+"]" + " LONG DEFAULT 0," +
			"["+Topic_week+"]" + " INT DEFAULT 0," +
			"["+Topic_day+"]" + " INT DEFAULT 0," +
			"["+Topic_title+"]" + " TEXT DEFAULT ''," +
			"["+Topic_level+"]" + " INT DEFAULT 0," +
			"["+Topic_items+"]" + " TEXT DEFAULT ''," +
			"["+Topic_dataId+"]" + " TEXT DEFAULT 0" +
			 ")";
	
	//===========================Table_Items=====================================
	public static final String Table_Items = "Table_Items";
	public static final String Items_id = "_id";
	public static final String Items_title = "_title";
	public static final String Items_description = "_description";
	public static final String Items_steps = "_steps";
	public static final String Items_goal = "_goal";
	public static final String Items_topicsId = "_topicsId";
	/**
	 * _id and _title are NOT NULL with no default, so every insert has to supply both.
	 */
	public static final String Create_Table_Items = "CREATE TABLE " +"["+ Table_Items+"]"+" (" +
			"["+Items_id+"]" + " INT NOT NULL," +
			"["+Items_title+"]" + " TEXT NOT NULL," +
			"["+Items_description+"]" + " TEXT DEFAULT ''," +
			"["+Items_steps+"]" + " TEXT DEFAULT ''," +
			"["+Items_goal+"]" + " TEXT DEFAULT ''," +
			"["+Items_topicsId+"]" + " TEXT DEFAULT 0" +
			 ")";
	
	//===========================Table_Steps=====================================
	public static final String Table_Steps = "Table_Steps";
	public static final String Steps_id = "_id";
	public static final String Steps_title = "_title";
	public static final String Steps_loop = "_loop";
	public static final String Steps_step = "_step";
	public static final String Steps_break = "_break";
	public static final String Steps_itemId = "_itemId";
	/**
	 * _id sits near the end of the column list. Unlike in Topics and Items it is not required and
	 * defaults to 0, so a row inserted without an id cannot be told apart from one whose id is 0.
	 */
	public static final String Create_Table_Steps = "CREATE TABLE " +"["+ Table_Steps+"]"+" (" +
			"["+Steps_title+"]" + " TEXT DEFAULT ''," +
			"["+Steps_loop+"]" + " INT DEFAULT 0," +
			"["+Steps_step+"]" + " TEXT DEFAULT ''," +
			"["+Steps_break+"]" + " TEXT DEFAULT ''," +
			"["+Steps_id+"]" + " INT DEFAULT 0," +
			"["+Steps_itemId+"]" + " TEXT DEFAULT 0" +
			 ")";
	
	//===========================Table_Step=====================================
	public static final String Table_Step = "Table_Step";
	public static final String Step_id = "_id";
	public static final String Step_title = "_title";
	public static final String Step_duration = "_duration";
	public static final String Step_distance = "_distance";
	public static final String Step_pace = "_pace";
	public static final String Step_ftpMin = "_ftpMin";
	public static final String Step_ftpMax = "_ftpMax";
	public static final String Step_hrmMin = "_hrmMin";
	public static final String Step_hrmMax = "_hrmMax";
	public static final String Step_rpmMin = "_rpmMin";
	public static final String Step_rpmMax = "_rpmMax";
	public static final String Step_spdMin = "_spdMin";
	public static final String Step_spdMax = "_spdMax";
	public static final String Step_gearRatioMin = "_gearRatioMin";
	public static final String Step_gearRatioMax = "_gearRatioMax";
	public static final String Step_range = "_range";
	public static final String Step_stepsId = "_stepsId";
	public static final String Step_ftpConStart = "_ftpConStart";
	public static final String Step_ftpConEnd = "_ftpConEnd";
	
	/**
	 * _title is the only required column. _distance, _spdMin, _spdMax, _ftpConStart and _ftpConEnd
	 * default to -1, and every other INT column defaults to 0.
	 */
	public static final String Create_Table_Step = "CREATE TABLE " +"["+ Table_Step+"]"+" (" +
			"["+Step_title+"]" + " TEXT NOT NULL," +
			"["+Step_duration+"]" + " INT DEFAULT 0," +
			"["+Step_distance+"]" + " INT DEFAULT -1," +
			"["+Step_ftpMin+"]" + " INT DEFAULT 0," +
			"["+Step_ftpMax+"]" + " INT DEFAULT 0," +
			"["+Step_hrmMin+"]" + " INT DEFAULT 0," +
			"["+Step_hrmMax+"]" + " INT DEFAULT 0," +
			"["+Step_rpmMin+"]" + " INT DEFAULT 0," +
			"["+Step_rpmMax+"]" + " INT DEFAULT 0," +
			"["+Step_spdMin+"]" + " INT DEFAULT -1," +
			"["+Step_spdMax+"]" + " INT DEFAULT -1," +
			"["+Step_gearRatioMin+"]" + " INT DEFAULT 0," +
			"["+Step_gearRatioMax+"]" + " INT DEFAULT 0," +
			"["+Step_ftpConStart+"]" + " INT DEFAULT -1," +
			"["+Step_ftpConEnd+"]" + " INT DEFAULT -1," +
			"["+Step_id+"]" + " INT DEFAULT 0," +
			"["+Step_stepsId+"]" + " TEXT DEFAULT 0" +
			 ")";

	
	/**
	 * Existing step rows read -1 in both added columns, which matches Create_Table_Step, so -1
	 * means the same thing in upgraded and fresh tables.
	 */
	public static final String DATABASE_ALTER_Step_ftpConStart = "ALTER TABLE " +
			Table_Step + " ADD COLUMN "+Step_ftpConStart+" INT DEFAULT -1";
	public static final String DATABASE_ALTER_Step_ftpConEnd = "ALTER TABLE " +
			Table_Step + " ADD COLUMN "+Step_ftpConEnd+" INT DEFAULT -1";	
	
	//===========================Table_Party=====================================
	public static final String Table_Party = "Table_Party";
	public static final String Party_id = "_id";
	public static final String Party_name = "_name";
	public static final String Party_loginStatus = "_loginStatus";
	public static final String Party_lastSyncTime = "_lastSyncTime";
	public static final String Party_isAutoUpload = "_isAutoUpload";
	public static final String Party_isGetRoute = "_isGetRoute";
	public static final String Party_isGetCourse = "_isGetCours";
	
	/**
	 * _id is INTEGER PRIMARY KEY AUTOINCREMENT, the only declared primary key in the schema. An
	 * insert may leave it out, and SQLite then assigns a value it never reuses after a deletion.
	 * _name is UNIQUE and NOT NULL, so each name has at most one row.
	 */
	public static final String Create_Table_Party = "CREATE TABLE " +"["+ Table_Party+"]"+" (" +
			"["+Party_id+"]" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"["+Party_name+"]" + " TEXT NOT NULL," +
			"["+Party_loginStatus+"]" + " INT DEFAULT 0," +
			"["+Party_lastSyncTime+"]" + " LONG DEFAULT 0," +
			"["+Party_isAutoUpload+"]" + " INT DEFAULT 0 ," +
			"["+Party_isGetRoute+"]" + " INT DEFAULT 0," +
			"["+Party_isGetCourse+"]" + " INT DEFAULT 0," +
			"UNIQUE (" +Party_name+")" +
			 ")";

	
	//===========================Table_Party_syncLog=====================================
	
	public static final int TRANSMISSION_TYPE_Upload = 0;
	public static final int TRANSMISSION_TYPE_Download = 1;
	
	/**
	 * The sync log's _transmissionType and _status columns both default to 0, which equals
	 * TRANSMISSION_TYPE_Upload and STATUS_Success. A row inserted without those two values
	 * therefore reads as a successful upload.
	 */
	public static final int STATUS_Success = 0;
	public static final int STATUS_Fail = 1;
	
	/**
	 * Text codes, unlike the int type codes elsewhere in this class. A match against them is an
	 * exact string comparison, so 'X' and 'XCN' are different values.
	 */
	public static final String SOURCE_TYPE_EXTERNAL_IMPORT = "EXT";
	public static final String SOURCE_TYPE_EVENT = "EVENT";
	public static final String SOURCE_TYPE_Self = "Self";
	public static final String SOURCE_TYPE_Strava = "S";
	public static final String SOURCE_TYPE_Belleria = "X";
	public static final String SOURCE_TYPE_BelleriaCN = "XCN";
	public static final String SOURCE_TYPE_TrainingPeaks = "TP";
	
	
	public static final String Table_Party_syncLog = "Table_Party_syncLog";
	public static final String Party_syncLog_id = "_id";
	public static final String Party_syncLog_dataType = "_dataType";
	public static final String Party_syncLog_sourceType = "_sourceType";
	public static final String Party_syncLog_transmissionType = "_transmissionType";
	public static final String Party_syncLog_externalId = "_externalId";
	public static final String Party_syncLog_content = "_content";
	public static final String Party_syncLog_syncTime = "_syncTime";
	public static final String Party_syncLog_status = "_status";
	public static final String Party_syncLog_fileName = "_fileName";
	public static final String Party_syncLog_errMsg= "_errMsg";
	
	/**
	 * A sync entry is unique on (_id, _dataType, _sourceType, _transmissionType), so one _id can
	 * be logged once for each combination of data type, source and direction. _status, _syncTime
	 * and _errMsg are outside that key, so recording a later attempt with the same four values has
	 * to update the existing row, because a second insert violates the constraint.
	 */
	public static final String Create_Table_Party_syncLog = "CREATE TABLE " +"["+ Table_Party_syncLog+"]"+" (" +
			"["+Party_syncLog_id+"]" + " TEXT NOT NULL," +
			"["+Party_syncLog_dataType+"]" + " INT DEFAULT 0," +
			"["+Party_syncLog_sourceType+"]" + " TEXT NOT NULL," +
			"["+Party_syncLog_transmissionType+"]" + " INT DEFAULT 0 ," +
			"["+Party_syncLog_externalId+"]" + " TEXT DEFAULT ''," +
			"["+Party_syncLog_content+"]" + " TEXT DEFAULT ''," +
			"["+Party_syncLog_syncTime+"]" + " LONG DEFAULT 0," +
			"["+Party_syncLog_status+"]" + " INT DEFAULT 0," +
			"["+Party_syncLog_fileName+"]" + " TEXT DEFAULT ''," +
			"["+Party_syncLog_errMsg+"]" + " TEXT DEFAULT ''," +
			"UNIQUE (" +Party_syncLog_id+","+Party_syncLog_dataType+","+Party_syncLog_sourceType+","+Party_syncLog_transmissionType+")" +
			 ")";
	
	/**
	 * Two distinct int values: dataEnable is 0 and dataDisable is nonzero, so a stored 0 compares
	 * equal to dataEnable.
	 */
	public static final int dataEnable = 0;
	public static final int dataDisable = 171121;
}
