/*
 * Runs a chain of readiness checks before geofencing can be used, and lets the user open the
 * entering or exiting geofence screen. checkAllSettingReady tests these in order: whether
 * GlobalInfo reports geofencing data ready, whether the user is remembered, whether the app is
 * exempt from battery optimization (Android M and later), whether fine location permission is
 * granted, and whether system location settings meet a high-accuracy request. A failing data,
 * remember-me or permission check records a DenyType and posts a command that switches panel
 * geofencing off. The battery and location-settings steps open system screens whose results come
 * back through onActivityResult. Those results, and some OK presses in showOKCanceltDialog, call
 * checkAllSettingReady again, so the chain restarts from the top each time.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Extends CommandFragment, whose sendRESTCommand and token-expiration hook are used here for the
 * panel command and for logout.
 */
class GeofenceSelectFragment : CommandFragment() {
    /**
     * Reasons geofencing was refused; each value is assigned just before
     * doClosePanelGeofencingSetting is called for the matching failed check.
     */
    enum class DenyType {
        IsNotPanelReady,
        IsNotRememberMe,
        IsNoNeedtoExplainPermission,
        IsNotPermisson,
        IsNotCloseDoze
    }

    /**
     * Declared lateinit, so reading it before any check has failed throws
     * UninitializedPropertyAccessException; when every check passes it is never assigned.
     */
    lateinit var mDenyType: DenyType
    /**
     * Holds the dialog most recently built by showOKCanceltDialog, which the OK handler dismisses;
     * each call replaces the previous reference.
     */
    lateinit var mDialog: AlertDialog

    companion object {
        fun newInstance(): GeofenceSelectFragment {
            return GeofenceSelectFragment()
        }

        /**
         * Request codes matched in onActivityResult. RESULT_FOR_SYSTEM_PERMISSION is shared by the
         * app details settings screen and the SettingsApi resolution dialog, so both lead to a
         * full re-check.
         */
        const val RESULT_FOR_SYSTEM_PERMISSION = 1
        const val REQUEST_LOCATION = 2
        const val REQUEST_BATTERY = 3
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registers a listener through CommandFragment so that an expired token logs the user out;
        // the cast requires the host activity to be a SingleFragmentActivity.
        addUniqueTokenExpirationListener(object : TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_geofence_select, container, false)

        val geofenceEnter = v.findViewById<View>(R.id.geo_fence_enter)
        val geofenceExit = v.findViewById<View>(R.id.geo_fence_exit)
        // Both rows open a fresh GeoFencingFragment; only the transaction tag string differs
        // between entering and exiting.
        geofenceEnter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, GeoFencingFragment.newInstance() as Fragment, "geo_fence_fragment_enter")
            }
        })
        geofenceExit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, GeoFencingFragment.newInstance() as Fragment, "geo_fence_fragment_exit")
            }
        })

        // Starts the readiness chain every time the view is created, so returning to this screen
        // re-runs all checks. context!! relies on the fragment being attached, which holds during
        // onCreateView.
        checkAllSettingReady(context!!, requireActivity())

        return v
    }

    /**
     * Each branch either stops by closing panel geofencing or hands off to the next step. Example:
     * data is ready, the user is remembered, and the device runs Android 8 with the app still
     * battery-optimized. That leads to turnOffDozeMode and nothing more until REQUEST_BATTERY
     * returns. Once the app is exempted, the same call reaches requestPermission.
     */
    fun checkAllSettingReady(context: Context, activity: Activity) {
        if (!GlobalInfo.sGeofencingDataReady) {
            mDenyType = DenyType.IsNotPanelReady
            doClosePanelGeofencingSetting()
        } else {
            // If user doesn't enable the remember me function,
            // then close geofencing automatically.
            val isUserRemembered = SharedPreferencesHelper(context).getIsUserRemembered(false)
            if (!isUserRemembered) {
                mDenyType = DenyType.IsNotRememberMe
                doClosePanelGeofencingSetting()
            } else {
                val packageName = context.packageName
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // isIgnoringBatteryOptimizations exists only from API 23, so older devices go
                // straight to the permission check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        turnOffDozeMode(context)
                    } else {
                        requestPermission(context, activity)
                    }
                } else {
                    requestPermission(context, activity)
                }
            }
        }
    }

    /**
     * mDenyType is set to IsNotPermisson first and overwritten with IsNoNeedtoExplainPermission
     * when no rationale is due. The panel is closed in both cases; only the recorded reason
     * differs.
     */
    private fun requestPermission(context: Context, activity: Activity) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mDenyType = DenyType.IsNotPermisson
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again". It is false both before the first request and after a permanent denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                doClosePanelGeofencingSetting()
            } else {
                mDenyType = DenyType.IsNoNeedtoExplainPermission
                doClosePanelGeofencingSetting()
            }
        } else {
            // turn on system location if it is not ready
            createLocationRequest(activity)
        }
    }

    /**
     * Checks location settings through the GoogleApiClient SettingsApi with the same 10 s / 5 s
     * high-accuracy request as createLocationRequest. A resolvable failure opens the system dialog
     * under RESULT_FOR_SYSTEM_PERMISSION; success or an unfixable state is only logged.
     */
    private fun displayLocationSettingsRequest(context: Context) {
        val googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()
        val locationRequest = LocationRequest.create()
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        locationRequest.setInterval((10 * 1000).toLong())
        locationRequest.setFastestInterval(5 * 1000)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // setAlwaysShow(true) marks location as required for the app to continue.
        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                val status = result.status
                when (status.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        // Location settings are not satisfied.
                        // But could be fixed by showing the user a dialog.
                        Log.i("climax.4secure", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ")
                        // A failed send is only logged, leaving the chain stopped with no further
                        // prompt.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, RESULT_FOR_SYSTEM_PERMISSION)
                        } catch (e: IntentSender.SendIntentException) {
                            // Ignore the error.
                            Log.i("climax.4secure", "PendingIntent unable to execute request.")
                        }
                    }
                    LocationSettingsStatusCodes.SUCCESS -> Log.i("climax.4secure", "All location settings are satisfied.")

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i("climax.4secure", "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
                }
            }
        })
    }

    /**
     * Asks the Settings client whether device settings satisfy a high-accuracy request with a
     * 10000 ms desired and 5000 ms fastest interval. Only a ResolvableApiException leads to the
     * system dialog under REQUEST_LOCATION; any other failure is dropped silently.
     */
    fun createLocationRequest(activity: Activity) {
        val locationRequest = LocationRequest.create().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        // Success ends the chain: every check has passed and no state changes here.
        task.addOnSuccessListener {
        }

        task.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    exception.startResolutionForResult(activity,
                            REQUEST_LOCATION)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    /**
     * Returns true only when ACCESS_FINE_LOCATION is currently granted; requireActivity throws if
     * the fragment is detached.
     */
    fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    // Requests the location permission; the result arrives in onRequestPermissionsResult with code 300
    internal fun askPermission() {

        // Called on the fragment rather than through ActivityCompat, so the result is delivered to
        // this fragment's onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 300)

    }

    /**
     * Opens the system prompt to exempt this package from battery optimization, passing a
     * package:<name> URI; the user's answer arrives as REQUEST_BATTERY.
     */
    private fun turnOffDozeMode(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.fromParts("package", requireActivity().packageName, null)
        startActivityForResult(intent, REQUEST_BATTERY)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            300 -> {
                // An empty grantResults array, which occurs when the request is interrupted,
                // counts as a denial. A grant does nothing further, and the chain is not re-run
                // from here.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    // When a rationale is due, the dialog's OK button asks again. Otherwise, after
                    // a permanent denial, the same message gets a settings button that opens the
                    // app details screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        showOKCanceltDialog(requireContext(), R.string.v2_mg_geo_loc_permission, R.string.v2_ok)
                    } else {
                        showOKCanceltDialog(requireContext(), R.string.v2_mg_geo_loc_permission, R.string.v2_hd_setting)
                    }
                }
            }
            else ->
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Builds a custom-layout dialog whose message resource id also selects what OK does. The
     * remember-me message enables remember-me and restarts the checks. The location-permission
     * message re-asks or opens settings, depending on buttonOKText. The setup-geofencing message
     * finishes the activity, and any other message only dismisses.
     */
    fun showOKCanceltDialog(context: Context, message: Int, buttonOKText: Int) {
        // prepare the alert box
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        // Get the layout inflater
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
        val mOkButton = view.findViewById<View>(R.id.ok_button) as Button
        val mCancelButton = view.findViewById<View>(com.garlenex.homeportal.us.R.id.cancel_button) as Button
        val cancelSeparator = view.findViewById<View>(R.id.separator_cancel) as View
        val titletext = view.findViewById<View>(R.id.title) as TextView
        val titleSeperator = view.findViewById<View>(R.id.separator_title) as View
        val textMessage = view.findViewById<View>(R.id.text2) as TextView

        // The title row is always hidden; only the message text is shown.
        titletext.visibility = View.GONE
        titleSeperator.visibility = View.GONE
        // The setup-geofencing message gets a single OK button; every other message also shows
        // Cancel.
        when (message) {
            R.string.v2_mg_setup_geofencing -> {
                mCancelButton.visibility = View.GONE
                cancelSeparator.visibility = View.GONE
            }
            else -> {
                mCancelButton.visibility = View.VISIBLE
                cancelSeparator.visibility = View.VISIBLE
            }
        }

        textMessage.text = UIHelper.getResString(message)
        mOkButton.text = UIHelper.getResString(buttonOKText)

        mDialog = builder.create() as AlertDialog
        // The back key can cancel the dialog, but a touch outside it cannot.
        mDialog.setCancelable(true)
        mDialog.setCanceledOnTouchOutside(false)
        mOkButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                when (message) {
                    R.string.v2_mg_geo_enable_remember_me_automatically -> {
                        // A null decrypt result becomes an empty string, which makes the length
                        // check below skip the credential map.
                        var username = AES128Chiper.decrypt(SharedPreferencesHelper(this@GeofenceSelectFragment.context).getLastLoginUserName("")) ?: ""
                        var password = AES128Chiper.decrypt(SharedPreferencesHelper(this@GeofenceSelectFragment.context).getPassword("")) ?: ""
                        if (username.length > 0 && password.length > 0) {
                            // Stores the login as a one-entry map serialized to JSON, for example
                            // {"u":"p"} for username u and password p, then encrypts it before
                            // saving; a null encrypt result saves an empty string.
                            var mSaveBindingFPMap = java.util.HashMap<String, String>()
                            mSaveBindingFPMap.put(username, password)
                            var gson = Gson()
                            var jsonMapString = gson.toJson(mSaveBindingFPMap)
                            SharedPreferencesHelper(this@GeofenceSelectFragment.context).putCredentialMap(AES128Chiper.encrypt(jsonMapString) ?: "")
                        }

                        // Remember-me is set even when no credentials could be restored, so the
                        // following checkAllSettingReady passes the remember-me step.
                        SharedPreferencesHelper(this@GeofenceSelectFragment.context).putIsUserRemembered(true)
                        checkAllSettingReady(context, requireActivity())
                    }
                    R.string.v2_mg_geo_loc_permission -> {
                        when (buttonOKText) {
                            R.string.v2_ok -> {
                                askPermission() // went to case 300 for grantResults
                            }
                            R.string.v2_hd_setting -> {
                                var intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.fromParts("package", requireActivity().packageName, null)
                                // Returning from app settings arrives as
                                // RESULT_FOR_SYSTEM_PERMISSION and re-runs the whole chain, which
                                // picks up a permission granted there.
                                startActivityForResult(intent, RESULT_FOR_SYSTEM_PERMISSION)
                            }
                        }
                    }
                    R.string.v2_mg_setup_geofencing -> {
                        finishCurrentActivity()
                    }

                }
                // Dismissal follows every OK action, including those that start another screen or
                // finish the activity.
                mDialog!!.dismiss()
            }
        })
        // Cancel finishes the activity without any panel command or re-check.
        mCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                finishCurrentActivity()
            }
        })
        mDialog.show()
    }

    // Disables both entering and exiting geofencing on the panel.
    private fun doClosePanelGeofencingSetting() {

        // Both flags are sent as string values rather than integers.
        val params = JSONObject()
        params.put("entering_enable", "0")
        params.put("exiting_enable", "0")

        // Posts to the panel with GlobalInfo.sToken. Two closure objects built with this fragment
        // go to sendRESTCommand, and the second also carries GEOFENCING_GET.
        sendRESTCommand(HomePortalCommands.GEOFENCING_POST, GlobalInfo.sToken, params, GeofenceSelectFragmentDoClosePanelGeofencingSettingClosure(this, false, this, false), GeofenceSelectFragmentDoClosePanelGeofencingSettingClosure2(this, false, this, false, HomePortalCommands.GEOFENCING_GET), false, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The result code is ignored and all checks run again.
            RESULT_FOR_SYSTEM_PERMISSION -> {
                checkAllSettingReady(context!!, requireActivity())
            }
            REQUEST_LOCATION -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {

                    }
                    // Declining the location dialog restarts the chain; with the earlier checks
                    // still passing, it reaches createLocationRequest and shows the dialog again.
                    // RESULT_OK needs no action because the settings are now met.
                    Activity.RESULT_CANCELED -> {
                        checkAllSettingReady(context!!, requireActivity())
                    }
                    else -> {
                    }
                }
            }
            REQUEST_BATTERY -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // After the exemption, the rerun passes the battery step and moves on to
                        // the permission check.
                        checkAllSettingReady(context!!, requireActivity())
                    }
                    Activity.RESULT_CANCELED -> {
                        // Refusing the exemption leaves the screen entirely.
                        finishCurrentActivity()
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
