package com.garlenex.fourSecure.drawerMenu.brpd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service started by MainActivity on the GX app so the app keeps running in the background.
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
