/*
 * Lists the current account's ignore list with a checkbox on each row and removes the checked
 * senders on request. buildUI copies the list into mItems and builds the adapter, and the
 * adapter's callback keeps selectedEmails and the Remove button in step. updateSelectButton
 * switches the menu item between select all and select none. removeFromIgnoreList saves the change
 * through Settings and calls buildUI again, which also clears the selection.
 */
package com.priveDex.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.R;
import com.priveDex.adapter.IgnoreListAdapter;
import com.priveDex.content.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The keep list: senders of the current account that ScanResultActivity.addToIgnoreList keeps out
 * of the scan results. Selected senders can be removed from it.
 */
public class IgnoreListActivity extends SideMenuActivity {

	private ListView mList;
	private TextView mEmpty;
	private Button mRemove;
	private MenuItem mSelectItem;
	private IgnoreListAdapter mAdapter;
	/**
	 * Snapshot of the list that the adapter shows; row positions index into it.
	 */
	private String[] mItems;
	private List<String> selectedEmails = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContent(R.layout.activity_ignore_list);
		mList = (ListView) findViewById(R.id.ignorelist_list);
		mEmpty = (TextView) findViewById(R.id.ignorelist_empty);
		mRemove = (Button) findViewById(R.id.ignorelist_removebutton);
		buildUI();
	}

	void buildUI() {
		// A missing list is shown as an empty one.
		List<String> ignoreList = getAccount().getIgnoreList();
		if (ignoreList == null) ignoreList = new ArrayList<String>();
		mItems = ignoreList.toArray(new String[ignoreList.size()]);
		// Every rebuild starts with nothing checked, so a removal also clears the selection and
		// disables Remove.
		selectedEmails.clear();
		mRemove.setEnabled(false);

		// id is the row position, data the new checked state as a Boolean.
		mAdapter = new IgnoreListAdapter(this, R.layout.scanresult_item, mItems, new CallBack() {
			@Override
			public void call(int id, Object data) {
				if ((Boolean) data) {
					// The contains check keeps a sender from being added twice when its row
					// reports checked more than once.
					if (!selectedEmails.contains(mItems[id])) selectedEmails.add(mItems[id]);
				} else {
					selectedEmails.remove(mItems[id]);
				}
				mRemove.setEnabled(selectedEmails.size() > 0);
				updateSelectButton();
			}
		});
		mList.setAdapter(mAdapter);

		// With no items, the empty-list text replaces the list.
		if (mItems.length == 0) {
			mEmpty.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			mEmpty.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		}
		updateSelectButton();
	}

	/**
	 * mSelectItem is only set in onCreateOptionsMenu, so this can run before the menu exists.
	 */
	void updateSelectButton() {
		if (mSelectItem == null || mAdapter == null) return;
		mSelectItem.setEnabled(mItems.length > 0);
		// The title offers "select none" only while every row is checked; otherwise it offers
		// "select all".
		if (mItems.length > 0 && mAdapter.isAllItemsSelected())
			mSelectItem.setTitle(getString(R.string.selectnone));
		else
			mSelectItem.setTitle(getString(R.string.selectall));
	}

	/**
	 * Removes the checked senders from the account's ignore list and stores the account.
	 */
	public void removeFromIgnoreList(View v) {
		if (selectedEmails.size() == 0) return;
		// A copy is passed, so the account never holds a reference to this screen's selection
		// list.
		getAccount().removeIgnoreList(new ArrayList<String>(selectedEmails));
		// The account is saved before the rebuild, so the list that is shown is read back from the
		// changed account.
		new Settings(this).updateAccount(getAccount());
		buildUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_result, menu);
		updateMenu(this, menu);
		// Looked up after inflating so updateSelectButton can set its state straight away.
		mSelectItem = menu.findItem(R.id.scanresults_select);
		updateSelectButton();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.scanresults_select) {
			// The adapter checks or unchecks all rows; its callback is expected to update
			// selectedEmails and Remove.
			mAdapter.executeSelectionAction();
			updateSelectButton();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
