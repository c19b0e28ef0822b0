/*
 * Displays AccountListTools.Model rows using the view-holder pattern. The holder is created and
 * its views are looked up only when a row is first inflated, then stored in the view's tag for
 * reuse. Every row shares one touch listener built by AccountListTools.
 */
package com.priveDex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priveDex.AccountListTools;
import com.priveDex.R;

public class AccountListAdapter extends ArrayAdapter<AccountListTools.Model>
{
	private Activity mContext;
	private AccountListTools.Model[] mItems;
	private LayoutInflater inflator;
	private View.OnTouchListener mListener;
	
	public AccountListAdapter(Activity context, int resource, AccountListTools.Model[] items)
	{
		super(context, resource, items);
		mItems = items;
		mContext = context;
		inflator = context.getLayoutInflater();
		// The listener is built once and attached to every row.
		mListener = AccountListTools.buildTouchListener();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		if (position <= mItems.length)
		{
			view = convertView;
			AccountListTools.Model model = mItems[position];
			AccountListTools.ViewHolder holder;
			// A holder is built on every call but kept only when a new view is inflated.
			AccountListTools.ViewHolder viewHolder = new AccountListTools.ViewHolder(model, mContext);
			
			if (view == null)
			{
				view = inflator.inflate(R.layout.accountlist_item,null);
				viewHolder.icon = (ImageView)view.findViewById(R.id.accountlist_icon);
				viewHolder.text = (TextView)view.findViewById(R.id.accountlist_text);
				viewHolder.delete = (Button)view.findViewById(R.id.accountlist_deletebutton);
				viewHolder.rootlayout = (RelativeLayout)view.findViewById(R.id.accountlist_rootlayout);
				viewHolder.position = position;
				viewHolder.applyIcon();
				// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
				view.setTag(viewHolder);
				holder = viewHolder;
			}
			else
			{
				holder = (AccountListTools.ViewHolder)view.getTag();
			}
			
			view.setOnTouchListener(mListener);
			// A recycled view may have shown another row, so its model, position, text and icon
			// are all rebound here.
			holder.model = model;
			holder.position = position;
			holder.text.setText(model.getName());
	
			holder.imageUrl = model.getIconLink();
			// applyIcon runs after imageUrl is updated, so it uses the current model's link.
			holder.applyIcon();
		
		}
		return view;
	}

}
