/*
 * Dialog fragment that shows a time picker preset to a calendar's hour and minute, or to the
 * current time when no calendar is given. The chosen time goes to the hosting activity.
 */
package com.belleria.workoutplus.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

    /**
     * Source of the picker's starting hour and minute.
     */
    Calendar c;

    public TimePickerFragment() {
        super();
        c = Calendar.getInstance();
    }

    @SuppressLint("ValidFragment")
    public TimePickerFragment(Calendar calendar) {
        super();
        c = calendar;
    }

    /**
     * The activity must implement TimePickerDialog.OnTimeSetListener, or the cast throws
     * ClassCastException. The 24-hour display follows the device setting.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the calendar's time as the default values for the picker
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener)getActivity(), hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(null);
        return dialog;
    }
}
