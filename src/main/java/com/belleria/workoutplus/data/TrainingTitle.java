/*
 * A heading row with display text and a loop count, both fixed by the constructor; its item type
 * is always TYPE_TITLE.
 */
package com.belleria.workoutplus.data;

public class TrainingTitle extends TrainingItem {
    private CharSequence mTitle;
    private int mLoop = 1;

    public TrainingTitle(CharSequence title, int loop) {
        mTitle = title;
        mLoop = loop;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public int getLoop() {
        return mLoop;
    }

    @Override
    public int getItemType() {
        return TYPE_TITLE;
    }
}
