/*
 * Shows an HTML message with tappable links and a button that opens the gmail_buttonlink page in
 * WebBrowserActivity; AddAccountActivity opens it when verifying a gmail.com account fails.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.priveDex.R;

public class  GmailWarning extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmail_warning);
		// Shows the up arrow but disables the home button that BaseActivity's onCreate may have
		// enabled.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		
		TextView header=(TextView)findViewById(R.id.gmailwarning_header);
		header.setText(Html.fromHtml(getString(R.string.gmail_maintext)));
		header.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void fixSecurity(View v) {
		Intent browser=new Intent(this,WebBrowserActivity.class);
		browser.putExtra("url", getString(R.string.gmail_buttonlink));
		startActivity(browser);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses its own menu resource but still goes through updateMenu so shared items are
		// adjusted.
		getMenuInflater().inflate(R.menu.asocial_menu, menu);
		updateMenu(this,menu);
		return true;
	}
	
}
