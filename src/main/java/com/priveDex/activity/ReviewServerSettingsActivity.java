/*
 * Builds a list screen for editing one email account's login, passwords, SMTP credentials,
 * protocol, servers, ports and SSL flags, all read from and written to the object returned by
 * getAccount(). Each tapped row is mapped back to its string resource ID and sent to a dialog
 * method, whose callback writes the new value into the account; protocol, server and port
 * callbacks then call createList again so the rows show the change. SSL rows are toggled through a
 * switch callback on the adapter rather than by a tap. saveChanges verifies the incoming
 * connection, then the SMTP one, and stores the account only when both succeed.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.EmailTools;
import com.priveDex.R;
import com.priveDex.adapter.ReviewSettingsAdapter;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;

import java.util.ArrayList;
import java.util.List;

public class ReviewServerSettingsActivity extends SideMenuActivity {

	private ListView mList;
	/**
	 * String resource IDs of the rows in display order; a row's list position indexes this list,
	 * so the click handler and the adapter are both built from these same contents.
	 */
	private List<Integer> mItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContent(R.layout.activity_review_server_settings);
		mList = (ListView) findViewById(R.id.reviewsettings_viewlist);
		// mList must be set first, since createList attaches its listener and adapter to it.
		createList();
	}

	public void createList()
	{
		// The listener and adapter are replaced on every call, which is what lets dialog callbacks
		// refresh the screen after an edit.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position is turned back into the string ID the row was built from; title rows
				// and the two SSL rows have no case and fall to default, so tapping them does
				// nothing here.
				Integer stringID = mItems.get(position);
				switch (stringID) {
					case R.string.reviewsettings_changelogin:
						changeLogin();
						break;
					case R.string.reviewsettings_changepassword:
						changePassword();
						break;
					case R.string.reviewsettings_changesmtplogin:
						changeSmtpLogin();
						break;
					case R.string.reviewsettings_changesmtppassword:
						changeSmtpPassword();
						break;
					case R.string.reviewsettings_inport:
						// true picks the incoming server's port or host, false the SMTP one.
						selectPort(true);
						break;
					case R.string.reviewsettings_inserver:
						selectServer(true);
						break;
					case R.string.reviewsettings_outport:
						selectPort(false);
						break;
					case R.string.reviewsettings_outserver:
						selectServer(false);
						break;
					case R.string.reviewsettings_selectprotocol:
						selectProtocol();
						break;

					default:
						break;
				}
			}
		});

		mItems = new ArrayList<Integer>();
		mItems.add(R.string.reviewsettings_changelogin);
		mItems.add(R.string.reviewsettings_changepassword);
		mItems.add(R.string.reviewsettings_changesmtplogin);
		mItems.add(R.string.reviewsettings_changesmtppassword);
		mItems.add(R.string.reviewsettings_selectprotocol);
		// The section title row shows IMAP or POP by the current protocol, so createList must run
		// again after a protocol change for the title to match.
		if (getAccount().getProtocol() == EmailAccountObject.MailProtocol.IMAP)
			mItems.add(R.string.reviewsettings_imaptitle);
		else
			mItems.add(R.string.reviewsettings_poptitle);
		mItems.add(R.string.reviewsettings_inserver);
		mItems.add(R.string.reviewsettings_inport);
		mItems.add(R.string.reviewsettings_inssl);
		mItems.add(R.string.reviewsettings_smtptitle);
		mItems.add(R.string.reviewsettings_outserver);
		mItems.add(R.string.reviewsettings_outport);
		mItems.add(R.string.reviewsettings_outssl);
		// The list always holds thirteen IDs (five, one title, seven), more than this one-slot
		// array holds, so toArray allocates and returns a new array of the right size; the array
		// passed in only fixes the element type.
		Integer [] emptyArray = new Integer[1];
		Integer [] itemArray = mItems.toArray(emptyArray);
		ReviewSettingsAdapter adapter = new ReviewSettingsAdapter(this, R.layout.singletextitem, itemArray,
																  getAccount());
		adapter.setSwitchCallBack(new CallBack() {
			public void call(int id, Object value) {
				// Any ID other than the incoming SSL row is treated as the SMTP SSL row, and value
				// is cast to Boolean, so the adapter must pass one.
				if (id == R.string.reviewsettings_inssl)
					getAccount().setUseSSL((Boolean)value);
				else
					getAccount().setUseSMTPSSL((Boolean)value);
			}
		});
		mList.setAdapter(adapter);
	}

	public void addViewButtonClick(View v)
	{
		if (Settings.isProUnlocked)
			goHome();
		else {
			Intent upgradeScreen = new Intent(ReviewServerSettingsActivity.this,
					UpgradeScreenActivity.class);
			startActivity(upgradeScreen);
		}
	}
	
	public void changeLogin()
	{
		DialogBuilder builder = new DialogBuilder();
		builder.showTextInput(getAccount().getLogin(), this,
				getString(R.string.reviewsettings_changelogin), null, new CallBack() {
			public void call(int id, Object value) {
				getAccount().setLogin((String)value);
			}
		});
	}

	public void changePassword()
	{
		DialogBuilder builder = new DialogBuilder();
		// Configured before showTextInput opens the dialog, so the setting applies to it.
		builder.setPasswordInput();
		builder.showTextInput(getAccount().getPassword(), this,
				getString(R.string.reviewsettings_changepassword), null, new CallBack() {
			public void call(int id, Object value) {
				getAccount().setPassword((String)value);
				// When the account uses one password for both servers, the SMTP copy is kept in
				// step so the two never differ after this edit.
				if (getAccount().getUseSameSmtpPassword())
					getAccount().setSMTPPassword((String)value);
			}
		});
	}

	public void changeSmtpLogin()
	{
		DialogBuilder builder = new DialogBuilder();
		builder.showTextInput(getAccount().getSMTPLogin(), this,
				getString(R.string.reviewsettings_changesmtplogin), null, new CallBack() {
			public void call(int id, Object value) {
				getAccount().setSMTPLogin((String)value);
			}
		});
	}

	public void changeSmtpPassword()
	{
		DialogBuilder builder = new DialogBuilder();
		builder.setPasswordInput();
		builder.showTextInput(getAccount().getSMTPPassword(), this,
				getString(R.string.reviewsettings_changesmtppassword), null, new CallBack() {
			public void call(int id, Object value) {
				getAccount().setSMTPPassword((String)value);
			}
		});
	}

	public void selectProtocol()
	{
		DialogBuilder builder = new DialogBuilder();
		List<String> options = new ArrayList<String>();
		options.add(getString(R.string.pop));
		options.add(getString(R.string.imap));
		// Index 1 (IMAP) is the default; only POP3 moves the selection to 0, matching the order of
		// the options list above.
		int selectedIndex = 1;
		if (getAccount().getProtocol() == EmailAccountObject.MailProtocol.POP3)
			selectedIndex = 0;
		builder.showOptionsPicker(
						   options,
						   selectedIndex, this,
						   getString(R.string.selectprotocol),
						   null, new CallBack() {
			public void call(int id, Object value) {
				// Here id is the chosen option index: 0 maps to POP3 and any other index to IMAP.
				if (id == 0)
					getAccount().setProtocol(EmailAccountObject.MailProtocol.POP3);
				else
					getAccount().setProtocol(EmailAccountObject.MailProtocol.IMAP);
				// Rebuilding swaps the IMAP/POP title row to match the new protocol.
				createList();
			}
		});
	}

	/**
	 * isIncomeServer chooses between the incoming host (true) and the SMTP host (false) for both
	 * the value shown and the value stored; it is final because the callback reads it later.
	 */
	public void selectServer(final boolean isIncomeServer)
	{
		final DialogBuilder builder = new DialogBuilder();
		String current_value;
		String dialogHeader;
		if (isIncomeServer) {
			current_value = getAccount().getHost();
			dialogHeader = getString(R.string.reviewsettings_typeserverin);
		}
		else {
			current_value = getAccount().getSMTPHost();
			dialogHeader = getString(R.string.reviewsettings_typeserverout);
		}
		builder.showTextInput(current_value, this,
				dialogHeader,
				null, new CallBack() {
					public void call(int id, Object value) {
						if (isIncomeServer)
							getAccount().setHost((String)value);
						else
							getAccount().setSMTPHost((String)value);
						createList();
				}
			});
	}

	public void selectPort(final boolean isIncomePort)
	{
		DialogBuilder builder = new DialogBuilder();
		String current_value;
		if (isIncomePort)
			current_value = String.valueOf(getAccount().getPort());
		else
			current_value = String.valueOf(getAccount().getSMTPPort());
		// The port is stored as an int, so the callback converts the entered text with
		// Integer.parseInt, for example "993" becomes 993.
		builder.setIntegerKeyboard();
		builder.showTextInput(current_value, this,
				getString(R.string.reviewsettings_typeport),
				null, new CallBack() {
					public void call(int id, Object value) {
						if (isIncomePort)
							getAccount().setPort(Integer.parseInt((String)value));
						else
							getAccount().setSMTPPort(Integer.parseInt((String)value));
						createList();
					}
				});
	}

	public void selectSSL(final boolean isIncomeSSL)
	{
		List<String> options = new ArrayList<String>();
		options.add(getString(R.string.on));
		options.add(getString(R.string.off));
		int selectedIndex;
		if (isIncomeSSL) {
			if (getAccount().getUseSSL())
				selectedIndex = 0;
			else
				selectedIndex = 1;
		}
		else {
			if (getAccount().getUseSMTPSSL())
				selectedIndex = 0;
			else
				selectedIndex = 1;
		}
		DialogBuilder builder = new DialogBuilder();
		builder.showOptionsPicker(
						   options, selectedIndex,
						   this,
						   getString(R.string.reviewsettings_selectssl),
						   null, new CallBack() {
			public void call(int id, Object value) {
				if (isIncomeSSL)
					getAccount().setUseSSL(id == 0);
				else
					getAccount().setUseSMTPSSL(id == 0);
				createList();
			}
		});
	}

	public void saveChanges(View v)
	{
		// One EmailTools instance runs both checks in sequence: the outer call checks the incoming
		// server, and its callback starts the SMTP check only on success.
		final EmailTools tools = new EmailTools(this);
		tools.beginVerification(getAccount(), this, false, true, new CallBack() {
			public void call(int id, Object value) {
				final DialogBuilder builder = new DialogBuilder();
				// id 0 means the incoming check passed; any other id ends the chain with an error
				// dialog and nothing is saved.
				if (id == 0)
					//Checking SMTP
					tools.beginVerification(getAccount(), ReviewServerSettingsActivity.this, false,
							false, new CallBack() {
								public void call(int id, Object value) {
									if (id == 0)
									{
										// Reached only when both checks return 0, so settings are
										// persisted only for an account that verified; the screen
										// then closes.
										Settings settings = new Settings(ReviewServerSettingsActivity.this);
										settings.updateAccount(getAccount());
										onHeaderClick();
										finish();
									} else if (id == 1)
										//SMTP failed
										builder.showMessageDialog(ReviewServerSettingsActivity.this,
												getString(R.string.app_name),
												getString(R.string.error_smtpconnect),
												null);
									if (id == 2)
										//Authentication error
										builder.showMessageDialog(ReviewServerSettingsActivity.this,
												getString(R.string.app_name),
												getString(R.string.error_auth),
												null);
								}
							});
				else
				{
					// For id 1 the message names the protocol in use, IMAP or POP3; for id 2 the
					// auth message is followed by the account's email domain.
					if (id == 1 && getAccount().getProtocol() == EmailAccountObject.MailProtocol.IMAP)
						builder.showMessageDialog(ReviewServerSettingsActivity.this,
								getString(R.string.app_name),
								getString(R.string.error_imapconnect),
								null);
					if (id == 1 && getAccount().getProtocol() == EmailAccountObject.MailProtocol.POP3)
						builder.showMessageDialog(ReviewServerSettingsActivity.this,
								getString(R.string.app_name),
								getString(R.string.error_popconnect),
								null);
					if (id == 2)
						//Authentication error
						builder.showMessageDialog(ReviewServerSettingsActivity.this,
								getString(R.string.app_name),
								getString(R.string.error_inauth) + " " + getAccount().getEmailDomain(),
								null);
				}
			}
		});
	}
	
	/**
	 * Returning true makes the inflated menu show; updateMenu adjusts it after inflation.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_menu, menu);
		updateMenu(this, menu);
		return true;
	}

	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
    }
}
