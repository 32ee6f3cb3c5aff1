/*
 * Shows a single-choice list of seventeen named tyre sizes plus a custom row, with the row
 * matching the stored circumference checked. A table row is saved at once. The custom row opens a
 * number dialog: values from 1000 to 3000 mm are saved, while anything else, or cancel, only
 * rebuilds the list. Every save closes the activity.
 */
package com.belleria.workoutplus.device;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;

/**
 * Picks the trainer wheel circumference (mm) from common tyre sizes or as a custom value and
 * stores it with DeviceSharedPreferences, which also hands it to the connected trainer.
 */
public class WheelSizeActivity extends MyAppActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "Tool_WheelSizeActivity";

    /**
     * SIZE_NAMES and SIZE_MM are parallel arrays: index i names and sizes the same row, so both
     * must keep the same length and order.
     */
    private static final String[] SIZE_NAMES = {
            "700x23C", "700x25C", "700x28C", "700x32C", "700x35C", "700x38C", "700x40C", "700x44C",
            "26x1.5", "26x1.75", "26x1.95", "26x2.1", "26x2.125", "27x1-1/4", "27.5x2.1", "29x2.1", "29x2.2"};
    private static final int[] SIZE_MM = {
            2096, 2105, 2136, 2155, 2168, 2180, 2200, 2235,
            2010, 2023, 2050, 2068, 2070, 2161, 2148, 2288, 2298};

    private ListView mListView;
    private int mWheelSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wheel_size);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mListView = findViewById(R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        setTitle(R.string.MyDevice_Title_Trainer_WheelSize);
        updateUI();
    }

    @Override
    public void setTitle(int titleId) {
        // Overridden so titles land in the toolbar's own TextView; the toolbar's built-in title is
        // cleared in onCreate.
        TextView tvTitle = findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The last row is the custom entry; it shows the stored value when that is not in the table.
     */
    private void updateUI() {
        mWheelSize = DeviceSharedPreferences.readTrainerWheelSize(this);
        // A missing or non-positive stored value falls back to the default, so the list and the
        // dialog start from a usable size.
        if (mWheelSize <= 0) {
            mWheelSize = DeviceConstant.DEFAULT_TRAINER_WHEEL_SIZE;
        }

        ArrayList<String> items = new ArrayList<>();
        // checked starts at the custom row's index (the table length, 17) and takes the first
        // table row with the same size. E.g. a stored 2105 checks row 1 (700x25C), while a stored
        // 2222 stays at 17.
        int checked = SIZE_MM.length;
        for (int i = 0; i < SIZE_MM.length; i++) {
            items.add(SIZE_NAMES[i] + "  " + SIZE_MM[i] + " mm");
            // The second condition keeps the first match should two rows share a size.
            if (SIZE_MM[i] == mWheelSize && checked == SIZE_MM.length) {
                checked = i;
            }
        }
        // The number is shown on the custom row only when no table row matches, so a size never
        // appears twice.
        if (checked == SIZE_MM.length) {
            items.add(getString(R.string.wheel_size_custom) + "  " + mWheelSize + " mm");
        } else {
            items.add(getString(R.string.wheel_size_custom));
        }

        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items));
        // Set after the adapter, since the index refers to the adapter's rows.
        mListView.setItemChecked(checked, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the table length map straight into SIZE_MM; the single extra position is
        // the custom row.
        if (position < SIZE_MM.length) {
            saveWheelSize(SIZE_MM[position]);
        } else {
            showCustomDialog();
        }
    }

    private void showCustomDialog() {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(String.valueOf(mWheelSize));
        // The cursor goes after the prefilled current size so it can be edited right away.
        editText.setSelection(editText.getText().length());

        new AlertDialog.Builder(this)
                .setTitle(R.string.wheel_size_custom_title)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty or non-numeric text leaves 0, which the range check rejects.
                        int value = 0;
                        try {
                            value = Integer.parseInt(editText.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Log.d(TAG, "not a number");
                        }
                        // E.g. 2222 is saved, while 999, 3001 or 0 are not.
                        if (value >= 1000 && value <= 3000) {
                            saveWheelSize(value);
                        } else {
                            // Rebuilding restores the check to the stored size's row, because the
                            // single-choice list already moved it to the tapped custom row.
                            updateUI();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel likewise puts the check back on the stored size's row.
                        updateUI();
                    }
                })
                .show();
    }

    /**
     * Every accepted size, from the table or the dialog, is written and then the screen closes.
     */
    private void saveWheelSize(int mm) {
        Log.d(TAG, "[saveWheelSize]" + mm);
        DeviceSharedPreferences.writeTrainerWheelSize(this, mm);
        finish();
    }
}
