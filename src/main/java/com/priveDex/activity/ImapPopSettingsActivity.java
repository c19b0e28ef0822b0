/*
 * Reads the incoming server, port, login and SSL choice for a manually set up IMAP or POP3
 * account. It checks the incoming connection through EmailTools before moving on. The account
 * arrives in the intent, the form's values are written into it in moveNext, and the same object is
 * passed on to SmtpAuthActivity once verification reports success. Field errors appear in mError,
 * and connection or login failures appear in a dialog.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.EmailTools;
import com.priveDex.R;
import com.priveDex.content.objects.EmailAccountObject;

/* Screen to take the incoming (IMAP or POP3) server settings of a manually set up account
* */
public class ImapPopSettingsActivity extends BaseActivity {

	private EmailAccountObject mAccount;
	private EditText mServer;
	private EditText mPort;
	private EditText mLogin;
	private Switch mSSL;
	private TextView mError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imap_pop_settings);
		// The keyboard opens with the screen so the user can type straight away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// ProtocolSelectionActivity puts the account, with its protocol chosen, under "account".
		mAccount = (EmailAccountObject) getIntent().getSerializableExtra("account");

		TextView title = (TextView) findViewById(R.id.imappopsettings_title);
		// Only POP3 gets the POP title; any other protocol gets the IMAP title.
		if (mAccount.getProtocol() == EmailAccountObject.MailProtocol.POP3)
			title.setText(getString(R.string.reviewsettings_poptitle));
		else
			title.setText(getString(R.string.reviewsettings_imaptitle));

		mServer = (EditText) findViewById(R.id.imappopsettings_server);
		mPort = (EditText) findViewById(R.id.imappopsettings_port);
		mLogin = (EditText) findViewById(R.id.imappopsettings_login);
		mSSL = (Switch) findViewById(R.id.imappopsettings_usessl);
		mError = (TextView) findViewById(R.id.imappopsettings_error);

		// Done or Enter in the login field submits the form like the Next button.
		mLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A soft keyboard's Done arrives with a null event and the action id, and a
				// hardware Enter arrives as a key event.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
					moveNext(null);
				}
				// Returning false leaves the default handling of the editor action in place.
				return false;
			}
		});
	}

	/* Handles the Next button: checks the fields, stores them into the account and verifies the
	 * incoming server. On success the SMTP settings screen follows.
	 *
	 * @param v - the view on which click is made.
	 */
	public void moveNext(View v) {
		mError.setVisibility(View.INVISIBLE);

		// The checks use trimmed text, so a field holding only spaces counts as empty.
		if (TextUtils.isEmpty(mServer.getText().toString().trim())) {
			showError(getString(R.string.imappopsettings_server_error));
			return;
		} else if (TextUtils.isEmpty(mPort.getText().toString().trim())) {
			showError(getString(R.string.portempty));
			return;
		}

		// The values are written into the account before verification, so beginVerification checks
		// exactly what was typed.
		mAccount.setHost(mServer.getText().toString().trim());
		mAccount.setPort(Integer.valueOf(mPort.getText().toString().trim()));
		mAccount.setUseSSL(mSSL.isChecked());
		// A failed try falls back to StartTLS on the account; each try starts again from the form.
		mAccount.setIncomingStarTls(false);
		// An empty login means the login is the email address.
		String login = mLogin.getText().toString().trim();
		mAccount.setLogin(TextUtils.isEmpty(login) ? mAccount.getEmail() : login);

		EmailTools tools = new EmailTools(this);
		tools.beginVerification(mAccount, this, false, true, new CallBack() {

			@Override
			public void call(int id, Object data) {
				DialogBuilder builder = new DialogBuilder();
				// 0: verified, 1: connection failed, 2: authentication failed
				if (id == 0) {
					// The account, now holding the verified incoming settings, goes on to the SMTP
					// step.
					Intent nextScreen = new Intent(ImapPopSettingsActivity.this, SmtpAuthActivity.class);
					nextScreen.putExtra("account", mAccount);
					startActivity(nextScreen);
				} else if (id == 1) {
					// The message for a connection failure names the protocol, so POP3 and IMAP
					// accounts get different texts.
					if (mAccount.getProtocol() == EmailAccountObject.MailProtocol.POP3)
						builder.showMessageDialog(ImapPopSettingsActivity.this, getString(R.string.app_name), getString(R.string.error_popconnect), null);
					else
						builder.showMessageDialog(ImapPopSettingsActivity.this, getString(R.string.app_name), getString(R.string.error_imapconnect), null);
				} else if (id == 2) {
					// The account's mail domain is added to the authentication error text.
					builder.showMessageDialog(ImapPopSettingsActivity.this, getString(R.string.app_name),
							getString(R.string.error_inauth) + " " + mAccount.getEmailDomain(), null);
				}
			}
		});
	}

	void showError(String message) {
		mError.setText(message);
		mError.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_menu, menu);
		updateMenu(this, menu);
		return true;
	}
}
