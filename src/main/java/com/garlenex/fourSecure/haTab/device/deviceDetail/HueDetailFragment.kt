/*
 * Shows the detail screen for a color light, where the user picks a color from a color wheel, a
 * whites picker or nine preset buttons, previews it in a swatch, and sends it to the panel either
 * as hue and saturation or as a color temperature. onCreateView looks up the device and registers
 * a data-update listener that repaints the swatch and toggles the power-off block. It then wires
 * three tabs whose handlers swap the visible blocks and reset the pending color. Picker and preset
 * handlers record mLastColor, plus mLastColorRGB for whites, and brighten the apply button;
 * applying calls changeSetting, which builds the parameters that doDeviceControlRequest posts.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class HueDetailFragment : PollingCommandFragment() {
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerView: ColorPickerView

    /**
     * Tab labels for wheel, whites and presets; the tab handlers keep exactly one of them selected
     * and point mCurrentSelected at it.
     */
    private var mColorTextview: TextView? = null
    private var mWhitesTextview: TextView? = null
    private var mPresetTextview: TextView? = null

    private lateinit var mDeviceDetailBlock: View
    private lateinit var mColorPresetBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View
    private lateinit var mSelectBarBlock: View
    private lateinit var mPowerOffBlock: View

    private var mActualColor: View? = null
    private lateinit var mApplyButton: Button

    /**
     * Active tab, compared by identity in updateColorPicker and changeSetting to choose the
     * visible block and the kind of request; it starts as the color tab.
     */
    private var mCurrentSelected: TextView? = null

    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button

    private var mSelectorColor: GradientDrawable? = null
    private var mFirstTouch: Boolean = false
    /**
     * Color that apply would send. Zero means nothing is chosen yet: the apply button stays dimmed
     * and its click is ignored. Every tab switch sets it back to zero.
     */
    private var mLastColor: Int = 0
    /**
     * Assigned only inside the picker listeners, so reading it before the first accepted pick
     * throws.
     */
    private lateinit var mLastPoint: Point

    /**
     * RGB used by the white-temperature branch of changeSetting. Only the whites picker and
     * presets 8 and 9 write it, and tab switches do not reset it.
     */
    private var mLastColorRGB = intArrayOf(0, 0, 0)

    /**
     * Background of the swatch view, repainted by the pickers, the presets and the data-update
     * listener.
     */
    private var currentColorDrawable: GradientDrawable? = null

    private var mDevice: Device? = null
    /**
     * Parameter map of the most recent control request.
     */
    private var mParams: HashMap<String, Any>? = null
    private var mDeviceID: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments survive fragment recreation, so they take priority; the field set by
        // newInstance is the fallback.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        // Can be null when the id is unknown; changeSetting then sends nothing.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Runs on each successful data refresh, both from the request below and from websocket
        // status pushes registered in onResume.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                if (mDevice == null) return
                val hsv = FloatArray(3)
                // Device hue and saturation are on a 0 to 254 scale; for example, hue 127 gives
                // 127 / 254 * 360 = 180 degrees and saturation 127 gives 0.5.
                hsv[0] = mDevice!!.statusHue.toFloat() / 254 * 360f
                hsv[1] = mDevice!!.statusSaturation.toFloat() / 254
                // Dim level is passed as the HSV value without scaling.
                hsv[2] = mDevice!!.statusDimLevel.toFloat()
                val color = Color.HSVToColor(hsv)
                // Dereferences currentColorDrawable, which is assigned further down in this
                // method, so the callback must not run before that assignment.
                currentColorDrawable!!.setColor(color)
                checkDevicePower(mDevice!!)
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }
        // Asks DevicesCenter for fresh data and reports back through the listener above.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)

        val v = inflater.inflate(R.layout.fragment_hue_detail, container, false)

        /** init color picker layout */
        mColorPickerView = v.findViewById(R.id.colorPickerView)
        mWhitesPickerView = v.findViewById(R.id.whitesPickerView)

        mColorTextview = v.findViewById(R.id.color_text_view)
        mWhitesTextview = v.findViewById(R.id.whites_text_view)
        mPresetTextview = v.findViewById(R.id.preset_text_view)

        mColorPresetBlock = v.findViewById(R.id.preset_block)
        mColorPickerBlock = v.findViewById(R.id.color_block)
        mWhitesPickerBlock = v.findViewById(R.id.whites_block)
        mActualColorBlock = v.findViewById(R.id.actualcolor_block)
        mSelectBarBlock = v.findViewById(R.id.selector_block)
        mPowerOffBlock = v.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = v.findViewById(R.id.device_detail_blcok)

        mApplyButton = v.findViewById(R.id.apply_button)
        mActualColor = v.findViewById(R.id.light_color)

        // Alpha 125 marks the button as inactive; handlers raise it to 255 once a nonzero color is
        // chosen.
        mApplyButton.background.alpha = 125
        mApplyButton.setOnClickListener {
            // Guards against sending before any color is picked, or right after a tab switch has
            // cleared mLastColor.
            if (mLastColor != 0) {
                it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.apply_btn))
                changeSetting()
            }
        }

        // Cast from the swatch background; the layout must give light_color a GradientDrawable
        // background, or the cast throws.
        currentColorDrawable = mActualColor?.background as GradientDrawable?

        mColorTextview!!.isSelected = true
        // The initial tab is marked without calling updateColorPicker, so the first visible blocks
        // come from the layout.
        mCurrentSelected = mColorTextview

        initColorPicker()
        initSelectorBar()
        initPresetColor(v)

        return v
    }


    /**
     * Binds the nine preset buttons to one shared listener that tells them apart by view id.
     */
    private fun initPresetColor(view: View) {
        mPresetColor1 = view.findViewById(R.id.color_preset_1)
        mPresetColor2 = view.findViewById(R.id.color_preset_2)
        mPresetColor3 = view.findViewById(R.id.color_preset_3)
        mPresetColor4 = view.findViewById(R.id.color_preset_4)
        mPresetColor5 = view.findViewById(R.id.color_preset_5)
        mPresetColor6 = view.findViewById(R.id.color_preset_6)
        mPresetColor7 = view.findViewById(R.id.color_preset_7)
        mPresetColor8 = view.findViewById(R.id.color_preset_8)
        mPresetColor9 = view.findViewById(R.id.color_preset_9)

        mPresetColor1.setOnClickListener(presetColorBtnListener)
        mPresetColor2.setOnClickListener(presetColorBtnListener)
        mPresetColor3.setOnClickListener(presetColorBtnListener)
        mPresetColor4.setOnClickListener(presetColorBtnListener)
        mPresetColor5.setOnClickListener(presetColorBtnListener)
        mPresetColor6.setOnClickListener(presetColorBtnListener)
        mPresetColor7.setOnClickListener(presetColorBtnListener)
        mPresetColor8.setOnClickListener(presetColorBtnListener)
        mPresetColor9.setOnClickListener(presetColorBtnListener)
    }

    /**
     * Clears all nine selection marks and then marks the one matching view by identity; if none
     * matches, all stay cleared.
     */
    private fun updatePresetColorChecked(view: View) {
        mPresetColor1.isSelected = false
        mPresetColor2.isSelected = false
        mPresetColor3.isSelected = false
        mPresetColor4.isSelected = false
        mPresetColor5.isSelected = false
        mPresetColor6.isSelected = false
        mPresetColor7.isSelected = false
        mPresetColor8.isSelected = false
        mPresetColor9.isSelected = false

        if (view === mPresetColor1) {
            mPresetColor1.isSelected = true
        } else if (view === mPresetColor2) {
            mPresetColor2.isSelected = true
        } else if (view === mPresetColor3) {
            mPresetColor3.isSelected = true
        } else if (view === mPresetColor4) {
            mPresetColor4.isSelected = true
        } else if (view === mPresetColor5) {
            mPresetColor5.isSelected = true
        } else if (view === mPresetColor6) {
            mPresetColor6.isSelected = true
        } else if (view === mPresetColor7) {
            mPresetColor7.isSelected = true
        } else if (view === mPresetColor8) {
            mPresetColor8.isSelected = true
        } else if (view === mPresetColor9) {
            mPresetColor9.isSelected = true
        }
    }

    /**
     * Each branch marks its button, paints the swatch and stores the color in mLastColor.
     */
    private val presetColorBtnListener = View.OnClickListener {
        when (it.id) {
            R.id.color_preset_1 -> {
                updatePresetColorChecked(mPresetColor1)
                currentColorDrawable!!.setColor(Color.parseColor("#d900ff"))
                mLastColor = Color.parseColor("#d900ff")
            }
            R.id.color_preset_2 -> {
                updatePresetColorChecked(mPresetColor2)
                currentColorDrawable!!.setColor(Color.parseColor("#ff0080"))
                mLastColor = Color.parseColor("#ff0080")
            }
            R.id.color_preset_3 -> {
                updatePresetColorChecked(mPresetColor3)
                currentColorDrawable!!.setColor(Color.parseColor("#ff6a00"))
                mLastColor = Color.parseColor("#ff6a00")
            }
            R.id.color_preset_4 -> {
                updatePresetColorChecked(mPresetColor4)
                currentColorDrawable!!.setColor(Color.parseColor("#fff700"))
                mLastColor = Color.parseColor("#fff700")
            }
            R.id.color_preset_5 -> {
                updatePresetColorChecked(mPresetColor5)
                currentColorDrawable!!.setColor(Color.parseColor("#26ff00"))
                mLastColor = Color.parseColor("#26ff00")
            }
            R.id.color_preset_6 -> {
                updatePresetColorChecked(mPresetColor6)
                currentColorDrawable!!.setColor(Color.parseColor("#0d00ff"))
                mLastColor = Color.parseColor("#0d00ff")
            }
            R.id.color_preset_7 -> {
                updatePresetColorChecked(mPresetColor7)
                currentColorDrawable!!.setColor(Color.parseColor("#00f7ff"))
                mLastColor = Color.parseColor("#00f7ff")
            }
            R.id.color_preset_8 -> {
                updatePresetColorChecked(mPresetColor8)
                // Presets 8 and 9 also fill mLastColorRGB, because changeSetting sends those two
                // as a color temperature rather than hue and saturation.
                currentColorDrawable!!.setColor(Color.parseColor("#fcecdc"))
                mLastColor = Color.parseColor("#fcecdc")

                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }
            R.id.color_preset_9 -> {
                updatePresetColorChecked(mPresetColor9)
                currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                mLastColor = Color.parseColor("#f1a253")

                mLastColorRGB[0] = Color.red(mLastColor)
                mLastColorRGB[1] = Color.green(mLastColor)
                mLastColorRGB[2] = Color.blue(mLastColor)
            }
        }

        // Preset colors are all nonzero, so any preset click enables apply.
        if (mLastColor != 0) {
            mApplyButton.background.alpha = 255
        }
    }

    /**
     * Each tab click updates the three selection flags and mCurrentSelected, then lets
     * updateColorPicker switch blocks and clear the pending color.
     */
    private fun initSelectorBar() {
        mColorTextview!!.setOnClickListener {
            mColorTextview!!.isSelected = true
            mWhitesTextview!!.isSelected = false
            mPresetTextview!!.isSelected = false
            mCurrentSelected = mColorTextview

            updateColorPicker()
        }

        mWhitesTextview!!.setOnClickListener {
            mColorTextview!!.isSelected = false
            mWhitesTextview!!.isSelected = true
            mPresetTextview!!.isSelected = false
            mCurrentSelected = mWhitesTextview

            updateColorPicker()
        }

        mPresetTextview!!.setOnClickListener {
            mColorTextview!!.isSelected = false
            mWhitesTextview!!.isSelected = false
            mPresetTextview!!.isSelected = true
            mCurrentSelected = mPresetTextview

            updateColorPicker()
        }
    }

    /**
     * Shows one block and hides the others, then discards any pending choice. Picker tabs move the
     * selector back to the center, which the listeners ignore, and hide it with a transparent,
     * alpha 0 drawable.
     */
    private fun updateColorPicker() {
        if (mCurrentSelected === mColorTextview) {
            mColorPickerBlock.visibility = View.VISIBLE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE

            mColorPickerView.selectCenter()
            mColorPickerView.setSelectorDrawable(
                    reDrawColorPickerSelector(Color.TRANSPARENT, 0))

            mLastColor = 0
            mApplyButton.background.alpha = 125
        } else if (mCurrentSelected === mWhitesTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.VISIBLE
            mActualColorBlock.visibility = View.GONE

            mWhitesPickerView.selectCenter()
            mWhitesPickerView.setSelectorDrawable(
                    reDrawColorPickerSelector(Color.TRANSPARENT, 0))

            mLastColor = 0
            mApplyButton.background.alpha = 125
        } else if (mCurrentSelected === mPresetTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.VISIBLE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE

            // The preset marks are left as they were, but mLastColor is still cleared, so a preset
            // must be clicked again before apply works.
            mLastColor = 0
            mApplyButton.background.alpha = 125
        }
    }

    /**
     * Both listeners share one pattern: skip the event when the selector sits at the view center,
     * paint the swatch, show a colored selector and remember point and color.
     */
    private fun initColorPicker() {
        mColorPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(it: ColorEnvelope) {
                val center = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)
                // The center point is where updateColorPicker parks the selector, so this check
                // keeps that reset from counting as a user choice.
                if (currentColorDrawable == null || mColorPickerView.getSelectedPoint() == center) {
                    return
                }

                mFirstTouch = true

                currentColorDrawable!!.setColor(it.color)
                mColorPickerView.setSelectorDrawable(
                        reDrawColorPickerSelector(it.color, 255))

                mLastPoint = mColorPickerView.getSelectedPoint()
                // The stored color is read back from the picker view rather than taken from the
                // envelope.
                mLastColor = mColorPickerView.getColor()

                if (mLastColor != 0) {
                    mApplyButton.background.alpha = 255
                }
            }
        })

        mWhitesPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(it: ColorEnvelope) {
                val center = Point(mWhitesPickerView.measuredWidth / 2, mWhitesPickerView.measuredHeight / 2)
                if (currentColorDrawable == null || mWhitesPickerView.getSelectedPoint() == center) {
                    return
                }

                mFirstTouch = true

                currentColorDrawable!!.setColor(it.color)
                mWhitesPickerView.setSelectorDrawable(
                        reDrawColorPickerSelector(it.color, 255))

                mLastPoint = mWhitesPickerView.getSelectedPoint()
                mLastColor = mWhitesPickerView.getColor()
                // Only the whites picker records RGB, and that RGB is what the temperature
                // conversion in changeSetting uses.
                mLastColorRGB = mWhitesPickerView.getColorRGB()

                if (mLastColor != 0) {
                    mApplyButton.background.alpha = 255
                }
            }
        })
    }

    /**
     * Builds the round selector marker: 40 dp wide with a 2 dp border; at density 2 that is 80 px
     * with a 4 px stroke. Alpha 0 makes it invisible.
     */
    private fun reDrawColorPickerSelector(color: Int, alpha: Int): GradientDrawable {
        val strokeWidth = 2 * resources.displayMetrics.density
        val size = 40 * resources.displayMetrics.density
        val strokeColor = Color.parseColor("#eeeeee")
        val fillColor = color

        val newDrawable = GradientDrawable()
        newDrawable.shape = GradientDrawable.OVAL
        newDrawable.setColor(fillColor)
        newDrawable.setSize(size.toInt(), size.toInt())
        newDrawable.setStroke(strokeWidth.toInt(), strokeColor)
        newDrawable.alpha = alpha

        return newDrawable
    }

    override fun onResume() {
        super.onResume()

        // Live status pushes reuse the same listener; the class name is the key used to remove it
        // in onPause.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()

        // Clears the pickers' saved data when the fragment leaves the foreground.
        mColorPickerView.clearSavedData()
        mWhitesPickerView.clearSavedData()

        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    private fun updateActualColor() {

    }

    /**
     * Chooses a temperature request for the whites tab or for presets 8 and 9, and a hue and
     * saturation request otherwise. It then updates the cached device so the screen matches before
     * the panel replies.
     */
    private fun changeSetting() {
        if (mDevice != null) {
            // The preset test relies on the selection marks set by updatePresetColorChecked.
            if (mCurrentSelected === mWhitesTextview || (mCurrentSelected === mPresetTextview && (mPresetColor8.isSelected || mPresetColor9.isSelected))) {
                // white: send a color temperature
                var mod = "1"
                // With XML version 2 both branches send mod "0"; otherwise whites send "1" and
                // colors send "2".
                if (GlobalInfo.sXML_Version == 2) {
                    mod = "0"
                }
                var white = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                // Takes one million divided by the value from testRGBtoTemp and rounds it; for
                // example, 4000 gives 250.
                var ctemp = Math.round(Math.pow(10.0, 6.0) / white).toInt()
                var moreParams = HashMap<String, Any>()
                moreParams.put("temperature", ctemp)
                moreParams.put("mod", mod)

                mParams = moreParams
                // send control
                doDeviceControlRequest(mDevice!!, "1", moreParams)

                mDevice!!.setSwitchedOn()
                mDevice!!.statusCtemp = ctemp.toString()
            } else {
                val hsv = FloatArray(3)
                Color.colorToHSV(mLastColor, hsv)

                // Converts HSV back to the device's 0 to 254 scale; for example, 180 degrees gives
                // 127 and saturation 0.5 gives 127.
                val hue = (hsv[0] / 360f * 254).toInt()
                val saturation = (hsv[1] * 254).toInt()
                val dimValue = hsv[2].toInt() * 50
                var mod = "2"
                if (GlobalInfo.sXML_Version == 2) {
                    mod = "0"
                }
                var moreParams = HashMap<String, Any>()
                moreParams.put("saturation", saturation)
                moreParams.put("hue", hue)
                moreParams.put("mod", mod)

                mParams = moreParams
                doDeviceControlRequest(mDevice!!, "1", moreParams)

                mDevice!!.setSwitchedOn()
                mDevice!!.statusSaturation = saturation.toString()
                mDevice!!.statusHue = hue.toString()
            }
        }
    }

    /**
     * Scales a 0 to 10 level to 0 to 254; for example, 5 gives (5 / 10 * 254) = 127.
     */
    private fun mapProgressLevelToSaturationValue(progressLevel: Int): Int {
        val maxProgressLevel = 10
        val maxSaturationValue = 254
        val mapFakeSaturationTo256Bucket = (progressLevel / maxProgressLevel.toFloat() * maxSaturationValue).toInt()
        LogUtils.d("climax.4secure", "map progressLevel from " + progressLevel + " to Saturation " + mapFakeSaturationTo256Bucket)
        return mapFakeSaturationTo256Bucket
    }

    /**
     * Merges the device's addressing fields with the extra parameters and posts them as a panel
     * device-control command, with progress shown.
     */
    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, Any>?) {
        val params = JSONObject()
        try {
            // Area and zone must be numeric strings; Integer.valueOf throws NumberFormatException
            // otherwise, which this catch does not handle.
            params.put("area", Integer.valueOf(device.area).toInt())
            params.put("zone", Integer.valueOf(device.zone).toInt())
            params.put("device_sid", device.sid)
            params.put("device_type", device.type)
            params.put("request_value", requestValue)
            if (moreParams != null) {
                // Extra keys are written after the base fields, so a key with the same name
                // overwrites the base value.
                for (key in moreParams.keys) {
                    val value = moreParams[key]
                    params.put(key, value)
                }
            }
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }

        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL, GlobalInfo.sToken, params,
                PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_CONTROL),
                true, null)
    }

    /**
     * Integer scaling of a 0 to 1535 position to 0 to 254, capped at 254; for example, 768 * 254 /
     * 1535 = 127.
     */
    private fun mapProgressToHueValue(progress: Int): Int {
        val maxHueValue = 254
        val maxColorPickerPointerPosition = 1535
        var mapColorTo256Bucket = progress * maxHueValue / maxColorPickerPointerPosition
        if (mapColorTo256Bucket > maxHueValue) {
            mapColorTo256Bucket = maxHueValue
        }
        return mapColorTo256Bucket
    }

    /**
     * Shows the detail controls when the device reports on and the power-off block otherwise.
     */
    private fun checkDevicePower(device: Device) {
        if (device.isSwitchedOn) {
            mDeviceDetailBlock.visibility = View.VISIBLE
            mPowerOffBlock.visibility = View.GONE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }

    /**
     * Only checks the response and lets CommandFragment show a server-error toast; the device
     * state is not refreshed here.
     */
    private class PANEL_DEVICE_CONTROLResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * After a failed request, asks DevicesCenter to refresh this device so the screen drops the
     * optimistic values that changeSetting wrote.
     */
    private class PANEL_DEVICE_CONTROLErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as HueDetailFragment
            val params = JSONObject()
            try {
                params.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace()
                    .requestDataUpdate(params, referencedFragment, fragment.mDevicesCenterListener!!, false)

            val cause = volleyError.toString()
            // Throwable.toString adds ": message" when a message is present, so this matches only
            // a timeout error whose message is null.
            if (cause.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder((referencedFragment as HueDetailFragment).context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { _, _ -> })
                builder.setOnCancelListener(DialogInterface.OnCancelListener { })
                val networkAlert = builder.create()
                networkAlert.setCancelable(true)
                networkAlert.setCanceledOnTouchOutside(true)
                // Added to mDialogs, the host fragment's dialog list.
                referencedFragment.mDialogs.add(networkAlert)
                networkAlert.show()
            }

        }
    }

    companion object {
        /**
         * Seven color stops in hue order; the first and last are both red.
         */
        val mGRADIENT_COLORS = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED)

        /**
         * Stores the id in both the field and the arguments; onCreateView prefers the argument.
         */
        fun newInstance(deviceID: String): HueDetailFragment {
            val fragment = HueDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }

            return fragment
        }
    }
}
