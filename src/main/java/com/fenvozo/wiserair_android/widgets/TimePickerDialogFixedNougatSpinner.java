package com.fenvozo.wiserair_android.widgets;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * A TimePickerDialog that always shows the spinner (wheel) picker, whatever the platform's
 * default dialog mode. The Holo dialog theme styles its TimePicker in spinner mode, so the
 * platform's picker keeps its internal hour and minute wheels, which subclasses look up by id.
 */
public class TimePickerDialogFixedNougatSpinner extends TimePickerDialog {

    public TimePickerDialogFixedNougatSpinner(Context context, OnTimeSetListener listener,
                                              int hourOfDay, int minute, boolean is24HourView) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, listener, hourOfDay,
                minute, is24HourView);
    }
}
