/*
 * Fills a list of social actions, each identified by a string resource id, reusing rows passed in
 * by the list and inflating one otherwise. Each row gets the text for its id and an icon picked by
 * a switch over the known action ids.
 */
package com.priveDex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priveDex.R;

public class SocialScreenAdapter extends ArrayAdapter<Integer> {

	private Integer[] mItems;
	private Context mContext;
	
	public SocialScreenAdapter(Context context, int textViewResourceId, Integer[] objects) {
		super(context, textViewResourceId, objects);
		mItems = objects;
		mContext = context;
	}
	
	public View getView(int position, View v, ViewGroup parent) {
		// Getting the specific instance of the pre-defined layout
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.social_listitem, null);
		}
		// Getting id from the array of items
		Integer stringID = mItems[position];
		// Getting reference to the views in the layout. 
		ImageView icon = (ImageView) v.findViewById(R.id.account_listitem_icon);
		TextView text = (TextView) v.findViewById(R.id.account_listitem_text);
		// Each known action id picks its own drawable, and any other id sets no icon.
		switch (stringID) {
		case R.string.socialscreen_invitefriends:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.invitefriends_icon));
			break;
		case R.string.socialscreen_likeunlistr:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.likeunlistr_icon));
			break;
		case R.string.socialscreen_posttowall:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.facebookicon));
			break;
		case R.string.socialscreen_reportproblem:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bugicon));
			break;
		case R.string.socialscreen_suggestions:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.suggestions));
			break;
		case R.string.socialscreen_tweetthis:
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.twittericon));
			break;
		}
		// Only positive ids are looked up, since getString needs a real resource id. A zero or
		// negative id skips the lookup and sets no text.
		if (stringID > 0) {
			text.setText(mContext.getResources().getString(stringID));
		}
		// Setting values and returning it
		return v;
	}
}
