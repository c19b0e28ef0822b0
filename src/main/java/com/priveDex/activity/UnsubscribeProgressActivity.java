/*
 * Starts UnsubscribeService and shows its progress. Results come back through an
 * AppResultsReceiver passed in the service intent. Result codes from the service drive the screen:
 * a progress update sets the bar, while the other codes finish the screen, open the manual tool or
 * show a network error. The receiver's target is cleared in onPause and set again in onResume.
 * Cancelling by button or Back asks for confirmation, and onDestroy stops the service whatever
 * path led there.
 */
package com.priveDex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.priveDex.AppResultsReceiver;
import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.R;
import com.priveDex.UnsubscribeService;

/* This screen keeps track during automatic unsubscribe process
* */
public class UnsubscribeProgressActivity extends BaseActivity implements AppResultsReceiver.Receiver {

    private AppResultsReceiver mReceiver;
    /**
     * Nulled after stopService, so the cancel that finish triggers again in onDestroy does not
     * stop the service a second time.
     */
    private Intent unsubscribeServiceIntent;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the unsubscribe runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_unsubscribe_progress);

        mProgressBar = (ProgressBar) findViewById(R.id.unsubscribeprogress_progressbar);

        // A Handler made in onCreate belongs to the main thread's looper, so the receiver's
        // results are posted to the UI thread.
        mReceiver = new AppResultsReceiver(new Handler());
        mReceiver.setReceiver(this);

        unsubscribeServiceIntent = new Intent(this, UnsubscribeService.class);
        // The service must read the receiver under this same key.
        unsubscribeServiceIntent.putExtra("app.result.receiver.unsubscribe", mReceiver);
        startService(unsubscribeServiceIntent);
    }

    /* This method handle click event for cancel button during unsubscribe process and shows a confirmation
     * dialog for user confirmation if he truly want to cancel unsubscribe process.
     *
     * @param v - the view on which click is made.
     */
    public void cancelUnsubscribe(View v) {
        DialogBuilder dbuilder = new DialogBuilder();
        // The dialog is shown on BaseActivity.topActivity instead of this activity; only id 1, the
        // positive answer, cancels.
        dbuilder.showQuestionDialog("Yes", "No", BaseActivity.topActivity, "Confirmation", getString(R.string.cancel_confirmation), new CallBack() {

            @Override
            public void call(int id, Object data) {
                // 1: positive answer
                if (id == 1) {
                    cancelUnsubscribe();
                }
            }
        });
    }

    private void cancelUnsubscribe() {
        if (unsubscribeServiceIntent != null) {
            stopService(unsubscribeServiceIntent);
            unsubscribeServiceIntent = null;
        }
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
            // The no-argument overload passes id 1 with cancelAll true, so the id is ignored and
            // every notification of the app is removed; the id is used only when cancelAll is
            // false.
            NotificationManager nMgr = (NotificationManager) BaseActivity.topActivity.getSystemService(ns);

            if (cancelAll) {
                nMgr.cancelAll();
            } else {
                nMgr.cancel(notificationId);
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data) {
        switch (resultCode) {
        // Codes not listed here are ignored.
        case 100503: // cancelled by user
            cancelUnsubscribe();
            break;
        case 100504: // go to manual analysis
            Intent manualToolScreen = new Intent(this, ManualUnsubscribeToolActivity.class);
            startActivity(manualToolScreen);
            finish();
            break;
        case 100505: // cancelled externally
            finish();
            break;
        case 100506: // network problem
            DialogBuilder dbuilder = new DialogBuilder();
            // Any answer to the dialog finishes the screen.
            dbuilder.showMessageDialog(this, "Error", getString(R.string.network_problem), new CallBack() {

                @Override
                public void call(int id, Object data) {
                    UnsubscribeProgressActivity.this.finish();
                }
            });
            break;
        case 100500: // progress update
            // The service must put the progress value under this key; Bundle.getInt returns 0 when
            // the key is missing.
            mProgressBar.setProgress(data.getInt("app.result.receiver.progress"));
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving directly.
        cancelUnsubscribe(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches the receiver that onCreate handed to the service.
        mReceiver.setReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the target while paused and setting it again in onResume keeps results from
        // reaching a paused screen.
        mReceiver.setReceiver(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service whenever the screen is destroyed, including after finish from a result
        // code.
        cancelUnsubscribe();
    }

}
