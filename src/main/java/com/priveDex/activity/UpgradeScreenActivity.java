/*
 * Runs in-app billing for the pro unlock against the Play billing service, which onCreate binds.
 * When isCheckOnly is set, the connection callback starts the restore path at once. Otherwise the
 * user starts a purchase through unlockPro, and onActivityResult receives the result under request
 * code 1001. Both paths end in savePurchase, which writes the unlock to Settings and closes the
 * screen once the user dismisses a dialog. The static checkStatus lets other components re-verify
 * the subscription, querying the service at most once per DAY_MS. The static flags isCheckOnly and
 * isPurchased carry state across instances and calls.
 */
package com.priveDex.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.priveDex.CallBack;
import com.priveDex.DialogBuilder;
import com.priveDex.R;
import com.priveDex.content.Settings;

import java.util.ArrayList;
import java.util.Date;

public class UpgradeScreenActivity extends BaseActivity
{
	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000 = 86,400,000), used by checkStatus to space out
	 * remote checks.
	 */
	public static long DAY_MS = 86400000l;
	/**
	 * When true, the screen shows no layout and runs the restore path as soon as the service
	 * connects. It is reset to false when the restore dialog is dismissed.
	 */
	public static boolean isCheckOnly = false;
	/**
	 * Set by the restore and subscription queries. restorePurchase reads it instead of using their
	 * return values.
	 */
	public static boolean isPurchased = false;
	
	IInAppBillingService mService;
	static String UNLOCKPRO_ID = "unlistr_subscription";
	
	static int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Returned when the item is already owned, which this class treats the same as a successful
	 * purchase.
	 */
	static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	
	private boolean mIsFaceBookInvite = false;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			// mService stays null until this runs, so every method that calls mService depends on
			// the binding having completed.
			mService = IInAppBillingService.Stub.asInterface(service);

			if (isCheckOnly)
			{
				unlockPro(null);
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AccountListActivity.isAccountAdded = false;
		// In check-only mode no layout is set, and the user sees only the dialog from
		// restorePurchase.
		if (!isCheckOnly)
		{
			setContentView(R.layout.activity_upgrade_screen);
		}
		
		// The Intent names the Play Store package explicitly, and BIND_AUTO_CREATE starts the
		// service if it is not already running.
		bindService(new
	            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
	    mServiceConn, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1001 matches the request code passed to startIntentSenderForResult in unlockPro.
		if (requestCode == 1001)
		{
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			if (responseCode == BILLING_RESPONSE_RESULT_OK ||
					responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
			{
				savePurchase();
			}
		}
	}

	public void inviteFriends(View v)
	{
	}

	public void inappPurchase(View v)
	{
		// Switching to check-only makes unlockPro take the restore branch instead of starting a
		// new purchase.
		isCheckOnly = true;
		unlockPro(null);
	}

	/**
	 * Checks In-app billing subscription for validity and gives access
	 * @return true for success, false for failure
	 */
	private static boolean isSubscriptionAlive(IInAppBillingService service, Context context)
	{
		boolean isValid = false;
		Settings sets = new Settings(context);

		// Once the one-time purchase flag is stored, no subscription query is made and the method
		// returns false.
		if (!sets.getOldPurchaseFlag())
		{
			Bundle purchases = null;
			try
			{
				// Uses API version 3, type "subs" and a null continuation token, so only the first
				// page of owned subscriptions is read.
				purchases = service.getPurchases(3 /* version */, context.getPackageName(), "subs",null);
			} catch (RemoteException e)
			{
				e.printStackTrace();
				return isValid;
			}

			int responsCode = purchases.getInt("RESPONSE_CODE");
			if (responsCode == 0)
			{
				ArrayList<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

				// Any owned subscription counts as valid; neither the product id nor the purchase
				// state is checked.
				if (items.size() > 0)
				{
					isPurchased = true;
					isValid = true;
				}
			}
		}

		return isValid;
	}
	
	public void restorePurchase()
	{
		String dialodText;
		// Cleared first so that only the two checks below decide the outcome; either one can set
		// it to true.
		isPurchased = false;

		// The one-time purchase check runs first. If it finds an item, it stores the old-purchase
		// flag, and isSubscriptionAlive then skips its own query.
		restoreOldPurchase();
		isSubscriptionAlive(mService,this);
		
		if (isPurchased)
		{
			dialodText = this.getString(R.string.upgradescreen_purchaserestored);
			savePurchase();
		} else
		{
			dialodText = this.getString(R.string.upgradescreen_purchaserestore_fail);
		}

		DialogBuilder dbuilder = new DialogBuilder();
		dbuilder.showMessageDialog(this, this.getString(R.string.upgradescreen_purchasetitle),
				dialodText, new CallBack()
		{

			@Override
			public void call(int id, Object data)
			{
				// The dismiss callback hands the work to the UI thread before clearing check-only
				// mode and closing the screen.
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						isCheckOnly = false;
						finish();
					}
				});
			}
		});
	}

	public void restoreOldPurchase()
	{
		Bundle purchases = null;
		try
		{
			// Queries one-time ("inapp") purchases. A hit sets the persistent flag that later
			// makes checkStatus and isSubscriptionAlive skip subscription checks.
			purchases = mService.getPurchases(3 /* version */, getPackageName(), "inapp",null);
		} catch (RemoteException e)
		{
			e.printStackTrace();
			return;
		}
		int responsCode = purchases.getInt("RESPONSE_CODE");
		if (responsCode == 0)
		{
			ArrayList<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

			if (items.size() > 0)
			{
				isPurchased = true;
				Settings sets = new Settings(this);
				sets.setOldPurchaseFlag(true);
			}
		}
	}

	public void unlockPro(View v)
	{
		if (isCheckOnly)
		{
			restorePurchase();
		} else
		{
			Bundle buyIntentBundle = null;
			try
			{
				// Requests a buy intent for UNLOCKPRO_ID as an "inapp" item, passing a fixed
				// developer payload string.
				buyIntentBundle = mService.getBuyIntent(3, getPackageName(),UNLOCKPRO_ID, "inapp", "12345");

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

				// When there is no buy intent and the code says the item is already owned, the
				// Play purchase UI is skipped and the unlock is saved directly.
				if ((pendingIntent == null) && (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED))
				{
					isPurchased = true;
					savePurchase();
				} else
				{

					// Opens the Play purchase UI. The result returns through onActivityResult with
					// request code 1001.
					startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
			}  catch (RemoteException e)
			{
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
			}
		}
	}

	static String TAG = "upgrade";
	
	/**
	 * Static so any component holding its own bound billing service can refresh the unlock state.
	 * The order is: old-purchase flag, then a running local subscription, then a remote check
	 * limited to once per day.
	 */
	public static void checkStatus(IInAppBillingService service, Context context)
	{
		boolean isCheckRequired = false;
		
		Settings sets = new Settings(context);

		if (!sets.getOldPurchaseFlag())
		{
			
			if (sets.isLocalSubsRunning())
			{
				sets.unlockProVersion();	
				isPurchased = true;				
				Log.i(TAG, "local_good");
			}
			else
			{			
				// The last check time is stored as a string of epoch milliseconds; null means no
				// check has been recorded, which forces one.
				String dateString = sets.getLastCheckDate();
				Date date = new Date();
				if (dateString == null)
				{
					isCheckRequired = true;
				}
				else
				{
					// Example: stored 1,000,000 and now 87,400,001 gives a difference of
					// 86,400,001, which is greater than DAY_MS, so a check is required. A gap of
					// exactly one day does not trigger one.
					if (date.getTime() - Long.parseLong(dateString) > DAY_MS)
					{
						isCheckRequired = true;
					}
				}
				if (isCheckRequired)
				{
					Settings s = new Settings(context);
					if (isSubscriptionAlive(service, context)) {
						s.unlockProVersion();
						isPurchased = true;
						// The timestamp is written only on success, so after a failed check the
						// next call queries the service again.
						s.setLastCheckedDate(""+date.getTime());
						Log.i(TAG, "checked_good");
					} else {
						isPurchased = false;
						s.lockProVersion();
						Log.i(TAG, "checked_bad");
					}
					
				}
				else
				{
					
					Log.i(TAG, "check_skipped");
				}
			}
			
		}
	}
    /**
     * Writes the unlock to Settings and shows a confirmation dialog whose callback closes the
     * activity. It does not set isPurchased itself.
     */
    void savePurchase()
    {
        Settings s = new Settings(this);
        s.unlockProVersion();
        DialogBuilder dbuilder = new DialogBuilder();
        dbuilder.showMessageDialog(this,"Congratulations", this.getString(R.string.upgrade_message),new CallBack()
        {
            @Override
            public void call(int id, Object data)
            {
                finish();
            }
        }); 
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mServiceConn != null)
		{
			unbindService(mServiceConn);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The screen closes on resume only when pro is unlocked and mIsFaceBookInvite is true.
		if (Settings.isProUnlocked)
		{
			if (mIsFaceBookInvite)
			{
				finish();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
}
