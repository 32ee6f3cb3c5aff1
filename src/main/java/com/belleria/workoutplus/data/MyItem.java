/*
 * Wraps one ItemType so a list can pass the tapped entry to an OnMyItemClickListener. The type
 * alone tells the login, import, training and event actions apart.
 */
package com.belleria.workoutplus.data;

public class MyItem {
    public interface OnMyItemClickListener {
        public void onMyItemClicked(MyItem item);
    }

    public enum ItemType {
        Login_Belleria,
        Login_Strava,
        Login_TrainingPeaks,
        Import_Training,
        Import_Route,
        Self_Training,
        Create_Event
    }

    public ItemType mType;

    public MyItem(ItemType type) {
        mType = type;
    }
}
