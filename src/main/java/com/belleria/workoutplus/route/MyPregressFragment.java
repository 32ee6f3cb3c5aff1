/*
 * Supplies a bare ProgressBar spinner as the fragment's whole view, centred at a fixed size inside
 * a FrameLayout container.
 */
package com.belleria.workoutplus.route;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class MyPregressFragment extends Fragment {

    public static final String TAG = MyPregressFragment.class.getSimpleName();

    private static final int SPINNER_WIDTH = 100;
    private static final int SPINNER_HEIGHT = 100;

    public MyPregressFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Built from the container's context, so the fragment must be attached with a non-null
        // container.
        ProgressBar mProgressBar = new ProgressBar(container.getContext());

        // The fixed 100 by 100 size and centring, in pixels, apply only inside a FrameLayout.
        // Elsewhere the parent's default layout params are used.
        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
                    SPINNER_WIDTH,
                    SPINNER_HEIGHT,
                    Gravity.CENTER
            );
            mProgressBar.setLayoutParams(progressBarParams);
        }

        return mProgressBar;
    }
}
