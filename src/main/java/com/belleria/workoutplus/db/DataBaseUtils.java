package com.belleria.workoutplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belleria.workoutplus.common.Loog;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.CalendarItem;
import com.belleria.workoutplus.data.Event;
import com.belleria.workoutplus.data.MyRoute;
import com.belleria.workoutplus.data.PartyData;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.SyncLog;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.Topics;
import com.belleria.workoutplus.device.DeviceUsage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds no instance state apart from the two log tags; all data lives in the database. Changing a
 * table's columns therefore means changing both the cursor reader for that table and its insert
 * and update methods, because each lists its columns by name.
 */
public class DataBaseUtils
{
	/**
	 * Tag used only by the usage-table methods at the end of the class, which log through
	 * android.util.Log instead of Loog.
	 */
	private static final String LOG_TAG = "Tool_DataBaseUtils";

	/**
	 * Tag for the Loog calls elsewhere; getSimpleName gives the bare class name without the
	 * package prefix.
	 */
	public static final String TAG = DataBaseUtils.class.getSimpleName();

	/**
	 * Description:
	 * 查詢資料庫所有資料
	 *
	 */
	public synchronized static List<Plan> queryAllData(Context con, String showCondition, String[] selectionArgs)
	{
		// Delegates with a null limit, which the four-argument overload passes through untouched,
		// so no row cap is asked for.
		return queryAllData(con, showCondition, selectionArgs, null);
	}

	/**
	 * Description:
	 * 查詢資料庫所有資料
	 *
	 */
	public synchronized static List<Plan> queryAllData(Context con, String showCondition, String[] selectionArgs, String limit)
	{
		Loog.d(TAG, "queryAllData");

		List<Plan> programList = new ArrayList<>();

		// A limit of -1 is the caller's way of asking for every row and is turned into an empty
		// string before it reaches queryDB. A null limit passes through unchanged, and any other
		// text, such as 20, is handed on as the row cap.
		if (limit != null && limit.contentEquals("-1"))
		{
			limit = "";
		}

		// A new DataBase wrapper is built on every call from the passed Context. The null check
		// below is the only guard, so when no SQLiteDatabase can be obtained the method returns
		// the empty list instead of throwing.
		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// showCondition and selectionArgs go straight into the WHERE clause, so a null
			// condition reads every row of Table_Data, hidden ones included. Rows come back newest
			// first by the stored _updateDatetimeInMillis value, not by the _updateDatetime text.
			Cursor cursor = db.queryDB("Table_Data", null, showCondition, selectionArgs, "_updateDatetimeInMillis desc", limit);

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					// Each row becomes a fresh Plan with no topic tree loaded; callers that need
					// topics, items and steps must pass the Plan to queryData afterwards.
					programList.add(readDataWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				// The cursor is closed on both the empty and the filled path, so it is released
				// before the list is returned.
				cursor.close();
			}
		}

		return programList;
	}

	/**
	 * Maps the current cursor row to a Plan without moving the cursor. getColumnIndexOrThrow
	 * raises IllegalArgumentException if a listed column is absent, so callers must query with a
	 * null projection or include every column named here. Columns written elsewhere in this class
	 * but not read back include _updateDatetimeInMillis, _startTimeInMillis, _isShow and
	 * _chartString.
	 */
	private synchronized static Plan readDataWithCursor(Cursor cursor)
	{
		Plan program = new Plan();

		program.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		program.setType(cursor.getString(cursor.getColumnIndexOrThrow("_type")));
		program.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("_title")));
		program.setWeek(cursor.getInt(cursor.getColumnIndexOrThrow("_week")));
		program.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("_level")));
		program.setSport(cursor.getString(cursor.getColumnIndexOrThrow("_sport")));
		program.setAccessories(cursor.getString(cursor.getColumnIndexOrThrow("_accessories")));
		program.setDuration(cursor.getString(cursor.getColumnIndexOrThrow("_duration")));
		program.setDistance(cursor.getInt(cursor.getColumnIndexOrThrow("_distance")));
		program.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("_description")));
		program.setImage(cursor.getString(cursor.getColumnIndexOrThrow("_image")));
		program.setCoach(cursor.getString(cursor.getColumnIndexOrThrow("_coach")));
		program.setUpdateDatetime(cursor.getString(cursor.getColumnIndexOrThrow("_updateDatetime")));
		program.setStartTime(cursor.getString(cursor.getColumnIndexOrThrow("_startTime")));
		program.setJsonVersion(cursor.getInt(cursor.getColumnIndexOrThrow("_version")));
		program.setJsonFilePath(cursor.getString(cursor.getColumnIndexOrThrow("_jsonFilePath")));
		program.setTSS(cursor.getFloat(cursor.getColumnIndexOrThrow("_TSS")));
		program.setIF(cursor.getFloat(cursor.getColumnIndexOrThrow("_IF")));
		// _isFavorite is read as an int and passed to setFavorite as such; every writer here
		// stores it as 1 or 0.
		program.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("_isFavorite")));
		return program;
	}

	/**
	 * Description:
	 * 查詢資料庫對於id的資料
	 *
	 */
	public synchronized static List<Plan> queryDataFromId(Context con, long dataId)
	{
		Loog.d(TAG, "queryDataFromId");

		List<Plan> programList = new ArrayList<>();

		// Matches on _id only, ignoring _type; the result is a list so callers can treat it like
		// queryAllData, and it is empty when no row has that id.
		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// The five-argument queryDB form is used here, so no row limit is passed.
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, "_id desc");

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					programList.add(readDataWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return programList;
	}

	/**
	 * Description:
	 * 讀取plan的topics、items、steps及step
	 *
	 */
	public static Plan queryData(Context con, Plan program)
	{
		// === get exist TopicS =====
		program.setTopicsList(DataBaseUtils.queryAllTopics(con, String.valueOf(program.getId())));

		for (int i = 0; i < program.getTopicsList().size(); i++)
		{
			// Items of this topic are stored under a _topicsId made of the topic's _dataId, an
			// underscore and the topic id. Plan 7 with topic 3 gives the key 7_3.
			Topics topic = program.getTopicsList().get(i);

			// === get exist TopicItem =====
			topic.setTopicItemsList(DataBaseUtils.queryAllItems(con, topic.getDataId() + "_" + topic.getId()));

			for (int j = 0; j < topic.getTopicItemsList().size(); j++)
			{
				// Step groups use the item's stored _topicsId plus its own id. With the key above
				// and item 5, the lookup key becomes 7_3_5.
				TopicItems item = topic.getTopicItemsList().get(j);

				// === get exist TopicSteps =====
				item.setTopicStepsList(DataBaseUtils.queryAllSteps(con, item.getTopicsId() + "_" + item.getId()));

				for (int k = 0; k < item.getTopicStepsList().size(); k++)
				{
					// Single steps use the group's _itemId plus the group id, continuing the
					// chain: group 2 of that item is looked up as 7_3_5_2.
					TopicSteps step = item.getTopicStepsList().get(k);

					// === get exist Step =====
					step.setTopicStepList(DataBaseUtils.queryAllStep(con, step.getTopicItemId() + "_" + step.getId()));
				}
			}
		}
		// The same Plan instance is returned after its lists are replaced in place; whatever topic
		// list it held before is overwritten.
		return program;
	}

	/**
	 * Description:
	 * 讀取item的steps及step
	 *
	 */
	public static TopicItems queryTopicItems(Context con, TopicItems item)
	{
		// === get exist TopicSteps =====
		item.setTopicStepsList(DataBaseUtils.queryAllSteps(con, item.getTopicsId() + "_" + item.getId()));

		// Loads only the lower two levels for one item, using the same underscore keys as
		// queryData. The item's getTopicsId must already hold its parent key, as it does for items
		// read through queryAllItems.
		for (int k = 0; k < item.getTopicStepsList().size(); k++)
		{
			TopicSteps step = item.getTopicStepsList().get(k);

			// === get exist Step =====
			step.setTopicStepList(DataBaseUtils.queryAllStep(con, step.getTopicItemId() + "_" + step.getId()));
		}

		// Returns the argument itself, now holding its step groups and their steps.
		return item;
	}

	/**
	 * Description:
	 * 查詢資料庫所有天資料
	 *
	 */
	public synchronized static List<Topics> queryAllTopics(Context con, String dataId)
	{
		Loog.d(TAG, "queryAllTopics");

		List<Topics> topicsList = new ArrayList<>();

		String whereCondition = "_dataId=?";
		// String.valueOf on a String gives back the same text, but a null dataId becomes the
		// four-letter text null, and the query then looks for that literal value.
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Topics come back with the highest _id first; the list is not sorted by week or day.
			Cursor cursor = db.queryDB("Table_Topics", null, whereCondition, selectionArgs, "_id desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					// Rows go through readTopicsWithCursor, which does not fill the item lists of
					// each Topics.
					topicsList.add(readTopicsWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return topicsList;
	}

	/**
	 * Description:
	 * 查詢資料庫所有天資料
	 *
	 */
	public synchronized static List<Topics> queryAllTopics(Context con, String condition, String[] selectionArgs)
	{
		Loog.d(TAG, "queryAllTopics");

		List<Topics> topicsList = new ArrayList<>();

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Same read as the overload above, but the caller supplies the whole WHERE clause and
			// its arguments, so a null condition returns every row of Table_Topics.
			Cursor cursor = db.queryDB("Table_Topics", null, condition, selectionArgs, "_id desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					topicsList.add(readTopicsWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return topicsList;
	}

	/**
	 * Copies one Table_Topics row into a Topics object. _workoutDatetimeInMillis, which
	 * insertTopics writes, is not read back here.
	 */
	private synchronized static Topics readTopicsWithCursor(Cursor cursor)
	{
		Topics topics = new Topics();

		topics.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		topics.setWorkoutDatetime(cursor.getString(cursor.getColumnIndexOrThrow("_workoutDatetime")));
		topics.setWeek(cursor.getInt(cursor.getColumnIndexOrThrow("_week")));
		topics.setDay(cursor.getInt(cursor.getColumnIndexOrThrow("_day")));
		topics.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("_title")));
		topics.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("_level")));
		topics.setDataId(cursor.getString(cursor.getColumnIndexOrThrow("_dataId")));
		return topics;
	}

	/**
	 * Description:
	 * 查詢資料庫所有items資料
	 *
	 */
	public synchronized static List<TopicItems> queryAllItems(Context con, String topicsId)
	{
		Loog.d(TAG, "queryAllItems");

		List<TopicItems> topicItemList = new ArrayList<>();

		// topicsId must be the composite parent key, such as 7_3, not a bare topic id, for any row
		// to match.
		String whereCondition = "_topicsId=?";
		String[] selectionArgs = {String.valueOf(topicsId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Items come back by _id descending.
			Cursor cursor = db.queryDB("Table_Items", null, whereCondition, selectionArgs, "_id desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					topicItemList.add(readTopicItemsWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return topicItemList;
	}

	/**
	 * Description:
	 * 查詢資料庫多個topicsId的items資料
	 *
	 */
	public synchronized static List<TopicItems> queryAllItemsByIds(Context con, String ids)
	{
		Loog.d(TAG, "queryAllItems");

		List<TopicItems> itemList = new ArrayList<>();

		// ids is pasted into the IN list as given, with no selection arguments. The caller must
		// pass a comma-separated list already written as SQL literals; for the text keys used here
		// that means quoted values such as '7_3','7_4'.
		String whereCondition = "_topicsId IN (" + ids + ")";

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// selectionArgs is null because the values are already inside the condition text.
			Cursor cursor = db.queryDB("Table_Items", null, whereCondition, null, "_id desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					itemList.add(readTopicItemsWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return itemList;
	}

	/**
	 * Maps one Table_Items row. Its _topicsId, read into setTopicsId, is the prefix later used to
	 * build the key for this item's step groups.
	 */
	private synchronized static TopicItems readTopicItemsWithCursor(Cursor cursor)
	{
		TopicItems topic = new TopicItems();

		topic.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		topic.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("_title")));
		topic.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("_description")));
		topic.setGoal(cursor.getString(cursor.getColumnIndexOrThrow("_goal")));
		topic.setTopicsId(cursor.getString(cursor.getColumnIndexOrThrow("_topicsId")));
		return topic;
	}

	/**
	 * Description:
	 * 查詢資料庫所有steps資料
	 *
	 */
	public synchronized static List<TopicSteps> queryAllSteps(Context con, String itemId)
	{
		Loog.d(TAG, "queryAllSteps");

		List<TopicSteps> topicItemsList = new ArrayList<>();

		// itemId must be the item's composite key, such as 7_3_5, as built in queryData.
		String whereCondition = "_itemId=?";
		String[] selectionArgs = {String.valueOf(itemId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Steps", null, whereCondition, selectionArgs, "_id desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					topicItemsList.add(readTopicStepsWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		// The DataBase wrapper is closed here, after the cursor has been released.
		db.close();

		return topicItemsList;
	}

	/**
	 * Maps one Table_Steps row. _loop is read as an int, _break as text into setStepsBreak, and
	 * _itemId holds the parent item key.
	 */
	private synchronized static TopicSteps readTopicStepsWithCursor(Cursor cursor)
	{
		TopicSteps steps = new TopicSteps();

		steps.setLoop(cursor.getInt(cursor.getColumnIndexOrThrow("_loop")));
		steps.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("_title")));
		steps.setStepsBreak(cursor.getString(cursor.getColumnIndexOrThrow("_break")));
		steps.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		steps.setTopicItemId(cursor.getString(cursor.getColumnIndexOrThrow("_itemId")));
		return steps;
	}

	/**
	 * Description:
	 * 查詢資料庫所有step資料
	 *
	 */
	public synchronized static List<Step> queryAllStep(Context con, String stepsId)
	{
		Loog.d(TAG, "queryAllStep");

		List<Step> topicStepList = new ArrayList<>();

		// stepsId is the full chain key of the step group, such as 7_3_5_2.
		String whereCondition = "_stepsId=?";
		String[] selectionArgs = {String.valueOf(stepsId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Unlike the other tree levels, single steps are ordered by ascending _id, lowest
			// first.
			Cursor cursor = db.queryDB("Table_Step", null, whereCondition, selectionArgs, "_id");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					topicStepList.add(readTopicWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return topicStepList;
	}

	/**
	 * Maps one Table_Step row into a Step. Every target and range column is read with getInt, _id
	 * as a long and _stepsId as text.
	 */
	private synchronized static Step readTopicWithCursor(Cursor cursor)
	{
		Step step = new Step();

		step.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("_title")));
		step.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("_duration")));
		step.setDistance(cursor.getInt(cursor.getColumnIndexOrThrow("_distance")));
		step.setFtpMin(cursor.getInt(cursor.getColumnIndexOrThrow("_ftpMin")));
		step.setFtpMax(cursor.getInt(cursor.getColumnIndexOrThrow("_ftpMax")));
		step.setHrmMin(cursor.getInt(cursor.getColumnIndexOrThrow("_hrmMin")));
		step.setHrmMax(cursor.getInt(cursor.getColumnIndexOrThrow("_hrmMax")));
		step.setSpdMin(cursor.getInt(cursor.getColumnIndexOrThrow("_spdMin")));
		step.setSpdMax(cursor.getInt(cursor.getColumnIndexOrThrow("_spdMax")));
		step.setRpmMin(cursor.getInt(cursor.getColumnIndexOrThrow("_rpmMin")));
		step.setRpmMax(cursor.getInt(cursor.getColumnIndexOrThrow("_rpmMax")));
		step.setGearRatioMin(cursor.getInt(cursor.getColumnIndexOrThrow("_gearRatioMin")));
		step.setGearRatioMax(cursor.getInt(cursor.getColumnIndexOrThrow("_gearRatioMax")));
		step.setFtpConStart(cursor.getInt(cursor.getColumnIndexOrThrow("_ftpConStart")));
		step.setFtpConEnd(cursor.getInt(cursor.getColumnIndexOrThrow("_ftpConEnd")));
		step.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		step.setStepsId(cursor.getString(cursor.getColumnIndexOrThrow("_stepsId")));
		return step;
	}

	/**
	 * Description:
	 * 查詢dataId是否存在
	 *
	 */
	public synchronized static boolean cheakDataidExist(Context con, long dataId)
	{
		Loog.d(TAG, "cheakDataidExist");
		List<Long> programList = new ArrayList<>();

		// Checks only the _id column and ignores _type, unlike isDataExist.
		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};
		String TAGin = "TAG_DataidExist";

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, "_id desc");

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					// Each matching id is logged under TAGin. The loop visits every row before the
					// method reports true.
					Log.d(TAGin, cursor.getInt(cursor.getColumnIndexOrThrow("_id")) + "");
				}
				while (cursor.moveToNext());
				// The cursor is closed before the early return, since the close below is skipped
				// on this path.
				cursor.close();
				return true;
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Description:
	 * 查詢id和type的資料是否存在
	 *
	 */
	public synchronized static boolean isDataExist(Context con, long dataId, String type)
	{
		// Both _id and _type must match, so the same numeric id stored under another type counts
		// as absent.
		String whereCondition = "_id=? AND _type=?";
		String[] selectionArgs = {dataId + "", type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst())
			{
				Loog.d(TAG, "isDataExist - " + dataId + "(" + type + ")");
				cursor.close();
				return true;
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Description:
	 * 比較資檔是否有新過db
	 *
	 */
	public synchronized static int compareDataNewer(Context con, long dataId, String type, long downloadTime)
	{
		Loog.d(TAG, "compareDataNewer");

		// Returns the stored row's getUpdateDatetimeInMillis() minus downloadTime, held within the
		// int range so that its sign stays: a positive value means the stored row is later.
		// readDataWithCursor sets only the _updateDatetime string, not the _updateDatetimeInMillis
		// column. The value compared is whatever Plan reports when filled that way.
		String whereCondition = "_id=? AND _type=?";
		String[] selectionArgs = {dataId + "", type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst())
			{
				// The full row is mapped only to obtain getUpdateDatetimeInMillis from the
				// resulting Plan.
				Plan program = readDataWithCursor(cursor);
				long difference = program.getUpdateDatetimeInMillis() - downloadTime;
				cursor.close();
				// Clamp example: a difference of 3,000,000,000 ms exceeds Integer.MAX_VALUE and
				// returns 2147483647, while -5000 comes through as -5000. A plain cast of the long
				// would wrap and could flip the sign.
				return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, difference));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		// -1 is returned when no row matches or no database is available; a stored row exactly one
		// millisecond older than downloadTime also produces -1.
		return -1;
	}

	/**
	 * Description:
	 * set data visible is false
	 *
	 */
	public synchronized static Long hideData(Context con, long dataId, String type)
	{
		Loog.d(TAG, "hideData");
		// Starts at -1 and keeps that value when no database is available; otherwise it holds
		// whatever updateDB returns for the update.
		long rowID = -1;

		String whereCondition = "_id=? AND _type=?";
		String[] whereArgs = {"" + dataId, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Only the _isShow flag changes and the row stays in Table_Data. queryAllData still
			// returns it unless the caller's condition filters on _isShow.
			contentValues.put("_isShow", 0);

			rowID = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將檔案插入db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static Long insertData(Context con, Plan program)
	{
		Loog.d(TAG, "insertData");
		long rowID = -1;

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// _id comes from the Plan itself instead of being generated by the database.
			// _jsonFilePath, _startTime and _chartString are not part of the insert; each is
			// written later by its own update method.
			contentValues.put("_id", program.getId());
			contentValues.put("_type", program.getType());
			contentValues.put("_title", program.getTitle());
			contentValues.put("_week", program.getWeek());
			contentValues.put("_level", program.getLevel());
			contentValues.put("_sport", program.getSport());
			contentValues.put("_accessories", program.getAccessories());
			contentValues.put("_duration", program.getDuration());
			contentValues.put("_distance", program.getDistance());
			contentValues.put("_description", program.getDescription());
			contentValues.put("_image", program.getImage());
			contentValues.put("_coach", program.getCoach());
			contentValues.put("_updateDatetime", program.getUpdateDatetime());
			// Both the display text and the millisecond form are stored; queryAllData sorts on the
			// millisecond column.
			contentValues.put("_updateDatetimeInMillis", program.getUpdateDatetimeInMillis());
			contentValues.put("_version", program.getJsonVersion());
			contentValues.put("_TSS", program.getTSS());
			contentValues.put("_IF", program.getIF());
			// The boolean is stored as 1 or 0, which readDataFavorite and readDataWithCursor read
			// back as an int.
			contentValues.put("_isFavorite", program.isFavorite() ? 1 : 0);

			rowID = db.insertDB("Table_Data", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將檔案更新db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static Long updateData(Context con, Plan program)
	{
		Loog.d(TAG, "updateData");
		long rowID = -1;

		String whereCondition = "_id=?";
		// Matches on _id only, while _type is rewritten from the Plan, so the stored type can
		// change through this call.
		String[] whereArgs = {String.valueOf(program.getId())};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// _id and _isFavorite are left out of the update, so the stored favourite flag
			// survives a refresh of the plan's other fields.
			contentValues.put("_type", program.getType());
			contentValues.put("_title", program.getTitle());
			contentValues.put("_week", program.getWeek());
			contentValues.put("_level", program.getLevel());
			contentValues.put("_sport", program.getSport());
			contentValues.put("_accessories", program.getAccessories());
			contentValues.put("_duration", program.getDuration());
			contentValues.put("_distance", program.getDistance());
			contentValues.put("_description", program.getDescription());
			contentValues.put("_image", program.getImage());
			contentValues.put("_coach", program.getCoach());
			contentValues.put("_updateDatetime", program.getUpdateDatetime());
			contentValues.put("_updateDatetimeInMillis", program.getUpdateDatetimeInMillis());
			contentValues.put("_version", program.getJsonVersion());
			contentValues.put("_TSS", program.getTSS());
			contentValues.put("_IF", program.getIF());

			rowID = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			// After the update, the stored favourite flag is read back into the passed Plan so the
			// object matches its row. This runs even when no row matched, and readDataFavorite
			// then yields 0.
			Loog.d(TAG, "   rowID=" + rowID);

			// === 保持Favorite數值 =========
			program.setFavorite(readDataFavorite(con, program.getId()));
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將資料插入db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static Long insertTopics(Context con, Topics topics)
	{
		Loog.d(TAG, "insertTopics");
		long rowID = -1;

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", topics.getId());
			contentValues.put("_workoutDatetime", topics.getWorkoutDatetime());
			// The millisecond form of the workout time is written only here; updateTopics leaves
			// both workout time columns unchanged.
			contentValues.put("_workoutDatetimeInMillis", topics.getWorkoutDatetimeInMillis());
			contentValues.put("_week", topics.getWeek());
			contentValues.put("_day", topics.getDay());
			contentValues.put("_title", topics.getTitle());
			contentValues.put("_level", topics.getLevel());
			// _dataId holds the owning plan's id; queryAllTopics, deletePlan and deleteTopics
			// match on it.
			contentValues.put("_dataId", topics.getDataId());

			rowID = db.insertDB("Table_Topics", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將資料更新db
	 *
	 */
	public synchronized static Long updateTopics(Context con, Topics topics)
	{
		Loog.d(TAG, "updateTopics");
		long rowID = -1;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(topics.getId())};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// The row is found by _id alone and _dataId is rewritten, so this call can reassign a
			// topic to another plan.
			contentValues.put("_week", topics.getWeek());
			contentValues.put("_day", topics.getDay());
			contentValues.put("_title", topics.getTitle());
			contentValues.put("_level", topics.getLevel());
			contentValues.put("_dataId", topics.getDataId());

			rowID = db.updateDB("Table_Topics", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將item資料插入db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static Long insertItems(Context con, TopicItems item)
	{
		Loog.d(TAG, "insertTopicItems");
		long rowID = -1;

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", item.getId());
			contentValues.put("_title", item.getTitle());
			contentValues.put("_description", item.getDescription());
			contentValues.put("_goal", item.getGoal());
			// _topicsId must be the composite parent key, dataId_topicId, for queryAllItems and
			// the delete methods to find this row.
			contentValues.put("_topicsId", item.getTopicsId());

			rowID = db.insertDB("Table_Items", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將item資料更新db
	 *
	 */
	public synchronized static Long updateItems(Context con, TopicItems item)
	{
		Loog.d(TAG, "updateTopicItems");
		long rowID = -1;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(item.getId())};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_title", item.getTitle());
			contentValues.put("_description", item.getDescription());
			contentValues.put("_goal", item.getGoal());
			// Rewriting _topicsId can move the item under another topic key.
			contentValues.put("_topicsId", item.getTopicsId());

			rowID = db.updateDB("Table_Items", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將steps資料插入db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static Long insertSteps(Context con, TopicSteps steps)
	{
		Loog.d(TAG, "insertTopicSteps");
		long rowID = -1;

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_loop", steps.getLoop());
			contentValues.put("_title", steps.getTitle());
			contentValues.put("_break", steps.getStepsBreak());
			// The row's _id is supplied by the caller, not generated by the table.
			contentValues.put("_id", steps.getId());
			// _itemId links the group to its item through the item's composite key, such as 7_3_5.
			contentValues.put("_itemId", steps.getTopicItemId());

			rowID = db.insertDB("Table_Steps", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將steps資料更新db
	 *
	 */
	public synchronized static Long updateSteps(Context con, TopicSteps steps)
	{
		Loog.d(TAG, "updateTopicItems");
		long rowID = -1;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(steps.getId())};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_loop", steps.getLoop());
			contentValues.put("_title", steps.getTitle());
			contentValues.put("_break", steps.getStepsBreak());
			// _id is written again with the same value used in the WHERE clause, so the key itself
			// does not change.
			contentValues.put("_id", steps.getId());
			contentValues.put("_itemId", steps.getTopicItemId());

			rowID = db.updateDB("Table_Steps", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將step資料插入db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static Long insertStep(Context con, Step step)
	{
		Loog.d(TAG, "insertTopic");
		long rowID = -1;

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_title", step.getTitle());
			contentValues.put("_duration", step.getDuration());
			contentValues.put("_distance", step.getDistance());
			contentValues.put("_ftpMin", step.getFtpMin());
			contentValues.put("_ftpMax", step.getFtpMax());
			contentValues.put("_hrmMin", step.getHrmMin());
			contentValues.put("_hrmMax", step.getHrmMax());
			contentValues.put("_spdMin", step.getSpdMin());
			contentValues.put("_spdMax", step.getSpdMax());
			contentValues.put("_rpmMin", step.getRpmMin());
			contentValues.put("_rpmMax", step.getRpmMax());
			contentValues.put("_gearRatioMin", step.getGearRatioMin());
			contentValues.put("_gearRatioMax", step.getGearRatioMax());
			contentValues.put("_ftpConStart", step.getFtpConStart());
			contentValues.put("_ftpConEnd", step.getFtpConEnd());
			contentValues.put("_id", step.getId());
			// _stepsId carries the full chain key, such as 7_3_5_2, that queryAllStep matches on.
			contentValues.put("_stepsId", step.getStepsId());

			rowID = db.insertDB("Table_Step", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將step資料更新db
	 *
	 */
	public synchronized static Long updateStep(Context con, Step step)
	{
		Loog.d(TAG, "updateTopicItems");
		long rowID = -1;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(step.getId())};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_title", step.getTitle());
			contentValues.put("_duration", step.getDuration());
			contentValues.put("_distance", step.getDistance());
			contentValues.put("_ftpMin", step.getFtpMin());
			contentValues.put("_ftpMax", step.getFtpMax());
			contentValues.put("_hrmMin", step.getHrmMin());
			contentValues.put("_hrmMax", step.getHrmMax());
			contentValues.put("_spdMin", step.getSpdMin());
			contentValues.put("_spdMax", step.getSpdMax());
			contentValues.put("_rpmMin", step.getRpmMin());
			contentValues.put("_rpmMax", step.getRpmMax());
			contentValues.put("_gearRatioMin", step.getGearRatioMin());
			contentValues.put("_gearRatioMax", step.getGearRatioMax());
			contentValues.put("_ftpConStart", step.getFtpConStart());
			contentValues.put("_ftpConEnd", step.getFtpConEnd());
			// Every field but _id is rewritten, including the _stepsId link to the parent group.
			contentValues.put("_stepsId", step.getStepsId());

			rowID = db.updateDB("Table_Step", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 修改data內開始時間
	 *
	 */
	public synchronized static int updateDataStartTime(Context con, long dataId, String starTime)
	{
		Loog.d(TAG, "updateDataStartTime - " + starTime);
		// row starts at 0 and stays 0 when no database is available, which also skips the calendar
		// step below.
		int row = 0;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_startTime", starTime);
			// starTime must be in yyyyMMdd form. Utils.stringDateToTime converts it to
			// milliseconds, and both forms are kept on the row.
			contentValues.put("_startTimeInMillis", Utils.stringDateToTime("yyyyMMdd", starTime));

			row = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);

			// The calendar entry is written only when a Table_Data row was actually updated, so an
			// unknown dataId never gets a calendar entry.
			if (row != 0)
			{
				CalendarItem item = new CalendarItem();
				item.id = String.valueOf(dataId);
				// type 1: plan
				item.type = 1;
				// The text is parsed again here; start and end are set to the same millisecond
				// value.
				item.startTime = Utils.stringDateToTime("yyyyMMdd", starTime);
				item.endTime = item.startTime;

				// insertCalendarItem falls back to updateCalendarItem when its insert returns -1,
				// so changing a plan's start date moves its existing type 1 entry.
				insertCalendarItem(con, item);
			}
		}

		return row;
	}

	/**
	 * Description:
	 * 修改data內jsonFilePath
	 *
	 */
	public synchronized static int updateDatajsonFilePath(Context con, long dataId, String jsonFilePath)
	{
		Loog.d(TAG, "updateDatajsonFilePath - " + jsonFilePath);
		int row = 0;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Only _jsonFilePath changes; neither insertData nor updateData writes this column, so
			// this method is its only writer in this class.
			contentValues.put("_jsonFilePath", jsonFilePath);

			row = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 修改data image
	 *
	 */
	public synchronized static int updateDataImage(Context con, long dataId, String image)
	{
		Loog.d(TAG, "updateDataImage - " + image);
		int row = 0;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Overwrites only _image; the other Table_Data fields are untouched.
			contentValues.put("_image", image);

			row = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 修改data TSS & IF
	 *
	 */
	public synchronized static int updateDataTSSIF(Context con, long dataId, float tss, float IF)
	{
		Loog.d(TAG, "updateDataTSSIF");
		int row = 0;
		// Both values are logged before the database check, so they appear even when no database
		// is available.
		Loog.d(TAG, " - TSS=" + tss);
		Loog.d(TAG, " - IF=" + IF);

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// insertData and updateData also write _TSS and _IF; this call changes only those two
			// columns.
			contentValues.put("_TSS", tss);
			contentValues.put("_IF", IF);

			row = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 修改data Level
	 *
	 */
	public synchronized static int updateDataLevel(Context con, long dataId, int level)
	{
		Loog.d(TAG, "updateDataLevel");
		int row = 0;
		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Sets only _level, leaving the title, week and plan tree unchanged.
			contentValues.put("_level", level);

			row = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 修改data Favorite
	 *
	 */
	public synchronized static int updateDataFavorite(Context con, long dataId, boolean isFavorite)
	{
		Loog.d(TAG, "updateDataFavorite");
		int row = 0;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Stored as 1 or 0. updateData leaves this column out of its own update, so the value
			// set here survives later plan refreshes.
			contentValues.put("_isFavorite", isFavorite ? 1 : 0);

			row = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 修改data chartString
	 *
	 */
	public synchronized static int updateDataChartString(Context con, long dataId, String chartString)
	{
		int row = 0;

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// _chartString is written only by this method and read back by readDataChartString.
			contentValues.put("_chartString", chartString);

			row = db.updateDB("Table_Data", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 查詢data chartString
	 *
	 */
	public synchronized static String readDataChartString(Context con, long dataId)
	{
		Loog.d(TAG, "readDataChartString");
		// An empty string is returned when no row matches. When the row exists but the column is
		// null, getString returns null instead.
		String chartString = "";
		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				chartString = cursor.getString(cursor.getColumnIndexOrThrow("_chartString"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return chartString;
	}

	/**
	 * Description:
	 * 查詢資料庫對於dataId資料 get startTime
	 *
	 */
	public synchronized static String readDataStartTime(Context con, long dataId)
	{
		Loog.d(TAG, "readDataStartTime");

		String startTime = "";

		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				// Holds the yyyyMMdd text written by updateDataStartTime; the empty default stays
				// when no row has this id.
				startTime = cursor.getString(cursor.getColumnIndexOrThrow("_startTime"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		Loog.d(TAG, "   startTime=" + startTime);

		return startTime;
	}

	/**
	 * Description:
	 * 查詢資料庫對於dataId資料 get createtime
	 *
	 */
	public synchronized static String readDataReceiveTime(Context con, long dataId)
	{
		Loog.d(TAG, "readDataReceiveTime");
		String receiveTime = "";

		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				// _createtime is read here but written by neither insertData nor updateData.
				receiveTime = cursor.getString(cursor.getColumnIndexOrThrow("_createtime"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		Loog.d(TAG, "   receiveTime=" + receiveTime);

		return receiveTime;
	}

	/**
	 * Description:
	 * 查詢資料庫對於dataId jsonFilePath path
	 *
	 */
	public synchronized static String readDatajsonFilePath(Context con, long dataId)
	{
		Loog.d(TAG, "readDatajsonFilePath");
		String jsonFilePath = "";

		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				// Returns the path stored by updateDatajsonFilePath, or an empty string when no
				// row matches.
				jsonFilePath = cursor.getString(cursor.getColumnIndexOrThrow("_jsonFilePath"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		Loog.d(TAG, "   jsonFilePath=" + jsonFilePath);

		return jsonFilePath;
	}

	/**
	 * Description:
	 * 查詢資料庫對於dataId title
	 *
	 */
	public synchronized static String readDataTitle(Context con, long dataId)
	{
		Loog.d(TAG, "readDataTitle");
		String title = "";

		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				// Only the first matching row is read.
				title = cursor.getString(cursor.getColumnIndexOrThrow("_title"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return title;
	}

	/**
	 * Description:
	 * 查詢資料Favorite
	 *
	 */
	public synchronized static int readDataFavorite(Context con, long dataId)
	{
		Loog.d(TAG, "readDataFavorite");
		// Defaults to 0, so a missing plan reads as not favourite.
		int favorite = 0;

		String whereCondition = "_id=?";
		String[] selectionArgs = {String.valueOf(dataId)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Data", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				favorite = cursor.getInt(cursor.getColumnIndexOrThrow("_isFavorite"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return favorite;
	}

	/**
	 * Description:
	 * 刪除data
	 *
	 */
	public synchronized static int deletePlan(Context con, Plan program)
	{
		Loog.d(TAG, "deletePlan");
		int rows = -1;
		// A null Plan returns -1 at once without touching the database.
		if (program == null)
		{
			return rows;
		}

		String whereCondition = "_id=?";
		String[] whereArgs = {String.valueOf(program.getId())};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// The Table_Data row is deleted first; child rows are removed afterwards, and only if
			// deleteDB did not report -1.
			rows = db.deleteDB("Table_Data", whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + rows);

			// Zero deleted rows still pass this check, so child tables are cleaned even when the
			// plan row was already gone.
			if (rows != -1)
			{
				// Topics are deleted by _dataId straight from the table, but the lower levels are
				// deleted by walking the Plan's in-memory lists. The Plan must already hold its
				// tree, as queryData builds it, and any child missing from those lists stays in
				// the database.
				int subRows = db.deleteDB("Table_Topics", "_dataId=?", new String[]{String.valueOf(program.getId())});

				Loog.d(TAG, "   rows_deletTopics=" + subRows);

				// == 刪除Items ============
				for (Topics topic : program.getTopicsList())
				{
					// Same composite keys as queryData: plan 7 with topic 3 deletes the items
					// stored under 7_3.
					subRows = db.deleteDB("Table_Items", "_topicsId=?", new String[]{String.valueOf(topic.getDataId() + "_" + topic.getId())});

					Loog.d(TAG, "   rows_deletItems=" + subRows);


					// == 刪除Steps ============
					for (TopicItems item : topic.getTopicItemsList())
					{
						// Step groups of item 5 under that topic are matched by _itemId 7_3_5.
						subRows = db.deleteDB("Table_Steps", "_itemId=?", new String[]{String.valueOf(item.getTopicsId() + "_" + item.getId())});

						Loog.d(TAG, "   rows_deletSteps=" + subRows);

						for (TopicSteps steps : item.getTopicStepsList())
						{
							// Single steps of group 2 are matched by _stepsId 7_3_5_2.
							subRows = db.deleteDB("Table_Step", "_stepsId=?", new String[]{String.valueOf(steps.getTopicItemId() + "_" + steps.getId())});

							Loog.d(TAG, "   rows_deletStep=" + subRows);
						}
					}
				}
			}
		}
		// Returns the Table_Data deletion count, not the child counts, or -1 for a null Plan or a
		// missing database.
		return rows;
	}

	/**
	 * Description:
	 * 刪除data的topics、items、steps及step
	 *
	 */
	public synchronized static int deleteTopics(Context con, Plan program)
	{
		Loog.d(TAG, "deletePlan");
		int rows = -1;
		if (program == null)
		{
			return rows;
		}

		// Unlike deletePlan, the Table_Data row is kept, and children are removed whatever the
		// topic count turns out to be.
		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// == 刪除Topics ============
			rows = db.deleteDB("Table_Topics", "_dataId=?", new String[]{String.valueOf(program.getId())});

			Loog.d(TAG, "   rows_deletTopics=" + rows);

			// == 刪除Items ============
			for (Topics topic : program.getTopicsList())
			{
				// As in deletePlan, items, step groups and steps are found through the Plan's
				// in-memory lists using the underscore keys, so the tree has to be loaded with
				// queryData first.
				int subRows = db.deleteDB("Table_Items", "_topicsId=?", new String[]{String.valueOf(topic.getDataId() + "_" + topic.getId())});

				Loog.d(TAG, "   rows_deletItems=" + subRows);

				// == 刪除Steps ============
				for (TopicItems item : topic.getTopicItemsList())
				{
					subRows = db.deleteDB("Table_Steps", "_itemId=?", new String[]{String.valueOf(item.getTopicsId() + "_" + item.getId())});

					Loog.d(TAG, "   rows_deletSteps=" + subRows);

					for (TopicSteps steps : item.getTopicStepsList())
					{
						subRows = db.deleteDB("Table_Step", "_stepsId=?", new String[]{String.valueOf(steps.getTopicItemId() + "_" + steps.getId())});

						Loog.d(TAG, "   rows_deletStep=" + subRows);
					}
				}
			}
		}
		// The result is the number of Table_Topics rows deleted, or -1 for a null Plan or a
		// missing database; child deletion counts are only logged.
		return rows;
	}

	/**
	 * Description:
	 * 查詢所有資料庫的Party
	 *
	 */
	public synchronized static List<PartyData> queryAllParty(Context con)
	{
		Loog.d(TAG, "queryAllParty");

		List<PartyData> partyDataList = new ArrayList<>();

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// No condition is given, so every party row comes back, ordered by _name ascending.
			Cursor cursor = db.queryDB("Table_Party", null, null, null, "_name asc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					partyDataList.add(readPartyWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return partyDataList;
	}

	/**
	 * Description:
	 * 依名稱查詢Party
	 *
	 */
	public synchronized static PartyData queryParty_name(Context con, String name)
	{
		Loog.d(TAG, "queryParty_name");
		PartyData partyData = null;

		String whereCondition = "_name=?";
		String[] selectionArgs = {name};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Rows with that name come back by _id descending.
			Cursor cursor = db.queryDB("Table_Party", null, whereCondition, selectionArgs, "_id desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					// partyData is overwritten on each row, so the value left is the last row
					// read, which under _id desc is the lowest id. Names stored with ids 9 and 4
					// return the row with id 4.
					partyData = readPartyWithCursor(cursor);
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// null when no row has that name or no database is available.
		return partyData;
	}

	private synchronized static PartyData readPartyWithCursor(Cursor cursor)
	{
		PartyData partyData = new PartyData();

		// _id is read as an int here, while the plan tables read theirs as a long.
		partyData.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		partyData.setPartyName(cursor.getString(cursor.getColumnIndexOrThrow("_name")));
		partyData.setLastSyncTime(cursor.getLong(cursor.getColumnIndexOrThrow("_lastSyncTime")));
		// Each flag column counts as true for any value above zero, matching the 1 or 0 written by
		// insertParty and updateParty.
		partyData.setLoginStatus(cursor.getInt(cursor.getColumnIndexOrThrow("_loginStatus")) > 0);
		partyData.setAutoUpload(cursor.getInt(cursor.getColumnIndexOrThrow("_isAutoUpload")) > 0);
		partyData.setGetRoute(cursor.getInt(cursor.getColumnIndexOrThrow("_isGetRoute")) > 0);
		// The column is named _isGetCours in this reader and in both writers.
		partyData.setGetCourse(cursor.getInt(cursor.getColumnIndexOrThrow("_isGetCours")) > 0);

		return partyData;
	}

	/**
	 * Description:
	 * 將PartyData 資料插入db
	 *
	 */
	public synchronized static void insertParty(Context con, PartyData partyData)
	{
		Loog.d(TAG, "insertParty");

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// _id is not supplied, so the row id comes from the table. The insertDB result is only
			// logged, and the method returns nothing.
			contentValues.put("_name", partyData.getPartyName());
			contentValues.put("_lastSyncTime", partyData.getLastSyncTime());
			contentValues.put("_loginStatus", partyData.isLoginStatus() ? 1 : 0);
			contentValues.put("_isAutoUpload", partyData.isAutoUpload() ? 1 : 0);
			contentValues.put("_isGetRoute", partyData.isGetRoute() ? 1 : 0);
			contentValues.put("_isGetCours", partyData.isGetCourse() ? 1 : 0);

			long rowID = db.insertDB("Table_Party", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);
		}
	}

	/**
	 * Description:
	 * 將PartyData 資料更新db
	 *
	 */
	public synchronized static int updateParty(Context con, PartyData partyData)
	{
		Loog.d(TAG, "updateParty");
		int rows = 0;

		String whereCondition = "_id=?";
		// The row is found by the PartyData's id, so the object needs the id of an existing row,
		// as set by readPartyWithCursor.
		String[] whereArgs = {String.valueOf(partyData.getId())};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_name", partyData.getPartyName());
			contentValues.put("_lastSyncTime", partyData.getLastSyncTime());
			contentValues.put("_loginStatus", partyData.isLoginStatus() ? 1 : 0);
			contentValues.put("_isAutoUpload", partyData.isAutoUpload() ? 1 : 0);
			contentValues.put("_isGetRoute", partyData.isGetRoute() ? 1 : 0);
			contentValues.put("_isGetCours", partyData.isGetCourse() ? 1 : 0);

			rows = db.updateDB("Table_Party", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + rows);
		}

		return rows;
	}

	/**
	 * Description:
	 * 將MyRoute 資料插入db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static long insertRoute(Context con, MyRoute route)
	{
		Loog.d(TAG, "insertRoute");
		long rowID = -1;

		// A null route returns -1 without opening the database.
		if (route == null)
		{
			return rowID;
		}

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// _isShow is not part of the insert; hideRoute is the only method here that writes it.
			contentValues.put("_id", route.getId());
			contentValues.put("_type", route.getType());
			contentValues.put("_name", route.getName());
			contentValues.put("_distance", route.getDistance());
			contentValues.put("_ascent", route.getAscent());
			contentValues.put("_descent", route.getDescent());
			contentValues.put("_difficulty", route.getDifficulty());
			contentValues.put("_thumbnail", route.getThumbnail());
			contentValues.put("_filePath", route.getFilePath());
			contentValues.put("_updatetime", route.getDatetimeUpdate());
			contentValues.put("_createtime", route.getDatetimeCreate());
			contentValues.put("_isFavorite", route.isFavorite() ? 1 : 0);

			rowID = db.insertDB("Table_Route", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);
		}
		return rowID;
	}

	/**
	 * Description:
	 * 查詢檔案是否存在db
	 *
	 */
	public synchronized static boolean isRouteExist(Context con, String id, String type)
	{
		// Routes are keyed by the pair of _id and _type, both passed as text.
		String whereCondition = "_id=? AND _type=?";
		String[] selectionArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Route", null, whereCondition, selectionArgs, null);

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst())
			{
				Loog.d(TAG, "isRouteExist - " + id + "(" + type + ")");
				cursor.close();
				return true;
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Description:
	 * set route visible is false
	 *
	 */
	public synchronized static Long hideRoute(Context con, String id, String type)
	{
		Loog.d(TAG, "hideRoute");
		long rowID = -1;

		String whereCondition = "_id=? AND _type=?";
		String[] whereArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// The route row stays in place; only _isShow drops to 0, which keeps it out of
			// readMyRoute(Context).
			contentValues.put("_isShow", 0);

			rowID = db.updateDB("Table_Route", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rowID=" + rowID);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 修改route Favorite
	 *
	 */
	public synchronized static int updateRouteFavorite(Context con, String id, String type, boolean isFavorite)
	{
		Loog.d(TAG, "updateRouteFavorite");
		int row = 0;

		String whereCondition = "_id=? AND _type=?";
		String[] whereArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Stored as 1 or 0 and read back as an int by readMyRouteItem.
			contentValues.put("_isFavorite", isFavorite ? 1 : 0);

			row = db.updateDB("Table_Route", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 修改route chartString
	 *
	 */
	public synchronized static int updateRouteChartString(Context con, String id, String type, String chartString)
	{
		Loog.d(TAG, "updateRouteChartString");
		int row = 0;

		String whereCondition = "_id=? AND _type=?";
		String[] whereArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Updates only the chart text of the route matched by id and type.
			contentValues.put("_chartString", chartString);

			row = db.updateDB("Table_Route", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}

	/**
	 * Description:
	 * 查詢route chartString
	 *
	 */
	public synchronized static String readRouteChartString(Context con, String id, String type)
	{
		Loog.d(TAG, "readRouteChartString");
		String chartString = "";

		String whereCondition = "_id=? AND _type=?";
		String[] selectionArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Route", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				// An empty string is returned when no route matches; getString gives null if the
				// row holds no chart text.
				chartString = cursor.getString(cursor.getColumnIndexOrThrow("_chartString"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return chartString;
	}

	/**
	 * Description:
	 * 查詢route名稱
	 *
	 */
	public synchronized static String readRouteName(Context con, String id, String type)
	{
		Loog.d(TAG, "readRouteName");
		String name = "";

		String whereCondition = "_id=? AND _type=?";
		String[] selectionArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Route", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				// Returns the route's _name, or an empty string when none matches.
				name = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return name;
	}

	/**
	 * Description:
	 * 修改route thumbnail
	 *
	 */
	public synchronized static int updateRouteThumbnail(Context con, String id, String type, String thumbnail)
	{
		Loog.d(TAG, "updateRouteThumbnail");
		int row = 0;

		String whereCondition = "_id=? AND _type=?";
		String[] whereArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Only the _thumbnail column changes.
			contentValues.put("_thumbnail", thumbnail);

			row = db.updateDB("Table_Route", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + row);
		}

		return row;
	}


	/**
	 * Description:
	 * 查詢是否存在db
	 *
	 */
	public synchronized static boolean isSyncLogExist(Context con, SyncLog syncLog)
	{
		Loog.d(TAG, " -isSyncLogExist");

		// A sync log is identified by four columns together; the two numeric fields are turned
		// into text to serve as selection arguments.
		String whereCondition = "_id=? AND _dataType=? AND _sourceType=? AND _transmissionType=?";
		String[] selectionArgs = {syncLog.id, syncLog.dataType + "", syncLog.sourceType, syncLog.transmissionType + ""};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, selectionArgs, null);

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst())
			{
				Loog.d(TAG, "   Exist (" + syncLog.id + "," + syncLog.dataType + "," + syncLog.sourceType + "," + syncLog.transmissionType + ")");
				cursor.close();
				return true;
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Description:
	 * 將資檔插入db，若已存在則更新
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static Long insertSyncLog(Context con, SyncLog syncLog)
	{
		Loog.d(TAG, "insertSyncLog");
		long rowID = -1;

		// This is a check followed by a write. Because this method and isSyncLogExist are both
		// static synchronized on the class, no other synchronized method here can run between the
		// check and the insert; the nested call re-enters the same lock, which Java allows.
		if (!isSyncLogExist(con, syncLog))
		{
			DataBase db = new DataBase(con);

			if (db.getSQLiteDatabase() != null)
			{
				ContentValues contentValues = new ContentValues();
				// All ten columns are written when the log is first inserted.
				contentValues.put("_id", syncLog.id);
				contentValues.put("_dataType", syncLog.dataType);
				contentValues.put("_sourceType", syncLog.sourceType);
				contentValues.put("_transmissionType", syncLog.transmissionType);
				contentValues.put("_externalId", syncLog.externalId);
				contentValues.put("_content", syncLog.content);
				contentValues.put("_syncTime", syncLog.syncTime);
				contentValues.put("_status", syncLog.status);
				contentValues.put("_fileName", syncLog.fileName);
				contentValues.put("_errMsg", syncLog.errMsg);

				rowID = db.insertDB("Table_Party_syncLog", contentValues);

				Loog.d(TAG, "  insertSyncLog rowID=" + rowID);
			}
		}
		else
		{
			// An existing log gets only its external id, sync time, status and error text
			// refreshed; _content and _fileName keep their first values.
			rowID = updateSyncLog(con, syncLog);
		}
		return rowID;
	}

	/**
	 * Description:
	 * 將syncLog更新db
	 *
	 */
	public synchronized static Long updateSyncLog(Context con, SyncLog syncLog)
	{
		Loog.d(TAG, " -updateSyncLog");

		long rowID = -1;

		// Matches the same four-column key as isSyncLogExist.
		String whereCondition = "_id=? AND _dataType=? AND _sourceType=? AND _transmissionType=?";
		String[] whereArgs = {syncLog.id, syncLog.dataType + "", syncLog.sourceType, syncLog.transmissionType + ""};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// _content and _fileName are not touched by the update.
			contentValues.put("_externalId", syncLog.externalId);
			contentValues.put("_syncTime", syncLog.syncTime);
			contentValues.put("_status", syncLog.status);
			contentValues.put("_errMsg", syncLog.errMsg);

			rowID = db.updateDB("Table_Party_syncLog", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "  updateSyncLog rowID=" + rowID);
		}
		return rowID;
	}

	/**
	 * Description:
	 * 查詢所有資料庫syncLog logs
	 *
	 */
	public synchronized static List<SyncLog> querySyncLog(Context con, String sourceType, String limit)
	{
		Loog.d(TAG, "querySyncLog");

		List<SyncLog> syncLogList = new ArrayList<>();

		String whereCondition = "_sourceType=?";
		String[] selectionArgs = {sourceType};

		// limit must not be null here, since contentEquals is called on it directly; values other
		// than -1, such as 50, are passed on as the row cap.
		if (limit.contentEquals("-1"))
		{
			// show all logs
			limit = "";
		}

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// === _syncTime desc 反排日期 =========
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, selectionArgs, "_syncTime desc", limit);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					syncLogList.add(readSyncLogWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return syncLogList;
	}

	/**
	 * Description:
	 * 查詢所有資料庫syncLog logs
	 *
	 */
	public synchronized static List<SyncLog> querySyncLog(Context con, String[] sourceType, String limit)
	{
		Loog.d(TAG, "querySyncLog");

		List<SyncLog> syncLogList = new ArrayList<>();

		// A null array yields an empty list without any query.
		if (sourceType == null)
		{
			return syncLogList;
		}

		int length = sourceType.length;

		String whereCondition = "";

		// Builds one placeholder per source type, joined by OR: {A, B} becomes _sourceType=? OR
		// _sourceType=?, and the array itself then serves as the selection arguments. An empty
		// array leaves the condition as an empty string.
		for (int i = 0; i < length; i++)
		{
			whereCondition += "_sourceType=?";

			if (i != length - 1)
			{
				whereCondition += " OR ";
			}
		}

		// As in the single-type overload, limit must not be null.
		if (limit.contentEquals("-1"))
		{
			// show all logs
			limit = "";
		}

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// === _syncTime desc 反排日期 =========
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, sourceType, "_syncTime desc", limit);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					syncLogList.add(readSyncLogWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return syncLogList;
	}

	/**
	 * Description:
	 * 查詢所有資料庫syncLog logs
	 *
	 */
	public synchronized static List<SyncLog> querySyncLog(Context con, String externalId, int dataType, String sourceType)
	{
		Loog.d(TAG, " -querySyncLog");

		List<SyncLog> syncLogList = new ArrayList<>();

		// The externalId argument is matched against the _id column, not _externalId, together
		// with data type and source type. Transmission type is not filtered, so logs of any
		// transmission type match.
		String whereCondition = "_id=? AND _dataType=? AND _sourceType=?";
		String[] selectionArgs = {externalId, dataType + "", sourceType};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// === _syncTime desc 反排日期 =========
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, selectionArgs, "_syncTime desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					syncLogList.add(readSyncLogWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return syncLogList;
	}

	/**
	 * Description:
	 * 查詢所有下載archivesLog
	 *
	 */
	public synchronized static List<SyncLog> queryDownedRecordSyncLog(Context con, String datetime)
	{
		Loog.d(TAG, " -queryDownedRecordSyncLog");

		List<SyncLog> syncLogList = new ArrayList<>();

		String whereCondition = "_externalId=? AND _dataType=? AND _sourceType=? AND _transmissionType=?";
		// Fixed filters: _dataType 0, _sourceType X and _transmissionType 1, with datetime
		// compared against _externalId.
		String[] selectionArgs = {datetime, 0 + "", "X", 1 + ""};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// === _syncTime desc 反排日期 =========
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, selectionArgs, "_syncTime desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					syncLogList.add(readSyncLogWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return syncLogList;
	}

	/**
	 * Description:
	 * 查詢所有上傳archivesLog
	 *
	 */
	public synchronized static List<SyncLog> queryUploadedRecordSyncLog(Context con, String datetime)
	{
		Loog.d(TAG, " -queryUploadedRecordSyncLog");

		List<SyncLog> syncLogList = new ArrayList<>();

		String whereCondition = "_externalId=? AND _dataType=? AND _sourceType=? AND _transmissionType=?";
		// Same filter as queryDownedRecordSyncLog except that _transmissionType is 0.
		String[] selectionArgs = {datetime, 0 + "", "X", 0 + ""};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// === _syncTime desc 反排日期 =========
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, selectionArgs, "_syncTime desc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					syncLogList.add(readSyncLogWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return syncLogList;
	}

	/**
	 * Reads the ten columns in the order the SyncLog constructor takes them; changing that
	 * constructor's parameter order means changing the call below.
	 */
	private synchronized static SyncLog readSyncLogWithCursor(Cursor cursor)
	{
		String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		int dataType = cursor.getInt(cursor.getColumnIndexOrThrow("_dataType"));
		String sourceType = cursor.getString(cursor.getColumnIndexOrThrow("_sourceType"));
		int transmissionType = cursor.getInt(cursor.getColumnIndexOrThrow("_transmissionType"));
		String externalId = cursor.getString(cursor.getColumnIndexOrThrow("_externalId"));
		String content = cursor.getString(cursor.getColumnIndexOrThrow("_content"));
		long syncTime = cursor.getLong(cursor.getColumnIndexOrThrow("_syncTime"));
		int status = cursor.getInt(cursor.getColumnIndexOrThrow("_status"));
		String fileName = cursor.getString(cursor.getColumnIndexOrThrow("_fileName"));
		String errMsg = cursor.getString(cursor.getColumnIndexOrThrow("_errMsg"));

		return new SyncLog(id, dataType, sourceType, transmissionType, externalId, content, syncTime, status, fileName, errMsg);
	}

	/**
	 * Description:
	 * 刪除sourceType的所有syncLog
	 *
	 */
	public synchronized static int deleteSyncLog(Context con, String sourceType)
	{
		Loog.d(TAG, "deleteSyncLog");

		List<SyncLog> uploadLogList = new ArrayList<>();

		String whereCondition = "_sourceType=?";
		String[] whereArgs = {sourceType};

		int rows = 0;
		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Deletes every log of that source type, whatever its data or transmission type, and
			// returns the deleted row count, or 0 when no database is available.
			rows = db.deleteDB("Table_Party_syncLog", whereCondition, whereArgs);
		}

		return rows;
	}

	/**
	 * Description:
	 * 查詢所有資料庫已上傳資料
	 *
	 */
	public synchronized static HashSet<String> queryUploadedRecordId(Context con, String sourceType)
	{
		Loog.d(TAG, "queryUploadedRecordId");

		HashSet<String> externalIdHashSet = new HashSet<>();

		// === 0 ：record =========
		// === 0 ：upload =========
		// x : source =========
		String whereCondition = "_dataType=? AND _sourceType=? AND _transmissionType=?";
		String[] whereArgs = {0 + "", sourceType, 0 + ""};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, whereArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					// The set collects the _id column of each matching row; repeated ids collapse
					// into one entry.
					externalIdHashSet.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return externalIdHashSet;
	}


	/**
	 * Description:
	 * 查詢所有資料庫已上傳workout id
	 *
	 */
	public synchronized static HashSet<String> queryUploadedWorkoutId(Context con, String sourceType)
	{
		Loog.d(TAG, "queryUploadedWorkoutId");

		HashSet<String> externalIdHashSet = new HashSet<>();

		// === 1 ：workout =========
		// === 0 ：upload =========
		// x : source =========
		String whereCondition = "_dataType=? AND _sourceType=? AND _transmissionType=?";
		// Same query as queryUploadedRecordId, but with _dataType 1.
		String[] whereArgs = {1 + "", sourceType, 0 + ""};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Party_syncLog", null, whereCondition, whereArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					externalIdHashSet.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return externalIdHashSet;
	}

	/**
	 * Description:
	 * 讀取所有顯示中的route
	 *
	 */
	public synchronized static List<MyRoute> readMyRoute(Context con)
	{
		String showCondition = "_isShow=1";
		// The cast selects the (Context, String, String[]) overload; a bare null would be
		// ambiguous with readMyRoute(Context, String, String), the id and type lookup.
		return readMyRoute(con, showCondition, (String[]) null);
	}

	/**
	 * Description:
	 * 讀取所有route
	 *
	 */
	public synchronized static List<MyRoute> readMyRoute(Context con, String showCondition, String[] selectionArgs)
	{
		// A null limit means no row cap is passed on.
		return readMyRoute(con, showCondition, selectionArgs, null);
	}

	/**
	 * Description:
	 * 讀取所有route
	 *
	 */
	public synchronized static List<MyRoute> readMyRoute(Context con, String showCondition, String[] selectionArgs, String limit)
	{
		Loog.d(TAG, "readMyRoute");

		List<MyRoute> routeList = new ArrayList<>();

		if (limit != null && limit.contentEquals("-1"))
		{
			// Same -1 convention as queryAllData: -1 becomes an empty limit, and null passes
			// through.
			limit = "";
		}
		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Routes come back by _createtime descending. With a null condition every route is
			// returned, hidden ones included.
			Cursor cursor = db.queryDB("Table_Route", null, showCondition, selectionArgs, "_createtime desc", limit);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					routeList.add(readMyRouteItem(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return routeList;
	}

	/**
	 * Description:
	 * read route
	 *
	 */
	public synchronized static MyRoute readMyRoute(Context con, String id, String type)
	{
		Loog.d(TAG, "readMyRoute - " + type + "/" + id);
		MyRoute myRoute = null;

		String whereCondition = "_id=? AND _type=?";
		String[] selectionArgs = {id, type};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Returns the first route matching both id and type, or null.
			Cursor cursor = db.queryDB("Table_Route", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				myRoute = readMyRouteItem(cursor);
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return myRoute;
	}

	/**
	 * Description:
	 * read route
	 *
	 */
	public synchronized static MyRoute readMyRoute(Context con, String id)
	{
		Loog.d(TAG, "readMyRoute - " + id);
		MyRoute myRoute = null;

		String whereCondition = "_id=?";
		String[] selectionArgs = {id};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Matches on _id alone, so when the same id exists under several types, the first row
			// the cursor returns is used.
			Cursor cursor = db.queryDB("Table_Route", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				myRoute = readMyRouteItem(cursor);
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return myRoute;
	}

	/**
	 * Maps the current Table_Route row without moving the cursor; _chartString and _isShow are not
	 * read.
	 */
	public synchronized static MyRoute readMyRouteItem(Cursor cursor)
	{
		Loog.d(TAG, "readMyRouteItem");

		String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		String type = cursor.getString(cursor.getColumnIndexOrThrow("_type"));
		String name = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
		// Distance, ascent and descent are read as doubles, and difficulty as an int.
		double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("_distance"));
		double ascent = cursor.getDouble(cursor.getColumnIndexOrThrow("_ascent"));
		double descent = cursor.getDouble(cursor.getColumnIndexOrThrow("_descent"));
		int difficulty = cursor.getInt(cursor.getColumnIndexOrThrow("_difficulty"));
		String thumbnail = cursor.getString(cursor.getColumnIndexOrThrow("_thumbnail"));
		String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_filePath"));
		String updatetime = cursor.getString(cursor.getColumnIndexOrThrow("_updatetime"));
		String createtime = cursor.getString(cursor.getColumnIndexOrThrow("_createtime"));

		MyRoute myRoute = new MyRoute();

		myRoute.setId(id);
		myRoute.setType(type);
		myRoute.setName(name);
		myRoute.setDistance(distance);
		myRoute.setAscent(ascent);
		myRoute.setDescent(descent);
		myRoute.setDifficulty(difficulty);
		myRoute.setThumbnail(thumbnail);
		myRoute.setFilePath(filePath);
		myRoute.setDatetimeUpdate(updatetime);
		myRoute.setDatetimeCreate(createtime);
		myRoute.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("_isFavorite")));
		return myRoute;
	}

	/**
	 * Description:
	 * query program Calendar
	 *
	 */
	public synchronized static List<CalendarItem> queryCalendarItem(Context con, String showCondition, String[] selectionArgs)
	{
		Loog.d(TAG, "queryCalendarItem");

		List<CalendarItem> calendarList = new ArrayList<>();

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// === sort by startTime =========
			Cursor cursor = db.queryDB("Table_Calendar", null, showCondition, selectionArgs, "_startTime asc");

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				// Entries come back ordered by start time ascending; a null showCondition returns
				// every entry.
				do
				{
					calendarList.add(readCalendarItemWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return calendarList;
	}

	/**
	 * Maps one Table_Calendar row. _type is 1 for plan entries and 2 for event entries, as written
	 * by updateDataStartTime and updateEventCalendar.
	 */
	public synchronized static CalendarItem readCalendarItemWithCursor(Cursor cursor)
	{
		Loog.d(TAG, "readCalendarItem");

		CalendarItem calendarItem = new CalendarItem();

		calendarItem.type = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
		calendarItem.id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		calendarItem.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("_startTime"));
		calendarItem.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("_endTime"));

		return calendarItem;
	}

	/**
	 * Description:
	 * 將日曆資料插入db，若插入失敗則直接更新日期
	 * Exception:
	 * rowID = -1 插入失敗
	 *
	 */
	public synchronized static Long insertCalendarItem(Context con, CalendarItem calendarItem)
	{
		Loog.d(TAG, "insertCalendarItem");
		long rowID = -1;

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_type", calendarItem.type);
			contentValues.put("_id", calendarItem.id);
			contentValues.put("_startTime", calendarItem.startTime);
			contentValues.put("_endTime", calendarItem.endTime);

			// Worked case: when a plan moves to a new start date, this runs again with type 1 and
			// the same id. If insertDB returns -1, the fallback below rewrites _startTime and
			// _endTime of the entry with that id and type.
			rowID = db.insertDB("Table_Calendar", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);

			// == 若重複，則更新即可 =======
			if (rowID == -1)
			{
				updateCalendarItem(con, calendarItem);
			}
		}

		// The return stays -1 after the fallback update, so -1 here does not mean that nothing was
		// stored.
		return rowID;
	}

	/**
	 * Description:
	 * 依id和type刪除日曆資料
	 *
	 */
	public synchronized static int deleteCalendarItem(Context con, CalendarItem calendarItem)
	{
		Loog.d(TAG, "deleteCalendarItem");
		int rows = -1;
		// A null item returns -1 without any query.
		if (calendarItem == null)
		{
			return rows;
		}

		String whereCondition = "_id=? AND _type=?";
		// The type is matched as text, so event entries are matched with 2.
		String[] whereArgs = {calendarItem.id, String.valueOf(calendarItem.type)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			rows = db.deleteDB("Table_Calendar", whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + rows);
		}
		return rows;
	}

	/**
	 * Description:
	 * 查詢日曆資料是否存在
	 *
	 */
	public synchronized static boolean isCalendarItemExist(Context con, CalendarItem calendarItem)
	{
		String whereCondition = "_id=? AND _type=?";
		// Existence is decided by the id and type pair only; times are not compared.
		String[] selectionArgs = {calendarItem.id, String.valueOf(calendarItem.type)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Calendar", null, whereCondition, selectionArgs, null);

			// === get exist DATA =====
			if (cursor != null && cursor.moveToFirst())
			{
				Loog.d(TAG, "isCalendarItemExist - " + calendarItem.id + "(" + calendarItem.type + ")");
				cursor.close();
				return true;
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Description:
	 * 將日曆資料更新db
	 *
	 */
	public synchronized static int updateCalendarItem(Context con, CalendarItem calendarItem)
	{
		Loog.d(TAG, "updateCalendarItem");
		int rows = 0;

		String whereCondition = "_id=? AND _type=?";
		String[] whereArgs = {calendarItem.id, String.valueOf(calendarItem.type)};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			// Only start and end times change; id and type form the lookup key.
			contentValues.put("_startTime", calendarItem.startTime);
			contentValues.put("_endTime", calendarItem.endTime);

			rows = db.updateDB("Table_Calendar", contentValues, whereCondition, whereArgs);

			Loog.d(TAG, "   rows=" + rows);
		}

		return rows;
	}

	/**
	 * Description:
	 * 將Event資料插入db
	 * Exception:
	 * rowID = -1 檔案異常
	 *
	 */
	public synchronized static long insertEvent(Context con, Event event)
	{
		Loog.d(TAG, "insertEvent");
		long rowID = -1;

		// A null event returns -1 without opening the database.
		if (event == null)
			return rowID;

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", event.getId());
			// Type and status are stored by enum name, which readEventWithCursor turns back with
			// valueOf, so renaming an enum constant makes rows stored under the old name throw
			// IllegalArgumentException on read.
			contentValues.put("_type", event.getType().name());
			contentValues.put("_name", event.getName());
			contentValues.put("_content", event.getContent());
			contentValues.put("_content_id", event.getContent_id());
			contentValues.put("_start_DATETIME", event.getStart_DATETIME());
			contentValues.put("_end_DATETIME", event.getEnd_DATETIME());
			// Both the datetime strings and their millisecond forms are stored; only the
			// millisecond forms feed the calendar entry.
			contentValues.put("_start_DATETIMEInMillis", event.getStart_DATETIMEInMillis());
			contentValues.put("_end_DATETIMEInMillis", event.getEnd_DATETIMEInMillis());
			contentValues.put("_description", event.getDescription());
			contentValues.put("_servercode", event.getServerCode());
			contentValues.put("_ownerId", event.getOwnerId());
			contentValues.put("_ownerName", event.getOwnerName());
			contentValues.put("_isJoined", event.getIsJoind() ? 1 : 0);
			contentValues.put("_status", event.getStatus().name());

			rowID = db.insertDB("Table_Event", contentValues);

			Loog.d(TAG, "   rowID=" + rowID);

			// The calendar is synced from the passed object, not the stored row, and this runs
			// whether or not the insert succeeded. A joined event gets a type 2 entry, and for an
			// unjoined one any such entry is deleted.
			updateEventCalendar(con, event);
		}

		return rowID;
	}

	/**
	 * Description:
	 * 將Event joined狀態更新db
	 *
	 */
	public synchronized static int updateEventJoined(Context con, String id, boolean joined)
	{
		Loog.d(TAG, "updateEventJoined");
		int rows = 0;

		String whereCondition = "_id=?";
		String[] whereArgs = {id};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_isJoined", joined ? 1 : 0);

			rows = db.updateDB("Table_Event", contentValues, whereCondition, whereArgs);

			// The event is re-read after the update so updateEventCalendar sees the new joined
			// flag. For an unknown id, readEvent returns null and the calendar step returns -1
			// without changes.
			updateEventCalendar(con, readEvent(con, id));

			Loog.d(TAG, "   rows=" + rows);
		}

		return rows;
	}

	/**
	 * Description:
	 * 將Event資料更新db
	 *
	 */
	public synchronized static int updateEventStatus(Context con, String id, Event.EventStatus status)
	{
		Loog.d(TAG, "updateEventStatus");
		int rows = 0;

		String whereCondition = "_id=?";
		String[] whereArgs = {id};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_status", status.name());

			rows = db.updateDB("Table_Event", contentValues, whereCondition, whereArgs);

			// A status change also triggers a calendar resync from the stored row, though only the
			// joined flag decides whether an entry is kept.
			updateEventCalendar(con, readEvent(con, id));

			Loog.d(TAG, "   rows=" + rows);
		}
		return rows;
	}

	/**
	 * Description:
	 * 查詢所有資料
	 *
	 */
	public synchronized static List<Event> queryAllEvent(Context con, String showCondition, String[] selectionArgs)
	{
		// Delegates with no limit.
		return queryAllEvent(con, showCondition, selectionArgs, null);
	}

	/**
	 * Description:
	 * 查詢所有資料
	 *
	 */
	public synchronized static List<Event> queryAllEvent(Context con, String showCondition, String[] selectionArgs, String limit)
	{
		Loog.d(TAG, "queryAllEvent");

		List<Event> eventList = new ArrayList<>();
		// Same -1 convention as queryAllData.
		if (limit != null && limit.contentEquals("-1"))
		{
			limit = "";
		}

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			// Events are ordered by _createtime descending, a column that insertEvent does not
			// write.
			Cursor cursor = db.queryDB("Table_Event", null, showCondition, selectionArgs, "_createtime desc", limit);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
			{
				do
				{
					eventList.add(readEventWithCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return eventList;
	}

	/**
	 * Description:
	 * read event
	 *
	 */
	public synchronized static Event readEvent(Context con, String id)
	{
		Loog.d(TAG, "readEvent - " + id);

		// null when no event has that id or no database is available.
		Event event = null;

		String whereCondition = "_id=?";
		String[] selectionArgs = {id};

		DataBase db = new DataBase(con);

		if (db.getSQLiteDatabase() != null)
		{
			Cursor cursor = db.queryDB("Table_Event", null, whereCondition, selectionArgs, null);

			// === get exist data =====
			if (cursor != null && cursor.moveToFirst())
			{
				event = readEventWithCursor(cursor);
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return event;
	}

	/**
	 * Builds the Event from its id and type, then fills the rest. EventType.valueOf and
	 * EventStatus.valueOf throw IllegalArgumentException for text that names no constant, and
	 * NullPointerException for a null column.
	 */
	private synchronized static Event readEventWithCursor(Cursor cursor)
	{
		String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		String type = cursor.getString(cursor.getColumnIndexOrThrow("_type"));
		Event event = new Event(id, Event.EventType.valueOf(type));
		event.setName(cursor.getString(cursor.getColumnIndexOrThrow("_name")));
		event.setContent(cursor.getString(cursor.getColumnIndexOrThrow("_content")));
		event.setContent_id(cursor.getString(cursor.getColumnIndexOrThrow("_content_id")));
		event.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("_description")));
		event.setServerCode(cursor.getInt(cursor.getColumnIndexOrThrow("_servercode")));
		// Only the datetime strings are set; the _start_DATETIMEInMillis and _end_DATETIMEInMillis
		// columns are not read here.
		event.setStart_DATETIME(cursor.getString(cursor.getColumnIndexOrThrow("_start_DATETIME")));
		event.setEnd_DATETIME(cursor.getString(cursor.getColumnIndexOrThrow("_end_DATETIME")));
		event.setOwnerId(cursor.getInt(cursor.getColumnIndexOrThrow("_ownerId")));
		event.setOwnerName(cursor.getString(cursor.getColumnIndexOrThrow("_ownerName")));
		event.setEventStatus(Event.EventStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("_status"))));

		// Any non-zero _isJoined value counts as joined.
		if (cursor.getInt(cursor.getColumnIndexOrThrow(("_isJoined"))) == 0)
		{
			event.setIsJoind(false);
		}
		else
		{
			event.setIsJoind(true);
		}
		return event;
	}

	/**
	 * Description:
	 * 依join狀態更新日曆資料
	 *
	 */
	public synchronized static long updateEventCalendar(Context con, Event event)
	{
		// A null event, such as readEvent returns for an unknown id, gives -1.
		if (event == null)
			return -1;

		if (event.getIsJoind())
		{
			CalendarItem calendarItem = new CalendarItem();
			calendarItem.id = event.getId();
			// type 2: event
			calendarItem.type = 2;
			// Start and end come from the event's millisecond getters.
			calendarItem.startTime = event.getStart_DATETIMEInMillis();
			calendarItem.endTime = event.getEnd_DATETIMEInMillis();
			// Returns the insertCalendarItem result, which is -1 also when its fallback update
			// ran.
			return insertCalendarItem(con, calendarItem);
		}
		else
		{
			CalendarItem calendarItem = new CalendarItem();
			calendarItem.id = event.getId();
			calendarItem.type = 2;
			// Only id and type are needed for the delete; the int row count is widened to long on
			// return.
			return deleteCalendarItem(con, calendarItem);
		}
	}

	/**
	 * Inserts usage time to Usage table.
	 *
	 * @param context Context of the executing environment.
	 * @param sn      Device SN in {@link String}.
	 * @param time    Usage time in {@link Long}.
	 * @return {@code true} if the usage time was successfully saved, {@code false} if an error happens.
	 */
	public synchronized static boolean insertUsage(Context context, String sn, long time)
	{
		// Unlike the methods above, the usage methods call SQLiteDatabase directly and catch every
		// Exception, logging it and returning the default value instead of throwing.
		boolean isSuccess = false;

		try
		{
			DataBase dataBase = new DataBase(context);
			SQLiteDatabase database = dataBase.getSQLiteDatabase();

			if (database != null)
			{
				ContentValues contentValues = new ContentValues();
				contentValues.put("_sn", sn);
				contentValues.put("_time", time);

				// SQLiteDatabase.insert returns the new row id, or -1 on error, so any
				// non-negative id counts as success.
				long rowsId = database.insert("Table_Usage", null, contentValues);
				if (rowsId >= 0)
				{
					isSuccess = true;
				}
			}
			else
			{
				Log.e(LOG_TAG, "[insertUsage]Unable to get the SQLiteDatabase.");
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "[insertUsage]Exception: " + e.toString());
		}

		Log.d(LOG_TAG, "[insertUsage]Success: " + isSuccess);
		return isSuccess;
	}

	/**
	 * Queries all usage time from the Usage table.
	 *
	 * @param context Context of the executing environment.
	 * @return {@link ArrayList} of saved usage information. The element in the ArrayList is an array, and its type is {@link Object}[].
	 * The indices and types of the array will be<br>
	 * os[0]: {@link String}<br>
	 * os[1]: {@link Long}
	 */
	public synchronized static ArrayList<Object[]> queryAllUsage(Context context)
	{
		ArrayList<Object[]> resultList = new ArrayList<>();

		try
		{
			DataBase dataBase = new DataBase(context);
			SQLiteDatabase database = dataBase.getSQLiteDatabase();

			if (database != null)
			{
				// Only _sn and _time are fetched, oldest time first.
				Cursor cursor = database.query("Table_Usage", new String[]{"_sn", "_time"}, null, null, null, null, "_time ASC");
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							String sn = cursor.getString(cursor.getColumnIndexOrThrow("_sn"));
							long time = cursor.getLong(cursor.getColumnIndexOrThrow("_time"));

							// Each element holds the serial as a String and the time autoboxed to
							// a Long, in that order. An exception partway through keeps the rows
							// added so far.
							Object[] info = new Object[2];
							info[0] = sn;
							info[1] = time;

							resultList.add(info);
						}
						while (cursor.moveToNext());
					}
					else
					{
						Log.i(LOG_TAG, "[queryAllUsage]Cursor is empty.");
					}
					// The cursor is closed on both the empty and the filled path.
					cursor.close();
				}
				else
				{
					Log.w(LOG_TAG, "[queryAllUsage]Cursor is null.");
				}
			}
			else
			{
				Log.e(LOG_TAG, "[queryAllUsage]Unable to get the SQLiteDatabase.");
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "[queryAllUsage]Exception: " + e.toString());
		}

		Log.d(LOG_TAG, "[queryAllUsage]Usage list size: " + resultList.size());
		return resultList;
	}

	/**
	 * Gets last saved usage time from Usage table by querying the database with SN.
	 *
	 * @param context Context of the executing environment.
	 * @param sn      Device SN in {@link String}.
	 * @return Last usage time of the device. If no matched usage info found in database, return 0.
	 */
	public synchronized static long getLastUsageBySN(Context context, String sn)
	{
		// 0 is returned when the serial has no rows, the database is unavailable or an exception
		// occurs.
		long lastTime = 0;

		try
		{
			DataBase dataBase = new DataBase(context);
			SQLiteDatabase database = dataBase.getSQLiteDatabase();

			if (database != null)
			{
				// Sorting by _time descending makes the first row the latest time for this serial;
				// only that row is read.
				Cursor cursor = database.query("Table_Usage", new String[]{"_time"}, "_sn=?", new String[]{sn}, null, null, "_time DESC");
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						lastTime = cursor.getLong(cursor.getColumnIndexOrThrow("_time"));
					}
					else
					{
						Log.i(LOG_TAG, "[getLastUsageBySN]Cursor is empty.");
					}
					cursor.close();
				}
				else
				{
					Log.w(LOG_TAG, "[getLastUsageBySN]Cursor is null.");
				}
			}
			else
			{
				Log.e(LOG_TAG, "[getLastUsageBySN]Unable to get the SQLiteDatabase.");
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "[getLastUsageBySN]Exception: " + e.toString());
		}

		Log.d(LOG_TAG, "[getLastUsageBySN]SN: " + sn + ", time: " + DeviceUsage.LongToISO8601String(lastTime));
		return lastTime;
	}

	/**
	 * Deletes usage time that are given time or before given time in Usage table.
	 *
	 * @param context Context of the executing environment.
	 * @param time    Usage time upper limit in {@link Long}.
	 * @return Return how many results have been deleted.
	 */
	public synchronized static int deleteUsage(Context context, long time)
	{
		// 0 is returned when no database is available or the delete throws.
		int rowsDeleted = 0;

		try
		{
			DataBase dataBase = new DataBase(context);
			SQLiteDatabase database = dataBase.getSQLiteDatabase();

			if (database != null)
			{
				// The bound is inclusive: with time 1000, rows at 999 and 1000 are deleted and a
				// row at 1001 stays.
				rowsDeleted = database.delete("Table_Usage", "_time<=?", new String[]{String.valueOf(time)});
			}
			else
			{
				Log.e(LOG_TAG, "[deleteUsage]Unable to get the SQLiteDatabase.");
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "[deleteUsage]Exception: " + e.toString());
		}

		Log.d(LOG_TAG, "[deleteUsage]Rows deleted: " + rowsDeleted);
		return rowsDeleted;
	}
}
