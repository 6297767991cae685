/*
 * Builds the detail screen of one device group and ties each control to a row of the local tag
 * database. onCreateView loads the row for the current MAC ID, user ID and group ID, creating and
 * storing it when it is absent. This happens before any control is set up, because every seek bar,
 * picker and radio listener writes its value as a string into that one TagGroup object. Those
 * values reach the database through saveTagData when a bar is released or a colour, white, preset
 * or mode is picked. The group's devices are read from DevicesCenter and refreshed by the
 * data-center listener and on each resume.
 */
package com.garlenex.fourSecure.haTab.group

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView

/**
 * Controls of one tag group (hue colour/whites/brightness, dimmer level, shutter level, radiator heat,
 * thermostat mode and setpoints) and its devices. The chosen settings are kept in the local TagGroup DB
 * and sent with the apply button ([GroupDetailFragmentOnCreateViewClosure13]).
 */
class GroupDetailFragment : PollingCommandFragment() {
    lateinit var mGroup: Group
    /**
     * Null only until onCreateView has loaded or created the group's row; all control callbacks
     * write into this object.
     */
    internal var mTagData: TagGroup? = null
    private lateinit var mTagDB: TagGroupsDatabaseHandler
    /**
     * True when the global temperature format is "F"; it chooses the seek bar ranges and how
     * setpoints are printed.
     */
    internal var mIsTemperatureF = false
    /**
     * Chooses which setpoint pair the cool and heat bars show and save: the away pair in away
     * mode, the normal pair otherwise.
     */
    internal var mThermoCurMode = THERMOSTAT_MODE_AUTO

    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerView: ColorPickerView
    private lateinit var mColorTextview: TextView
    internal lateinit var mWhitesTextview: TextView
    private lateinit var mPresetTextview: TextView
    internal var mCurrentSelected: View? = null
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mColorPresetBlock: View
    /**
     * The nine preset buttons in layout order; button i takes its colour from PRESET_COLORS[i].
     */
    private lateinit var mPresetColors: List<Button>
    /**
     * The last two presets, which are handled as whites rather than colours.
     */
    internal lateinit var mPresetColor8: Button
    internal lateinit var mPresetColor9: Button
    /**
     * RGB of the last white given to setWhites; it stays black until one is picked.
     */
    internal var mLastColorRGB = intArrayOf(0, 0, 0)

    internal lateinit var mHueBrightSeek: SeekBar
    internal lateinit var mBrightnessSeek: SeekBar
    internal lateinit var mLevelSeek: SeekBar
    internal lateinit var mRadiatorSeek: SeekBar
    internal lateinit var mCoolSeek: SeekBar
    internal lateinit var mHeatSeek: SeekBar
    private lateinit var mModeRadioGroup: RadioGroup

    private lateinit var mRecyclerView: RecyclerView
    private var mAdapter: DeviceListAdapter? = null
    private lateinit var mListEmptyView: View

    companion object {
        // Same values as TagGroup.thermostat_mode
        const val THERMOSTAT_MODE_AUTO = "0"
        const val THERMOSTAT_MODE_COOL = "1"
        const val THERMOSTAT_MODE_HEAT = "2"
        const val THERMOSTAT_MODE_AWAY = "3"

        /**
         * Must keep one entry per preset button. The eighth and ninth entries go through setWhites
         * and the rest go through setColor.
         */
        private val PRESET_COLORS = arrayOf("#d900ff", "#ff0080", "#ff6a00", "#fff700", "#26ff00", "#0d00ff", "#00f7ff", "#fcecdc", "#f1a253")

        /**
         * The bundle copy is what onCreateView reads back after the fragment is recreated.
         */
        fun newInstance(group: Group): GroupDetailFragment {
            val fragment = GroupDetailFragment()
            fragment.mGroup = group
            fragment.arguments = Bundle().apply { putSerializable("group", group) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the field from newInstance only when the arguments hold no Group.
        mGroup = arguments?.getSerializable("group") as? Group ?: mGroup
        val v = inflater.inflate(R.layout.fragment_group_detail, container, false)

        mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"
        mTagDB = TagGroupsDatabaseHandler(context)
        // Rows are keyed by MAC ID, user ID and group ID. A missing row is created with TagGroup's
        // own defaults and stored at once, so later updateTag calls have a row to change.
        mTagData = mTagDB.getTag(GlobalInfo.sMacID, GlobalInfo.sUserID, mGroup.mId)
        if (mTagData == null) {
            mTagData = TagGroup(GlobalInfo.sMacID, GlobalInfo.sUserID, mGroup.mId)
            mTagDB.addTag(mTagData!!)
        }
        val tagData = mTagData!!

        // Only the block for the group's type is made visible; any other type leaves the five
        // blocks as the layout declares them.
        when (mGroup.mType) {
            "hue" -> v.findViewById<View>(R.id.hue_block).visibility = View.VISIBLE
            "dimmer" -> v.findViewById<View>(R.id.dimmer_block).visibility = View.VISIBLE
            "shutter" -> v.findViewById<View>(R.id.shutter_block).visibility = View.VISIBLE
            "radiator" -> v.findViewById<View>(R.id.radiator_block).visibility = View.VISIBLE
            "thermostat" -> v.findViewById<View>(R.id.thermostat_block).visibility = View.VISIBLE
        }

        initHue(v, tagData)

        // The dimmer bar runs 0..10 and stores the raw step: step 7 is stored as "7" and shown as
        // "70%". The stored string must parse as an integer or toInt throws.
        mBrightnessSeek = initSeekbar(v, R.id.brightness_seekBar, R.id.brightness_text_view, 10, tagData.dimmer.toInt()) { progress ->
            tagData.dimmer = progress.toString()
            "${progress * 10}%"
        }
        mLevelSeek = initSeekbar(v, R.id.level_seekBar, R.id.level_text_view, 10, tagData.shutter.toInt()) { progress ->
            tagData.shutter = progress.toString()
            "${progress * 10}%"
        }
        // In Celsius, radiator steps are half degrees: step 0 shows 5.0, step 13 shows 11.5 and
        // the top step 50 shows 30.0. In Fahrenheit the bar has 45 steps, and the text comes from
        // UIHelper with the radiator lower bound.
        mRadiatorSeek = initSeekbar(v, R.id.radiator_seekBar, R.id.radiator_text_view, if (mIsTemperatureF) 45 else 50, tagData.radiator.toInt()) { progress ->
            tagData.radiator = progress.toString()
            if (mIsTemperatureF) {
                UIHelper.getDegreeWithFahrenheit(progress.toString(), resources, EditActionFragment.RADIATOR_LOWER_BOUND_F)
            } else {
                (progress.toFloat() / 2 + 5).toString() + resources.getString(R.string.v2_degree_c)
            }
        }
        initThermostat(v, tagData)

        v.findViewById<View>(R.id.apply_button).setOnClickListener(GroupDetailFragmentOnCreateViewClosure13(this))

        // Adding or removing members happens in separate activities; the list is brought up to
        // date in onResume when this screen returns.
        v.findViewById<View>(R.id.add_image_view).setOnClickListener {
            startNewActivity(false, GroupAddDeviceActivity.newIntent(context, mGroup))
        }
        v.findViewById<View>(R.id.delete_image_view).setOnClickListener {
            startNewActivity(false, GroupDeleteDeviceActivity.newIntent(context, mGroup))
        }

        mListEmptyView = v.findViewById(R.id.list_empty)
        mAdapter = DeviceListAdapter(DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId),
                AppType.current == AppType._4Control, true, false, this)
        mRecyclerView = v.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                updateDeviceList()
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }
        startPollingDevicesCenterPeriodically(null)
        // Fills the list once right away, without waiting for the first update.
        updateDeviceList()

        return v
    }

    /**
     * The !! relies on onCreateView having assigned mDevicesCenterListener, and onCreateView runs
     * before onResume.
     */
    override fun onResume() {
        super.onResume()
        // Get an update: devices may have been added or removed on the pages this one opens
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
    }

    override fun onPause() {
        super.onPause()

        mColorPickerView.clearSavedData()
        mWhitesPickerView.clearSavedData()
    }

    /**
     * Re-reads the group's devices from DevicesCenter each time rather than keeping the adapter's
     * copy; the empty view shows only for zero devices.
     */
    private fun updateDeviceList() {
        val devices = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId)
        mAdapter?.setDevices(devices)
        mAdapter?.notifyDataSetChanged()
        mListEmptyView.visibility = if (devices.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * Writes the whole TagGroup row; does nothing before the row exists.
     */
    private fun saveTagData() {
        mTagData?.let { mTagDB.updateTag(it) }
    }

    /**
     * Shared setup for the plain bars. Max is set before progress so the saved step is clamped to
     * this bar's range, and the text is filled once without waiting for a change. onProgress both
     * formats the text and writes the step into the TagGroup. Dragging only updates the object;
     * the database write happens once, when the touch is released.
     */
    private fun initSeekbar(v: View, seekId: Int, textId: Int, max: Int, progress: Int, onProgress: (Int) -> String): SeekBar {
        val seekBar = v.findViewById<SeekBar>(seekId)
        val textView = v.findViewById<TextView>(textId)
        seekBar.max = max
        seekBar.progress = progress
        textView.text = onProgress(progress)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Also runs for changes made in code, which update the object but are not saved.
                textView.text = onProgress(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                saveTagData()
            }
        })
        return seekBar
    }

    //=== Hue ===
    private fun initHue(v: View, tagData: TagGroup) {
        mColorPickerView = v.findViewById(R.id.colorPickerView)
        mWhitesPickerView = v.findViewById(R.id.whitesPickerView)
        mColorTextview = v.findViewById(R.id.color_text_view)
        mWhitesTextview = v.findViewById(R.id.whites_text_view)
        mPresetTextview = v.findViewById(R.id.preset_text_view)
        mColorPickerBlock = v.findViewById(R.id.color_block)
        mWhitesPickerBlock = v.findViewById(R.id.whites_block)
        mColorPresetBlock = v.findViewById(R.id.preset_block)

        // The ids are listed in the same order as PRESET_COLORS, so indexes 7 and 8 are the two
        // whites.
        mPresetColors = listOf(R.id.color_preset_1, R.id.color_preset_2, R.id.color_preset_3, R.id.color_preset_4,
                R.id.color_preset_5, R.id.color_preset_6, R.id.color_preset_7, R.id.color_preset_8, R.id.color_preset_9)
                .map { v.findViewById<Button>(it) }
        mPresetColor8 = mPresetColors[7]
        mPresetColor9 = mPresetColors[8]
        mPresetColors.forEachIndexed { index, button ->
            button.setBackgroundColor(Color.parseColor(PRESET_COLORS[index]))
            button.setOnClickListener {
                // Only the tapped preset stays highlighted.
                mPresetColors.forEach { it.isSelected = false }
                button.isSelected = true
                val color = Color.parseColor(PRESET_COLORS[index])
                if (button === mPresetColor8 || button === mPresetColor9) {
                    // Whites pass their red, green and blue parts so setWhites can derive a colour
                    // temperature from them.
                    setWhites(color, intArrayOf(Color.red(color), Color.green(color), Color.blue(color)))
                } else {
                    setColor(color)
                }
            }
        }

        // Each colour the picker reports is stored and saved at once.
        mColorPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(it: ColorEnvelope) {
                setColor(it.color)
            }
        })
        mWhitesPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(it: ColorEnvelope) {
                setWhites(it.color, mWhitesPickerView.getColorRGB())
            }
        })

        val selectors = listOf(mColorTextview, mWhitesTextview, mPresetTextview)
        selectors.forEach { selector ->
            selector.setOnClickListener { selectHueTab(selector) }
        }
        // A saved hue_hue of "ctemp" marks a white, so the screen opens on the whites tab.
        // Anything else opens the colour tab; the preset tab is never chosen at start.
        selectHueTab(if (tagData.hue_hue == "ctemp") mWhitesTextview else mColorTextview)

        // Hue brightness uses the same 0..10 steps as the dimmer, shown as tens of percent.
        mHueBrightSeek = initSeekbar(v, R.id.hue_bright_seekBar, R.id.hue_bright_text_view, 10, tagData.hue_bright.toInt()) { progress ->
            tagData.hue_bright = progress.toString()
            "${progress * 10}%"
        }
    }

    /**
     * Shows exactly one of the three tabs and its block. Leaving the preset tab clears the preset
     * highlights, so a later visit starts with none selected.
     */
    private fun selectHueTab(selected: TextView) {
        mColorTextview.isSelected = selected === mColorTextview
        mWhitesTextview.isSelected = selected === mWhitesTextview
        mPresetTextview.isSelected = selected === mPresetTextview
        mCurrentSelected = selected

        mColorPickerBlock.visibility = if (selected === mColorTextview) View.VISIBLE else View.GONE
        mWhitesPickerBlock.visibility = if (selected === mWhitesTextview) View.VISIBLE else View.GONE
        mColorPresetBlock.visibility = if (selected === mPresetTextview) View.VISIBLE else View.GONE
        if (selected !== mPresetTextview) {
            mPresetColors.forEach { it.isSelected = false }
        }
    }

    // A colour: hue and saturation in the 0~254 buckets
    private fun setColor(color: Int) {
        // Worked example: a hue of 180 degrees gives 180 / 360 * 254 = 127, and a saturation of
        // 0.5 gives 127. The colour itself is stored as its ARGB int in decimal, which is negative
        // for opaque colours because the alpha byte sets the sign bit.
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        mTagData?.let {
            it.hue_hue = (hsv[0] / 360f * 254).toInt().toString()
            it.hue_sat = (hsv[1] * 254).toInt().toString()
            it.hue_color = color.toString()
        }
        saveTagData()
    }

    // A white: the colour temperature in mireds is kept in hue_sat
    private fun setWhites(color: Int, rgb: IntArray) {
        mLastColorRGB = rgb
        // Worked example: a returned 4000 stores "250" and 2500 stores "400", from 1,000,000
        // divided by the value and rounded.
        val kelvin = UIHelper.testRGBtoTemp(rgb[0], rgb[1], rgb[2])
        mTagData?.let {
            // initHue checks this marker to reopen on the whites tab.
            it.hue_hue = "ctemp"
            it.hue_sat = Math.round(Math.pow(10.0, 6.0) / kelvin).toInt().toString()
            it.hue_color = color.toString()
        }
        saveTagData()
    }

    //=== Thermostat ===
    private fun initThermostat(v: View, tagData: TagGroup) {
        mThermoCurMode = tagData.thermostat_mode
        val coolText = v.findViewById<TextView>(R.id.cool_text_view)
        val heatText = v.findViewById<TextView>(R.id.heat_text_view)
        mCoolSeek = v.findViewById(R.id.cool_seekBar)
        mHeatSeek = v.findViewById(R.id.heat_seekBar)
        // Celsius bars have 21 steps; with the offsets in updateThermostatTexts, cool spans 11..32
        // and heat spans 9..30 degrees. Fahrenheit bars have 36 steps.
        mCoolSeek.max = if (mIsTemperatureF) 36 else 21
        mHeatSeek.max = if (mIsTemperatureF) 36 else 21

        // One listener serves both bars. Any move refreshes both texts, and a release saves both
        // steps into the pair that matches the current mode.
        val seekListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateThermostatTexts(coolText, heatText)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
                    tagData.thermostat_cool_away = mCoolSeek.progress.toString()
                    tagData.thermostat_heat_away = mHeatSeek.progress.toString()
                } else {
                    tagData.thermostat_cool = mCoolSeek.progress.toString()
                    tagData.thermostat_heat = mHeatSeek.progress.toString()
                }
                saveTagData()
            }
        }
        mCoolSeek.setOnSeekBarChangeListener(seekListener)
        mHeatSeek.setOnSeekBarChangeListener(seekListener)

        mModeRadioGroup = v.findViewById(R.id.mode_radio_group)
        // The saved mode is checked before the change listener is attached, so this setup neither
        // saves nor reloads anything; an unknown mode shows as auto.
        when (mThermoCurMode) {
            THERMOSTAT_MODE_COOL -> mModeRadioGroup.check(R.id.radio_cool)
            THERMOSTAT_MODE_HEAT -> mModeRadioGroup.check(R.id.radio_heat)
            THERMOSTAT_MODE_AWAY -> mModeRadioGroup.check(R.id.radio_away)
            else -> mModeRadioGroup.check(R.id.radio_auto)
        }
        updateThermostatSeekbars(tagData, coolText, heatText)
        // Switching mode saves it and reloads the bars, so away mode shows the away setpoints and
        // leaving it brings back the normal ones.
        mModeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            mThermoCurMode = when (checkedId) {
                R.id.radio_cool -> THERMOSTAT_MODE_COOL
                R.id.radio_heat -> THERMOSTAT_MODE_HEAT
                R.id.radio_away -> THERMOSTAT_MODE_AWAY
                else -> THERMOSTAT_MODE_AUTO
            }
            tagData.thermostat_mode = mThermoCurMode
            saveTagData()
            updateThermostatSeekbars(tagData, coolText, heatText)
        }
    }

    /**
     * Setting progress fires onProgressChanged, which updates the texts, but not when the value is
     * unchanged; the explicit call at the end covers that case. Heat mode hides the cool bar, cool
     * mode hides the heat bar, and auto and away show both.
     */
    private fun updateThermostatSeekbars(tagData: TagGroup, coolText: TextView, heatText: TextView) {
        if (mThermoCurMode == THERMOSTAT_MODE_AWAY) {
            mCoolSeek.progress = tagData.thermostat_cool_away.toInt()
            mHeatSeek.progress = tagData.thermostat_heat_away.toInt()
        } else {
            mCoolSeek.progress = tagData.thermostat_cool.toInt()
            mHeatSeek.progress = tagData.thermostat_heat.toInt()
        }
        val showCool = mThermoCurMode != THERMOSTAT_MODE_HEAT
        val showHeat = mThermoCurMode != THERMOSTAT_MODE_COOL
        mCoolSeek.visibility = if (showCool) View.VISIBLE else View.GONE
        coolText.visibility = mCoolSeek.visibility
        mHeatSeek.visibility = if (showHeat) View.VISIBLE else View.GONE
        heatText.visibility = mHeatSeek.visibility
        updateThermostatTexts(coolText, heatText)
    }

    /**
     * Celsius example: cool step 10 shows 21 and heat step 10 shows 19. Fahrenheit text comes from
     * UIHelper with a separate lower bound for each bar.
     */
    private fun updateThermostatTexts(coolText: TextView, heatText: TextView) {
        if (mIsTemperatureF) {
            coolText.text = UIHelper.getDegreeWithFahrenheit(mCoolSeek.progress.toString(), resources, EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL)
            heatText.text = UIHelper.getDegreeWithFahrenheit(mHeatSeek.progress.toString(), resources, EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT)
        } else {
            coolText.text = (mCoolSeek.progress + 11).toString() + resources.getString(R.string.v2_degree_c)
            heatText.text = (mHeatSeek.progress + 9).toString() + resources.getString(R.string.v2_degree_c)
        }
    }
}
