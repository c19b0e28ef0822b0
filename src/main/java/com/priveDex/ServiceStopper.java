/*
 * Stops ScannerService on any broadcast this receiver gets, whatever the intent's action.
 */
package com.priveDex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStopper extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, ScannerService.class));
    }

}
