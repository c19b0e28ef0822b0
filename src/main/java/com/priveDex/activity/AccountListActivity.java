/*
 * Acts as the entry and routing screen for stored email accounts. On create it reads the accounts
 * from Settings and either sends the user to AddAccountActivity when there are none or forwards to
 * AccountActivity for the selected one. On each resume it reloads mAccounts, rebuilds the list
 * from email and icon models, and installs a shared click listener in AccountListTools that opens
 * the tapped account. The static startAndAddNewAccount saves a new account, selects it and raises
 * isAccountAdded, which the next onResume consumes to open the newest entry. Deleting a row
 * removes the account from Settings, then a background thread shrinks the row before the list is
 * reloaded.
 */
package com.priveDex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priveDex.AccountListTools;
import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.Logger;
import com.priveDex.R;
import com.priveDex.TwitterTools;
import com.priveDex.UnlistrApp;
import com.priveDex.adapter.AccountListAdapter;
import com.priveDex.content.Settings;
import com.priveDex.content.objects.EmailAccountObject;

import java.util.ArrayList;
import java.util.List;

public class AccountListActivity extends LicenseCheckActivity {
	
	/**
	 * Set by startAndAddNewAccount and cleared by the next onResume, which then opens the last
	 * account; it is static so the new instance started in a cleared task still sees it.
	 */
	public static boolean isAccountAdded=false;
	private ListView mList;
	private List<EmailAccountObject> mAccounts;
	private View mListFooter;
	private Settings mSettings;
	/**
	 * Set when no account exists, so onCreateOptionsMenu inflates nothing while this screen
	 * finishes.
	 */
	private boolean mDisableOptionsMenu=false;

	/**
	 * Appends the account and selects index size minus one, so with 3 stored accounts the new one
	 * is index 2. It then starts this screen in a fresh task that replaces the whole back stack.
	 */
	public static void startAndAddNewAccount(Activity act, EmailAccountObject account) {
		Settings s=new Settings(act);
		s.addAccount(account);
		s.saveSelectedAccount(s.loadAccounts().size()-1);
		isAccountAdded=true;
    	Intent nextScreen = new Intent(act,  AccountListActivity.class);
    	nextScreen.putExtra("account", account);
    	nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
    	act.startActivity(nextScreen);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean hasAccount=false;
		ScanResultActivity.cancelNotification(2, false);
		setContentView(R.layout.activity_account_list);
		
		checkLicense();
		
		mList = (ListView) findViewById(R.id.accountlist_list);
		
		
		Logger.v();
		Settings s=new Settings(this);
		s.checkProStatus();
		List<EmailAccountObject> accounts=s.loadAccounts();
		// A null list and an empty list both count as having no account.
		if(accounts!=null && accounts.size()>0) hasAccount=true;
		
		// Either way this screen finishes: with no account it gives way to the add-account form,
		// otherwise to the selected account's screen.
		if(!hasAccount) {
			mDisableOptionsMenu=true;
			Logger.i("!hasAccount");
		   Intent addAccountScreen = new Intent(this,  AddAccountActivity.class);
		   addAccountScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   startActivity(addAccountScreen);
		   finish();
		}
		else jumpToHomeScreen();
		
		UnlistrApp.isInResultsScreen=false;
		
		// Kept for scanAll, which reads and saves the scan warning state through it.
		mSettings=new Settings(this);
		
	}

	/**
	 * Opens AccountActivity for the account at the stored selected index and finishes. It reloads
	 * the accounts itself because mAccounts is only filled by loadAccounts in onResume, which has
	 * not run yet.
	 */
	private void jumpToHomeScreen() {
		Settings settings=new Settings(this);
 		List<EmailAccountObject> accounts=settings.loadAccounts();
 		if(accounts!=null && accounts.size()>0) {
 			Intent homeScreen = new Intent(this,  AccountActivity.class);
			homeScreen.putExtra("account", accounts.get(settings.getSelectedAccount()));
			startActivity(homeScreen);
			finish();
 			}
 		}
	
	/**
	 * Clears the ignore list of every loaded account and writes each one back through Settings,
	 * keeping mAccounts in step; mAccounts must already be filled by loadAccounts.
	 */
	void removeAllIgnoreLists() {
		Settings s=new Settings(this);
		for(int i=0;i<mAccounts.size();i++) {
			EmailAccountObject account=mAccounts.get(i);
			account.setIgnoreList(null);
			s.updateAccount(account);
			mAccounts.set(i, account);
		}
	}

	@Override
	protected void onResume() {
		// Reloading on each resume makes the rows reflect accounts added or deleted in other
		// screens.
		loadAccounts();
		super.onResume();
		AccountListTools.isOnclickLocked=false;
		// The flag is cleared first so the newest account opens only once; it is the last element
		// because startAndAddNewAccount appended it.
		if(isAccountAdded) {
			isAccountAdded=false;
			
			Intent showaccount = new Intent(this,  AccountActivity.class);
			showaccount.putExtra("account", mAccounts.get(mAccounts.size()-1));
			startActivity(showaccount);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A null result leaves the current list untouched. An empty one opens NoAccountActivity and
	 * finishes. Otherwise each account becomes a Model of email and icon link in the same order,
	 * so a row position indexes mAccounts directly.
	 */
	void loadAccounts() {
				Settings s=new Settings(this);
				mAccounts=s.loadAccounts();

				if(mAccounts!=null) {
					if(mAccounts.size()==0) {
						Intent noAccountScreen=new Intent(this,NoAccountActivity.class);
						noAccountScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(noAccountScreen);
						finish();
					}
				
				// The listener is stored in a static field of AccountListTools rather than set on
				// the ListView; it reads mAccounts at click time, so it sees the latest reload.
				AccountListTools.clickListener=new AdapterView.OnItemClickListener() {
			        @Override
			        public void onItemClick(AdapterView<?> parent, View view,
			            int position, long id) {
				        	Intent showaccount = new Intent(AccountListActivity.this,  AccountActivity.class);
							showaccount.putExtra("account", mAccounts.get(position));
							startActivity(showaccount);
			        }
			      };

				AccountListTools.Model[] models = new AccountListTools.Model[mAccounts.size()];
				
				for (int i = 0; i < mAccounts.size(); i++) {
					AccountListTools.Model current = new AccountListTools.Model(mAccounts.get(i).getEmail(),mAccounts.get(i).getIconLink());
					models[i] = current;
				}

				AccountListAdapter adapter = new AccountListAdapter(this,
						R.layout.accountlist_item, models);
				
				// The old footer is removed before a new one is inflated, so repeated reloads
				// leave exactly one footer.
				if(mListFooter!=null) mList.removeFooterView(mListFooter);
					mListFooter = getLayoutInflater().inflate(R.layout.accountlist_footer, null);
					mList.addFooterView(mListFooter);
				
				mList.setAdapter(adapter);
				}
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!mDisableOptionsMenu) {
		getMenuInflater().inflate(R.menu.account, menu);
		TwitterTools tools=TwitterTools.getInstance(this);
		tools.performFollowCheck();
		updateMenu(this, menu);
		}
		return true;
	}
	

    /**
     * All ignore lists are cleared before the add form opens.
     */
    public void addAccount(View v) {
    	removeAllIgnoreLists();
    	Intent addAccount=new Intent(this,AddAccountActivity.class);
    	startActivity(addAccount);
    }
    
    public void deleteAccount(View v) {
    	// The button's grandparent view carries the row's ViewHolder as its tag, which gives the
    	// row's position in mAccounts and the layout to shrink.
    	AccountListTools.ViewHolder vholder=(AccountListTools.ViewHolder) ((View)v.getParent().getParent()).getTag();
    	vholder.delete.setVisibility(View.GONE);
    	Settings s=new Settings(this);
    	// The account leaves storage at once, but mAccounts and the list refresh only when the
    	// animation's callback calls loadAccounts.
    	s.deleteAccount
    		(mAccounts.get(vholder.position));
    	
    	ListItemHeightAnimator animator=new ListItemHeightAnimator(vholder.rootlayout,new CallBack() {
			
			@Override
			public void call(int id, Object data) {
				loadAccounts();
				
			}
		});
    	animator.start();
    }
    
    public void scanAll(View v) {
    	// The dialog appears until it is confirmed once. Callback id 1 records the warning as
    	// shown and starts the scan; any other id opens the scanwarning_link page in the in-app
    	// browser without scanning.
    	if(!mSettings.isScanWaningShown()) {
    	String yesText=getString(R.string.ok);
    	String noText=getString(R.string.why);
    	String questuionText=getString(R.string.scanwarning);
    	DialogBuilder dBuilder=new DialogBuilder();
    	dBuilder.showQuestionDialog(yesText, noText, this, "Warning", questuionText, 
    			new CallBack() {
			
			@Override
			public void call(int id, Object data) {
				if(id==1) {
					mSettings.saveWarningShown();
					startScanAll();
				}
				else {
					String link=getString(R.string.scanwarning_link);
					Intent browser=new Intent(AccountListActivity.this,WebBrowserActivity.class);
					browser.putExtra("url", link);
					startActivity(browser);
				}
			}
		});
    	}
    	else startScanAll();
    }

	/**
	 * Turns on the Settings interruption guard, then passes the whole account list to
	 * ScanProgressActivity; the cast requires loadAccounts to have returned an ArrayList.
	 */
	private void startScanAll() {
		new Settings(this).serviceInterruptedProtection(true);
		Intent scanProgressIntent = new Intent(this,ScanProgressActivity.class);
		
		scanProgressIntent.putExtra(ScanProgressActivity.ACCOUNTLIST_EXTRA, (ArrayList<EmailAccountObject>)mAccounts);
		
		startActivity(scanProgressIntent);
	}
    
    // Shrinks a list row step by step, then runs the callback on the UI thread
    class ListItemHeightAnimator extends Thread {
    	/**
    	 * The row layout being shrunk; it is touched only inside runOnUiThread posts.
    	 */
    	private View mView;
    	/**
    	 * Height in pixels for the next step, written only by this thread.
    	 */
    	private int mHeight;
		private CallBack mDone;

		public ListItemHeightAnimator(View v, CallBack done) {
    		this.mView=v;
    		this.mDone=done;
    	}
    	
		@Override
		public void run() {
			// Starting at 90 and subtracting 7 every 50 ms takes 13 steps, about 650 ms; the last
			// step, -1, is applied as 0. Each post takes its own copy of the height.
			mHeight=90;
			while (mHeight>0)
					{
					mHeight-=7;
					final int height=Math.max(mHeight, 0);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ViewGroup.LayoutParams params=mView.getLayoutParams();
							params.height=height;
							mView.setLayoutParams(params);
						}
					});
					// An interrupt only skips the rest of that step's pause; the loop continues.
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			// Posts are run in order, so the callback runs after the post that sets the height to
			// 0.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mDone.call(0, null);
				}
			});
		};
    }
}
