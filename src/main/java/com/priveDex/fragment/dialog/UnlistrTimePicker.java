/*
 * Time picker dialog whose title shows the chosen time in 12-hour form with an AM/PM marker,
 * whatever is24Format is; in an English locale hours 14 and minutes 5 give "02:05 PM". The title
 * is set in the constructor and refreshed on each onTimeChanged.
 */
package com.priveDex.fragment.dialog;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UnlistrTimePicker extends TimePickerDialog implements
		TimePicker.OnTimeChangedListener {

	SimpleDateFormat mFormat;
	Date mSelectedDate;
	Calendar mCalendar;

	public UnlistrTimePicker(Activity act, OnTimeSetListener setListener,
			int hours, int minutes, boolean is24Format) {
		super(act, setListener, hours, minutes, is24Format);
		mFormat = new SimpleDateFormat("hh:mm aa");
		mSelectedDate = new Date();
		mCalendar = Calendar.getInstance();
		setDialogTitle(hours, minutes);
		setCancelable(true);
	}

	void setDialogTitle(int hours, int minutes) {
		// The date part is fixed, so only the hour and minute affect the title.
		mCalendar.set(0, 0, 0, hours, minutes, 0);
		setTitle(mFormat.format(mCalendar.getTime()));
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int hours, int minutes) {
		super.onTimeChanged(timePicker, hours, minutes);
		setDialogTitle(hours, minutes);
	}
}
