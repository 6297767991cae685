/*
 * Opens the detail screen for one IP camera device by hosting a single
 * IPCamP2PDeviceDetailFragment. Two factory methods build the launching intent: one for opening a
 * device normally, with its MAC, and one for an incoming call with a forced-login flag. onCreate
 * copies the extras into fields, and createFragment hands them to the fragment. The activity also
 * shows over the lock screen and turns the screen on, listens for headset changes between onCreate
 * and onDestroy, and passes Back presses to the fragment instead of finishing itself.
 */
package com.garlenex.fourSecure.camTab;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.lang.ref.WeakReference;

public class IPCamDeviceDetailActivity extends SingleFragmentActivity {
    /**
     * Set in createFragment and read in onKeyDown. Being weak, it does not keep the fragment alive
     * on its own.
     */
    private WeakReference<CommandFragment> mFragmentWeakReference;
    /**
     * These fields mirror the intent extras read in onCreate and are copied onto the fragment in
     * createFragment.
     */
    private boolean mIsIncomingCall = false;
    private boolean mIsForceLogin = false;
    @Nullable
    private String mDeviceArea = null;
    @Nullable
    private String mDeviceZone = null;
    @Nullable
    private String mVDPMac = null;
    private HeadphoneReceiver mHeadphoneReceiver;

    /**
     * Passes state by assigning the fragment's fields directly, not through an arguments bundle.
     */
    @NonNull
    @Override
    protected Fragment createFragment() {
        IPCamP2PDeviceDetailFragment fragment = IPCamP2PDeviceDetailFragment.newInstance();
        fragment.mDeviceArea = mDeviceArea;
        fragment.mDeviceZone = mDeviceZone;
        fragment.mVDPMac = mVDPMac;
        fragment.mIsIncomingCall = mIsIncomingCall;
        fragment.mIsForceLogin = mIsForceLogin;

        mFragmentWeakReference = new WeakReference<>(fragment);

        return fragment;
    }

    /**
     * Intent for opening a device normally: the incoming-call and forced-login extras are both
     * false.
     */
    @NonNull
    public static Intent newIntent(@NonNull Context packageContext, String area, String zone, String vdpMac) {
        Intent intent = new Intent(packageContext, IPCamDeviceDetailActivity.class);
        intent.putExtra("IPCAM_DEVICE_AREA", area);
        intent.putExtra("IPCAM_DEVICE_ZONE", zone);
        intent.putExtra("IPCAM_DEVICE_MAC", vdpMac);
        intent.putExtra("IPCAM_INCOMING_CALL", false);
        intent.putExtra("IS_FORCED_LOGIN", false);
        return intent;
    }

    /**
     * No IPCAM_DEVICE_MAC extra is put here, so mVDPMac is null in onCreate for incoming calls.
     */
    @NonNull
    public static Intent newIncomingCallIntent(@NonNull Context packageContext,
                                               String area,
                                               String zone,
                                               boolean isForceLogin) {
        Intent intent = new Intent(packageContext, IPCamDeviceDetailActivity.class);
        intent.putExtra("IPCAM_DEVICE_AREA", area);
        intent.putExtra("IPCAM_DEVICE_ZONE", zone);
        intent.putExtra("IPCAM_INCOMING_CALL", true);
        intent.putExtra("IS_FORCED_LOGIN", isForceLogin);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so the fields already hold intent values if
        // the fragment is created during that call.
        mDeviceArea = getIntent().getStringExtra("IPCAM_DEVICE_AREA");
        mDeviceZone = getIntent().getStringExtra("IPCAM_DEVICE_ZONE");
        mVDPMac = getIntent().getStringExtra("IPCAM_DEVICE_MAC");
        mIsIncomingCall = getIntent().getBooleanExtra("IPCAM_INCOMING_CALL", false);
        mIsForceLogin = getIntent().getBooleanExtra("IS_FORCED_LOGIN", false);
        super.onCreate(savedInstanceState);

        // - Make sure calling activity keeps displaying if app is in locked mode
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // The callback is null, so the result of the keyguard dismissal is never observed.
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            Window wind = this.getWindow();
            wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Watches wired headset plug events and Bluetooth headset connection changes. The receiver
        // is unregistered in onDestroy.
        mHeadphoneReceiver = new HeadphoneReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("android.bluetooth.adapter.extra.CONNECTION_STATE");
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        registerReceiver(mHeadphoneReceiver, intentFilter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event counts; repeats from a held key fall through to the default
        // handling. For example, during an incoming call a Back press calls hangupPressed, and
        // otherwise it calls backKeyPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            CommandFragment fragment = mFragmentWeakReference.get();

            if (fragment != null && fragment.isAdded()) {
                if (mIsIncomingCall)
                    ((IPCamP2PDeviceDetailFragment)fragment).hangupPressed();
                else
                    ((IPCamP2PDeviceDetailFragment)fragment).backKeyPressed();
            }

            // Back is consumed even when the fragment is gone or not added, so the activity never
            // finishes through the default Back path.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceDetailActivity][onResume]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceDetailActivity][onDestroy]");

        if (mHeadphoneReceiver != null) {
            unregisterReceiver(mHeadphoneReceiver);
        }
    }
}
