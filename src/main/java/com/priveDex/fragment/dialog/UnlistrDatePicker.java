/*
 * Date picker dialog whose title always shows the chosen date as MM/dd/yyyy, set in the
 * constructor and refreshed on each onDateChanged through a shared Calendar. On Honeycomb and
 * later it hides the calendar view by calling setCalendarViewShown(false) through reflection,
 * ignoring any failure.
 */
package com.priveDex.fragment.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.DatePicker;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UnlistrDatePicker extends DatePickerDialog implements
		DatePicker.OnDateChangedListener {

	Calendar mCalendar;
	SimpleDateFormat mFormat;
	Date mSelectedDate;

	public UnlistrDatePicker(Context context, int theme,
			OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		mCalendar = Calendar.getInstance();
		mFormat = new SimpleDateFormat("MM/dd/yyyy");
		mSelectedDate = new Date();
		setCancelable(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method m = getDatePicker().getClass().getMethod(
						"setCalendarViewShown", boolean.class);
				m.invoke(getDatePicker(), false);
			} catch (Exception e) {
			}
		}
		setDialogTitle(year, monthOfYear, dayOfMonth);
	}

	void setDialogTitle(int year, int month, int day) {
		// Skips the update if this runs before the constructor has assigned mCalendar.
		if (mCalendar != null) {
			// The month is zero-based as Calendar expects, so month 0 shows as "01".
			mCalendar.set(year, month, day);
			setTitle(mFormat.format(mCalendar.getTime()));
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		setDialogTitle(year, monthOfYear, dayOfMonth);
	}
}
