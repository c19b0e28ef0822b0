/*
 * IntentService that runs one unsubscribe pass per intent on its worker thread and reports on it
 * through a ResultReceiver passed in the intent and through notifications. onHandleIntent may
 * first wait for a running pass to clear the shared isUnsubscribing flag. It then calls
 * startUnsubscribe, which hands a callback to an Unsubscriber, and the worker thread polls once a
 * second until that callback sets mWorkIsDone or onDestroy sets mIsKilled. The callback turns its
 * id into progress updates, receiver result codes and a final result notification, which is kept
 * apart from the progress notification (id 3) under id 200.
 */
package com.priveDex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.priveDex.activity.AccountListActivity;
import com.priveDex.activity.ManualUnsubscribeToolActivity;
import com.priveDex.activity.UnsubscribeResultsActivity;
import com.priveDex.content.Unsubscriber;

public class UnsubscribeService extends IntentService {

	public static final int RESULT_NOTIFICATION_ID = 1;
	public static final int RESULT_NOTIFICATION_ERROR_ID = 2;
	public static final int RESULT_NOTIFICATION_PROGRESS_ID = 3;
	
	String serviceTag = "Unsubscribe Service";
	
	private Context context;
	private Unsubscriber mUnsubscriber;
	/**
	 * Volatile because the callback and onDestroy write these while the worker thread polls them
	 * in onHandleIntent.
	 */
	private volatile boolean mIsKilled = false;
	private volatile boolean mWorkIsDone = false;
	private int mNotifySmallIcon;
	private Bitmap mNotifyBigIcon;
	private RemoteViews remoteViews;
	private Notification mNotification;
	private NotificationCompat.Builder mProgressBuilder;
	
	private ResultReceiver resultReceiver;
	
	public UnsubscribeService(String name) {
		super(name);
	}
	
	public UnsubscribeService(){
		super("UnsubscribeService");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		Log.i(serviceTag, "onCreate....");		
		UnlistrApp.isServiceUnsubscribe = true;
		loadNotifyIcon();
	}
	
	/**
	 * Picks the dark icon below API 11 and the light one otherwise, for both the large bitmap and
	 * the small resource id used by every notification here.
	 */
	void loadNotifyIcon() {
		if (android.os.Build.VERSION.SDK_INT < 11) {
			mNotifyBigIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_icon_dark);
			mNotifySmallIcon = R.drawable.notify_icon_dark;
		}
		else {
			mNotifyBigIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_icon_light);
			mNotifySmallIcon = R.drawable.notify_icon_light;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i(serviceTag, "Destroying service....");
		// Setting mIsKilled ends the polling loop in onHandleIntent and makes the callback ignore
		// any later events.
		mIsKilled = true;
		
		if (mUnsubscriber != null) {
			mUnsubscriber.cancelTask(); // destroy unsubscriber
		}
		
		// A negative value makes updateProgress cancel the progress notification; it does nothing
		// if no progress notification was ever created.
		updateProgress(-1); // Removing notification
		
		if(resultReceiver != null){
			Bundle data = new Bundle();
			// Tells the receiver that the service is going away; every code sent from this class
			// is a plain number that the receiver's owner must match.
			resultReceiver.send(100503, data);
		}
		
		UnlistrApp.isUnsubscribing = false;
		UnlistrApp.isServiceUnsubscribe = false;
		
		stopSelf();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(serviceTag, "onHandleIntent....");	
		// The receiver is optional; each send below checks it for null, so a caller that passes
		// none still gets the notifications.
		resultReceiver = intent.getParcelableExtra("app.result.receiver.unsubscribe"); 
		context = getApplicationContext();
		
		if(resultReceiver != null){
			Bundle data = new Bundle();
	 	    data.putString("app.result.receiver.data", "Scan started");
	 	    resultReceiver.send(100502, data);
		}
		
		if (intent != null) {
			
			// Waiting for previous session to finish
			
			if(UnlistrApp.isUnsubscribing){
				// Shows an indeterminate progress notification with the queue text while waiting.
				createProgressNotification(UnlistrApp.getContext().getString(R.string.service_queuewait));
				int seconds = 0;
				// The flag is checked before each sleep, so the body runs at most 301 times
				// (seconds 0 to 300) and then moves on even if the other pass is still running.
				do{
					if(!UnlistrApp.isUnsubscribing)
						break;
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}while(++seconds<=300); // wait up to 5 minutes
				
			}
			
			Log.i(serviceTag, "Recieved new Intent");
			// Reset so that a done flag left by an earlier intent does not end this wait at once.
			mWorkIsDone = false;
			
			startUnsubscribe();
			
			// Ensure Unsubscribing works proceeds, until it is done or the service is destroyed
			while(!mWorkIsDone && !mIsKilled){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Log.i(serviceTag, "Intent processed");
		}
		
		
	}
	
	void startUnsubscribe(){
		Log.i(serviceTag, "Starting unsubscribe....");	
		// Clears the previous result notification (id 200) before showing a fresh determinate
		// progress bar.
		this.cancelNotification();
		createProgressNotification(null);
		
		mUnsubscriber = new Unsubscriber();
		mUnsubscriber.initUnsubscriber(context, new CallBack(){
			@Override
			public void call(int id, Object data) {
				// Callback ids: below -999 the pass has ended and the id carries the count for
				// createNotification; -2 asks the screen to finish; -3 is a network failure; 0 or
				// more is progress. Only the first case and -3 set mWorkIsDone and so end the wait
				// in onHandleIntent, while -1 and -4 to -999 change nothing.
				if(!mIsKilled){
					
					if (id < -999){
						Log.i(serviceTag, "CallBack.. startManualToolScreen");
						
						updateProgress(-1);						
						createNotification(id, false);
						mWorkIsDone = true;
						startManualToolScreen();
					}
					if (id == -2){
						Log.i(serviceTag, "CallBack.. finishActivity");
						finishActivity();
					}
					if (id == -3){
						Log.i(serviceTag, "CallBack.. reportAboutNetworkProblem");
						reportAboutNetworkProblem();
						
						createNotification(0, true);
						mWorkIsDone = true;
					}
					else if (id > -1){
						Log.i(serviceTag, "CallBack.. updateActivityProgress");					
						updateActivityProgress(id);
						updateProgress(id); // notification update
						
						mWorkIsDone = false;
					}
				}
			}
		});
		
		mUnsubscriber.start();
	}

	void updateActivityProgress(int progress){
		if(resultReceiver != null){
			Bundle data = new Bundle();
			data.putInt("app.result.receiver.progress", progress);
			resultReceiver.send(100500, data);
		}
	}
	
	void startManualToolScreen(){
		if(resultReceiver != null){
			Bundle data = new Bundle();
			resultReceiver.send(100504, data);
		}
	}
	
	void finishActivity(){
		if(resultReceiver != null){
			Bundle data = new Bundle();
			resultReceiver.send(100505, data);
		}
	}
	
	void reportAboutNetworkProblem(){
		if(resultReceiver != null){
			Bundle data = new Bundle();
			resultReceiver.send(100506, data);
		}
	}
	
	
	/**
	 * A null text gives the default in-progress text with a determinate bar at 0 of 100; any other
	 * text, as used while queued, gets an indeterminate bar. Rebuilding remoteViews and
	 * mProgressBuilder here is what lets updateProgress later change this same notification.
	 */
	void createProgressNotification(String notifyText){
		
		remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
		String notificationText;
		
		if(notifyText == null){
			notificationText = getString(R.string.notification_unsubscribing_inprogress);
			remoteViews.setProgressBar(R.id.pnotification_progress, 100, 0, false);
		}else{
			notificationText = notifyText;
			remoteViews.setProgressBar(R.id.pnotification_progress, 100, 0, true);
		}
		
		
		// Broadcast fired by the cancel icon; FLAG_CANCEL_CURRENT with request code 1 replaces any
		// pending intent left from an earlier progress notification.
		Intent cancelUnsubscribe = new Intent();
		cancelUnsubscribe.setAction("com.Unlistr.stopUnsubscribingService");
	  

	    remoteViews.setCharSequence(R.id.pnotification_title, "setText", 
	    		getString(R.string.app_name));
	    
	    remoteViews.setInt(
	    		R.id.pnotification_icon, 
	    		"setImageResource",
	    		mNotifySmallIcon);
	    
	    remoteViews.setInt(
	    		R.id.pnotification_right_icon, 
	    		"setImageResource",
	    		mNotifySmallIcon);
	    
	    remoteViews.setCharSequence(R.id.pnotification_text, "setText", 
	    		notificationText);
	    
	    
	    remoteViews.setOnClickPendingIntent(R.id.pnotification_cancel_icon, 
	    		PendingIntent.getBroadcast(this, 1, cancelUnsubscribe, PendingIntent.FLAG_CANCEL_CURRENT));

		mProgressBuilder = new NotificationCompat.Builder(this);
		mProgressBuilder.setSmallIcon(mNotifySmallIcon);
		mProgressBuilder.setOngoing(true);

		mProgressBuilder.setContent(remoteViews);
		  mProgressBuilder.setContentIntent(PendingIntent.getActivity(
				  getApplicationContext(), 0, new Intent(), 0)); // for stay in Notification Bar
		  String ns = Context.NOTIFICATION_SERVICE;
		  NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(ns);
		  mNotification = mProgressBuilder.build();
		  mNotificationManager.notify(RESULT_NOTIFICATION_PROGRESS_ID, mNotification);
	}
	
	/**
	 * Updates both the builder's progress and the custom layout's bar, since the notification
	 * content is the RemoteViews. For example, 40 reposts id 3 with the bar at 40 of 100, while -1
	 * cancels it.
	 */
	void updateProgress(int progress){
		if(mProgressBuilder != null && remoteViews != null){
			mProgressBuilder.setProgress(100, progress, false);
			remoteViews.setProgressBar(R.id.pnotification_progress, 100, progress, false);
			NotificationManager mNotificationManager = 
					(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if(progress < 0){
				mNotificationManager.cancel(RESULT_NOTIFICATION_PROGRESS_ID);
			}else{
				mNotification = mProgressBuilder.build();
				mNotificationManager.notify(RESULT_NOTIFICATION_PROGRESS_ID, mNotification);
			}
		}
	}
	
	/**
	 * Worked example: amount -10005 is below -9000, so the text shows 5 and opens
	 * UnsubscribeResultsActivity. -1003 shows 3 plus the addon text and opens
	 * ManualUnsubscribeToolActivity. -1000 falls to the last branch and shows 0 with the addon. A
	 * network error ignores amount and opens AccountListActivity.
	 */
	void createNotification(int amount, boolean networkError){
		Intent resultIntent;
		NotificationCompat.Builder mResultBuilder = new NotificationCompat.Builder(getApplicationContext());
		String notificationText;
		
		if(networkError){
			notificationText = getString(R.string.notification_neterror);
			resultIntent = new Intent(this, AccountListActivity.class);
		}else{
		
			if(amount < -9000){
				notificationText =	
						getString(R.string.notification_unsubscribing_done)
							.replace("%d", String.valueOf((amount+10000)*-1));
								
				resultIntent = new Intent(this, UnsubscribeResultsActivity.class);
				
			}else if(amount < -1000){
				notificationText =	(
						getString(R.string.notification_unsubscribing_done)
						.replace(
							"%d", 
							String.valueOf((amount+1000)*-1))) + 
								getString(R.string.notification_unsubscribing_done_addon);
				
				resultIntent = new Intent(this, ManualUnsubscribeToolActivity.class);
				
			}else {
				notificationText = 
						getString(R.string.notification_unsubscribing_done).
						replace("%d", String.valueOf(0))+ 
							getString(R.string.notification_unsubscribing_done_addon);
								
				resultIntent = new Intent(this, ManualUnsubscribeToolActivity.class);
			}
		}
		
		mResultBuilder.setSmallIcon(mNotifySmallIcon);
		mResultBuilder.setLargeIcon(mNotifyBigIcon);
		mResultBuilder.setContentTitle(
				getString(R.string.app_name));
		mResultBuilder.setContentText(notificationText);
		
		
		// The request code comes from the current time, so each result notification gets its own
		// PendingIntent instead of reusing an earlier one with the same code.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					(int) System.currentTimeMillis(),
					resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
				
		mResultBuilder.setContentIntent(resultPendingIntent);
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = 
				(NotificationManager) this.getSystemService(ns);
		
		mNotification = mResultBuilder.build();
		// Posted under 200, the id that cancelNotification clears at the start of the next pass.
		mNotificationManager.notify(
				200,
				mNotification);
	}
	
	void cancelNotification(){
		 String ns = Context.NOTIFICATION_SERVICE;
		 NotificationManager mNotificationManager =
				 
				 (NotificationManager) getApplicationContext().getSystemService(ns);
		 mNotificationManager.cancel(200);
	}
}
