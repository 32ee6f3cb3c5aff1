/*
 * Callback that receives a boolean scroll state from a list.
 */
package com.belleria.workoutplus.ride;

public interface OnScrollListListener {
    public void onScrollList(boolean isScroll);

}
