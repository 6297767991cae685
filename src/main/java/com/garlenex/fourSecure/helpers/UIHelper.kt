/*
 * Collects UI helpers for the app: mapping device, scene and group types to icons and readable
 * names, formatting temperatures, converting dp, sp, hue, saturation and color temperature values,
 * and handling tinting, animations, fragment transitions, toasts, keyboards and dialogs. Type
 * lookups read four lazily built maps held by the object, and some device types are routed to
 * methods that inspect device state or a sibling device. Logout runs in stages: logout or
 * logoutWhileAppInBackground clears listeners and the device center, then waits on a Timer for one
 * second plus one per connected IP camera. A TimerTask then sends the AUTH_LOGOUT command through
 * Volley. The success and error listeners both call finishAffinity and reset GlobalInfo, so the
 * request's outcome does not change the local result; only the foreground path reopens the login
 * screen.
 */
package com.garlenex.fourSecure.helpers

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.IntRange
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import kotlin.math.ln
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

@Suppress("unused")
object UIHelper {
    internal var sCurrentToast: Toast? = null
    /**
     * Each map is filled on first read by the object passed to lazy; with no mode given, Kotlin
     * runs that initializer once under a lock and caches the result.
     */
    private val sDeviceTypeToReadableMap: HashMap<String, String> by lazy(UIHelperSDeviceTypeToReadableMapClosure2)

    private val sTypeToDeviceIconMap: HashMap<String, Int> by lazy(UIHelperSTypeToDeviceIconMapClosure2)

    private val sTypeToEventIconMap: HashMap<String, Int> by lazy(UIHelperSTypeToEventIconMapClosure2)

    private val sTypeToTagGroupIconMap: HashMap<String, Int> by lazy(UIHelperSTypeToTagGroupIconMapClosure2)

    //region new device
    fun getDeviceNameOrZone(device: Device?) =
        when {
            // A null device gives an empty string rather than throwing, so callers can pass an
            // unresolved lookup directly.
            device == null -> ""
            // An empty name falls through to the zone label, e.g. zone 3 gives the localized zone
            // word, a space, then "3".
            device.name != "" -> device.name
            else -> getResString(R.string.v2_zone) + " " + device.zone

        }

    //endregion

    fun getAreaTypeString(device: Device): String {
        // The readable type already carries the " - Z<pin>" suffix for HWC devices, so it shows in
        // both branches below.
        val typeString = mapTypeToReadableTypeName(device)
        val mArea = MyApplication.instance.getString(R.string.v2_area)
        return FlavorFactory.getFlavorInstance().let {
            // The flavor decides the format, e.g. area 2 gives "<area label> 2 / <type name>" when
            // area types are shown, otherwise only "<type name>".
            when (it.isShowAreaType()) {
                true -> "$mArea ${device.area} / $typeString"
                false -> typeString
            }
        }
    }

    fun setDegreeIcon(device: Device) : Int {

        // Only the radiator type gets its own icon; every other device, thermostat or not, gets
        // the thermostat icon.
        return if (device.type == "device_type.radiator") {
            R.drawable.device_radiator
        } else
            R.drawable.device_thermostat
    }

    fun getDegreeWithCurrentMeasurementUnit(device: Device, degree: String, resources : Resources): String {
        // An empty reading gives an empty string instead of a unit with no number.
        return if (degree.length == 0) {
            ""
        } else if (device.tempFormat == "F") {
            Math.round(degree.toDouble() * 9 / 5 + 32).toString() + resources.getString(R.string.v2_degree_f)
        } else
            "$degree" + resources.getString(R.string.v2_degree_c)
    }

    /**
     * The degree text is an offset from lowerbound and must parse as an Int, e.g. "5" with
     * lowerbound 40 gives "45" followed by the Fahrenheit suffix.
     */
    fun getDegreeWithFahrenheit(degree: String, resources : Resources,lowerbound:Int): String {

        var realvalue = degree.toInt() + lowerbound

        return realvalue.toString() + resources.getString(R.string.v2_degree_f)


    }

    fun getSceneIconResourceID(scene: Scene): Int {
        // Unrecognized or empty scene types fall back to the default scene icon.
        return when (scene.mType) {
            "disarm" -> R.drawable.scene_disarm
            "wakeup" -> R.drawable.scene_wakeup
            "arm" -> R.drawable.scene_arm
            "cold" -> R.drawable.scene_cold
            "heat" -> R.drawable.scene_heat
            "home" -> R.drawable.scene_home
            "party" -> R.drawable.scene_party
            "sleep" -> R.drawable.scene_sleep
            else -> R.drawable.scene_default

        }
    }

    /**
     * Group types missing from the map show the unknown device icon.
     */
    @DrawableRes
    fun mapTypeToTagGroupIconResourceID(group: Group) =
        if (sTypeToTagGroupIconMap.containsKey(group.mType)) {
            sTypeToTagGroupIconMap[group.mType]!!
        } else {
            R.drawable.device_unknown
        }

    /**
     * A type must be a map key to reach the when below, so thermostat, radiator and DIO52 types
     * need map entries even though their icons come from helper methods.
     */
    @DrawableRes
    fun mapTypeToDeviceIconResourceID(device: Device) =
        if (sTypeToDeviceIconMap.containsKey(device.type)) {
            when(device.type){
                "device_type.thermostat" ->
                    setDegreeIcon(device)
                "device_type.radiator" ->
                    setDegreeIcon(device)
                "device_type.dio52_do" ->
                    getDIO52ModeIcon(device)
                "device_type.dio52_di" ->
                    getDIO52ModeIcon(device)
                else ->
                    sTypeToDeviceIconMap[device.type]!!
            }
        } else {
            R.drawable.device_unknown
        }

    /**
     * DO devices read their own mode; DI devices take the mode of a matching DO device. A mode
     * other than "1", "2" or "3", or a type that is neither, gives the unknown icon.
     */
    private fun getDIO52ModeIcon(device: Device): Int {
        var icon = R.drawable.device_unknown
        if(device.type == "device_type.dio52_do") {
            icon = when (device.getDIO52Mode()) {
                "1" -> R.drawable.device_dio_52_do_m_1
                "2" -> R.drawable.device_dio_52_do_m_2
                "3" -> R.drawable.device_dio_52_do_m_3
                else -> R.drawable.device_unknown
            }
        } else if (device.type == "device_type.dio52_di") {
            // The DI device's sid with its last two characters dropped is the prefix a sibling DO
            // sid must start with, e.g. "ABCD01" gives "ABCD"; a sid shorter than two characters
            // gives an empty prefix, which any sid matches.
            val prefix = device.sid.dropLast(2)
            // Only devices passing HAPredicate are searched and the first match wins; with no
            // match dio52Do is null and the when falls to the unknown icon.
            val dio52Do = DevicesCenter.getInstace().let {i ->
                i.getDevices( DevicesCenter.HAPredicate ) . filter {
                    it.type == "device_type.dio52_do" && it.sid.startsWith(prefix)
                }
            }.firstOrNull()
            icon = when (dio52Do?.getDIO52Mode()) {
                "1" -> R.drawable.device_dio_52_di_m_1
                "2" -> R.drawable.device_dio_52_di_m_2
                "3" -> R.drawable.device_dio_52_di_m_3
                else -> R.drawable.device_unknown
            }
        }
        return icon
    }

    /**
     * Same lookup as mapTypeToDeviceIconResourceID but keyed by a raw type string, so special
     * types get their plain map icon with no state check.
     */
    @DrawableRes
    fun mapDeviceTypeToDeviceIconResourceID(type: String) =
        if (sTypeToDeviceIconMap.containsKey(type)) {
            sTypeToDeviceIconMap[type]!!
        } else {
            R.drawable.device_unknown
        }

    /**
     * Actions are matched against localized strings, so the action text must come from the same
     * locale's resources to match. Any text containing "http" is tested first and wins over the
     * other checks.
     */
    @DrawableRes
    fun mapSceneNonDeviceTypeToIconResourceID(context: Context, nonDeviceAction: String) =
        if (nonDeviceAction.contains("http")) {
            R.drawable.http_request
        } else if(nonDeviceAction == context.getString(R.string.v2_security_mode_home)
            ||nonDeviceAction == context.getString(R.string.v2_security_mode_home_a)
            ||nonDeviceAction == context.getString(R.string.v2_security_mode_home_b)
            ||nonDeviceAction == context.getString(R.string.v2_security_mode_home_c)){
            R.drawable.armhome
        }else if(nonDeviceAction == context.getString(R.string.v2_security_mode_away)){
            R.drawable.armaway
        }else if(nonDeviceAction == context.getString(R.string.v2_security_mode_disarm)){
            R.drawable.disarm
        }else if(nonDeviceAction == context.getString(R.string.v2_et_request_image) ||
            nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_all) ||
            nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_nf) ||
            nonDeviceAction == context.getString(R.string.v2_ha_action_request_image_all_nf)){
            R.drawable.request_allimg
        }else if(nonDeviceAction == context.getString(R.string.v2_et_request_video) ||
            nonDeviceAction == context.getString(R.string.v2_ha_action_request_video_all)){
            R.drawable.request_allvdo
        } else {
            R.drawable.device_unknown
        }

    /**
     * Unmapped event types use the generic device event icon, not the unknown device icon.
     */
    @DrawableRes
    fun mapTypeToEventIconResourceID(deviceType: String) =
        if (sTypeToEventIconMap.containsKey(deviceType)) {
            sTypeToEventIconMap[deviceType]!!
        } else {
            R.drawable.event_device
        }

    fun mapTypeToReadableTypeName(device: Device) =
        if (sDeviceTypeToReadableMap.containsKey(device.type)) {
            var deviceType = sDeviceTypeToReadableMap[device.type]!!
            // HWC devices get the pin appended, e.g. pin 4 gives "<type name> - Z4".
            if (device.isHWC_Device) {
                deviceType += " - ${"Z"}${device.getHWCPin()}"
            }

            deviceType
        } else {
            getResString(R.string.v2_unknown)
        }

    /**
     * Like mapTypeToReadableTypeName but keyed by a raw type string and with no HWC suffix.
     */
    fun mapTypeToReadableTypeNameByType(type: String) =
        if (sDeviceTypeToReadableMap.containsKey(type)) {
            sDeviceTypeToReadableMap[type]!!
        } else {
            getResString(R.string.v2_unknown)
        }

    /**
     * Returns a Float scaled by screen density, e.g. 16 dp at density 2.0 gives 32f; callers round
     * as needed.
     */
    fun mapDPToPixel(dp: Int, context: Context) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        )

    /**
     * Uses the scaled density, so the result also follows the user's font size setting.
     */
    fun mapSPToPixel(sp: Int, context: Context) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp.toFloat(),
            context.resources.displayMetrics
        )

    fun tintAppcomapRadioButtonForAPILess21(view: AppCompatRadioButton) {
        // On API 21 and later the call does nothing and the theme's tint stays in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The checked and unchecked states get the same color, so the button keeps one tint
            // whatever its state.
            val colorStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                ),
                intArrayOf(
                    ContextCompat.getColor(view.context, R.color.thermostat_mode_cool),
                    ContextCompat.getColor(view.context, R.color.thermostat_mode_cool)
                )
            )

            view.supportButtonTintList = colorStateList
        }
    }

    fun tintWidget(view: View, @ColorRes color: Int) {
        // Wrapping and then mutating gives this view its own drawable state, so the tint does not
        // spread to other views that share the same background drawable.
        val wrappedDrawable = DrawableCompat.wrap(view.background)
        DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(view.context, color))
        view.background = wrappedDrawable
    }

    /**
     * Restores GlobalInfo session fields to their starting values; each logout listener calls this
     * after finishAffinity so the next login starts from the defaults.
     */
    fun logoutOrQuitCleanUpStaticItems() {
        GlobalInfo.sIsMasterUser       = false
        GlobalInfo.sXML_Version        = 6
        GlobalInfo.sUserID             = ""
        GlobalInfo.sId                 = ""
        GlobalInfo.sMacID              = ""
        GlobalInfo.sMasterMacID        = ""
        GlobalInfo.sUserInfo           = UserInfo("","","","","",0)
        GlobalInfo.sFMVersion          = ""
        GlobalInfo.sAskedRecordAudioPermission = false
        GlobalInfo.sServicePlanLevel   = "0"
        GlobalInfo.sRegisterNewPanelUser = true
        GlobalInfo.sBioActivated = ""
        GlobalInfo.sIsFingerprintLogin = false
        GlobalInfo.sIpcamViewTime = "3"
        GlobalInfo.sSecomUserLevel = LevelType.Manager
        GlobalInfo.sTempertureFormat = "C"
        GlobalInfo.sWeightFormat = "kg"
        GlobalInfo.sArmLoading = false
        GlobalInfo.sAreaInfo = JSONArray()
        GlobalInfo.sEnableGeoFencing = false
        GlobalInfo.sGeoFencingLat = 0.0f
        GlobalInfo.sGeoFencingLong = 0.0f
        GlobalInfo.sGeoFencingRadius = 0.0f
        GlobalInfo.sGeofencingDataReady = false
        GlobalInfo.sGeofencingMethod = 1
        GlobalInfo.sOwnPanelsCount = 1
        GlobalInfo.sPanelName = ""
        GlobalInfo.sPanelType = ""
        GlobalInfo.sSecurity = "0"
        GlobalInfo.sPers = "0"
        GlobalInfo.sMedical = "0"
        GlobalInfo.sWifiSetupType = 2
        GlobalInfo.sFeatureCombination = 0


        LogUtils.d("climax.4secure", "clear static items")
    }

    /**
     * Pivots at the view's center and turns 360 degrees every 3000 ms at constant speed, repeating
     * until cancelled.
     */
    fun getRotateAnimation(): RotateAnimation {
        val rotateAnim: RotateAnimation =
            RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        val lin: Interpolator = LinearInterpolator()
        rotateAnim.interpolator = lin
        rotateAnim.duration = 3000
        rotateAnim.repeatCount = Animation.INFINITE

        return rotateAnim
    }

    /**
     * A null view is ignored. An animation already attached to the view is restarted instead of
     * being replaced, so repeated calls do not stack animations.
     */
    fun startAnimation(imgView: ImageView?) {
        if (imgView != null) {
            var anim: Animation? = imgView.getAnimation()
            if (anim == null) {
                anim = UIHelper.getRotateAnimation()
                imgView.setAnimation(anim)
            }
            anim!!.start()
        }
    }

    /**
     * Cancels the running animation and then detaches it, so a later startAnimation builds a new
     * one.
     */
    fun stopAnimation(imgView: ImageView?) {
        if (imgView != null) {
            val anim = imgView.animation
            if (null != anim) {
                anim!!.cancel()
            }
            imgView.clearAnimation()
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) throws
     * Resources.NotFoundException, which is caught so callers get null instead.
     */
    fun getStringResourceByName(aString: String): String? {
        val packageName = MyApplication.instance.getPackageName()
        val resId = MyApplication.instance.resources.getIdentifier(aString, "string", packageName)
        return try {
            MyApplication.instance.getString(resId)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * The four animations are enter, exit, pop enter and pop exit; the transaction goes on the
     * back stack under the tag, so Back reverses it with the left/right pair.
     */
    fun replaceFragmentWithAnimationNext(activity : SingleFragmentActivity, fragment: Fragment, tag: String? = null) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        transaction.replace(R.id.fragment_container, fragment,tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    /**
     * Uses only the enter and exit animations and skips the back stack, so Back does not return to
     * the replaced fragment.
     */
    fun replaceFragmentWithAnimationBack(activity : SingleFragmentActivity, fragment: Fragment) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        transaction.replace(R.id.fragment_container, fragment)

        transaction.commit()
    }

    /**
     * Posts to the main looper so the method can be called from any thread, e.g. a Timer or
     * network callback; the toast appears after the current main-thread work finishes.
     */
    fun showToast(message: String?) {
        val handler = Handler(Looper.getMainLooper())
        val runnable = UIHelperShowToastClosure(message)
        handler.post(runnable)
    }

    /**
     * Reads from the application context, so results follow the app's locale rather than any one
     * activity's configuration.
     */
    fun getResString(@StringRes res: Int) = MyApplication.instance.getString(res)

    fun isEmpty(editable: Editable?): Boolean = editable == null || editable.isEmpty()

    /**
     * Same staged teardown as logout, but with no progress dialog and no websocket deInit, and it
     * ends in doLogOutInBackground, which does not open the login screen.
     */
    fun logoutWhileAppInBackground(activity : SingleFragmentActivity) {
        var timeToDisconnectIPCam = 1000
        val ipCamDevices = DevicesCenter.getInstace().let {
            it.getIPCamDevices()
        }

        // Counts cameras with any P2P audio, video, session or setup state active; each one adds a
        // second to the delay.
        val connectedDevices = ipCamDevices.filter {
            it.isP2PIceAudioConnected() || it.isP2PIceVideoConnected() || it.isP2PSessionCreated() ||
                    it.isP2PInitializing()
        }
        // Starts at 1000 ms and adds 1000 per connected camera, e.g. two connected cameras give
        // 3000 ms.
        for (device in connectedDevices) {
            timeToDisconnectIPCam += 1000
        }

        // Token expiry handling and the device center are cleared before the delay, and the camera
        // count above is taken first.
        CommandFragment.clearTokenExpirationListener()
        DevicesCenter.getInstace().invalidateInstance()
        // A non-daemon Timer runs the task on its own background thread once the delay passes.
        val timer = Timer(false)
        timer.schedule(LogoutBackgroundTimerTask(activity), timeToDisconnectIPCam.toLong())
    }

    fun co2Text(): Spanned {
        // API 24 and later use the flags overload; older versions use the single-argument form
        // with <small> to shrink the subscript.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml("CO<sub>2</sub>", Html.FROM_HTML_MODE_LEGACY)
        }

        return Html.fromHtml("CO<sub><small>2</small></sub>")
    }

    /**
     * Always posts, even from the main thread, so the runnable runs later rather than inline.
     */
    fun runOnUIThread(runnable: Runnable) {
        val handler = Handler(Looper.getMainLooper())

        handler.post(runnable)
    }

    fun showConfirmExitDialog(activity: SingleFragmentActivity, confirmCallback:(()->Unit)? = null) {
        // Nothing is shown for a finishing activity, since showing a dialog there can fail.
        if(!activity.isFinishing) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_confirm_quit)
            builder.setPositiveButton(R.string.v2_yes,
                UIHelperShowConfirmExitDialogInlinedApplyLambda1(confirmCallback, activity)
            )

            val alertDialog = builder.create()
            // The dialog is recorded in the activity's mDialogs list before being shown.
            activity.mDialogs.add(alertDialog)
            alertDialog.show()
        }
    }

    /**
     * Shows a non-cancellable progress dialog, then after one second plus one per connected IP
     * camera, LogoutTimerTask shows the optional toast, dismisses the dialog and sends
     * AUTH_LOGOUT.
     */
    fun logout(activity : SingleFragmentActivity, toastMessage: String?) {
        var timeToDisconnectIPCam = 1000
        var ipCamDevices = DevicesCenter.getInstace().let {
            it.getIPCamDevices()
        }

        val connectedDevices = ipCamDevices.filter {
            it.isP2PIceAudioConnected() || it.isP2PIceVideoConnected() || it.isP2PSessionCreated() ||
                    it.isP2PInitializing()
        }
        // Example: with one connected camera the delay is 1000 + 1000 = 2000 ms.
        for (device in connectedDevices) {
            timeToDisconnectIPCam += 1000
        }

        CommandFragment.clearTokenExpirationListener()
        DevicesCenter.getInstace().invalidateInstance()
        // Back presses and outside touches cannot close the dialog, so the user waits until
        // LogoutTimerTask dismisses it.
        val dialog = ProgressDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setMessage(getResString(R.string.v2_mg_cm_closing_all_connections))
        dialog.show()
        val timer = Timer(false)
        timer.schedule(LogoutTimerTask(activity, dialog, toastMessage), timeToDisconnectIPCam.toLong())
        // Runs right after the timer is scheduled, not after the delay.
        WebsocketReceiver.getInstance().deInit()
    }

    /**
     * Runs on the main thread via LogoutTimerTask. The dialog is created either way but only shown
     * if the activity is not finishing.
     */
    private fun doLogOut(activity: AppCompatActivity) {
        val dialog = ProgressDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.setMessage(getResString(R.string.v2_mg_loading))
        if (!activity.isFinishing) {
            dialog.show()
        }
        // The listeners hold only weak references, so a pending request does not keep the activity
        // or dialog reachable; if either is collected, the listener skips that step.
        val activityWeakReference = WeakReference<AppCompatActivity>(activity)
        val dialogWeakReference = WeakReference<ProgressDialog>(dialog)

        // AUTH_LOGOUT is sent with empty params and the current GlobalInfo.sToken.
        val params = JSONObject()

        val commandRequest = Command.makeCommandRequest(
            HomePortalCommands.commandPrefix,
            HomePortalCommands.AUTH_LOGOUT,
            GlobalInfo.sToken,
            params,
            AUTH_LOGOUTResponseListener(activityWeakReference, dialogWeakReference),
            AUTH_LOGOUTErrorListener(activityWeakReference, dialogWeakReference)
        )

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue<JSONObject>(commandRequest)
    }

    /**
     * Background variant: no dialog, and its listeners only finish activities and reset statics.
     */
    private fun doLogOutInBackground(activity: AppCompatActivity) {
        val activityWeakReference = WeakReference<AppCompatActivity>(activity)

        val params = JSONObject()

        val commandRequest = Command.makeCommandRequest(
            HomePortalCommands.commandPrefix,
            HomePortalCommands.AUTH_LOGOUT,
            GlobalInfo.sToken,
            params,
            AUTH_LOGOUT_BackgroundResponseListener(activityWeakReference),
            AUTH_LOGOUT_BackgroundErrorListener(activityWeakReference)
        )

        VolleySingleton.getInstance(MyApplication.instance).addToRequestQueue<JSONObject>(commandRequest)
    }

    fun showSoftKeyboard(activity : Activity, focusView: View) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 asks for the keyboard with no extra options; focusView should be the view meant
        // to receive input.
        imm.showSoftInput(focusView, 0)
    }

    fun hideSoftKeyboard(activity : Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the decor root view's window token, so the keyboard can be hidden without knowing
        // which view has focus.
        val view = activity.window.decorView.rootView
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * @param saturationValue saturation value, from 0 to 254
     */
    fun mapSaturationValueToProgressLevel(saturationValue: Int): Int {
        // Converts to a whole percentage, then rounds to the nearest tenth, e.g. 140 gives 55,
        // remainder 5, so 6; 127 gives 50, so 5. Inputs 0 to 254 give levels 0 to 10.
        val saturationPercentageValue = (saturationValue / 254.0f * 100).toInt()
        val afterSubtraction = saturationPercentageValue % 10
        val saturationAdditionalLevel = saturationPercentageValue / 10
        val result = if (afterSubtraction >= 5) {
            saturationAdditionalLevel + 1
        } else {
            saturationAdditionalLevel
        }

        LogUtils.d("climax.4secure", "map saturation from $saturationValue to seekbar progress $result")

        return result
    }

    /**
     * @param value hue value
     * @return int its color progress
     */
    fun mapHueValueToProgress(value: Int): Int {
        // Scales 0 to 254 linearly onto 0 to 1535 with integer division, e.g. 127 gives 194945 /
        // 254 = 767; values above 254 are clamped to 1535.
        val maxProgress = 1535
        val maxHueValue = 254
        var sat = value * maxProgress / maxHueValue

        if (sat > maxProgress)
            sat = maxProgress
        return sat
    }

    /**
     * @param value hue value
     * @return float its color
     */
    fun mapHueValueToColor(value: Int): Float{
        val maxHueValue = 254
        val originHue = 360.0f
        // Scales linearly onto 0 to 360 degrees, e.g. 127 gives 180.0f.
        return value.toFloat() / maxHueValue * originHue
    }

    /**
     * @param progress   int from hue bar is from 0 to 1535
     * @return           the actual int for drawing on screen
     */
    fun mapHueSeekBarProgressToActualColor(progress: Int): Int {
        @IntRange(from = 0, to = 255)  var r = 0
        @IntRange(from = 0, to = 255) var g = 0
        @IntRange(from = 0, to = 255) var b = 0

        // The range is split into six bands of 256, each moving one channel up or down. E.g.
        // progress 300 is in the second band, so r = 255 - 44 = 211, g = 255, b = 0.
        if(progress < 256) {
            r = 255
            g = progress
            b = 0
        }
        else if(progress < 512) {
            r = 255 - progress % 256
            g = 255
            b = 0
        }
        else if(progress < 768) {
            r = 0
            g = 255
            b = progress % 256
        }
        else if(progress < 1024) {
            r = 0
            g = 255 - progress % 256
            b = 255
        }
        else if(progress < 1280) {
            r = progress % 256
            g = 0
            b = 255
        }
        else if(progress < 1536) {
            r = 255
            g = 0
            b = 255 - progress % 256
        }

        // Progress of 1536 or more matches no band, so all channels stay 0 and the result is
        // opaque black.
        return Color.argb(255, r, g, b)
    }

    /**
     * Returns rounded r, g, b values, each clamped to 0 to 255. E.g. 6504 gives temp100 = 65.04, r
     * = 255, g = 99.47*ln(65.04) - 161.12, about 254, and b = 255.
     */
    fun temptoRGB(temp: Double) : Array<Double>{
        val temp100 = temp / 100.0
        var r:Double
        var g:Double
        if (temp <= 6504){
            r = 255.0
            g = temp100
            g = (99.4708025861 * ln(g) - 161.1195681661)
            if(g < 0)
                g = 0.0
            if (g > 255)
                g = 255.0
        }
        else{
            // Above 6504 both red and green come from power curves in (temp100 - 60), which fall
            // as the temperature rises.
            r = 329.698727446 * (temp100 - 60).pow(-0.1332047592)
            if (r < 0)
                r = 0.0
            if (r > 255)
                r = 255.0
            g = 288.1221695283 * (temp100 - 60).pow(-0.0755148492)
            if (g < 0)
                g = 0.0
            if (g > 255)
                g = 255.0
        }
        var b:Double
        if (temp >= 6504) {
            b = 255.0
        } else if (temp100 <= 19) {
            b = 0.0
        } else {
            b = 138.5177312231 * ln(temp100 - 10) - 305.0447927307
            if (b < 0)
                b = 0.0
            if (b > 255)
                b = 255.0
        }
        return arrayOf<Double>(Math.round(r).toDouble(), Math.round(g).toDouble(), Math.round(b).toDouble())
    }

    /**
     * Searches 1000 to 40000 for the temperature whose blue-to-red ratio from temptoRGB matches
     * b/r. The ratio grows with temperature, so a test ratio at or above the target moves max
     * down. The 39000-wide range halves until it is at most 0.4, which takes 17 steps.
     */
    fun rgbToTemp(r: Int, g: Int, b: Int): Int {
        // Use bisection method to get the temp
        var temp = 0.0
        var min = 1000.0
        var max = 40000.0
        while ((max - min) > 0.4){
            temp = (max + min) / 2
            val testRGB = UIHelper.temptoRGB(temp)
            if ((testRGB[2].div(testRGB[0])) >= (b.toDouble() / r)){
                max = temp
            }else{
                min = temp
            }
        }
        // Returns 1000000 divided by the found temperature, truncated, e.g. 4000 gives 250.
        return (10.0.pow(6.0) / temp).toInt()
    }

    fun testRGBtoTemp(r: Int, g: Int, b: Int): Double {
        // Converts to XYZ, normalizes to chromaticity x and y, then evaluates a cubic in n to get
        // a temperature as a Double.
        val xyzarray = DoubleArray(3)
        ColorUtils.RGBToXYZ(r, g, b, xyzarray)
        val x = xyzarray[0] / (xyzarray[0] + xyzarray[1] + xyzarray[2])
        val y = xyzarray[1] / (xyzarray[0] + xyzarray[1] + xyzarray[2])
        val n = (x-0.332) / (0.1858 - y)
        val cct = 449 * n.pow(3.0) + 3525 * n.pow(2.0) + 6823.3 * n + 5520.33
        return cct
    }

    /**
     * Runs on the Timer thread and holds the activity weakly; if it has been collected or is
     * finishing, no logout request is sent.
     */
    private class LogoutBackgroundTimerTask(activity : SingleFragmentActivity) : TimerTask() {
        private val mActivityWeakReference: WeakReference<SingleFragmentActivity> = WeakReference(activity)

        override fun run() {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                doLogOutInBackground(activity)
            }
        }
    }

    private class LogoutTimerTask(activity: SingleFragmentActivity, dialog: ProgressDialog,
                                  private var mToastMessage: String?
    ) : TimerTask() {
        private val mActivityWeakReference: WeakReference<SingleFragmentActivity> = WeakReference(activity)
        private val mDialogWeakReference: WeakReference<ProgressDialog> = WeakReference(dialog)

        override fun run() {
            // Hops to the main thread, because the toast, dialog dismissal and new ProgressDialog
            // in doLogOut all touch UI.
            UIHelper.runOnUIThread(object : Runnable {
                override fun run() {
                    if (mToastMessage != null) {
                        showToast(mToastMessage!!)
                    }

                    val dialog = mDialogWeakReference.get()
                    val activity = mActivityWeakReference.get()
                    // Without a live activity nothing else happens: the dialog is not dismissed
                    // and no logout request is sent.
                    if (activity != null) {
                        if (dialog != null) {
                            // Dismisses only a dialog that is still showing while its activity is
                            // live, then doLogOut shows its own loading dialog.
                            if (dialog.isShowing && dialog.context != null
                                && !activity.isFinishing) {
                                dialog.dismiss()
                            }
                        }
                        doLogOut(activity)
                    }
                }
            })
        }

    }

    private class AUTH_LOGOUTResponseListener(
        private val mActivityWeakReference: WeakReference<AppCompatActivity>,
        private val mDialogWeakReference: WeakReference<ProgressDialog>
    ) : Response.Listener<JSONObject> {

        /**
         * Success path: dismisses the loading dialog, finishes the activity's task stack, resets
         * statics, then opens login from the application context.
         */
        override fun onResponse(response: JSONObject) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                val dialog = mDialogWeakReference.get()
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }

                activity.finishAffinity()
                UIHelper.logoutOrQuitCleanUpStaticItems()
                // Started from the application context because the activity has just been
                // finished.
                val loginIntent = LoginActivity.newIntent(MyApplication.instance)
                MyApplication.instance.startActivity(loginIntent)
            }
        }
    }

    private class AUTH_LOGOUTErrorListener(
        private val mActivityWeakReference: WeakReference<AppCompatActivity>,
        private val mDialogWeakReference: WeakReference<ProgressDialog>
    ) : Response.ErrorListener {

        /**
         * Errors take the same path as success, so the user is logged out locally even if the
         * server call fails.
         */
        override fun onErrorResponse(error: VolleyError) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                val dialog = mDialogWeakReference.get()
                if (dialog != null && dialog.isShowing && dialog.context != null) {
                    dialog.dismiss()
                }

                activity.finishAffinity()
                UIHelper.logoutOrQuitCleanUpStaticItems()
                val loginIntent = LoginActivity.newIntent(MyApplication.instance)
                MyApplication.instance.startActivity(loginIntent)
            }
        }
    }

    private class AUTH_LOGOUT_BackgroundResponseListener(
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
    ) : Response.Listener<JSONObject> {

        /**
         * Background success path: no dialog and no login screen, only finishAffinity and the
         * static reset.
         */
        override fun onResponse(response: JSONObject) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.finishAffinity()
                UIHelper.logoutOrQuitCleanUpStaticItems()
            }
        }
    }

    private class AUTH_LOGOUT_BackgroundErrorListener(
        private val mActivityWeakReference: WeakReference<AppCompatActivity>
    ) : Response.ErrorListener {

        /**
         * Background errors are treated like success, so local state is cleared either way.
         */
        override fun onErrorResponse(error: VolleyError) {
            val activity = mActivityWeakReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.finishAffinity()
                UIHelper.logoutOrQuitCleanUpStaticItems()
            }
        }
    }

}
