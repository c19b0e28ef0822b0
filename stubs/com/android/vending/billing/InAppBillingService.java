/*
 * Stand-in for Google Play's in-app billing service, which answers the bind to
 * com.android.vending.billing.InAppBillingService.BIND on a device (the interface,
 * IInAppBillingService, is the served one). It is not declared in the app's manifest: a test hands
 * its binder to that bind (Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 * It answers unpaid: no purchases, and a buy request buys nothing (billing unavailable, no buy
 * intent). Only a test's own call to setPurchased makes an item owned; reset forgets them all.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends Service {

	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;

	/** Owned items, as "type/sku" ("inapp" or "subs"). */
	private static final List<String> sOwned = new ArrayList<String>();

	public static synchronized void setPurchased(String itemType, String sku) {
		sOwned.add(itemType + "/" + sku);
	}

	public static synchronized void reset() {
		sOwned.clear();
	}

	static synchronized ArrayList<String> owned(String itemType) {
		ArrayList<String> skus = new ArrayList<String>();
		for (String item : sOwned) {
			if (item.startsWith(itemType + "/")) skus.add(item.substring(itemType.length() + 1));
		}
		return skus;
	}

	static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle bundle = response(RESULT_OK);
				// Only the SKU list is returned and continuationToken is ignored in this stub;
				// Google Play's service also returns the purchase data and signature lists in this
				// bundle.
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned(type));
				return bundle;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				// Nothing can be paid for here: an owned item says so, anything else gets no buy intent.
				return response(owned(type).contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
			}

			// The app calls none of the members below; they answer as a service that sells nothing.
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
				return response(RESULT_BILLING_UNAVAILABLE);
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public int stub(int apiVersion, String packageName, String type) {
				return RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
				return response(RESULT_BILLING_UNAVAILABLE);
			}

			@Override
			public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
				return response(RESULT_BILLING_UNAVAILABLE);
			}

			@Override
			public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
				return response(RESULT_BILLING_UNAVAILABLE);
			}

			@Override
			public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
				return RESULT_BILLING_UNAVAILABLE;
			}
		};
	}
}
