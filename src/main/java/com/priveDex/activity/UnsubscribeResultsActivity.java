/*
 * Summarises an unsubscribe run from the shared ScanResultActivity.unsubscribeEmails list by
 * counting automatically handled senders and senders left for manual handling. When no manual
 * senders remain, it forwards straight to the social screen with the automatic count. Otherwise it
 * shows both counts and offers the manual tool, or Done from the menu, and both of those finish
 * this screen. Opening the screen also removes all of the app's notifications.
 */
package com.priveDex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.priveDex.EmailTools;
import com.priveDex.Logger;
import com.priveDex.R;
import com.priveDex.content.objects.EmailObject;

import java.util.List;

/* The screen presents unsubscribe results
* */
public class UnsubscribeResultsActivity extends BaseActivity {

  /**
   * Read once when the activity object is constructed, from the static list that
   * ScanResultActivity holds at that moment.
   */
  private List<EmailObject> mEmails = ScanResultActivity.unsubscribeEmails;
  private TextView mAutoTitle;
  private TextView mManualTitle;
  private int mAutoCount = 0;
  private int mManualCount = 0;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_unsubscribe_results);

    mAutoTitle = (TextView) findViewById(R.id.unsubscriberesult_autotitle);
    mManualTitle = (TextView) findViewById(R.id.unsubscriberesult_manualtitle);
    cancelNotification();
    prepareUI();
  }

  void processScanResults() {
    mAutoCount = EmailTools.amountOfSenders(mEmails, true);
    // The manual count is the sender count from the false call minus the automatic count; for
    // example, 10 and 7 give 3.
    mManualCount = EmailTools.amountOfSenders(mEmails, false) - mAutoCount;

    // With no manual senders the screen forwards at once. finish does not stop the caller, so
    // prepareUI still sets the titles on the finishing activity.
    if (mManualCount == 0) {
      Intent socialScreen = new Intent(this, SocialScreenActivity.class);
      socialScreen.putExtra(SocialScreenActivity.RESULT_EXTRA, mAutoCount);
      startActivity(socialScreen);
      finish();
    }
  }

  void prepareUI() {
    processScanResults();

    if (mAutoCount > 0) {
      // The literal "%d" is replaced with the count, and Html.fromHtml renders any markup in the
      // string.
      mAutoTitle.setText(Html.fromHtml(getString(R.string.unsubscriberesults_autopositive).replace("%d", ""+mAutoCount)));
    } else {
      mAutoTitle.setText(Html.fromHtml(getString(R.string.unsubscriberesults_autonegative)));
    }

    if (mManualCount > 0) {
      mManualTitle.setText(Html.fromHtml(getString(R.string.unsubscriberesults_manualresult).replace("%d", ""+mManualCount)));
    } else {
      // INVISIBLE hides the manual title but keeps its space in the layout.
      mManualTitle.setVisibility(View.INVISIBLE);
    }
  }

  /* This method handle click event for manual button and it redirects user to Manual Unsubscribe Tool activity.
   *
   * @param v - the view on which click is made.
   */
  public void startManualTool(View v) {
    Intent toolScreen = new Intent(this, ManualUnsubscribeToolActivity.class);
    startActivity(toolScreen);
    finish();
  }

  public boolean onCreateOptionsMenu(Menu menu) {
		 Logger.v();
	    getMenuInflater().inflate(R.menu.unsubscribe_results, menu);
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
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only the Done item has an action here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case R.id.menu_unsubscriberesult_done:
            onDoneClick();
            break;
        }
        return true;
    }
	
	void onDoneClick() {
		  Intent socialScreen = new Intent(this, SocialScreenActivity.class);
		  // Passes the automatic count, which the social screen uses for its title and tweet
		  // entry.
		  socialScreen.putExtra(SocialScreenActivity.RESULT_EXTRA, mAutoCount);
		  startActivity(socialScreen);
		  finish();	  	
	}
	
	/*
	 * This method cancels the currently running notification.
	 */
	public static void cancelNotification() {
		cancelNotification(1, true);
	}
	
	/*
	 * This method cancels the currently running notification.
	 */
	public static void cancelNotification(int notificationId, boolean cancelAll) {
	        if (Context.NOTIFICATION_SERVICE != null) {
	                String ns = Context.NOTIFICATION_SERVICE;
	                // Uses the top activity's context; with cancelAll true, every notification of
	                // the app is removed and the id is ignored.
	                NotificationManager nMgr = (NotificationManager) BaseActivity.topActivity.getSystemService(ns);

	                if (cancelAll) {
	                        nMgr.cancelAll();
	                } else {
	                        nMgr.cancel(notificationId);
	                }
	        }
	}
}
