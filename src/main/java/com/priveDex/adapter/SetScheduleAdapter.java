/*
 * Shows the schedule settings of an EmailAccountObject as a list keyed by string resource ids. The
 * row at position 0 is a switch for enabling the schedule, and every later row is a label with a
 * value read from the account. For each value row the stored schedule date string is parsed and
 * reformatted as a time or a date, while other ids show the repeat option, the scheduled folders
 * or the on/off state. Toggling the switch sends its string id and new state to the callback from
 * setSwitchCallBack. setAccount changes which account the rows read from, taking effect when rows
 * are next drawn.
 */
package com.priveDex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.R;
import com.priveDex.content.objects.EmailAccountObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SetScheduleAdapter extends ArrayAdapter<Integer> {

	private Integer[] mItems;
	private Context mContext;
	private CallBack mSwitchCallBack;
	private EmailAccountObject mAccount;

	public SetScheduleAdapter(Context context, int textViewResourceId, Integer[] objects, EmailAccountObject account) {
		super(context, textViewResourceId, objects);
		mItems = objects;
		mContext = context;
		mAccount = account;
	}

	public void setSwitchCallBack(CallBack cback) {
		mSwitchCallBack = cback;
	}

	public void setAccount(EmailAccountObject account) {
		mAccount = account;
	}

	/**
	 * Only position 0 is a switch row (type 0), and every other position is type 1, matching the
	 * two types from getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		// get item viewtype
		int result = 1;

		if (position == 0) {
			result = 0;
		}

		return result;
	}

	@Override
	public int getViewTypeCount() {

		// set amount of viewtypes
		return 2;
	}

	public View getView(int position, View v, ViewGroup parent) {
		int layouttype = getItemViewType(position);
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			if (layouttype == 0) {

				v = vi.inflate(R.layout.switch_item, null);
			}
			if (layouttype == 1) {

				v = vi.inflate(R.layout.doubletextitem, null);
			}
		}
		final Integer stringID = mItems[position];
		if (layouttype == 0) {
			final TextView titletext = (TextView) v.findViewById(R.id.reviewsettings_switchitem_titletext);
			Switch toggle = (Switch) v.findViewById(R.id.reviewsettings_switchitem_switch);
			titletext.setText(mContext.getResources().getString(stringID));
			// The switch shows the account's stored flag, and the listener is attached after this
			// call.
			toggle.setChecked(mAccount.getScheduleEnabled());
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// stringID is the id of the row at position 0, passed so the receiver knows
					// which setting changed.
					mSwitchCallBack.call(stringID, isChecked);
				}
			});
		}
		if (layouttype == 1) {
			TextView titletext = (TextView) v.findViewById(R.id.reviewsettings_doubletext_titletext);
			TextView valuetext = (TextView) v.findViewById(R.id.reviewsettings_doubletext_valuetext);

			titletext.setText(mContext.getResources().getString(stringID));
			Date scheduledDate;
			try {
				// The stored string must match month/day/year with a 24-hour time such as 14:30.
				// This parse runs for every value row, before the switch below.
				scheduledDate = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(mAccount.getScheduleDate());
			} catch (ParseException e) {
				// When parsing fails, every value row, including repeat and folders, gets blank
				// value text and returns early with only its label set.
				valuetext.setText("");
				return v;
			}

			switch (stringID) {
			case R.string.setschedule_repeat:
				// Options 0 to 4 map to once, every day, every week, every two weeks and every
				// month.
				int scheduleoption = mAccount.getScheduleOption();
				switch (scheduleoption) {
					case 0:
						valuetext.setText(mContext.getString(R.string.once));
						break;
					case 1:
						valuetext.setText(mContext.getString(R.string.everyday));
						break;
					case 2:
						valuetext.setText(mContext.getString(R.string.everyweek));
						break;
					case 3:
						valuetext.setText(mContext.getString(R.string.every2weeks));
						break;
					case 4:
						valuetext.setText(mContext.getString(R.string.everymonth));
						break;
				}
				break;
			case R.string.setschedule_settime:
				// Reformats in 12-hour time with an AM/PM marker, so 14:30 becomes 02:30 PM.
				valuetext.setText( new SimpleDateFormat("hh:mm aa").format(scheduledDate));
				break;
			case R.string.setschedule_setdate:
				valuetext.setText( new SimpleDateFormat("MM/dd/yyyy").format(scheduledDate));
				break;
			case R.string.account_folderstoscan:
				List<String> selectedFolders = mAccount.getScheduledFolders();
				// Shows the first folder, with ", ..." added when there are more, so two folders
				// Inbox and Sent give "Inbox, ...". An empty list shows "none".
				String value = "none";
				if(selectedFolders.size() > 0){
					value = selectedFolders.get(0);
				}
				if(selectedFolders.size() > 1){					
					value += ", ...";
				}
				valuetext.setText(value);
				break;
			case R.string.setschedule_schedulescans:
				if (mAccount.getScheduleEnabled()) {
					valuetext.setText(mContext.getString(R.string.on));
				} else {
					valuetext.setText(mContext.getString(R.string.off));
				}
				break;
			}
		}
		return v;
	}

}
