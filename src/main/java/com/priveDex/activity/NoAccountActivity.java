/*
 * Screen shown when no account exists; its button opens the screen for adding an account.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.priveDex.R;

/**
 * Shown by AccountListActivity once the last account has been deleted. It offers to add a new one.
 */
public class NoAccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_account);
	}

	public void addAccount(View v) {
		// This screen stays open beneath the add-account screen.
		Intent addAccountScreen = new Intent(this, AddAccountActivity.class);
		startActivity(addAccountScreen);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_menu, menu);
		updateMenu(this, menu);
		return true;
	}
}
