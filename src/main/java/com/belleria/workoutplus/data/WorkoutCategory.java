/*
 * Describes one browse category of routes, training plans or events and fills it from the local
 * database. A caller builds it with a CategoryType, calls getList to append matching rows to the
 * shared mlist, and uses getTitle for the heading. Each type maps to a fixed selection on
 * DataBaseUtils; some types add a MyItem placeholder row when nothing matched, and My_Route and
 * My_Training are handled by neither method, leaving mlist unchanged and the title empty.
 */
package com.belleria.workoutplus.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.db.DataBaseUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkoutCategory {
    public static enum CategoryType {
        Route_New,
        Route_High_Level,
        Route_Started,
        Route_Belleria,
        Route_Strava,
        Route_Import,

        Training_New,
        Training_High_Level,
        Training_Started,
        Training_Belleria,
        Training_TrainingPeaks,
        Training_Self,
        Training_Import,

        My_Route,
        My_Training,

        Event_MyCreated,
        Event_Joined,
        Event_Unjoined,
        Event_Ended,
        Event_ComimgSoon,
        Event_All,
    }

    /**
     * Set once at construction and read by both getList and getTitle.
     */
    public CategoryType mType;
    /**
     * Raw list mixing MyRoute, Plan, Event and MyItem rows depending on mType; callers must check
     * each element's class before casting.
     */
    public List<Object> mlist = new ArrayList();

    public WorkoutCategory(CategoryType type) {
        mType = type;
    }

    /**
     * Appends rows to mlist without clearing it, so calling twice lists every match twice. limit
     * is passed on to DataBaseUtils as a string, and when it is -1 the empty-result placeholders
     * are skipped.
     */
    public void getList(Context context, int limit) {
        if (mType == CategoryType.Route_New) {
            // _isShow=1 is in every route and plan selection, so hidden rows never appear in any
            // of these categories.
            List<MyRoute> routeList = DataBaseUtils.readMyRoute(context, "_isShow=1", null, String.valueOf(limit));
            mlist.addAll(routeList);
        } else if (mType == CategoryType.Route_High_Level) {
            // Difficulty 3 and above counts as high level, and the Route_Started branch takes
            // values below 3, so the two split all shown routes that have a difficulty.
            List<MyRoute> routeList = DataBaseUtils.readMyRoute(context, "_isShow=1 AND _difficulty>=3", null, String.valueOf(limit));
            mlist.addAll(routeList);
        } else if (mType == CategoryType.Route_Started) {
            List<MyRoute> routeList = DataBaseUtils.readMyRoute(context, "_isShow=1 AND _difficulty<3", null, String.valueOf(limit));
            mlist.addAll(routeList);
        } else if (mType == CategoryType.Route_Belleria) {
            // The type code is bound through selectionArgs rather than spliced into the SQL
            // string.
            List<MyRoute> routeList = DataBaseUtils.readMyRoute(context, "_isShow=1 AND _type=?", new String[]{"X"}, String.valueOf(limit));
            mlist.addAll(routeList);
            // This checks all of mlist, so it only fires when mlist was empty before the call and
            // the query found nothing. Login_Belleria is added when there is no Belleria party row or
            // that party is logged out.
            if (mlist.isEmpty() && limit != -1) {
                PartyData partyData = DataBaseUtils.queryParty_name(context, "Belleria");

                if (partyData == null || !partyData.isLoginStatus())
                    mlist.add(new MyItem(MyItem.ItemType.Login_Belleria));
            }
        } else if (mType == CategoryType.Route_Strava) {
            List<MyRoute> routeList = DataBaseUtils.readMyRoute(context, "_isShow=1 AND _type=?", new String[]{"S"}, String.valueOf(limit));
            mlist.addAll(routeList);

        } else if (mType == CategoryType.Route_Import) {
            List<MyRoute> routeList = DataBaseUtils.readMyRoute(context, "_isShow=1 AND _type=?", new String[]{"EXT"}, String.valueOf(limit));
            mlist.addAll(routeList);
        } else if (mType == CategoryType.Training_New) {
            // Training categories query plans through queryAllData with the same where-clause
            // shape as the route branches.
            List<Plan> trainingList = DataBaseUtils.queryAllData(context, "_isShow=1", null, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Training_High_Level) {
            // Same split as the route branches, on _level: 3 and above here, below 3 in
            // Training_Started.
            List<Plan> trainingList = DataBaseUtils.queryAllData(context, "_isShow=1 AND _level>=3", null, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Training_Started) {
            List<Plan> trainingList = DataBaseUtils.queryAllData(context, "_isShow=1 AND _level<3", null, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Training_Belleria) {
            List<Plan> trainingList = DataBaseUtils.queryAllData(context, "_isShow=1 AND _type=?", new String[]{"X"}, String.valueOf(limit));
            mlist.addAll(trainingList);
            // Same placeholder rule as the route branch with the login placeholder, offering a
            // login row when nothing matched.
            if (mlist.isEmpty() && limit != -1) {
                PartyData partyData = DataBaseUtils.queryParty_name(context, "Belleria");

                if (partyData == null || !partyData.isLoginStatus())
                    mlist.add(new MyItem(MyItem.ItemType.Login_Belleria));

            }
        } else if (mType == CategoryType.Training_TrainingPeaks) {
            List<Plan> trainingList = DataBaseUtils.queryAllData(context, "_isShow=1 AND _type=?", new String[]{"TP"}, String.valueOf(limit));
            mlist.addAll(trainingList);

        } else if (mType == CategoryType.Training_Self) {
            List<Plan> trainingList = DataBaseUtils.queryAllData(context, "_isShow=1 AND _type=?", new String[]{"Self"}, String.valueOf(limit));
            mlist.addAll(trainingList);

            // Without any login check, an empty result adds a Self_Training placeholder row,
            // unless limit is -1.
            if (mlist.isEmpty() && limit != -1)
                mlist.add(new MyItem(MyItem.ItemType.Self_Training));
        } else if (mType == CategoryType.Training_Import) {
            List<Plan> trainingList = DataBaseUtils.queryAllData(context, "_isShow=1 AND _type=?", new String[]{"EXT"}, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Event_MyCreated) {
            // Reads through the application context, not the context argument; a missing user id
            // becomes an empty string, which matches only events whose owner id is empty.
            SharedPreferences settings = MainApplication.mContext.getSharedPreferences("PartyDetail", Context.MODE_PRIVATE);

            // Only events ending after now count as the user's own.
            String selection = "_ownerId=? AND _end_DATETIMEInMillis >?";
            // The order of selectionArgs follows the ? placeholders: the user id first, then the
            // current time in ms as text.
            String[] selectionArgs = new String[]{settings.getString("Belleria_UserId", ""), String.valueOf(System.currentTimeMillis())};
            List<Event> trainingList = DataBaseUtils.queryAllEvent(context, selection, selectionArgs, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Event_Joined) {
            // The Joined and Unjoined branches both require an end after now, so past events show
            // only under Event_Ended.
            String selection = "_isJoined=1 AND _end_DATETIMEInMillis >?";
            String[] selectionArgs = new String[]{String.valueOf(System.currentTimeMillis())};
            List<Event> trainingList = DataBaseUtils.queryAllEvent(context, selection, selectionArgs, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Event_Unjoined) {
            String selection = "_isJoined=0 AND _end_DATETIMEInMillis >?";
            String[] selectionArgs = new String[]{String.valueOf(System.currentTimeMillis())};
            List<Event> trainingList = DataBaseUtils.queryAllEvent(context, selection, selectionArgs, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Event_Ended) {
            // Strictly before now: an event ending in the same millisecond as now matches neither
            // this selection nor the joined or unjoined ones.
            String selection = "_end_DATETIMEInMillis <?";
            String[] selectionArgs = new String[]{String.valueOf(System.currentTimeMillis())};
            List<Event> trainingList = DataBaseUtils.queryAllEvent(context, selection, selectionArgs, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Event_ComimgSoon) {
            // now is taken once so that both bounds come from the same instant.
            long now = System.currentTimeMillis();
            // 3600 * 1000 * 24 is 86,400,000 ms, one day; it fits in an int before being added to
            // the long now.
            long after24Hour = now + 3600 * 1000 * 24;
            // Both bounds are exclusive, so an event starting exactly now is left out; the end
            // time is not checked.
            String selection = "_start_DATETIMEInMillis >? AND _start_DATETIMEInMillis <?";
            String[] selectionArgs = new String[]{String.valueOf(now), String.valueOf(after24Hour)};
            List<Event> trainingList = DataBaseUtils.queryAllEvent(context, selection, selectionArgs, String.valueOf(limit));
            mlist.addAll(trainingList);
        } else if (mType == CategoryType.Event_All) {
            // A null selection and null args ask for every event, capped only by limit.
            List<Event> trainingList = DataBaseUtils.queryAllEvent(context, null, null, String.valueOf(limit));
            mlist.addAll(trainingList);
        }
    }

    public String getTitle(Context context) {
        // Resolves a localized string resource for each type; only Event_All returns fixed text
        // that is not localized.
        return mType == CategoryType.Route_New ? context.getString(R.string.Category_Route_New) :
                mType == CategoryType.Route_High_Level ? context.getString(R.string.Category_Route_High_Level) :
                        mType == CategoryType.Route_Started ? context.getString(R.string.Category_Route_Started) :
                                mType == CategoryType.Route_Belleria ? context.getString(R.string.Category_Route_Belleria) :
                                        mType == CategoryType.Route_Strava ? context.getString(R.string.Category_Route_Strava) :
                                                mType == CategoryType.Route_Import ? context.getString(R.string.Category_Route_Import) :
                                                        mType == CategoryType.Training_New ? context.getString(R.string.Category_Training_New) :
                                                                mType == CategoryType.Training_High_Level ? context.getString(R.string.Category_Training_High_Level) :
                                                                        mType == CategoryType.Training_Started ? context.getString(R.string.Category_Training_Started) :
                                                                                mType == CategoryType.Training_Belleria ? context.getString(R.string.Category_Training_Belleria) :
                                                                                        mType == CategoryType.Training_TrainingPeaks ? context.getString(R.string.Category_Training_TrainingPeaks) :
                                                                                                mType == CategoryType.Training_Self ? context.getString(R.string.Category_Training_Self) :
                                                                                                        mType == CategoryType.Training_Import ? context.getString(R.string.Category_Training_Import) :
                                                                                                                mType == CategoryType.Event_MyCreated ? context.getString(R.string.Category_Event_MyCreated) :
                                                                                                                        mType == CategoryType.Event_Joined ? context.getString(R.string.Category_Event_Joined) :
                                                                                                                                mType == CategoryType.Event_Unjoined ? context.getString(R.string.Category_Event_Unjoined) :
                                                                                                                                        mType == CategoryType.Event_Ended ? context.getString(R.string.Category_Event_Ended) :
                                                                                                                                                mType == CategoryType.Event_ComimgSoon ? context.getString(R.string.Category_Event_ComimgSoon) :
                                                                                                                                                        mType == CategoryType.Event_All ? "All" : "";
    }
}
