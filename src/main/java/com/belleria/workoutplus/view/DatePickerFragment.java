package com.belleria.workoutplus.view;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * The activity that shows this fragment must implement DatePickerDialog.OnDateSetListener,
 * otherwise the cast fails.
 */
public class DatePickerFragment extends DialogFragment {

    Calendar c;

    /**
     * When the system recreates the fragment it uses this constructor, so the picker then starts
     * at the current date.
     */
    public DatePickerFragment() {
        super();
        c = Calendar.getInstance();
    }

    @SuppressLint("ValidFragment")
    public DatePickerFragment(Calendar calendar) {
        super();
        c = calendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the calendar's date as the default values for the picker
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
        dialog.setTitle(null);
        return dialog;
    }
}
