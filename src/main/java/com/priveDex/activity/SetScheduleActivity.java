/*
 * Lets the user set when the selected account is scanned automatically, and registers that
 * schedule with AlarmManager. The schedule date is kept in two forms: mCalendar holds the picked
 * date and time, and the account stores it as a DATE_FORMAT string. Each picker listener updates
 * both forms. Edits stay in memory on the account object until saveSchedule persists the account
 * through Settings. It then calls manageAccountTimer, which cancels and re-arms the account's
 * ScannerService alarm. List rows are string resource ids, and clicks dispatch on the id rather
 * than on the row position.
 */
package com.priveDex.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.R;
import com.priveDex.ScannerService;
import com.priveDex.adapter.SetScheduleAdapter;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.fragment.dialog.UnlistrDatePicker;
import com.priveDex.fragment.dialog.UnlistrTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SetScheduleActivity extends SideMenuActivity
{
    /**
     * Format of the account's stored schedule date. Parsing and formatting across this activity
     * both use it, so changing it breaks reading dates saved earlier.
     */
    public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm";
    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once and the activity reuses it,
     * so its initial values come from selectedDate at first show.
     */
    static final int TIME_DIALOG_ID = 256;
    static final int DATE_DIALOG_ID = 256 * 2;
    static final int NOTIFICATION_ID=1024;

    /**
     * Seeds the pickers' initial values. Only setScheduleTime updates it after construction, so
     * later picks change mCalendar but not this.
     */
    private Date selectedDate = new Date();
    private SetScheduleAdapter mAdapter;
    /**
     * Row keys for the settings list, in display order. Each is a string resource id that the
     * click handler switches on.
     */
    private List<Integer> mItems;
    private ListView mList;
    private TextView mTitle;
    /**
     * Holds the picked date and time. setScheduleTime loads the stored date into it, and it is
     * what saveSchedule stores and schedules.
     */
    private Calendar mCalendar = Calendar.getInstance();

    // schedule options: 0 once, 1 every day, 2 every week, 3 every two weeks, 4 every month
    public static void manageAccountTimer(EmailAccountObject account, Context context, Calendar firstTime)
    {
        // Repeating options move the first run forward by whole periods until it is no longer in
        // the past. A one-off time already in the past is not scheduled, but the account's
        // earlier alarm is still cancelled below.
        Date now = new Date();
        // Works on a copy, so the caller's Calendar is left unchanged. Example with option 1:
        // first time yesterday at 09:00 and now today at 08:00; one day is added to reach today at
        // 09:00, which is no longer past, so the loop stops.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(firstTime.getTimeInMillis());
        if (account.getScheduleOption() != 0)
            while (cal.getTimeInMillis() < now.getTime())
            {
                switch (account.getScheduleOption())
                {
                    case 1:
                        // Day and week steps are in milliseconds. The largest, 2 * 604800 * 1000 =
                        // 1,209,600,000, still fits in an int.
                        cal.add(Calendar.MILLISECOND, 86400 * 1000);
                        break;
                    case 2:
                        cal.add(Calendar.MILLISECOND, 604800 * 1000);
                        break;
                    case 3:
                        cal.add(Calendar.MILLISECOND, 2 * 604800 * 1000);
                        break;
                    case 4:
                        // The monthly option adds 30 calendar days, not one calendar month,
                        // matching the 30-day repeat interval below.
                        cal.add(Calendar.DAY_OF_MONTH, 30);// 30 days
                        break;
                }
            }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ArrayList<EmailAccountObject> accounts = new ArrayList<EmailAccountObject>(1);
        accounts.add(account);

        Intent intent = new Intent(context, ScannerService.class);
        intent.putExtra("accountemail", accounts);
        intent.putExtra("schedule", true);

        // The account id is the request code, so each account gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces any existing one so the new extras are used, and cancel
        // then removes the alarm registered for the same intent and request code.
        PendingIntent pendingIntent = PendingIntent.getService(context, (int)account.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel( pendingIntent );
        // A disabled schedule still reaches the cancel above, which is how turning scans off
        // removes the alarm.
        if (account.getScheduleEnabled() && cal.getTimeInMillis() >= now.getTime())
        {
            // Code 0 is a single non-repeating alarm; the repeat picker lists the codes in this
            // same order.
            if (account.getScheduleOption() == 0)
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            else
            {
                long interval = 0;
                switch (account.getScheduleOption())
                {
                    case 1:
                        interval = AlarmManager.INTERVAL_DAY;
                        break;
                    case 2:
                        interval = AlarmManager.INTERVAL_DAY * 7;
                        break;
                    case 3:
                        interval = AlarmManager.INTERVAL_DAY * 14;
                        break;
                    case 4:
                        interval = AlarmManager.INTERVAL_DAY * 30;// 30 days
                        break;
                }
                // First run at cal, then every interval ms after it.
                am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before getAccount is used, since it loads the selected account from Settings.
        setActivityContent(R.layout.activity_set_schedule);

        mList = (ListView)findViewById(R.id.setschedule_list);
        mTitle = (TextView)findViewById(R.id.setschedule_title);
        mTitle.setText(getString(R.string.setschedule_title)+" "+getAccount().getEmail());
        // setScheduleTime runs first, so a missing or unreadable stored date is already replaced
        // by now when the list is built.
        setScheduleTime();
        generateList();
    }

    /**
     * Seeds selectedDate, which sets the pickers' initial values, and mCalendar. A missing or
     * unparsable stored date falls back to now and is written back to the account in memory only.
     */
    private void setScheduleTime()
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            selectedDate = format.parse(getAccount().getScheduleDate());
        }
        catch (Exception e)
        {
            selectedDate = new Date();
            getAccount().setScheduleDate(new SimpleDateFormat(DATE_FORMAT).format(selectedDate));
        }
        mCalendar.setTime(selectedDate);
    }

    private TimePickerDialog.OnTimeSetListener mTimePickerListener =
            new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute)
                {
                    // Keeps the current year, month and day and zeroes the seconds. The formatted
                    // string is stored on the account at once, then the list is refreshed.
                    mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), selectedHour, selectedMinute, 0);
                    getAccount().setScheduleDate(new SimpleDateFormat(DATE_FORMAT).format(mCalendar.getTime()));
                    mAdapter.notifyDataSetChanged();
                }
            };

    private DatePickerDialog.OnDateSetListener mDatePickerListener =
            new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    // monthOfYear is zero-based like Calendar.MONTH, so it passes straight
                    // through. Hour and minute stay as previously set.
                    mCalendar.set(year, monthOfYear, dayOfMonth);
                    getAccount().setScheduleDate(new SimpleDateFormat(DATE_FORMAT).format(mCalendar.getTime()));
                    mAdapter.notifyDataSetChanged();
                }
            };

    void generateList()
    {
        mItems = new ArrayList<Integer>();
        mItems.add(R.string.setschedule_schedulescans);
        mItems.add(R.string.account_folderstoscan);
        mItems.add(R.string.setschedule_repeat);
        mItems.add(R.string.setschedule_settime);
        mItems.add(R.string.setschedule_setdate);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Dispatch is by string id, so reordering mItems needs no change here. The
                // schedule-scans row has no case because its switch reports through the adapter
                // callback set below.
                int stringID = mItems.get(position);
                switch (stringID)
                {
                    case R.string.setschedule_repeat:
                        selectScheduleOption();
                        break;
                    case R.string.account_folderstoscan:
                        onSelectFolder();
                        break;
                    case R.string.setschedule_settime:
                        showDialog(TIME_DIALOG_ID);
                        break;
                    case R.string.setschedule_setdate:
                        showDialog(DATE_DIALOG_ID);
                        break;
                    default:
                        break;
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        // toArray fills the presized array, giving the adapter one entry per row.
        Integer[] array = new Integer[mItems.size()];
        Integer[] itemArray = mItems.toArray(array);
        // The adapter is handed the account object itself, so generateList has to run again
        // whenever the account is reloaded.
        mAdapter = new SetScheduleAdapter(this, R.layout.doubletextitem, itemArray, getAccount());
        mAdapter.setSwitchCallBack(new CallBack()
        {
            @Override
            public void call(int id, Object data)
            {
                // Only changes the in-memory flag. saveSchedule persists it, and
                // manageAccountTimer decides from it whether an alarm is set.
                getAccount().setScheduleEnabled((Boolean)data);
            }
        });
        mList.setAdapter(mAdapter);
    }

    void selectScheduleOption()
    {
        DialogBuilder builder = new DialogBuilder();
        // The options below must stay in the order of codes 0 to 4 used by manageAccountTimer,
        // since the callback's id is stored directly as the code.
        int selectedIndex = getAccount().getScheduleOption();
        List<String> options = new ArrayList<String>();
        options.add(getString(R.string.once));
        options.add(getString(R.string.everyday));
        options.add(getString(R.string.everyweek));
        options.add(getString(R.string.every2weeks));
        options.add(getString(R.string.everymonth));

        builder.showOptionsPicker(options, selectedIndex, this, getString(R.string.setschedule_intervaloptions_title), null, new CallBack()
        {
            @Override
            public void call(int id,Object data)
            {
                getAccount().setScheduleOptions(id);
                // Rebuilt so the repeat row reflects the new choice.
                generateList();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TIME_DIALOG_ID:
                // selectedDate holds the date loaded from the account, not later picks.
                return new UnlistrTimePicker(this,
                        mTimePickerListener, selectedDate.getHours(), selectedDate.getMinutes(),false);
            case DATE_DIALOG_ID:
                // Date's year counts from 1900, hence the + 1900. getMonth is zero-based, like the
                // picker's month.
                final UnlistrDatePicker df = new UnlistrDatePicker(this,
                        AlertDialog.THEME_HOLO_LIGHT,
                        mDatePickerListener, selectedDate.getYear() + 1900, selectedDate.getMonth(), selectedDate.getDate());

                // Blocks past days, from the start of today (the picker refuses a minimum after its date).
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                df.getDatePicker().setMinDate(today.getTimeInMillis());
                return df;
        }
        return null;
    }

    public void saveSchedule(View v)
    {
        // The string is refreshed from mCalendar before persisting, so the saved account and the
        // account placed in the alarm's intent carry the same date.
        getAccount().setScheduleDate(new SimpleDateFormat(DATE_FORMAT).format(mCalendar.getTime()));
        Settings s = new Settings(this);
        s.updateAccount(getAccount());
        // Runs after the account is updated, because manageAccountTimer puts this account object
        // into the alarm intent.
        manageAccountTimer(getAccount(), this, mCalendar);
        // Leaves the screen: from here onHeaderClick opens the account list and finishes this
        // activity.
        onHeaderClick();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        updateMenu(this, menu);
        return true;
    }

    public void onSelectFolder()
    {
        if (Settings.isProUnlocked) {
            DialogBuilder dbuilder = new DialogBuilder();
            dbuilder.startShowFolderPicker(getAccount().getScheduledFolders(), getAccount(), this, getString(R.string.dialog_folderpicker), null, new CallBack() {
                @Override
                public void call(int id, Object data) {
                    // Folder choices are saved immediately, unlike the schedule fields, which wait
                    // for saveSchedule.
                    getAccount().setScheduledFolders((List<String>) data);
                    Settings s = new Settings(SetScheduleActivity.this);
                    s.updateAccount(getAccount());
                    // Reloads the account from storage by email. setScheduleTime then reseeds
                    // mCalendar and selectedDate from its stored date, and generateList rebuilds
                    // the adapter around the new object.
                    updateCurrentAccount();
                    setScheduleTime();
                    generateList();
                }
            });
        }
        else
            showUpgradeScreen();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds the list each time the screen returns, so the rows reflect the current account
        // state.
        generateList();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
