/*
 * Collects the SMTP authentication and server settings for an email account received through the
 * intent, checks them, and runs a verification before the account is stored. onCreate wires two
 * switches that collapse or expand the login and password fields, and makes Done or Enter in the
 * password and port fields act like the Next button. moveNext reads the serialized "account"
 * extra, writes the SMTP fields into it and checks port and server. It then passes the account to
 * EmailTools.beginVerification, whose callback id decides between saving the account and showing
 * an error dialog.
 */
package com.priveDex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.EmailTools;
import com.priveDex.R;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;

/* Screen to take smtp authentication options
* */
public class SmtpAuthActivity extends BaseActivity {

    /**
     * When off, the reuse switch is hidden and unchecked and the credential fields are made
     * invisible; the account's use-SMTP-auth flag is copied from it.
     */
    private Switch mSmtpAuthSwitch;
    /**
     * When checked, the incoming login and password are copied into the SMTP credentials, and the
     * SMTP login and password fields are collapsed to zero height.
     */
    private Switch mSmtpAsIncomingSwitch;
    private EditText mSmtpLogin;
    private EditText mSmtpPassword;
    private TextView mErrorAuth;

    private EditText mServer;
    private EditText mPort;
    private TextView mErrorSettings;
    private Switch mSSL;

    /**
     * Zero-height params that are attached to several views at once, so a height written through
     * any of those views changes it for all of them.
     */
    private android.widget.LinearLayout.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smtp_auth);
        // Opens the screen with the soft keyboard already shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        //section regarding authenticaion
        mSmtpAuthSwitch = (Switch) findViewById(R.id.smtpauth_usesmtpauth);
        mSmtpAsIncomingSwitch = (Switch) findViewById(R.id.smtpauth_smtpasincoming);
        mSmtpLogin = (EditText) findViewById(R.id.smtpauth_smtplogin);
        mSmtpPassword = (EditText) findViewById(R.id.smtpauth_smtppassword);
        mErrorAuth = (TextView) findViewById(R.id.smtpauth_error);
        mSmtpPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the Done action submits the form as the Next button does; returning
                // false leaves the event to the editor's default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    moveNext(null);
                }
                return false;
            }
        });

        // Both switches are checked before any listener is attached, so no listener runs for this
        // starting state; the zero-height params set below produce the matching collapsed layout
        // by hand.
        mSmtpAsIncomingSwitch.setChecked(true);
        mSmtpAuthSwitch.setChecked(true);
        mSmtpAuthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSmtpAsIncomingSwitch.setVisibility(View.VISIBLE);
                    // Re-checking the reuse switch runs its listener whenever the state changes,
                    // and that listener collapses the credential fields again.
                    mSmtpAsIncomingSwitch.setChecked(true);
                } else {
                    mSmtpAsIncomingSwitch.setVisibility(View.INVISIBLE);
                    // Unchecking runs the reuse listener, which makes the login and password
                    // visible at 50dp, so the two calls below must follow it to hide them again;
                    // the fields then keep their height.
                    mSmtpAsIncomingSwitch.setChecked(false);
                    mSmtpLogin.setVisibility(View.INVISIBLE);
                    mSmtpPassword.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Full width with zero height keeps the login, password and auth error views in the layout
        // while taking no vertical space.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mSmtpLogin.setLayoutParams(layoutParams);
        mSmtpPassword.setLayoutParams(layoutParams);
        mErrorAuth.setLayoutParams(layoutParams);

        mSmtpAsIncomingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A new zero-height instance replaces the field and is then shared by the
                    // login, password and error views.
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

                    mSmtpLogin.setVisibility(View.INVISIBLE);
                    mSmtpPassword.setVisibility(View.INVISIBLE);
                    mSmtpLogin.setLayoutParams(layoutParams);
                    mSmtpPassword.setLayoutParams(layoutParams);
                    mErrorAuth.setLayoutParams(layoutParams);
                } else {
                    mSmtpLogin.setVisibility(View.VISIBLE);
                    mSmtpPassword.setVisibility(View.VISIBLE);

                    // 50 dp is converted to pixels with the display density and truncated by the
                    // cast, for example 100 px at density 2.0. Login and password share one params
                    // object, so this write already sets both.
                    mSmtpLogin.getLayoutParams().height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            50, getResources().getDisplayMetrics());
                    mSmtpPassword.getLayoutParams().height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            50, getResources().getDisplayMetrics());
                    // The local variable shadows the field, so the field keeps the shared
                    // instance. The error view gets its own wrap-content params, so its height
                    // follows its text instead of the 50dp just written.
                    android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mErrorAuth.setLayoutParams(layoutParams);
                }
            }
        });

        //section regarding actual SMTP properties
        mServer = (EditText) findViewById(R.id.smtpsettings_server);
        mPort = (EditText) findViewById(R.id.smtpsettings_port);
        mErrorSettings = (TextView) findViewById(R.id.smtpsettings_error);
        mSSL = (Switch) findViewById(R.id.smtpsettings_usessl);
        mPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Enter in the port field also submits.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    moveNext(null);
                }
                return false;
            }
        });

        mPort.setHint(getString(R.string.smtpsettings_smtpporthint));
        mServer.setHint(getString(R.string.smtpsettings_smtpserver_hint));
    }

    /* This method handle click event for Next button and checks for validity of the data. it will save data into an account
     * then tries to verify SMTP settings.
     *
     * @param v - the view on which click is made.
     */
    public void moveNext(View v) {
        // Hides any earlier auth error before the checks run again.
        mErrorAuth.setVisibility(View.INVISIBLE);

        // The SMTP login and password are only required with authentication on and the incoming
        // credentials not reused. Text that is only whitespace counts as empty.
        if(mSmtpAuthSwitch.isChecked() && !mSmtpAsIncomingSwitch.isChecked()) {
            if (TextUtils.isEmpty(mSmtpLogin.getText().toString().trim())) {
                showErrorAuth(getString(R.string.imappopsettings_login_errorsmtp));
                return;
            } else if (TextUtils.isEmpty(mSmtpPassword.getText().toString().trim())) {
                showErrorAuth(getString(R.string.imappopsettings_password_errorsmtp));
                return;
            }
        }

        // The previous screen must supply an EmailAccountObject under "account"; if it is absent,
        // the next line throws a NullPointerException.
        final EmailAccountObject account = (EmailAccountObject) getIntent().getSerializableExtra("account");

        // The SMTP auth values are written to the account before the server and port are checked,
        // so a failed port or server check still leaves them set on this object.
        account.setUseSMTPAuth(mSmtpAuthSwitch.isChecked());

        if (mSmtpAsIncomingSwitch.isChecked()) {
            account.setSMTPLogin(account.getLogin());
            account.setSMTPPassword(account.getPassword());
        } else {
            // The untrimmed text is stored even though the check above trimmed it, so " user "
            // keeps its spaces. These values are read even when the fields are hidden.
            account.setSMTPLogin(mSmtpLogin.getText().toString());
            account.setSMTPPassword(mSmtpPassword.getText().toString());
        }

        account.setUseSameSmtpPassword(mSmtpAsIncomingSwitch.isChecked());

        //section for SMTP properties items
        mErrorSettings.setVisibility(View.INVISIBLE);

        // The port is checked before the server, so when both are empty only the port error is
        // shown.
        if (TextUtils.isEmpty(mPort.getText().toString().trim())) {
            showErrorSettings(getString(R.string.portempty));
            return;
        } else if (TextUtils.isEmpty(mServer.getText().toString().trim())) {
            showErrorSettings(getString(R.string.imappopsettings_server_error));
            return;
        }

        account.setSMTPHost(mServer.getText().toString());
        // "587" parses to 587; text that is not an integer, such as "25a", makes Integer.valueOf
        // throw NumberFormatException.
        account.setSMTPPort(Integer.valueOf(mPort.getText().toString().trim()));
        account.setUseSMTPSSL(mSSL.isChecked());

        EmailTools tools = new EmailTools(this);
        tools.beginVerification(account, this, false, false, new CallBack() {

            @Override
            public void call(int id, Object data) {
                DialogBuilder builder = new DialogBuilder();
                // 0: verified, 1: SMTP connection failed, 2: authentication failed
                if (id == 0) {
                    Settings s = new Settings(SmtpAuthActivity.this);

                    // The account is appended, and the selection is the last index of the reloaded
                    // list; with three stored accounts, for example, index 2 is selected.
                    s.addAccount(account);
                    s.saveSelectedAccount(s.loadAccounts().size() - 1);

                    Intent nextScreen = new Intent(SmtpAuthActivity.this, AccountListActivity.class);
                    nextScreen.putExtra("account", account);
                    // NEW_TASK with CLEAR_TASK removes the setup screens from the back stack, so
                    // Back cannot return to them.
                    nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(nextScreen);
                } else {
                    // Ids other than 0, 1 and 2 show no dialog and leave the screen as it is.
                    if (id == 1) {
                        builder.showMessageDialog(SmtpAuthActivity.this, getString(R.string.app_name), getString(R.string.error_smtpconnect), null);
                    }  
                    if (id == 2) {
                        builder.showMessageDialog(SmtpAuthActivity.this, getString(R.string.app_name), getString(R.string.error_auth), null);
                    }
                }

            }
        });
    }

    void showErrorAuth(String message) {
        mErrorAuth.setText(message);
        mErrorAuth.setVisibility(View.VISIBLE);
    }

    void showErrorSettings(String message) {
        mErrorSettings.setText(message);
        mErrorSettings.setVisibility(View.VISIBLE);
    }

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
