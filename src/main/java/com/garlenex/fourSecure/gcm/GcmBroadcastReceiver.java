/*
 * Hands each incoming GCM broadcast to GcmIntentService in this package by setting that service as
 * the intent's target component, then marks the broadcast result as OK.
 */
package com.garlenex.fourSecure.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garlenex.fourSecure.helpers.LogUtils;

/**
 *	GCM Broadcast Receiver.
 *
 *	Forwards received GCM intents to GcmIntentService.
 */

public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.INSTANCE.d("climax.4secure", "[GCM] GcmBroadcastReceiver onReceive");
		
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());

		// From API 26 on, the service must be started with startForegroundService, which obliges
		// it to call startForeground shortly after it starts.
		if (Build.VERSION.SDK_INT >= 26)
			context.startForegroundService(intent.setComponent(comp));
		else
			context.startService(intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
