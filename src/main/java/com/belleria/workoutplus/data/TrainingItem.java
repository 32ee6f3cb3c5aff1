/*
 * Base for training list rows; getItemType tells title rows from step rows.
 */
package com.belleria.workoutplus.data;

public abstract class TrainingItem {
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_STEP = 1;

    public abstract int getItemType();
}
