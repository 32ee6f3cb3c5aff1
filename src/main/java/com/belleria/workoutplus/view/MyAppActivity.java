package com.belleria.workoutplus.view;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. TAG is the simple name of the running subclass, so a subclass
 * that declares no TAG of its own still logs under its own name.
 */
public class MyAppActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();
}
