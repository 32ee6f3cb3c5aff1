package com.belleria.workoutplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belleria.workoutplus.view.MyAppActivity;

/**
 * Launcher entry. It opens MainActivity and finishes. Whatever the starting intent carries is
 * passed on: the extras (import_uri, import_event, eventid, start_activity) and the data Uri, which
 * MainActivity reads in onCreate or onNewIntent.
 */
public class WelcomeActivity extends MyAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}
