/*
 * Keeps the device's Firebase registration token and reports it to the server. The single instance
 * from getInstance caches the token in memory. Through storeRegistrationId it also saves the
 * token, with the app version code, into a private SharedPreferences file. getRegistrationID falls
 * back to that stored value while it asks Firebase for a fresh token in the background.
 * sendRegistrationToServer wraps a token in a Volley command request with a login-entry name
 * chosen by AppType, plus device model fields when the flavor enables push management.
 */
package com.garlenex.fourSecure.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessageManager implements CloudMessageManagerInterface {

    /**
     * In-memory copy of the token; it is empty until set or fetched and is lost when the process
     * ends, unlike the stored copy.
     */
    private String token = "";
    /**
     * Keys in the preferences file returned by getFCMPreferences.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static CloudMessageManager instance = null;

    private CloudMessageManager(){}

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized CloudMessageManager getInstance(){
        if(instance==null) {
            instance =new CloudMessageManager();
        }
        return instance;
    }

    @Override
    public void setRegistrationID(String registrationID) {
        LogUtils.INSTANCE.d("climax.4secure", "[CloudMessageManager] setRegistrationID:"+registrationID);
        // Updates both the cached and the stored copy, so later reads from either agree.
        token = registrationID;
        storeRegistrationId(registrationID);
    }

    @Override
    public String getRegistrationID() {

        // With no cached token, this returns the stored value at once, which is empty on a first
        // run, while the Firebase request runs in the background. Its success listener later fills
        // the cache and the preferences, so a later call gets the fresh token. A Firebase failure
        // has no listener here and leaves both unchanged.
        if(token == null || token.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            token = instanceIdResult.getToken();
                            storeRegistrationId(token);
                            LogUtils.INSTANCE.d("climax.4secure", "[CloudMessageManager] getInstanceId onSuccess:"+token);
                        }
                    });

            final SharedPreferences prefs = getFCMPreferences();
            return prefs.getString(PROPERTY_REG_ID, "");
        } else {
            return token;
        }
    }

    @Override
    public void sendRegistrationToServer() {
        // Sends whatever getRegistrationID returns at this moment, which can be the stored or
        // empty value if the fresh token has not yet arrived.
        sendRegistrationToServer(getRegistrationID());
    }

    @Override
    public void sendRegistrationToServer(String token) {
        LogUtils.INSTANCE.d("climax.4secure", "[CloudMessageManager] sendRegistrationToServer:"+token);
        JSONObject jObjParams = new JSONObject();
        // Stays empty for any AppType the switch does not list.
        String appString = "";
        switch (AppType.Companion.getCurrent()) {
            case _4Secure:
                // As written, the compared literals differ, so this branch yields Homeportal-1;
                // the same holds for the _4Both case.
                if("us".equals("four_secure_secom") || "us".equals("four_secure_secom_test"))
                    appString = "Homeportal-4Secure";
                else
                    appString = "Homeportal-1";
                break;
            case _4Control:
                appString = "Homeportal-4Secure";
                break;
            case _4Door:
                appString = "VDP-1";
                break;
            case _4Both:
                if("us".equals("secom_merge"))
                    appString = "Homeportal-4Secure";
                else
                    appString = "Homeportal-1";
                break;
            case _GX:
                appString = "Homeportal-4Secure";
                break;
        }
        try {
            jObjParams.put("firebase", token);
            jObjParams.put("login_entry", appString);
            // Device fields are added only for flavors that enable push management. Build.PRODUCT
            // is sent as phone_model and Build.MODEL as phone_name, each replaced by unknown when
            // null or empty.
            if(FlavorFactory.getFlavorInstance().isEnablePushManagement()) {
                String Manufacturer = Build.PRODUCT;
                if(Manufacturer==null || Manufacturer.isEmpty()) Manufacturer = "unknown";
                String MODEL_NAME = Build.MODEL;
                if(MODEL_NAME==null || MODEL_NAME.isEmpty()) MODEL_NAME = "unknown";
                jObjParams.put("phone_model", Manufacturer);
                jObjParams.put("phone_name", MODEL_NAME);
            }
        } catch (JSONException e) {
            // Only logged; the request still goes out with the fields put so far.
            Helper.logExecptionStackTrace(e);
        }

        // Sent with the current session token from GlobalInfo. The response is only checked or
        // logged by the listener classes below, and the caller gets no result.
        JsonObjectRequest commandRequest = Command.Companion.makeCommandRequest(
                HomePortalCommands.INSTANCE.getCommandPrefix(),
                HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(),
                GlobalInfo.INSTANCE.getSToken(),
                jObjParams,
                new AUTH_MOBILE_TOKENResponseListener(),
                new AUTH_MOBILE_TOKENErrorListener());

        // Access the RequestQueue through your singleton class.
        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).addToRequestQueue(commandRequest);
    }

    /**
     * The file is named after the application class's simple name and opened in private mode;
     * storing and reading both use it, so they must keep the same name.
     */
    private SharedPreferences getFCMPreferences() {
        return MyApplication.Companion.getInstance().getSharedPreferences(MyApplication.Companion.getInstance().getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = MyApplication.Companion.getInstance().getPackageManager()
                    .getPackageInfo(MyApplication.Companion.getInstance().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception so callers, including storeRegistrationId, need no
            // catch; if thrown, it aborts the store.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        LogUtils.INSTANCE.d("climax.4secure", "[CloudMessageManager] storeRegistrationId:"+regId);

        final SharedPreferences prefs = getFCMPreferences();
        // The app version is saved next to the token under appVersion.
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously on the calling thread, so both values are persisted before
        // this returns.
        editor.commit();
    }

    static private class AUTH_MOBILE_TOKENResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {

            // The returned check result is ignored; the helper is called for its server error
            // toast.
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    static private class AUTH_MOBILE_TOKENErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Passes the error and the AUTH_MOBILE_TOKEN command name to the shared Volley error
            // handler.
            VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getAUTH_MOBILE_TOKEN(), error);

        }
    }
}
