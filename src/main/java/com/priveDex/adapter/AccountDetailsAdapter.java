/*
 * Builds the account menu from an array of string resource IDs; each ID supplies the row's label
 * and, through the switch, its icon. Two IDs are special. account_header shows the email and
 * remote icon of the account given to setAccountData, and account_space is a blank spacer. Both
 * special rows are 90dp tall, and ordinary rows are 45dp.
 */
package com.priveDex.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.priveDex.R;
import com.priveDex.content.objects.EmailAccountObject;

public class AccountDetailsAdapter extends ArrayAdapter<Integer>
{
	/**
	 * Holds string resource IDs, not display text.
	 */
	private Integer[] mItems;
	private Context mContext;
	private LayoutInflater mInflater;
	private DisplayMetrics mMetrics;
	private EmailAccountObject mAccount;
	public AccountDetailsAdapter(Context context, int resource, Integer[] items)
	{
		super(context, resource,items);
		mItems = items;
		mContext = context;
		mMetrics = context.getResources().getDisplayMetrics();
		mInflater = LayoutInflater.from(getContext());
	}
	
	public void setAccountData(EmailAccountObject account)
	{
		// Must be called before the header row is drawn, because getView dereferences mAccount for
		// that row.
		mAccount = account;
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		if (v == null)
		{
			// A null convertView means no recycled row is available, so a new one is inflated;
			// otherwise the old row is reused.
			v = mInflater.inflate(R.layout.account_listitem, null);
		}
		
		ImageView icon = (ImageView)v.findViewById(R.id.account_listitem_icon);
		TextView text = (TextView)v.findViewById(R.id.account_listitem_text);
	
		Integer stringID = mItems[position];
		
		int rowDipHeight;
		
		if (stringID != R.string.account_header && stringID != R.string.account_space)
		{
			rowDipHeight = 45;
			text.setText(mContext.getResources().getString(stringID));
		}
		else
		{
			if (stringID == R.string.account_header)
			{
				text.setText(mAccount.getEmail());
				// UrlImageViewHelper loads the icon from the link and shows def_email_icon until
				// it arrives or if loading fails.
				UrlImageViewHelper.setUrlDrawable(icon, mAccount.getIconLink(), R.drawable.def_email_icon);
			}
			else
			{
				text.setText("");
				// Clears the icon so that a recycled row does not show the image of the row it
				// last displayed.
				icon.setImageDrawable(null);
			}
			rowDipHeight = 90;
		}
		// Converts dp to pixels with the display density. For example, 45dp at density 2.0 gives
		// 90px.
		int rowPxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,rowDipHeight,mMetrics);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowPxHeight));
		
		// The header and spacer IDs match no case here, so they keep the icon set above.
		switch(stringID)
		{
		case R.string.account_switchaccount:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smenu_switch_account));
			break;
		case R.string.account_keeplist_filled:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ignored_list));
			break;
		case R.string.account_setschedule:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.schedule));
			break;
		case R.string.account_folderstoscan:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folders));
			break;
		case R.string.account_scanall:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smenu_scan_all));
			break;
		case R.string.account_serversettings:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.server_settings));
			break;
		case R.string.account_emailstoscan:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.emails_to_scan));
			break;
		case R.string.account_getpro:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smenu_gopro));
			break;
		case R.string.account_addaccount:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smenu_add_account));
			break;
		case R.string.account_help:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smenu_help));
			break;
		case R.string.restore_inapp_purchase:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.iab));
			break;
		}
		
		return v;
	}

}
