/*
 * Drives the side menu, keep list, schedule screen, folder picker and account list under
 * Robolectric, checking what each action stores in Settings, which activity it starts and which
 * alarm or notification it leaves. Most tests seed accounts with store, open the first one through
 * home, tap drawer rows with side and answer the resulting dialogs with click. Each of these steps
 * runs the main looper afterwards, so posted work finishes before the next assertion. Assertions
 * read accounts back through stored, so they see what was persisted. Static flags shared across
 * tests are reset before each one, and mail servers exist only in tests that start them.
 */
package com.priveDex;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priveDex.activity.AccountActivity;
import com.priveDex.activity.AccountListActivity;
import com.priveDex.activity.AddAccountActivity;
import com.priveDex.activity.IgnoreListActivity;
import com.priveDex.activity.NoAccountActivity;
import com.priveDex.activity.ScanProgressActivity;
import com.priveDex.activity.ScanResultActivity;
import com.priveDex.activity.SetScheduleActivity;
import com.priveDex.activity.SideMenuActivity;
import com.priveDex.activity.UpgradeScreenActivity;
import com.priveDex.activity.WebBrowserActivity;
import com.priveDex.adapter.FolderPickerAdapter;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 14, 15, 16 (side menu, account list) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/**
	 * One Settings over the app context, used both to seed accounts and to read back what the
	 * screens saved.
	 */
	private final Context app = UnlistrApp.getContext();
	private final Settings settings = new Settings(app);
	/**
	 * Only tests that need live IMAP, POP3 or SMTP set this; the others leave it null.
	 */
	private TestMail servers;

	/**
	 * Static fields outlive a single test, so each test starts with pro unlocked, no scan running,
	 * no results screen, no leftover scanned mails and the account-list click lock released. With
	 * pro unlocked, the emails-to-scan row opens its picker instead of the upgrade screen.
	 */
	@Before
	public void reset() {
		Settings.isProUnlocked = true;
		UnlistrApp.isScanning = false;
		UnlistrApp.isInResultsScreen = false;
		ScanProgressActivity.mEmails.clear();
		AccountListTools.isOnclickLocked = false;
	}

	@After
	public void stop() {
		// Null when the test never started servers.
		if (servers != null) servers.stop();
	}

	/**
	 * Persists a POP3 account on loopback whose keep list holds the given senders; the tests rely
	 * on accounts loading back in the order they were stored.
	 */
	private EmailAccountObject store(int id, String email, String... kept) {
		EmailAccountObject a = new EmailAccountObject(id);
		a.setEmail(email);
		a.setLogin(email);
		a.setPassword("p");
		a.setHost("127.0.0.1");
		a.setSMTPHost("127.0.0.1");
		a.setSMTPLogin(email);
		a.setSMTPPassword("p");
		a.setProtocol(EmailAccountObject.MailProtocol.POP3);
		a.setIgnoreList(new ArrayList<String>(Arrays.asList(kept)));
		settings.addAccount(a);
		return a;
	}

	/**
	 * Reloads from Settings on every call, so each assertion sees the latest stored state;
	 * List.get throws when fewer than i + 1 accounts are stored.
	 */
	private EmailAccountObject stored(int i) {
		return settings.loadAccounts().get(i);
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as dialog callbacks and handler posts,
		// before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Fails with a ClassCastException when the latest dialog is a framework dialog such as the
		// date or time picker, so those tests read ShadowDialog directly.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The date and time pickers extend the framework AlertDialog, not the support one, so the
	 * button is fetched through whichever class the dialog is; the idle afterwards lets the
	 * button's handler run.
	 */
	private static void click(Dialog d, int which) {
		(d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
		idle();
	}

	/**
	 * Pops the next activity the screen started and returns its class name; fails with a
	 * NullPointerException when nothing was started.
	 */
	private static String next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** The selected account's screen, once its folder list has been stored. */
	private AccountActivity home() throws Exception {
		// setup runs create, start and resume with account 0 passed under the "account" extra.
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class, new Intent().putExtra("account", stored(0))).setup().get();
		// Polls for up to ten seconds, idling the main looper between checks, because the folder
		// list is still missing when setup returns.
		TestMail.waitFor(() -> stored(0).getCachedFolders() != null, 10000);
		return a;
	}

	/** Taps the side menu's row with that text; returns the screen it starts. */
	private static Intent side(SideMenuActivity a, int row) {
		// Drawer items are compared with the string resource id as a boxed int; every matching row
		// is clicked, and with no match nothing happens.
		ListView drawer = a.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); i++)
			if (drawer.getItemAtPosition(i).equals(row)) drawer.performItemClick(null, i, i);
		idle();
		// Null when the row opened a dialog instead of a screen, as the emails-to-scan and
		// switch-account rows do.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The select menu item toggles select-all, enabling and then disabling remove; removing one
	 * ticked row, and then all rows, rewrites the stored keep list.
	 */
	@Test
	public void keepListRemovesSelectedSenders() throws Exception {
		store(1, "me@localhost", "News", "Shop");
		Intent open = side(home(), R.string.account_keeplist_filled);
		IgnoreListActivity keep = Robolectric.buildActivity(IgnoreListActivity.class, open).setup().get();
		ListView list = keep.findViewById(R.id.ignorelist_list);
		View remove = keep.findViewById(R.id.ignorelist_removebutton);
		assertEquals(2, list.getCount());
		shadowOf(keep).clickMenuItem(R.id.scanresults_select);
		assertTrue(remove.isEnabled());
		shadowOf(keep).clickMenuItem(R.id.scanresults_select);
		assertFalse(remove.isEnabled());

		// getView with no recycled view builds a fresh row 0 for "News"; ticking its box marks
		// that sender for removal, as the next assertion shows.
		list.getAdapter().getView(0, null, list).findViewById(R.id.scanresult_checkbox).performClick();
		remove.performClick();
		assertEquals(Arrays.asList("Shop"), stored(0).getIgnoreList());
		assertEquals(1, list.getCount());

		shadowOf(keep).clickMenuItem(R.id.scanresults_select);
		remove.performClick();
		assertTrue(stored(0).getIgnoreList().isEmpty());
		// With no senders left, the empty-state view is shown.
		assertEquals(View.VISIBLE, keep.findViewById(R.id.ignorelist_empty).getVisibility());
	}

	/**
	 * The seek-bar picker saves its shown value on the account; with pro locked, the same row
	 * opens the upgrade screen instead.
	 */
	@Test
	public void emailsToScanAreStoredOnTheAccount() throws Exception {
		store(1, "me@localhost");
		AccountActivity home = home();
		side(home, R.string.account_emailstoscan);
		AlertDialog picker = dialog();
		((SeekBar) picker.findViewById(R.id.dialogpicker_seekbar)).setProgress(257);
		// Progress 257 is shown and later saved as 250, so the picker snaps to its step before
		// storing.
		assertEquals("You selected: 250", ((TextView) picker.findViewById(R.id.dialogpicker_selectedvalue)).getText().toString());
		click(picker, AlertDialog.BUTTON_POSITIVE);
		assertEquals(250, stored(0).getEmailToScan());

		side(home, R.string.account_emailstoscan);
		// Cancelling leaves 100 stored, not the 250 saved above.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(100, stored(0).getEmailToScan());

		Settings.isProUnlocked = false;
		assertEquals(UpgradeScreenActivity.class.getName(), side(home, R.string.account_emailstoscan).getComponent().getClassName());
	}

	/**
	 * The schedule rows set on, folder, option, date and time; saving stores the schedule and arms
	 * a repeating alarm. Firing that alarm's intent through ScannerService scans the live mailbox
	 * and posts a notification that leads to the results.
	 */
	@Test
	public void scheduledScanFiresAndNotifiesTheResult() throws Exception {
		servers = new TestMail();
		EmailAccountObject account = servers.storedAccount(EmailAccountObject.MailProtocol.IMAP);
		Intent open = side(home(), R.string.account_setschedule);
		SetScheduleActivity screen = Robolectric.buildActivity(SetScheduleActivity.class, open).setup().get();
		ListView rows = screen.findViewById(R.id.setschedule_list);
		// Row 0's switch turns the schedule on; rows are then tapped in the order 1 folders, 2
		// options, 4 date, 3 time.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.reviewsettings_switchitem_switch).performClick();
		rows.performItemClick(null, 1, 1);
		// The picker fills its list only after fetching folders over IMAP, so the test waits for
		// the list view; accepting it unchanged keeps INBOX, as asserted below.
		TestMail.waitFor(() -> dialog().findViewById(R.id.folderpicker_listview) != null, 10000);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		rows.performItemClick(null, 2, 2);
		AlertDialog options = dialog();
		((RadioGroup) options.findViewById(R.id.optionspicker_radiogroup)).getChildAt(1).performClick();
		click(options, AlertDialog.BUTTON_POSITIVE);
		Calendar when = Calendar.getInstance();
		// Two days ahead keeps the chosen time in the future whatever the current hour.
		when.add(Calendar.DAY_OF_MONTH, 2);
		rows.performItemClick(null, 4, 4);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		click(date, DatePickerDialog.BUTTON_POSITIVE);
		rows.performItemClick(null, 3, 3);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 30);
		click(time, TimePickerDialog.BUTTON_POSITIVE);
		// Called directly with no view, as the save button would call it.
		screen.saveSchedule(null);

		assertTrue(stored(0).getScheduleEnabled());
		assertEquals(Arrays.asList("INBOX"), stored(0).getScheduledFolders());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		when.set(Calendar.HOUR_OF_DAY, 10);
		when.set(Calendar.MINUTE, 30);
		// Compared in whole minutes, since when still holds the current seconds and milliseconds.
		assertEquals(when.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
		// The pending intent's saved intent is what the alarm would deliver, flagged as a
		// scheduled run.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(fired.getBooleanExtra("schedule", false));
		String saved = stored(0).getScheduleDate(); // saved again unchanged: the stored time stays
		// A fresh screen over the same intent reloads the stored schedule, so saving again must
		// keep both the stored date and the alarm's trigger minute.
		Robolectric.buildActivity(SetScheduleActivity.class, open).setup().get().saveSchedule(null);
		assertEquals(saved, stored(0).getScheduleDate());
		assertEquals(when.getTimeInMillis() / 60000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime / 60000);

		// One mail with a List-Unsubscribe mailto header, which the scan must count as one result.
		servers.deliver("News <news@localhost>", "Weekly news", "This week in news.", "List-Unsubscribe", "<mailto:leave@localhost>");
		ScannerService service = Robolectric.buildService(ScannerService.class, fired).create().get();
		// onHandleIntent runs on its own thread while waitFor keeps running the main looper, so
		// any work posted to the main thread can finish; the wait allows a minute.
		Thread host = new Thread(() -> service.onHandleIntent(fired));
		host.start();
		TestMail.waitFor(() -> !host.isAlive(), 60000);
		// The notification is looked up by the account id narrowed to int.
		Notification result = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) account.getId());
		Intent results = shadowOf(result.contentIntent).getSavedIntent();
		assertEquals(ScanResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals(TestMail.EMAIL, results.getStringExtra(ScanResultActivity.ACCOUNT_EMAIL_ID_EXTRA));
		// The scan leaves its mails in the static ScanProgressActivity.mEmails, which reset
		// empties before each test.
		assertEquals(1, ScanResultActivity.getResultsAmount(ScanProgressActivity.mEmails));
	}

	/**
	 * manageAccountTimer arms nothing for a past time under the starting options, arms a future
	 * time as given, and cancels when the schedule is off. For options 1 to 4, it moves a past
	 * time to its first due time after now, repeating every 1, 7, 14 or 30 days.
	 */
	@Test
	public void timerStartsAtTheNextDueTimeAndSkipsAPastOneOff() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		EmailAccountObject a = store(1, "me@localhost");
		a.setScheduleEnabled(true);
		Calendar first = Calendar.getInstance();
		first.add(Calendar.HOUR_OF_DAY, -36);
		// setScheduleOptions has not been called yet, and with that starting value a due time 36
		// hours back arms no alarm.
		SetScheduleActivity.manageAccountTimer(a, app, first);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 5);
		SetScheduleActivity.manageAccountTimer(a, app, later);
		// A future time is used unchanged as the trigger.
		assertEquals(later.getTimeInMillis(), alarms.getScheduledAlarms().get(0).triggerAtTime);
		a.setScheduleEnabled(false); // turned off with a past one-off time: the alarm is cancelled
		SetScheduleActivity.manageAccountTimer(a, app, first);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		a.setScheduleEnabled(true);

		int[] days = {1, 7, 14, 30};
		for (int o = 1; o <= 4; o++) {
			a.setScheduleOptions(o);
			SetScheduleActivity.manageAccountTimer(a, app, first);
			Calendar due = (Calendar) first.clone();
			// first is now minus 36 hours, so for the daily option one day later is still 12 hours
			// past and the first future due time is two days on; 7 and 14 days are already in the
			// future. Thirty days in milliseconds, 2,592,000,000, is beyond the int range
			// Calendar.add takes, so the monthly case adds calendar days instead.
			if (o < 4) due.add(Calendar.MILLISECOND, (o == 1 ? 2 : days[o - 1]) * 86400000);
			else due.add(Calendar.DAY_OF_MONTH, 30);
			// Each call replaces the earlier alarm rather than adding another.
			assertEquals(1, alarms.getScheduledAlarms().size());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
			assertEquals(due.getTimeInMillis(), alarm.triggerAtTime);
			assertEquals(days[o - 1] * AlarmManager.INTERVAL_DAY, alarm.interval);
		}
		a.setScheduleEnabled(false);
		// Turning the schedule off cancels even a future alarm.
		SetScheduleActivity.manageAccountTimer(a, app, later);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/**
	 * Ticking a folder also selects its subfolders but not a sibling that only shares its name
	 * prefix. Unticking A/B drops it, its child and its parent A, so the saved list is INBOX and
	 * A/D.
	 */
	@Test
	public void folderPickerSelectsSubfoldersAndDropsParents() throws Exception {
		servers = new TestMail();
		for (String folder : new String[] {"A", "A/B", "A/B/C", "A/D", "Ax"})
			servers.mail.getManagers().getImapHostManager().createMailbox(servers.user, folder);
		NoAccountActivity host = Robolectric.buildActivity(NoAccountActivity.class).setup().get();
		// A one-slot array lets the callback lambda hand back the chosen list.
		List<?>[] saved = new List<?>[1];
		new DialogBuilder().startShowFolderPicker(new ArrayList<String>(Arrays.asList("INBOX")), servers.account(EmailAccountObject.MailProtocol.IMAP),
				host, "Folders", null, (id, data) -> saved[0] = (List<?>) data);
		TestMail.waitFor(() -> dialog().findViewById(R.id.folderpicker_listview) != null, 10000);
		AlertDialog picker = dialog();
		ListView rows = picker.findViewById(R.id.folderpicker_listview);
		tick(rows, "A");
		// Ticking A selects it and its three descendants, but not Ax, alongside the preselected
		// INBOX.
		assertEquals(new HashSet<String>(Arrays.asList("INBOX", "A", "A/B", "A/B/C", "A/D")), new HashSet<String>(((FolderPickerAdapter) rows.getAdapter()).getselectedFolders()));
		tick(rows, "A/B");
		click(picker, AlertDialog.BUTTON_POSITIVE);
		assertEquals(new HashSet<String>(Arrays.asList("INBOX", "A/D")), new HashSet<Object>(saved[0]));
	}

	/**
	 * Finds the first row whose item equals folder; the box is pressed before the click, as a
	 * finger's tap would leave it.
	 */
	private static void tick(ListView rows, String folder) {
		int row = 0;
		while (!rows.getItemAtPosition(row).equals(folder)) row++;
		CheckBox box = rows.getAdapter().getView(row, null, rows).findViewById(R.id.folderpicker_box);
		box.setPressed(true);
		box.performClick();
	}

	/**
	 * The add and scan-all drawer rows are checked first; the switch-account picker then selects
	 * the second account and, on a second visit, deletes the first.
	 */
	@Test
	public void severalAccountsSwitchAddAndDeleteFromTheSideMenu() throws Exception {
		store(1, "one@localhost");
		store(2, "two@localhost");
		AccountActivity home = home();
		assertEquals(AddAccountActivity.class.getName(), side(home, R.string.account_addaccount).getComponent().getClassName());
		Intent scan = side(home, R.string.account_scanall);
		assertEquals(2, ((List<?>) scan.getSerializableExtra(ScanProgressActivity.ACCOUNTLIST_EXTRA)).size());

		side(home, R.string.account_switchaccount);
		AlertDialog picker = dialog();
		ListView rows = picker.findViewById(R.id.accountpicker_listview);
		// Row 1's radio button picks two@localhost.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.accountlist_radioButton).performClick();
		click(picker, AlertDialog.BUTTON_POSITIVE);
		Intent switched = shadowOf(home).getNextStartedActivity();
		assertEquals("two@localhost", ((EmailAccountObject) switched.getSerializableExtra("account")).getEmail());
		// The selected index is stored, not only passed to the new screen.
		assertEquals(1, settings.getSelectedAccount());

		side(home, R.string.account_switchaccount);
		rows = dialog().findViewById(R.id.accountpicker_listview);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.accountlist_deleteicon).performClick();
		idle();
		// The delete icon asks for confirmation; its positive button removes the account and opens
		// the account list.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(AccountListActivity.class.getName(), next(home));
		assertEquals(1, settings.loadAccounts().size());
		assertEquals("two@localhost", stored(0).getEmail());
		// With the first account gone, the remaining one moves to index 0 and the selection
		// follows it.
		assertEquals(0, settings.getSelectedAccount());
	}

	/**
	 * Scan all warns first; declining opens a web page, while accepting starts the scan and stops
	 * later warnings. Deleting both rows leads to the no-account screen.
	 */
	@Test
	public void accountListScansAllAfterAWarningAndDeletesTheLastRow() throws Exception {
		store(1, "one@localhost");
		store(2, "two@localhost");
		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		idle();
		list.scanAll(null);
		AlertDialog warning = dialog();
		assertEquals(list.getString(R.string.scanwarning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		// Drops the starts from setup, so next reads the one caused by the negative button.
		shadowOf(list).clearNextStartedActivities();
		click(warning, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(WebBrowserActivity.class.getName(), next(list));
		list.scanAll(null);
		warning = dialog();
		click(warning, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, ((List<?>) shadowOf(list).getNextStartedActivity().getSerializableExtra(ScanProgressActivity.ACCOUNTLIST_EXTRA)).size());
		list.scanAll(null);
		// Once the warning was accepted, no new dialog appears and the scan starts directly.
		assertSame(warning, dialog());
		assertEquals(ScanProgressActivity.class.getName(), next(list));

		ListView rows = list.findViewById(R.id.accountlist_list);
		// Always deletes the top row; the list's count stays one above the number of accounts, so
		// the wait is for remaining plus one.
		for (int left = 2; left > 0; left--) {
			View row = rows.getChildAt(0);
			row.findViewById(R.id.accountlist_deletebutton).performClick();
			int remaining = left - 1;
			TestMail.waitFor(() -> rows.getCount() == remaining + 1, 5000);
		}
		assertTrue(settings.loadAccounts().isEmpty());
		// With no accounts left, the list screen has started the no-account screen, which is built
		// here from that intent.
		Intent none = shadowOf(list).getNextStartedActivity();
		NoAccountActivity empty = Robolectric.buildActivity(NoAccountActivity.class, none).setup().get();
		empty.findViewById(R.id.noaccount_addbutton).performClick();
		assertEquals(AddAccountActivity.class.getName(), next(empty));
	}

	/**
	 * A tap opens the account once, and later taps are ignored until the screen resumes; a
	 * sideways drag shows the delete button without opening anything.
	 */
	@Test
	public void accountRowOpensOnceUntilResumedAndSwipeShowsDelete() {
		store(1, "one@localhost");
		ActivityController<AccountListActivity> controller = Robolectric.buildActivity(AccountListActivity.class).setup();
		AccountListActivity list = controller.get();
		idle();
		// Drops any start left by setup.
		shadowOf(list).clearNextStartedActivities();
		ListView rows = list.findViewById(R.id.accountlist_list);
		View row = rows.getChildAt(0);
		touch(row, 10, 10);
		assertEquals(AccountActivity.class.getName(), next(list));
		touch(row, 10, 10);
		// The second tap starts nothing while the open is locked; reset clears
		// AccountListTools.isOnclickLocked before each test.
		assertNull(shadowOf(list).getNextStartedActivity());
		// Pausing and resuming releases the lock; the row is fetched again in case the list
		// rebound its children.
		controller.pause().resume();
		idle();
		row = rows.getChildAt(0);
		// Dragging from x 10 to x 200 is a swipe, not a tap.
		touch(row, 10, 200);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(View.VISIBLE, row.findViewById(R.id.accountlist_deletebutton).getVisibility());
		touch(row, 10, 10);
		assertEquals(AccountActivity.class.getName(), next(list));
	}

	/**
	 * Sends a down at x from, a move only when the finger travels, and an up at x to, 10 ms apart
	 * with y near 20; equal from and to make a tap.
	 */
	private static void touch(View row, float from, float to) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 20, 0));
		if (to != from) row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 22, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 22, 0));
	}
}
