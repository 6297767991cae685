/*
 * Receives geofence broadcasts and hands the intent unchanged to
 * GeofenceTransitionsJobIntentService.enqueueWork, so the transition is handled as queued work
 * instead of inside onReceive.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlenex.fourSecure.helpers.LogUtils;

public class GeoFencingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.INSTANCE.i("[GeoFence Receiver]", "GeofenceReceiver called");
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
