/*
 * Collects an email address and password for a new account and decides how to connect it. moveNext
 * validates the input and fills one EmailAccountObject, created on first use with a random id,
 * then asks EmailSettings how to set it up. Depending on the answer, the account goes through
 * GoogleOauthActivity, is verified by EmailTools, or is passed to the ProtocolSelectionActivity
 * wizard. A successful check or OAuth result hands the account to
 * AccountListActivity.startAndAddNewAccount. A purchase button, hidden once pro is unlocked, opens
 * UpgradeScreenActivity, and onResume returns to the account list after a reported purchase.
 */
package com.priveDex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.EmailTools;
import com.priveDex.R;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailSettings;

import java.util.Random;

public class AddAccountActivity extends BaseActivity {
	private static final int GOOGLE_OAUTH_REQUEST_CODE = 1001;
	private EmailAccountObject mAccount;
	private EditText mEmail, mPassword;
	/**
	 * Started once in onCreate, before checkAccount uses it.
	 */
	private EmailSettings mESettings;
	private TextView mPrivacyText;
	private TextView mErrorView;
	private Button mPurchaseButton;
	
	/**
	 * Set only when the purchase screen was opened from here, so onResume returns to the account
	 * list only after that path.
	 */
	private boolean inappPurchase=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_account);
		
		mESettings = new EmailSettings();
		mESettings.start();
		
		// Opens the soft keyboard together with the screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		mPrivacyText=(TextView)findViewById(R.id.addaccount_privacytext);
		mPrivacyText.setText(Html.fromHtml(getString(R.string.addaccount_bottomtext_second)));
		mEmail=(EditText)findViewById(R.id.email);
		mPassword=(EditText)findViewById(R.id.password);
		mErrorView=(TextView)findViewById(R.id.addaccount_error);
		mPurchaseButton=(Button)findViewById(R.id.addaccount_inapppurchase);
		if(Settings.isProUnlocked) mPurchaseButton.setVisibility(View.GONE);
			else mPurchaseButton.setVisibility(View.VISIBLE);
		
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Enter key or the Done action submits the form; returning false leaves the
				// event unconsumed.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	                     || (actionId == EditorInfo.IME_ACTION_DONE)) {
					moveNext(null);
	               }
				return false;
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Both this screen's flag and the static purchase result must be set.
		if(inappPurchase && UpgradeScreenActivity.isPurchased) {
			Intent accountListScreen=new Intent(this,AccountListActivity.class);
			startActivity(accountListScreen);
			finish();
		}
	}
	
    public void privacyClick(View v) {
    	Intent browserIntent=new Intent(this,WebBrowserActivity.class);
    	browserIntent.putExtra("url", getString(R.string.addaccount_bottomtext_privacyurl));
    	startActivity(browserIntent);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_menu, menu);
		updateMenu(this, menu);
		return true;
	}
	
    public void inappPurchase(View v) {
    	inappPurchase=true;
    	// The static flags are reset before the upgrade screen opens, so onResume reads the
    	// outcome of this visit, not an older one.
    	UpgradeScreenActivity.isCheckOnly=true;
    	UpgradeScreenActivity.isPurchased=false;
    	Intent inappPurchase=new Intent(this,UpgradeScreenActivity.class);
    	startActivity(inappPurchase);
    }
	
    /**
     * Any text containing an @ passes, for example "a@b". Empty text has no @, so the first test
     * already rejects it, and each rejection also shows the error message.
     */
    private boolean isEmailCorrect(String email) {
    	boolean ret=false;
		if(!email.contains("@") || TextUtils.isEmpty(email)) {
			showError(getString(R.string.addaccount_emailerror));
			ret= false;			
		}
		else ret= true;
		return ret;
	}

	/**
	 * The email is trimmed and also becomes the login; the password is used exactly as typed.
	 */
	public void moveNext(View v) {
		 String email=mEmail.getText().toString().trim();
		 
		 if(isEmailCorrect(email)) {
			 if(TextUtils.isEmpty(mPassword.getText().toString())) {
				 showError(getString(R.string.addaccount_passworderror));	
			 }else {
			prepareAccount();
			mAccount.setEmail(email);
			mAccount.setLogin(email);
			mAccount.setPassword(mPassword.getText().toString());
			checkAccount(mAccount);
			 }
		}
	}
	
	/**
	 * The account is reused across submits, so retries keep the same random id.
	 */
	private void prepareAccount() {
		if (mAccount == null) {
            Random r=new Random();
            mAccount = new EmailAccountObject(r.nextLong());
		}
	}

	/**
	 * setupAccount chooses the route. On true, accounts flagged isOauth2 go to OAuth sign-in and
	 * the others are verified at once; on false the manual protocol wizard opens.
	 */
	private void checkAccount(EmailAccountObject account) {
		if (mESettings.setupAccount(account)) {
			if (account.isOauth2())
				startOauthActivity();
			else
				verifyAccount(account);
		} else {
			startManualWizard(account);
		}
	}	
	
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	
    	// Only a successful OAuth result is used. The access token serves as both the incoming and
    	// the SMTP password, and the email returned by sign-in replaces the typed one for all
    	// logins.
    	if (requestCode == GOOGLE_OAUTH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String accessToken = GoogleOauthActivity.getAccessToken(data);
            String refreshToken = GoogleOauthActivity.getRefreshToken(data);
            String email = GoogleOauthActivity.getEmail(data);
            
            // Without a pending account the result is dropped and super is not called.
            if(mAccount==null) return;
            
            mAccount.setPassword(accessToken);
            mAccount.setSMTPPassword(accessToken);
            mAccount.setRefreshToken(refreshToken);
            mAccount.setEmail(email);
            mAccount.setLogin(email);
            mAccount.setSMTPLogin(email);
            AccountListActivity.startAndAddNewAccount(this,mAccount);
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	
	private void verifyAccount(EmailAccountObject account) {
		EmailTools tools=new EmailTools(this);
		// The callback id gives the outcome: 0 adds the account, while 1 shows the network message
		// and 2 the authentication message, each followed by the preset text and a question
		// whether to continue.
		tools.beginVerification(account, this, false, true, new CallBack() {

			@Override
			public void call(int id, Object data) {
				DialogBuilder builder = new DialogBuilder();
				if (id == 0) AccountListActivity.startAndAddNewAccount(AddAccountActivity.this,mAccount);
				else {
					String yes = getString(R.string.verify_sure);
					String no = getString(R.string.verify_not_sure);
					
					if (id == 1) {
						builder.showQuestionDialog(yes, no, AddAccountActivity.this,
								getString(R.string.app_name),
								getString(R.string.error_network) + " " + getString(R.string.error_presetauth),
								new CallBack() {

									@Override
									public void call(int id, Object data) {
										// Confirming when the lowercased domain contains
										// @gmail.com opens GmailWarning instead of the wizard.
										if (id == 1) {
											String email=account.getEmailDomain().toLowerCase();
											if(email.contains("@gmail.com")) {
												Intent fixSecurityScreen =new Intent(AddAccountActivity.this,GmailWarning.class);
												startActivity(fixSecurityScreen);
											}
											else startManualWizard(account);
										}
										
									}
								});
							}

					if (id == 2) {
						builder.showQuestionDialog(yes,no,AddAccountActivity.this,
								getString(R.string.app_name),
								getString(R.string.error_auth) + " " + getString(R.string.error_presetauth),
								new CallBack() {
									@Override
									public void call(int id, Object data) {
										if (id == 1) startManualWizard(account);}});
					}
				}

			}
		});
	}

	/**
	 * Passes the partly filled account under the "account" extra.
	 */
	private void startManualWizard(EmailAccountObject account) {
		Intent selectProtocol = new Intent(this, ProtocolSelectionActivity.class);
		selectProtocol.putExtra("account", account);
		startActivity(selectProtocol);
	}

	/**
	 * The error view stays visible with the latest message; nothing in this screen hides it again.
	 */
	void showError(String message) {
		mErrorView.setVisibility(View.VISIBLE);
		mErrorView.setText(message);		
	}
	
    /**
     * The typed email and password go to the sign-in screen, and its result comes back in
     * onActivityResult under GOOGLE_OAUTH_REQUEST_CODE.
     */
    private void startOauthActivity() {
        Intent intent = GoogleOauthActivity.getIntentForStart(this, mAccount.getEmail(),mAccount.getPassword());
        startActivityForResult(intent, GOOGLE_OAUTH_REQUEST_CODE);
    }
}
