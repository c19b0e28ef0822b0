/*
 * Lists scan results as checkable rows showing the sender's name, address, result count and a
 * favicon. Which rows are checked is kept in a boolean array parallel to the items. Checking a
 * row, or the select-all/none toggle in executeSelectionAction, updates that array and reports
 * each changed position with its new state to the constructor's callback. After bulk changes,
 * notifyDataSetChanged makes getView redraw each checkbox from the array.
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
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.priveDex.CallBack;
import com.priveDex.R;
import com.priveDex.activity.ScanResultActivity;

/** Custom Adapter for Scan Results
 * Adapter to display scan results, shows email address, favicon, number of results
 */
public class ScanResultAdapter extends ArrayAdapter<ScanResultActivity.ResultSummary> {

	private ScanResultActivity.ResultSummary[] mItems;
	private Context mContext;
	/**
	 * One flag per item, at the same index as mItems, all false at construction.
	 */
	private boolean[] checkedIndexes;
	private CallBack mSelectionChanged;
	private float mScale;
	private boolean mIsSelectAction = true;
	
	public ScanResultAdapter(Context context, int textViewResourceId, ScanResultActivity.ResultSummary[] objects, CallBack selectionChanged) {
		super(context, textViewResourceId, objects);
		mItems = objects;
		mSelectionChanged = selectionChanged;
		mContext = context;
		checkedIndexes = new boolean[objects.length];
		// use this to convert dip to px
		mScale = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns false at the first unchecked item. With zero items the loop never runs and it
	 * returns true.
	 */
	public boolean isAllItemsSelected() {
		for (int i = 0; i < checkedIndexes.length ; i++){
			if(!checkedIndexes[i]){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sets all checkedIndexes to true
	 */
	void selectAll(){
		int index = 0;
		for(index = 0; index < checkedIndexes.length; index++){
			// Only items that actually change are reported to the callback. Items already checked
			// are just kept true.
			if(!checkedIndexes[index]){
				mSelectionChanged.call(index, true);
			}
			checkedIndexes[index] = true;
		}
		
		
		notifyDataSetChanged();
	}
	
	/**
	 * Sets all checkedIndexes to false
	 */
	void selectNone(){
		int index = 0;
		for(index = 0; index < checkedIndexes.length; index++){
			if(checkedIndexes[index]){
				mSelectionChanged.call(index, false);
			}
			checkedIndexes[index] = false;
		}
		
		notifyDataSetChanged();
	}

	/**
	 * If any item is unchecked this checks all of them, otherwise it unchecks all. With no items
	 * isAllItemsSelected is true, so selectNone runs and only refreshes the list.
	 */
	public void executeSelectionAction(){
		mIsSelectAction = !isAllItemsSelected();
		if(mIsSelectAction){
			selectAll();
		} else {
			selectNone();
		}
	}
	
	/**
	 * True exactly when every item is checked, the same test executeSelectionAction uses to choose
	 * selectNone.
	 */
	public boolean isSelectionAction(){
		return isAllItemsSelected();
	}
	
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// Getting the specific instance of the pre-defined layout
		v = LayoutInflater.from(getContext()).inflate(R.layout.scanresult_item, null);
		// Getting the results
		final ScanResultActivity.ResultSummary result = mItems[position];
		final int fposition = position;
		String fromName = result.email.fromName;
		// Getting reference to the views in the layout. 
		CheckBox box = (CheckBox) v.findViewById(R.id.scanresult_checkbox);
		ImageView iView = (ImageView) v.findViewById(R.id.scanresult_favicon);
		TextView value = (TextView) v.findViewById(R.id.scanresult_count);
		TextView email = (TextView) v.findViewById(R.id.scanresult_email);
		// The stored state is applied before the listener is attached, so drawing the row does not
		// fire the callback.
		box.setChecked(checkedIndexes[position] );
		
		// add 5dp of extra left padding to the checkbox
		box.setPadding(box.getPaddingLeft()+(int)(5*mScale + 0.5f), box.getPaddingTop(), box.getPaddingRight(), box.getPaddingBottom());
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				// Keeps the array in step with the box, so redraws and select-all/none see the
				// user's choice.
				checkedIndexes[fposition] = isChecked;
				
				mIsSelectAction = ! isAllItemsSelected();
				
				mSelectionChanged.call(fposition, isChecked);
			}
		});
		box.setText(fromName);
		email.setText(mItems[position].email.fromAddress);
		value.setText(result.numberofEmails+ " ");
		// Load the favicon from its URL
		if (result.faviconLink!= null) {
			// Rows without a favicon link keep the layout's default image.
			UrlImageViewHelper.setUrlDrawable(iView, result.faviconLink);
		}
		return v;
	}
}
