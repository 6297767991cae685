/*
 * Manages GCM registration through a lazily created singleton. openGCM checks Google Play
 * services, reads any cached registration id and starts an AsyncTask. That task registers with
 * GCM, caches the new id with the app's versionCode in SharedPreferences and reports to a
 * listener. A cached id reads as empty once the versionCode changes. regMobileToken and
 * doPutMobileToken send the cached id to the home portal server through Volley, with a login entry
 * chosen from the app type and build flavor. regGCM and regMobileToken do nothing until
 * getInstance has created the instance, and getGCMRegisterId requires it to exist.
 */
package com.garlenex.fourSecure.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.BuildConfig;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMain {
    /**
     * Request code given to the Play services error dialog, so the activity can match the result
     * it gets back.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Sender id passed to GoogleCloudMessaging.register.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Values returned by openGCM()
    public enum GCMState {
        PLAY_SERVICES_NEED_PLAY_SERVICE,
        PLAY_SERVICES_UNSUPPORT,
        /**
         * openGCM returns NEED_REGISTER whenever Play services are usable, even when a cached id
         * exists; AVAILABLE is never returned by openGCM.
         */
        NEED_REGISTER,
        AVAILABLE
    }

    /**
     * Result of checkPlayServices: usable, fixable by the user through the shown dialog, or not
     * fixable.
     */
    public enum PlayServicesState {
        SUPPROT,
        NEED_PLAY_SERVICE,
        UNSUPPORT,
    }

    /**
     * gcmSendRegistrationIdToAppServer is called on the background thread, and returning false
     * wipes the stored id; gcmRegistered is called on the main thread with the final id, which is
     * empty on failure.
     */
    public interface GCMListener {
        void gcmRegistered(boolean success, String regID);

        boolean gcmSendRegistrationIdToAppServer(String regID);
    }

    /**
     * Keys in the private preference file named after the application class's simple name.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Set by openGCM from the cached preference value; empty means there is no id or it is stale
     * after an app update.
     */
    private static String mRegId = "";
    private static GcmMain mInstance = null;
    /**
     * The default listener only logs, and its send method always returns true, so a freshly
     * registered id is always kept.
     */
    private GCMListener mListener = new GCMListener() {
        @Override
        public void gcmRegistered(boolean success, String regID) {
            LogUtils.INSTANCE.i("climax.4secure", "[GCM] gcmRegistered success=" + success + ", id=" + regID);
        }

        @Override
        public boolean gcmSendRegistrationIdToAppServer(String regID) {
            LogUtils.INSTANCE.i("climax.4secure", "[GCM] gcmSendRegistrationIdToAppServer success, id=" + regID);
            return true;
        }
    };

    // Sends a local notification.
    public static void sendLocalNotification(Context ctx, int notifyID, int drawableSmallIcon, String title, String msg, String info, boolean goAway, PendingIntent pi) {
        // Posts under the caller's notifyID, so reusing an id replaces the earlier notification;
        // DEFAULT_ALL adds the default sound, vibration and lights.
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder mBuilder =
                new Notification.Builder(ctx)
                        .setSmallIcon(drawableSmallIcon)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(goAway)
                        .setContentInfo(info)
                        .setDefaults(Notification.DEFAULT_ALL);

        // msg must not be null; only texts longer than 10 characters get the expandable
        // BigTextStyle, so a 12-character message does and a 10-character one does not.
        if (msg.length() > 10)
            mBuilder.setStyle(new Notification.BigTextStyle().bigText(msg));

        mBuilder.setContentIntent(pi);

        mNotificationManager.notify(notifyID, mBuilder.build());
    }

    /**
     * Synchronized lazy creation gives one shared instance, which the static helpers below rely
     * on.
     */
    public synchronized static GcmMain getInstance() {
        if (mInstance == null) {
            mInstance = new GcmMain();
        }
        return mInstance;
    }

    /**
     * Each call with usable Play services starts a new background registration whatever the cached
     * id is; checkPlayServices itself shows the error dialog when the problem is user-resolvable.
     */
    public GCMState openGCM(Activity activity) {
        GCMState state;

        switch (checkPlayServices(activity)) {
            case SUPPROT:
                mRegId = getRegistrationId();
                registerInBackground();
                state = GCMState.NEED_REGISTER;
                break;
            case NEED_PLAY_SERVICE:
                state = GCMState.PLAY_SERVICES_NEED_PLAY_SERVICE;
                break;
            default:
                state = GCMState.PLAY_SERVICES_UNSUPPORT;
                break;
        }

        return state;
    }

    /**
     * Sends the cached id, which is empty if there is none or it is stale, to the server; before
     * getInstance has been called it only logs an error.
     */
    public static void regMobileToken() {
        if (mInstance != null) {
            doPutMobileToken(mInstance.getRegistrationId());
            LogUtils.INSTANCE.d("climax.4secure", "[GCM] regMobileToken() PUT MOBILE TOKEN TO HOMEPORTAL SERVER");
        } else
            LogUtils.INSTANCE.e("climax.4secure", "[GCM] regMobileToken() not PUT MOBILE TOKEN TO HOMEPORTAL SERVER");
    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();

        LogUtils.INSTANCE.i("climax.4secure", "[GCM] getRegistrationId curver=" + currentVersion + ",regver=" + registeredVersion);

        // A missing version key reads as Integer.MIN_VALUE, which no real versionCode equals, so
        // an id stored without a version also reads as empty; for example, stored 41 and installed
        // 42 gives empty.
        if (registeredVersion != currentVersion) {
            return "";
        }

        LogUtils.INSTANCE.i("climax.4secure", "[GCM] getRegistrationId id=" + registrationId);

        return registrationId;
    }

    /**
     * Reads the versionCode of the app's own package; a failed lookup is rethrown as an unchecked
     * exception.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = MyApplication.Companion.getInstance().getPackageManager()
                    .getPackageInfo(MyApplication.Companion.getInstance().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // register gcm id
    public static void regGCM() {
        // Starts a fresh registration only if the singleton exists; otherwise it silently does
        // nothing.
        if (mInstance != null)
            mInstance.registerInBackground();
    }

    public static String getGCMRegisterId() {
        // Requires getInstance to have run first, since mInstance is dereferenced directly.
        return mInstance.getRegistrationId();
    }

    /**
     * The read and store paths share this one private preference file.
     */
    private SharedPreferences getGCMPreferences() {
        return MyApplication.Companion.getInstance().getSharedPreferences(MyApplication.Companion.getInstance().getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Availability is checked against the application context, but any resolution dialog is shown
     * on the given activity; only user-resolvable errors show it and give NEED_PLAY_SERVICE, and
     * other failures give UNSUPPORT with no UI.
     */
    public PlayServicesState checkPlayServices(Activity activity) {
        PlayServicesState playState;

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApplication.Companion.getInstance());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                playState = PlayServicesState.NEED_PLAY_SERVICE;
            } else {
                playState = PlayServicesState.UNSUPPORT;
            }
        } else {
            playState = PlayServicesState.SUPPROT;
        }

        return playState;
    }

    private void registerInBackground() {
        // Without the GCM receive permission only an error is logged, and no listener callback
        // fires.
        if (!checkPermission("com.google.android.c2dm.permission.RECEIVE")) {
            LogUtils.INSTANCE.e("climax.4secure", "[GCM] no GCM receive permission");
        } else {
            new AsyncTaskRegister().execute();
        }
    }

    /**
     * register blocks on the network, so it runs off the main thread; an IOException leaves the
     * result empty, which onPostExecute reports as a failure.
     */
    private final class AsyncTaskRegister extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String regid = "";

            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MyApplication.Companion.getInstance());
                regid = gcm.register(SENDER_ID);

                // A null or empty id from register becomes an empty string.
                if (regid != null && !regid.isEmpty()) {
                    storeRegistrationId(regid);

                    // Send the registration ID to the server right away.
                    if (mListener != null) {
                        // The id is stored first and wiped again if the listener reports that
                        // sending it to the app server failed, so a rejected id does not stay
                        // cached.
                        if (!mListener.gcmSendRegistrationIdToAppServer(regid)) {
                            storeRegistrationId("");
                            regid = "";
                        }
                    }
                } else {
                    regid = "";
                }
            } catch (IOException ex) {
            }

            return regid;
        }

        @Override
        protected void onPostExecute(String msg) {
            if (mListener != null)
                mListener.gcmRegistered(!msg.isEmpty(), msg.toString());

        }
    }

    /**
     * Saves the id together with the current versionCode so getRegistrationId can drop it after an
     * update; commit writes synchronously, and its only caller here runs on the background thread.
     */
    private void storeRegistrationId(String regId) {
        SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Builds a body with the keys android and login_entry, then queues an AUTH_MOBILE_TOKEN
     * request carrying the session token from GlobalInfo; the listeners handle the reply
     * asynchronously.
     */
    private static void doPutMobileToken(String regID) {
        JSONObject params = new JSONObject();
        String loginEntry = "";

        // login_entry depends on the app type and, for some types, on the build flavor; for
        // example _4Door always sends VDP-1, while _4Secure with flavor secu24 sends
        // Homeportal-secu24. Any other app type leaves it empty.
        switch (AppType.Companion.getCurrent()) {
            case _4Secure:
                if (BuildConfig.FLAVOR.equals("four_secure_secom") || BuildConfig.FLAVOR.equals("four_secure_secom_test")) {
                    loginEntry = "Homeportal-4Secure";
                } else if (BuildConfig.FLAVOR.equals("secu24")) {
                    loginEntry = "Homeportal-secu24";
                } else {
                    loginEntry = "Homeportal-1";
                }
                break;
            case _4Door:
                loginEntry = "VDP-1";
                break;
            case _4Both:
                if (BuildConfig.FLAVOR.equals("secom_merge")) {
                    loginEntry = "Homeportal-4Secure";
                } else {
                    loginEntry = "Homeportal-1";
                }
                break;
            case _GX:
                loginEntry = "Homeportal-4Secure";
                break;
            case _4Control:
                loginEntry = "Homeportal-4Secure";
                break;
            default:
                break;
        }
        try {
            params.put("android", regID);
            params.put("login_entry", loginEntry);
        } catch (JSONException ex) {
            Helper.logExecptionStackTrace(ex);
        }

        JsonObjectRequest request = Command.Companion.makeCommandRequest(
                HomePortalCommands.INSTANCE.getCommandPrefix(),
                HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new AUTH_MOBILE_TOKENResponseListener(),
                new AUTH_MOBILE_TOKENErrorListener());

        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).addToRequestQueue(request);
    }

    /**
     * Returns false when there is no application instance; otherwise it reports whether the
     * calling process or this app holds the permission.
     */
    public static boolean checkPermission(final String strPermission) {
        boolean blnHasPermission = false;

        if (MyApplication.Companion.getInstance() != null) {
            int res = MyApplication.Companion.getInstance().checkCallingOrSelfPermission(strPermission);
            blnHasPermission = res == PackageManager.PERMISSION_GRANTED;
        }

        return blnHasPermission;
    }

    /**
     * Only checks the reply; a server-side error is shown as a toast through CommandFragment, and
     * the response is not used otherwise.
     */
    private static class AUTH_MOBILE_TOKENResponseListener implements Response.Listener<JSONObject> {
        public AUTH_MOBILE_TOKENResponseListener() {
        }

        @Override
        public void onResponse(JSONObject response) {
            // Check commnad response
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    /**
     * Network or HTTP failures go to the shared Volley error handler, tagged with the
     * AUTH_MOBILE_TOKEN command.
     */
    private static class AUTH_MOBILE_TOKENErrorListener implements Response.ErrorListener {
        public AUTH_MOBILE_TOKENErrorListener() {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(), error);
        }
    }
}
