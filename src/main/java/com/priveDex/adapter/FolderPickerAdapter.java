/*
 * Lists folder paths as rows indented by depth. When a callback is given, each row shows a
 * checkbox, and user toggles are reported with the folder path; otherwise each row shows a folder
 * icon. Checkbox state is read from mCheckedItems, which the caller maintains through addItems and
 * removeItems.
 */
package com.priveDex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.R;

import java.util.ArrayList;
import java.util.List;

public class FolderPickerAdapter extends ArrayAdapter<String>
{
	private String[] mItems;
	private String mIgnore;
	/**
	 * Paths currently checked; addItems keeps the list free of duplicates.
	 */
	private List<String> mCheckedItems = new ArrayList<String>();
	private CallBack mCallBack;
	public FolderPickerAdapter(Context context, int resource, String[] items,CallBack cback)
	{
		super(context, resource,items);
		mItems = items;
		mCallBack = cback;
	}
	
	@Override
	public int getCount()
	{
		return mItems.length;
	}
	
	/**
	 * Returns the adapter's own list, not a copy, so later changes are visible to the caller.
	 */
	public List<String> getselectedFolders()
	{
		return mCheckedItems;
	}
	
	public void setIgnoreItem(String name)
	{
		mIgnore = name;
	}
	
	/**
	 * A null list is ignored, and paths already present are skipped.
	 */
	public void addItems(List<String> addItems)
	{
		if (addItems != null)
		{
			for (int i = 0; i < addItems.size(); i++)
			{
				if (!mCheckedItems.contains(addItems.get(i)))
				{
					mCheckedItems.add(addItems.get(i));
				}	
			}
			
		}
	}
	
	public void removeItems(List<String> removeItems)
	{
		for (int i = 0; i < removeItems.size(); i++)		
			{
			if (mCheckedItems.contains(removeItems.get(i)))
			{
				mCheckedItems.remove(removeItems.get(i));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		
		if (v == null)
		{
			v = LayoutInflater.from(getContext()).inflate(R.layout.folder_item, null);
		}
		
		String current = mItems[position];

		
		// For example, "INBOX/Work/2020" splits into 3 segments, so the row shows "2020" with an
		// indent width of 120.
		String[] segments = current.split("/");
		int deeplevel = segments.length;
		LinearLayout layout = (LinearLayout)v.findViewById(R.id.folderpicker_layout);
		View indentView = v.findViewById(R.id.folderpicker_emptyview);
		
		TextView folderName = (TextView)v.findViewById(R.id.folderpicker_folder);
		ImageView icon = (ImageView)v.findViewById(R.id.folderpicker_icon);
		CheckBox cbox = (CheckBox)v.findViewById(R.id.folderpicker_box);

		// The path is stored on the checkbox tag so the listener reports the row's current path
		// even after the view is recycled.
		cbox.setTag(R.id.folderpath_id,current);
		
		cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{	
				// The listener is attached before the setChecked call below. The isPressed check
				// makes sure only a user's touch, not rebinding, reaches the callback.
				if (buttonView.isPressed())
				{
					if (isChecked)
					{
						// The id is 1 for checked and 0 for unchecked; the data is the folder
						// path.
						mCallBack.call(1, buttonView.getTag(R.id.folderpath_id));
					}
					else
					{
						mCallBack.call(0, buttonView.getTag(R.id.folderpath_id));
					}
				}
			}
		});
		
			cbox.setChecked(mCheckedItems.contains(current));
		
		folderName.setText("  " + segments[segments.length-1]);
		
		// Position 0 always gets the inbox icon, whatever its name.
		if (position == 0)
		{
			icon.setImageResource(R.drawable.folderpicker_inbox);
		}
		else
		{
			icon.setImageResource(R.drawable.folderpicker_default);
		}
		if (mCallBack == null)
		{
			cbox.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);
		}
		else
		{
			cbox.setVisibility(View.VISIBLE);
			icon.setVisibility(View.GONE);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indentView.getLayoutParams());
		// The width is set in raw pixels, 40 per path segment, so even a top-level folder is
		// indented by 40.
		params.width = (deeplevel)*40;
		indentView.setLayoutParams(params);
		layout.requestLayout();
		return v;
	}
}
