/*
 * Shared base for the app's screens. Each onCreate starts crash reporting and an analytics
 * session, records the screen in the static topActivity, and may enable the action-bar home
 * button. Subclasses pass their inflated menu to updateMenu, which keeps the follow and go-pro
 * items so adjustMenuItems can hide them once following or pro status is set. onResume repeats
 * that adjustment and the home-button check and shows the licence notice. onOptionsItemSelected
 * routes the shared menu ids to home, follow, like, help and upgrade actions.
 */
package com.priveDex.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.localytics.android.LocalyticsSession;
import com.splunk.mint.Mint;
import com.priveDex.R;
import com.priveDex.TwitterTools;
import com.priveDex.UnlistrApp;
import com.priveDex.content.Settings;

@SuppressWarnings("deprecation")
public class BaseActivity extends AppCompatActivity {

	/**
	 * Holds the screen most recently created, resumed or passed to updateMenu.
	 */
	public static BaseActivity topActivity;
	private LocalyticsSession localyticsSession;
	/**
	 * Stays null until updateMenu finds the item in a menu; adjustMenuItems skips it while null.
	 */
	MenuItem twitterItem;
	
	MenuItem goProItem=null;
	 
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.initAndStartSession(this, "MINT_API_KEY");
		topActivity=this;
		Log.i("baseactivity","starting activity = "+getClass().getSimpleName());
		localyticsSession = new LocalyticsSession(
				  this.getApplicationContext(),  // Context used to access device resources
				  "LOCALYTICS_APP_KEY");  
				// Localytics app key
		localyticsSession.open(); 
		localyticsSession.upload(); 
		activateHomeIcon();
	}
	
	void activateHomeIcon() {
 			// The home button is enabled only for pro users, and never on the account list or the
 			// two progress screens.
 			if(Settings.isProUnlocked && !(this instanceof AccountListActivity)
 					&& !(this instanceof ScanProgressActivity)
 					&& !(this instanceof UnsubscribeProgressActivity)
 					) {
 				ActionBar actionBar=getSupportActionBar();
 				if(actionBar!=null) {
 					actionBar.setHomeButtonEnabled(true);}
 		}
	}
	
	public void updateMenu(BaseActivity act,Menu menu) {
		topActivity =act;
		if(menu!=null) {
			twitterItem = menu.findItem(R.id.menu_follotwitter);
			goProItem=menu.findItem(R.id.menu_gopro_scanresult);
		}
		adjustMenuItems();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The session is opened and uploaded on each resume and closed on each pause.
		localyticsSession.open(); 
		localyticsSession.upload(); 
		topActivity =this;
		adjustMenuItems();
		activateHomeIcon();
		LicenseCheckActivity.showNotLicensed(this);
	}

	void adjustMenuItems() {
		if(twitterItem!=null) {
			if (TwitterTools.isFollowing)
				twitterItem.setVisible(false);
			else
				twitterItem.setVisible(true);
		}
		
		if(goProItem!=null) {
			if(Settings.isProUnlocked) goProItem.setVisible(false);
			else goProItem.setVisible(true);
		}
	}

	@Override
	protected void onPause() {
		localyticsSession.close();
		localyticsSession.upload(); 
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			break;
		case R.id.menu_follotwitter:
			onFollowTwitter();
			break;
		case R.id.menu_like:
			onLikeClick();
			break;
		case R.id.menu_help:
			onHelpClick();
			break;
		case R.id.menu_gopro_scanresult:
			onGoPro();
			break;
		default:
			break;
		}
		// Returns true for every id, including ones not handled here.
		return true;
	}

	 void goHome() {
		 UnlistrApp.isInResultsScreen=false;
		 Intent accountListScreen=new Intent(this,AccountListActivity.class);
		 // CLEAR_TOP returns to an existing account list and drops the screens above it; this
		 // screen also finishes.
		 accountListScreen.addFlags(
         Intent.FLAG_ACTIVITY_CLEAR_TOP |
         Intent.FLAG_ACTIVITY_NEW_TASK);
		 
		 startActivity(accountListScreen);
		 finish();
	 }
	 
    public void onGoPro() {
        Intent upgradeScreen=new Intent(this,UpgradeScreenActivity.class);
 
        startActivity(upgradeScreen);
    }
	 
	public void onFollowTwitter() {
		TwitterTools tools = TwitterTools.getInstance(this);
		tools.followUnlistr();
		// TwitterTools is a shared instance: start is called only when isAlive is false, and if it
		// throws, the shared instance is reset.
		if (!tools.isAlive())
			try {
				tools.start();
			} catch (Exception e) {
				tools.resetInstance();
			}
	}

	public void onLikeClick() {
		// Tries the page id through an app URI scheme first; if no app can handle it,
		// ActivityNotFoundException switches to the mobile web page.
		try {
		String uri = "fb://page/"+getString(R.string.unlistr_fanpageid);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);
		} catch (ActivityNotFoundException e) {
	        String uri = "http://touch.facebook.com/pages/x/"+getString(R.string.unlistr_fanpageid);
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	        startActivity(i);
	    }
	}

	public void onHelpClick() {
		Intent browserIntent = new Intent(this, WebBrowserActivity.class);
		browserIntent.putExtra("url", getString(R.string.helpurl));
		startActivity(browserIntent);
	}
}
