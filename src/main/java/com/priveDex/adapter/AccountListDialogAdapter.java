/*
 * Shows account names as a single-choice radio list. The adapter, not a RadioGroup, keeps
 * selection exclusive by storing the selected index and redrawing. A tap on a row's delete icon
 * reports that row's index to the supplied callback.
 */
package com.priveDex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.priveDex.CallBack;
import com.priveDex.R;

public class AccountListDialogAdapter extends ArrayAdapter<String>
{
	private String[] mItems;
	private Context mContext;
	/**
	 * Starts at 0, so the first item is checked until setSelection changes it.
	 */
	private int mSelectedPosition;
	private CallBack mCallback;
	
	public AccountListDialogAdapter(Context context, int resource, String[] items,CallBack cback)
	{
		super(context, resource,items);
		mItems = items;
		mContext = context;
		mCallback = cback;
	}
	
	public int getSelection()
	{
		return mSelectedPosition;
	}
	
	public void setSelection(int selection)
	{
		mSelectedPosition = selection;
	}
	
	@Override
	public int getCount()
	{
		return mItems.length;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent)
	{
		View v = convertView;

		if (v == null)
		{
			v = LayoutInflater.from(getContext()).inflate(R.layout.accountlist_dialog_item, null);
		}
		// A final copy so the click listeners capture this row's index.
		final int fPosition = pos;
		RadioButton button = (RadioButton) v.findViewById(R.id.accountlist_radioButton);
		ImageView deleteIcon = (ImageView) v.findViewById(R.id.accountlist_deleteicon);

		button.setText(mItems[pos]);	
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mSelectedPosition = fPosition;
				// Redrawing every row unchecks the previously selected radio button.
				notifyDataSetChanged();
			}
		});

		
		
		deleteIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Passes the row index as id and null as data; the callback decides what deleting
				// means.
				mCallback.call(fPosition, null);
			}
		});

		// Set on every bind because a recycled row keeps the checked state of the row it showed
		// before.
		if (mSelectedPosition == pos)
		{
			button.setChecked(true);
		} else
		{
			button.setChecked(false);
		}

		return v;
	}
}
