/*
 * Runs the app's main screen. It picks a main fragment variant from the app type and XML version,
 * and it creates shared model singletons before calling the base onCreate. It then clears
 * notifications, registers a push token, may start a background service and initialises native
 * networking. Geofencing state is kept in the companion object so other code can add or remove
 * enter and exit fences through the live activity. onCreate must have run with geofencing
 * supported before addGeofencesHandler or stopGeofencesHandler is called, because both rely on the
 * activity reference and client set there.
 */
package com.garlenex.fourSecure

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingReceiver
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSettingData
import com.garlenex.fourSecure.fcm.CloudMessageManager
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.gcm.GcmMain
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.models.RoomsCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import tw.com.garlenex.icemedia2.network

class MainActivity : SingleFragmentActivity() {

    private lateinit var mMainFragment: MainFragment

    /**
     * Chooses the variant from app type and XML version. _GX at version 10 gets mainFragment_brpd.
     * Any other type at version 6 gets mainFragment_vdp. Every other case gets mainFragment. The
     * choice is stored so onKeyDown can forward back presses, so this must run before any key
     * event reaches the activity.
     */
    override fun createFragment(): Fragment {
        if (AppType.getCurrent() == AppType._4Both) {
            when (GlobalInfo.sXML_Version) {
                6 -> mMainFragment = FlavorFactory.getFlavorInstance().mainFragment_vdp
                else -> mMainFragment = FlavorFactory.getFlavorInstance().mainFragment
            }
        } else if (AppType.getCurrent() == AppType._GX) {
            when (GlobalInfo.sXML_Version) {
                10 -> mMainFragment = FlavorFactory.getFlavorInstance().mainFragment_brpd
                else -> mMainFragment = FlavorFactory.getFlavorInstance().mainFragment
            }
        } else {
            when (GlobalInfo.sXML_Version) {
                6 -> mMainFragment = FlavorFactory.getFlavorInstance().mainFragment_vdp
                else -> mMainFragment = FlavorFactory.getFlavorInstance().mainFragment
            }
        }
        return mMainFragment
    }

    /**
     * Which singletons are created depends on app type. _4Secure and _GX get scenes, favorites,
     * rooms and medicals. _4Both at any XML version except 6 gets all of these except medicals.
     * Every other case gets only the devices center. All of this happens before super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        DevicesCenter.getInstace()
        if (FlavorFactory.getFlavorInstance().isSendingUserInformationToCrashlytics()) {
            Crashlytics.setUserName(GlobalInfo.sUserID)
        }
        if ((AppType.getCurrent() == AppType._4Secure || AppType.getCurrent() == AppType._GX)) {
            ScenesCenter.getInstace()
            FavoritesCenter.getInstace(applicationContext)
            RoomsCenter.getInstace()
            MedicalsCenter.getInstace()
        } else if (AppType.getCurrent() == AppType._4Both && GlobalInfo.sXML_Version != 6) {
            ScenesCenter.getInstace()
            FavoritesCenter.getInstace(applicationContext)
            RoomsCenter.getInstace()
        }
        super.onCreate(savedInstanceState)

        // Both the cast and the !! on supportActionBar throw if the current layout has no toolbar
        // view.
        mToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        supportActionBar!!.setIcon(R.drawable.titlebar_logo)

        // The sub logo stays in its layout state unless the flavor asks for it to be shown.
        if (FlavorFactory.getFlavorInstance().isShowToolbarSubLogo()) {
            val iv = findViewById(R.id.sub_logo_image_view) as ImageView
            iv.visibility = View.VISIBLE
        }

        clearAllNotifications()

        // Only intents built by newIntentForLogin carry this extra. On other launches it is null,
        // so the global keeps its earlier value.
        val fmVerison = intent.getStringExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION)

        if (fmVerison != null) {
            GlobalInfo.sFMVersion = fmVerison
        }

        // Exactly one push channel registers on each create: FCM when the flavor supports it,
        // otherwise GCM.
        if (FlavorFactory.getFlavorInstance().isSupportFCM()) {
            CloudMessageManager.getInstance().sendRegistrationToServer()
        } else {
            GcmMain.regMobileToken()
        }

        // Start the background service
        if (AppType.getCurrent() == AppType._GX) {
            val serviceIntent = Intent(this, BackgroundService::class.java)
            startService(serviceIntent)
        }

        // This depends on the native library loaded in the companion init, which only happens on
        // SDK 21 and above.
        network.p2p_init_globals()

        // These are static fields, so the most recently created activity becomes the one the
        // companion geofence handlers act on.
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            mMainActivity = this@MainActivity
            mGeoFenceList = ArrayList<Geofence>()
            geofencingClient = LocationServices.getGeofencingClient(this)
        }

    }

    /**
     * Only the first back event is consumed (repeat count 0). Auto-repeats from a held key, and
     * all other keys, fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val result: Boolean
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mMainFragment?.onBackKeyPressed()
            result = true
        } else {
            result = super.onKeyDown(keyCode, event)
        }
        return result
    }

    /**
     * Runs on every create, so any notification that is still shown is dismissed once this screen
     * opens.
     */
    private fun clearAllNotifications() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        LogUtils.w("climax.4secure", "[GCM] clear all notifications")
    }

    /**
     * Only fine location is checked. When it returns false, addGeofencesHandler does nothing and
     * does not ask for permission.
     */
    fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun askPermission() {
        LogUtils.w("climax.4secure", "===============> askPermission()")
        // The request is not awaited. checkPermission reflects the grant only after the user has
        // answered the dialog.
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 300)
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Geofencing
    /////////////////////////////////////////////////////////////////////////////////////////
    companion object {

        /**
         * The same IDs are used when building fences and when stopping them, so removing one by ID
         * leaves the other in place.
         */
        const val GEOFENCE_REQ_ID_ENTER = "geo_fence_enter"
        const val GEOFENCE_REQ_ID_EXIT = "geo_fence_exit"

        private var mMainActivity: MainActivity? = null
        private lateinit var geofencingClient: GeofencingClient
        private var geogencingRequest: GeofencingRequest? = null

        /**
         * Runs once, when the companion is first loaded. On SDK 21 and above a load failure ends
         * the process with status 1. Below 21, no library is loaded.
         */
        init {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    // Load the native network library.
                    System.loadLibrary("network_jni")
                } catch (e: UnsatisfiedLinkError) {
                    System.err.println("Native code library [libnetwork_jni.so] failed to load.\n" + e)
                    System.exit(1)
                }

            }
        }

        /**
         * Marks the launch as a login and carries the firmware version that onCreate copies into
         * GlobalInfo.
         */
        fun newIntentForLogin(packageContext: Context, firmwareVersion: String): Intent {
            val intent = Intent(packageContext, MainActivity::class.java)
            intent.putExtra(GlobalInfo.BUNDLE_BOOLEAN_LOGIN_INDICATOR, true)
            intent.putExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION, firmwareVersion)
            return intent
        }

        /**
         * Carries no extras, so the stored firmware version is left unchanged.
         */
        fun newIntentForNotificationReceived(packageContext: Context): Intent {
            val intent = Intent(packageContext, MainActivity::class.java)
            return intent
        }

        fun addGeofencesHandler(geofenceSettingData: GeofenceSettingData) {
            if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
                if (mMainActivity!!.checkPermission()) {

                    mMainActivity!!.mGeoFenceList.clear()
                    if (GlobalInfo.sGeofencingDataReady) {

                        if (geofenceSettingData.enterEnable == "1") {
                            val geofenceEnter = Geofence.Builder()
                                    .setRequestId(GEOFENCE_REQ_ID_ENTER)
                                    .setCircularRegion(GlobalInfo.sGeoFencingLat.toDouble(), GlobalInfo.sGeoFencingLong.toDouble(), GlobalInfo.sGeoFencingRadius)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                    .build()
                            mMainActivity!!.mGeoFenceList.add(geofenceEnter)
                        }

                        if (geofenceSettingData.exitEnable == "1") {
                            val geofenceExit = Geofence.Builder()
                                    .setRequestId(GEOFENCE_REQ_ID_EXIT)
                                    .setCircularRegion(GlobalInfo.sGeoFencingLat.toDouble(), GlobalInfo.sGeoFencingLong.toDouble(), GlobalInfo.sGeoFencingRadius)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .build()
                            mMainActivity!!.mGeoFenceList.add(geofenceExit)
                        }
                    }


                    // Removing by PendingIntent first clears every fence registered through it, so
                    // the new set replaces the old one instead of piling up.
                    if (mMainActivity!!.mGeoFenceList.size > 0) {
                        geofencingClient.removeGeofences(mMainActivity!!.geofencePendingIntent)
                        // The geofencingRequest getter reads the list at this moment, so it must
                        // be filled before this call.
                        geofencingClient.addGeofences(mMainActivity!!.geofencingRequest, mMainActivity!!.geofencePendingIntent).run {
                            addOnSuccessListener { LogUtils.e("GeofenceHandler", "Geofences Added.") }
                            addOnFailureListener { e ->
                                e.printStackTrace()
                                LogUtils.e("climax.4secure", Unit.toString())
                                LogUtils.e("GeofenceHandler", "Geofences Failed to Added.")
                            }
                        }
                    }
                }
            }
        }

        /**
         * Removes a single fence type by request ID and leaves the other type registered.
         * geofencingClient must already have been set by onCreate.
         */
        fun stopGeofencesHandler(geotype: geofenceTypes) {
            when(geotype) {
                MainActivity.Companion.geofenceTypes.Enter -> {
                    var triggerList: MutableList<String> = arrayListOf()
                    triggerList!!.add(GEOFENCE_REQ_ID_ENTER)
                    geofencingClient!!.removeGeofences(triggerList)
                    LogUtils.e("GeofenceHandler", "Geofences Enter Removed.")
                }
                MainActivity.Companion.geofenceTypes.Exit -> {
                    var triggerList: MutableList<String> = arrayListOf()
                    triggerList!!.add(GEOFENCE_REQ_ID_EXIT)
                    geofencingClient!!.removeGeofences(triggerList)
                    LogUtils.e("GeofenceHandler", "Geofences Exit Removed.")
                }
            }

        }

        enum class geofenceTypes{
            Enter,
            Exit
        }

    }

    // Create a list of geofences
    private lateinit var mGeoFenceList: ArrayList<Geofence>
    /**
     * A new request is built on every read. With both initial triggers set, a fence fires as soon
     * as it is added if the device is already inside (ENTER) or outside (EXIT) its circle.
     */
    private val geofencingRequest: GeofencingRequest
        get() {
            val builder = GeofencingRequest.Builder()
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
            builder.addGeofences(mGeoFenceList)
            return builder.build()
        }
    private var mGeofencePendingIntent: PendingIntent? = null

    /**
     * Cached after the first build so that adding and removing use the same PendingIntent.
     * removeGeofences matches registrations by this intent. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses any matching broadcast intent.
     */
    private val geofencePendingIntent: PendingIntent
        get() {
            if (mGeofencePendingIntent != null) return mGeofencePendingIntent as PendingIntent
            val intent = Intent(this, GeoFencingReceiver::class.java)
            mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            return mGeofencePendingIntent as PendingIntent
        }

}
