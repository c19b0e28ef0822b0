/*
 * Shows a list of account settings rows, each identified by a string resource id from the array,
 * in one of four row layouts chosen by position. getItemViewType picks the layout, and getView
 * inflates it when no row is handed in. getView then fills the row from the EmailAccountObject as
 * a plain label, a section title, a label with a value, or a switch for one of the two SSL flags.
 * Switch changes go out through the callback set with setSwitchCallBack, which must be set before
 * a switch is toggled. Each change is sent with the row's string id.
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

public class ReviewSettingsAdapter extends ArrayAdapter<Integer> {

	/**
	 * String resource ids, one per row. A row's position indexes this array, so its order must
	 * match the positions hard-coded in getItemViewType and isEnabled.
	 */
	private Integer[] mItems;
	private Context mContext;
	private EmailAccountObject mAccount;
	private String mInServer;
	private String mInPort;
	private boolean mInSSL;
	/**
	 * Receives the string id and the checked state when either SSL switch is toggled. It stays
	 * null until setSwitchCallBack is called.
	 */
	private CallBack mSwitchCallBak;

	public ReviewSettingsAdapter(Context context, int textViewResourceId, Integer[] objects, EmailAccountObject account) {
		super(context, textViewResourceId, objects);
		mItems = objects;
		mAccount = account;
		mContext = context;
	}

	public void setSwitchCallBack(CallBack cback) {
		mSwitchCallBak = cback;
	}

	/**
	 * Positions 0 to 3 give 1 (single text), 5 and 9 give 3 (title), and 8 and 12 give 4 (switch).
	 * Every other position falls through to 2 (label and value). For example, position 4 passes
	 * none of the tests and gets 2, while position 12 gets 4.
	 */
	@Override
	 public int getItemViewType(int position) {
		// get item viewtype
		int result = 4;
			if (position < 4) {
				result = 1;
			} else if (position == 9 || position == 5) {
				result = 3;
			} else if (position != 8 && position != 12) {
				result = 2;
			}
			return result;
	 }

	/**
	 * Five types let the values 1 to 4 returned by getItemViewType fit within the 0 to count-1
	 * range the list requires. Type 0 is never returned.
	 */
	@Override
	public int getViewTypeCount() {

		// set amount of viewtypes
		return 5;
	}
	
	/**
	 * Only the title rows at positions 5 and 9, the ones getItemViewType gives type 3, are not
	 * clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean result = true;
		if (position == 9 || position == 5 ) {
			result = false;
		}
		return result;
	}

	public View getView(int position, View v, ViewGroup parent) {
		int layouttype = getItemViewType(position);
		// A non-null row is reused as is. The list only passes back a row of the same view type,
		// so its layout already matches.
		if (v != null) {
		} else {
			LayoutInflater vi = LayoutInflater.from(getContext());
			if (layouttype == 1) {
				v = vi.inflate(R.layout.singletextitem, null);
			}
			if (layouttype == 3) {
				v = vi.inflate(R.layout.titleitemtext, null);
			}
			if (layouttype == 2) {
				v = vi.inflate(R.layout.doubletextitem, null);
			}
			if (layouttype == 4) {
				v = vi.inflate(R.layout.switch_item, null);
			}
		}
		// The same id drives both the label text and, below, which account value or switch the row
		// shows.
		final Integer stringID = mItems[position];
		if (layouttype == 1) {
			TextView singletext = (TextView) v.findViewById(R.id.reviewsettings_singletext_maintext);
			singletext.setText(mContext.getResources().getString(stringID));
		} else {
			if (layouttype == 3) {
				TextView singletext = (TextView) v.findViewById(R.id.reviewsettings_singletext_singletitletext);
				singletext.setText(mContext.getResources().getString(stringID));
			} else if (layouttype == 2) {
				TextView titletext = (TextView) v.findViewById(R.id.reviewsettings_doubletext_titletext);
				TextView valuetext = (TextView) v.findViewById(R.id.reviewsettings_doubletext_valuetext);
				titletext.setText(mContext.getResources().getString(stringID));

				// for each id, show the appropriate value in the value textview
				switch (stringID) {
				case R.string.reviewsettings_inport:
					valuetext.setText(String.valueOf(mAccount.getPort()));
					break;

				case R.string.reviewsettings_inserver:
					valuetext.setText(mAccount.getHost());
					break;

				case R.string.reviewsettings_inssl:
					if (mAccount.getUseSSL()) {
						valuetext.setText(mContext.getString(R.string.on));
					} else {
						valuetext.setText(mContext.getString(R.string.off));
					}
					break;

				case R.string.reviewsettings_outport:
					valuetext.setText(String.valueOf(mAccount.getSMTPPort()));
					break;

				case R.string.reviewsettings_outserver:
					valuetext.setText(mAccount.getSMTPHost());
					break;

				case R.string.reviewsettings_outssl:
					if (mAccount.getUseSMTPSSL()) {
						valuetext.setText(mContext.getString(R.string.on));
					} else {
						valuetext.setText(mContext.getString(R.string.off));
					}
					break;

				case R.string.reviewsettings_selectprotocol:
					valuetext.setText(mAccount.getProtocol().toString());
					break;

				}
			} else if (layouttype == 4) {
				TextView titletext = (TextView) v.findViewById(R.id.reviewsettings_switchitem_titletext);
				Switch toggle = (Switch) v.findViewById(R.id.reviewsettings_switchitem_switch);
				titletext.setText(mContext.getResources().getString(stringID));
				// Copied into a final local so the anonymous listeners can capture it. The
				// callback tells the two switches apart by this id.
				final int localStringID = stringID;
				// A recycled row still holds the other switch's listener, which setChecked would fire.
				toggle.setOnCheckedChangeListener(null);
				switch (stringID) {
				case R.string.reviewsettings_inssl:
					// setChecked runs while no listener is attached, so showing the stored flag
					// does not report a change.
					toggle.setChecked(mAccount.getUseSSL());
					toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							mSwitchCallBak.call(localStringID, isChecked);
						}
					});
					break;
				case R.string.reviewsettings_outssl:
					toggle.setChecked(mAccount.getUseSMTPSSL());
					toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							mSwitchCallBak.call(localStringID, isChecked);
						}
					});
					break;
				}
			}
		}
		return v;
	}
	
}
