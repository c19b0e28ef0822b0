/*
 * Shows a list of checkboxes whose states are kept in a boolean array parallel to the items. Every
 * state change is reported to the callback with the item index and its new state.
 * executeSelectionAction toggles between selecting all items and clearing all of them.
 */
package com.priveDex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priveDex.CallBack;
import com.priveDex.R;

public class IgnoreListAdapter extends ArrayAdapter<String>
{
	private String[] mItems;
	private CallBack mSelectionChanged;
	/**
	 * Parallel to mItems; every entry starts as false.
	 */
	private boolean[] checkedIndexes;
	private boolean mIsSelectAction = true;
	private Context mContext;
	
	public IgnoreListAdapter(Context context, int resource, String[] items,CallBack selectionChanged)
	{
		super(context, resource,items);
		mItems = items;
		mSelectionChanged = selectionChanged;
		mContext = context;
		checkedIndexes = new boolean[items.length];
	}
	
	public boolean isAllItemsSelected()
	{
		for (int i = 0; i < checkedIndexes.length; i++)
		{
			if (!checkedIndexes[i])
			{
				return false;
			}			
		}
		
		return true;
	}
	
	void selectAll()
	{
		for (int i = 0; i < checkedIndexes.length; i++)
		{
			// Only items whose state actually changes are reported. For example, with [true,
			// false, false] the callback fires for indexes 1 and 2.
			if (!checkedIndexes[i])
			{
				mSelectionChanged.call(i,true);
			}
			checkedIndexes[i] = true;
		}
		notifyDataSetChanged();
	}
	
	void selectNone()
	{
		for (int i = 0; i < checkedIndexes.length; i++)
		{
			if (checkedIndexes[i])
			{
				mSelectionChanged.call(i,false);
			}
			checkedIndexes[i] = false;
		}
		notifyDataSetChanged();
	}
	
	public void executeSelectionAction()
	{
		// If every item is already selected, this clears them all; otherwise it selects them all.
		mIsSelectAction = !isAllItemsSelected();
		if (mIsSelectAction)
		{
			selectAll();
		}
		else
		{
			selectNone();
		}
		
	}
	
	/**
	 * Returns true only when every item is checked.
	 */
	public boolean isSelectionAction()
	{
		return isAllItemsSelected();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v;		
		
		// A new view is inflated on every call and convertView is ignored, so no row carries a
		// listener from an earlier binding.
		v = LayoutInflater.from(getContext()).inflate(R.layout.scanresult_item, null);
		String item = mItems[position];
		final int fposition = position;
		CheckBox box = (CheckBox) v.findViewById(R.id.scanresult_checkbox);	
		v.findViewById(R.id.scanresult_email).setVisibility(View.GONE);
		
		// The checked state is set before the listener is attached, so binding a row does not
		// trigger the callback.
		box.setChecked(checkedIndexes[position]);
		
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked)
			{
				// The array is updated before the callback runs, so the callback sees the new
				// state.
				checkedIndexes[fposition] = isChecked;
				mIsSelectAction = !isAllItemsSelected();
				mSelectionChanged.call(fposition,isChecked);
			}
		});
		
		box.setText(item );
		
		return v;
	}
}
