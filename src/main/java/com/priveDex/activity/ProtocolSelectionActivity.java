/*
 * Lets the user choose how a new account is set up. IMAP or POP3 opens the manual settings screen
 * with that protocol set. Google Apps and Outlook 365 apply preset settings, then sign in with
 * OAuth or verify the password, and any success adds the account through AccountListActivity. The
 * screen also shows web search links for the domain's IMAP and POP settings.
 */
package com.priveDex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.EmailTools;
import com.priveDex.R;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailSettings;

public class ProtocolSelectionActivity extends BaseActivity {

	private EmailAccountObject mAccount;
	private TextView imapSearch;
	private TextView popSearch;
	/**
	 * Shows that user has selected gapps
	 */
	private boolean mIsGappsMode = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol_selection);
		imapSearch = (TextView)findViewById(R.id.imap_googlelink);
		popSearch = (TextView)findViewById(R.id.pop_googlelink);
		mAccount = (EmailAccountObject) (getIntent().getSerializableExtra("account"));
		int index = mAccount.getEmail().indexOf("@");
		String host = mAccount.getEmail().substring(index + 1);
		final String pop = getString(R.string.pop);
		final String imap = getString(R.string.imap);
		final String settings = getString(R.string.settings);
		imapfull = host + " " + imap + " " + settings;
		popfull = host + " " + pop + " " + settings;
		// The google_link format receives the search phrase twice, and the result is rendered as
		// HTML.
		imapSearch.setText(Html.fromHtml(String.format(getString(R.string.google_link), imapfull, imapfull)));
		popSearch.setText(Html.fromHtml(String.format(getString(R.string.google_link), popfull, popfull)));
	}

	String imapfull;

	public void imapLink(View v) {
		Intent browserIntent = new Intent(this, WebBrowserActivity.class);
		// Opens the search in the in-app WebBrowserActivity instead of an outside browser.
		browserIntent.putExtra("url", String.format(getString(R.string.google_nakedlink), imapfull));
		startActivity(browserIntent);
	}

	String popfull;

	public void popLink(View v) {
		Intent browserIntent = new Intent(this, WebBrowserActivity.class);
		browserIntent.putExtra("url", String.format(getString(R.string.google_nakedlink), popfull));
		startActivity(browserIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_menu, menu);
		updateMenu(this, menu);
		return true;
	}

	public void selectImap(View view) {
		Intent showImapPopActivity = new Intent(this, ImapPopSettingsActivity.class);
		// The protocol is set on the account before it is passed as a serializable extra.
		mAccount.setProtocol(EmailAccountObject.MailProtocol.IMAP);
		showImapPopActivity.putExtra("account", mAccount);
		startActivity(showImapPopActivity);
	}

	public void selectPop(View view) {
		Intent showImapPopActivity = new Intent(this, ImapPopSettingsActivity.class);
		mAccount.setProtocol(EmailAccountObject.MailProtocol.POP3);
		showImapPopActivity.putExtra("account", mAccount);
		startActivity(showImapPopActivity);
	}

	/**
	 * Applies the Google Apps settings to the account and signs in.
	 */
	public void selectGapps(View view) {
		// The flag picks the error text in showFailedDialog.
		mIsGappsMode = true;
		EmailSettings settings = new EmailSettings();
		settings.setupAcountWithDomain(mAccount, "1@gmail.com");
		// OAuth2 accounts sign in through GoogleOauthActivity, and other accounts are verified
		// with their stored password.
		if (mAccount.isOauth2()) {
			startOauthActivity();
		} else {
			startVerification();
		}
	}

	private static final int GOOGLE_OAUTH_REQUEST_CODE = 1001;

	private void startOauthActivity() {
		Intent intent = GoogleOauthActivity.getIntentForStart(this, mAccount.getEmail(), mAccount.getPassword());
		startActivityForResult(intent, GOOGLE_OAUTH_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success, the access token replaces both passwords and the returned email replaces the
		// email and both logins, so the account follows the signed-in address. A cancel leaves the
		// account unchanged.
		if (requestCode == GOOGLE_OAUTH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String accessToken = GoogleOauthActivity.getAccessToken(data);
			String refreshToken = GoogleOauthActivity.getRefreshToken(data);
			String email = GoogleOauthActivity.getEmail(data);
			mAccount.setPassword(accessToken);
			mAccount.setSMTPPassword(accessToken);
			mAccount.setRefreshToken(refreshToken);
			mAccount.setEmail(email);
			mAccount.setLogin(email);
			mAccount.setSMTPLogin(email);
			AccountListActivity.startAndAddNewAccount(this, mAccount);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the Outlook 365 settings to the account and verifies it.
	 */
	public void selectOutlook365(View view) {
		mIsGappsMode = false;
		EmailSettings settings = new EmailSettings();
		settings.setupAcountWithDomain(mAccount, "3@outlook365.com");
		startVerification();
	}

	private void startVerification() {
		EmailTools tools = new EmailTools(this);
		tools.beginVerification(mAccount, this, false, true, new CallBack() {
			@Override
			public void call(int id, Object data) {
				// Id 0 means verification passed; any other id offers a retry.
				if (id == 0) {
					AccountListActivity.startAndAddNewAccount(ProtocolSelectionActivity.this, mAccount);
				} else {
					showFailedDialog();
				}
			}
		});
	}

	private void showFailedDialog() {
		DialogBuilder builder = new DialogBuilder();
		String yes = getString(R.string.tryagain);
		String no = getString(R.string.cancel);
		String s = mIsGappsMode ? getString(R.string.gapps_error) : getString(R.string.outlook365_error);
		// Try again (id 1) runs verification again, so the user can retry until it succeeds or
		// they cancel.
		builder.showQuestionDialog(yes, no, this, getString(R.string.app_name), s, new CallBack() {
			@Override
			public void call(int id, Object data) {
				if (id == 1) {
					startVerification();
				}
			}
		});
	}
}
