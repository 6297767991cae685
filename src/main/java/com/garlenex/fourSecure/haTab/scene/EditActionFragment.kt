/*
 * Lets the user compose one scene or rule action through a chain of spinners and returns it as a
 * text string. The action type chosen decides which blocks are shown. Choosing an area, device or
 * group fills the next spinner, and choosing an action fills the extra spinner or shows the time
 * picker. When an already saved action is being edited, each spinner preselects the saved value
 * from mSceneAction.mActionResult; otherwise each starts at its first entry. Save reads the
 * visible spinners through produceActionString and produceSwitchString. mSceneAction and
 * mShowApplyScene must be set before the view is created, because the init methods read them.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TimePicker

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.findGroupIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.helpers.toOneDigitSceneNumber
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter

// Edits one scene/rule action. The action string is returned in
// SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA; the formats are the ones AutomationActionParser decodes.
class EditActionFragment : CommandFragment() {

    /**
     * Must be assigned before onCreateView. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mSceneAction: SceneAction
    /**
     * Only takes effect if set before onCreateView, since the type list is built there.
     */
    var mShowApplyScene: Boolean = true

    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mActionSpinner: Spinner
    private lateinit var mExtraSpinner: Spinner
    private lateinit var mSceneSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mTimePicker: TimePicker

    private lateinit var mAreaBlock: View
    private lateinit var mDeviceBlock: View
    private lateinit var mGroupBlock: View
    private lateinit var mActionBlock: View
    private lateinit var mExtraBlock: View
    private lateinit var mSceneBlock: View
    private lateinit var mModeBlock: View
    private lateinit var mTimeBlock: View

    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button

    /**
     * Runs parallel to the type spinner's entries: spinner position i stands for mActionTypes[i].
     */
    private val mActionTypes = ArrayList<String>()
    /**
     * The device, group and scene lists currently behind their spinners. Spinner positions index
     * into these lists, so they are replaced whenever an adapter is rebuilt.
     */
    private var mCurrentShownDeviceList = ArrayList<Device>()
    private var mCurrentShownGroupList = ArrayList<Group>()
    private var mCurrentShownSceneList = ArrayList<Scene>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_edit_action, container, false)

        mActionTypeSpinner = v.findViewById(R.id.action_type_spinner)
        mAreaSpinner = v.findViewById(R.id.area_spinner)
        mDeviceSpinner = v.findViewById(R.id.device_spinner)
        mGroupSpinner = v.findViewById(R.id.group_spinner)
        mActionSpinner = v.findViewById(R.id.action_spinner)
        mExtraSpinner = v.findViewById(R.id.extra_spinner)
        mSceneSpinner = v.findViewById(R.id.scene_spinner)
        mModeSpinner = v.findViewById(R.id.mode_spinner)
        mTimePicker = v.findViewById(R.id.timePicker)

        mAreaBlock = v.findViewById(R.id.area_spinner_block)
        mDeviceBlock = v.findViewById(R.id.device_spinner_block)
        mGroupBlock = v.findViewById(R.id.group_spinner_block)
        mActionBlock = v.findViewById(R.id.action_spinner_block)
        mExtraBlock = v.findViewById(R.id.extra_spinner_block)
        mSceneBlock = v.findViewById(R.id.scene_spinner_block)
        mModeBlock = v.findViewById(R.id.mode_spinner_block)
        mTimeBlock = v.findViewById(R.id.time_spinner_block)

        mSaveButton = v.findViewById(R.id.save_button)
        mCancelButton = v.findViewById(R.id.cancel_button)

        // The setSelection calls inside these methods report their selection through listeners on
        // a later layout pass. By then all three spinners have adapters, so selectedArea can be
        // read from the type callback.
        initActionTypeSpinner()
        initAreaSpinner()
        initModeSpinner()

        mTimePicker.setIs24HourView(true)
        mTimePicker.setOnTimeChangedListener(EditActionFragmentSetExtraSpinnerWithSwitchUntilPeriodsClosure)

        // A null action string means a required choice is missing, such as an area with no
        // devices. The user gets a toast and the screen stays open.
        mSaveButton.setOnClickListener {
            val action = produceActionString()
            if (action == null) {
                UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
            } else {
                val data = Intent()
                data.putExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA, action)
                requireActivity().setResult(Activity.RESULT_OK, data)
                finishCurrentActivity()
            }
        }

        mCancelButton.let { it.setOnClickListener(EditActionFragmentOnCreateViewInlinedLetLambda2(this, v)) }

        return v
    }

    /**
     * Only a non-empty action with a stored raw string counts as saved. For a new action every
     * spinner defaults to position 0.
     */
    private val isEditingSavedAction: Boolean
        get() = !mSceneAction.mEmptyAction && mSceneAction.mRawActionString != ""

    /**
     * The offered types depend on whether groups exist, on mShowApplyScene and on the flavor, so
     * positions shift. For example, with no groups APPLY_SCENE sits at position 1 instead of 2.
     * Types are therefore always looked up through mActionTypes, never by fixed index.
     * EXTERNAL_OUTPUT and ALARM are never offered here.
     */
    private fun initActionTypeSpinner() {
        val names = ArrayList<String>()
        fun add(type: String, nameRes: Int) {
            mActionTypes.add(type)
            names.add(getString(nameRes))
        }
        add(DEVICE_ACTION, R.string.v2_hd_automation_device)
        if (GroupsCenter.getInstace().groups.size > 0) {
            add(GROUP_ACTION, R.string.v2_hd_group)
        }
        if (mShowApplyScene) {
            add(APPLY_SCENE, R.string.v2_ha_apply_scene)
        }
        if (FlavorFactory.getFlavorInstance().isSupportModeChange) {
            add(MODE_CHANGE, R.string.v2_ha_scene_change_mode)
        }
        add(REQUEST_IMAGE, R.string.v2_et_request_image)
        add(REQUEST_IMAGE_ALL, R.string.v2_ha_action_request_image_all)
        add(REQUEST_IMAGE_NO_FLASH, R.string.v2_ha_action_request_image_nf)
        add(REQUEST_IMAGE_ALL_NO_FLASH, R.string.v2_ha_action_request_image_all_nf)
        add(REQUEST_VIDEO, R.string.v2_et_request_video)
        add(REQUEST_VIDEO_ALL, R.string.v2_ha_action_request_video_all)

        val adapter = ArrayAdapter(context!!, R.layout.spinner_text, names)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mActionTypeSpinner.adapter = adapter
        mActionTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                showBlocksForType(mActionTypes[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // A saved type that is not offered gives -1 and falls back to position 0 (DEVICE_ACTION).
        // One example is GROUP_ACTION after every group was removed.
        val savedIndex = mActionTypes.indexOf(mSceneAction.mActionResult.actionType)
        mActionTypeSpinner.setSelection(if (isEditingSavedAction && savedIndex >= 0) savedIndex else 0)
    }

    /**
     * Area 1 is always listed; areas 2 to 5 appear only if they hold devices. With devices only in
     * area 3 the list holds area 1 and area 3, so position 1 stands for area "3". selectedArea
     * reads that number back from the label.
     */
    private fun initAreaSpinner() {
        val areas = ArrayList<String>()
        for (index in 1..5) {
            if (index == 1 || DevicesCenter.getInstace().getDevicesByArea(index.toString()).size > 0) {
                areas.add(getString(R.string.v2_area) + " " + index)
            }
        }
        val adapter = ArrayAdapter(context!!, R.layout.spinner_text, areas)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAreaSpinner.adapter = adapter
        mAreaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Changing the area rebuilds the device list. For types without a device block,
                // setDeviceSpinnerWithDevicesList returns at once.
                setDeviceSpinnerWithDevicesList()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        val savedIndex = areas.indexOf(getString(R.string.v2_area) + " " + mSceneAction.mActionResult.area)
        mAreaSpinner.setSelection(if (isEditingSavedAction && savedIndex >= 0) savedIndex else 0)
    }

    /**
     * The positions 0 disarm, 1 away and 2 home are written unchanged as the m value in
     * produceActionString.
     */
    private fun initModeSpinner() {
        val modes = arrayListOf(getString(R.string.v2_security_mode_disarm), getString(R.string.v2_security_mode_away),
                getString(R.string.v2_security_mode_home))
        val adapter = ArrayAdapter(context!!, R.layout.spinner_text, modes)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner.adapter = adapter
        val mode = mSceneAction.mActionResult.mode
        // A saved mode outside 0..2 falls back to disarm.
        mModeSpinner.setSelection(if (isEditingSavedAction && mode in 0..2) mode else ACTION_DISARM)
    }

    /**
     * While nothing is selected (position -1), the type counts as DEVICE_ACTION.
     */
    private val selectedType: String
        get() = if (mActionTypeSpinner.selectedItemPosition >= 0) mActionTypes[mActionTypeSpinner.selectedItemPosition] else DEVICE_ACTION

    /**
     * Falls back to area "1" when nothing is selected or the label gives no number.
     */
    private val selectedArea: String
        get() = (mAreaSpinner.selectedItem as? String)?.toAreaValue()?.toString() ?: "1"

    /**
     * Everything is hidden first, so blocks from the previous type never stay visible.
     * GROUP_ACTION is the only type without the area block. The single-camera request types reuse
     * the device spinner, and the "all" request types need only an area.
     */
    private fun showBlocksForType(type: String) {
        mAreaBlock.visibility = View.GONE
        mDeviceBlock.visibility = View.GONE
        mGroupBlock.visibility = View.GONE
        mActionBlock.visibility = View.GONE
        mExtraBlock.visibility = View.GONE
        mSceneBlock.visibility = View.GONE
        mModeBlock.visibility = View.GONE
        mTimeBlock.visibility = View.GONE

        when (type) {
            DEVICE_ACTION, REQUEST_IMAGE, REQUEST_IMAGE_NO_FLASH, REQUEST_VIDEO -> {
                mAreaBlock.visibility = View.VISIBLE
                setDeviceSpinnerWithDevicesList()
            }
            GROUP_ACTION -> {
                mGroupBlock.visibility = View.VISIBLE
                setGroupSpinnerWithGroupsList()
            }
            APPLY_SCENE -> {
                mAreaBlock.visibility = View.VISIBLE
                mSceneBlock.visibility = View.VISIBLE
                setSceneSpinnerWithScenesList()
            }
            MODE_CHANGE -> {
                mAreaBlock.visibility = View.VISIBLE
                mModeBlock.visibility = View.VISIBLE
            }
            else -> {
                mAreaBlock.visibility = View.VISIBLE
            }
        }
    }

    private fun setDeviceSpinnerWithDevicesList() {
        val type = selectedType
        // Only these four types show a device spinner.
        if (type != DEVICE_ACTION && type != REQUEST_IMAGE && type != REQUEST_IMAGE_NO_FLASH && type != REQUEST_VIDEO) {
            return
        }
        // Device actions list non-camera devices, and the image or video requests list camera
        // devices. Both lists are limited to the selected area.
        val predicate = if (type == DEVICE_ACTION) DevicesCenter.NonCameraHAPredicate else DevicesCenter.IRCAMPredicate
        mCurrentShownDeviceList = ArrayList(DevicesCenter.getInstace().getDevices(predicate).filter { it.area == selectedArea })

        // Action, extra and time blocks depend on the chosen device, so they are hidden until a
        // device's action list is built again.
        mActionBlock.visibility = View.GONE
        mExtraBlock.visibility = View.GONE
        mTimeBlock.visibility = View.GONE
        // With no matching device the device block stays hidden. produceActionString then finds no
        // device and returns null, so Save shows the blank-field toast.
        if (mCurrentShownDeviceList.isEmpty()) {
            mDeviceBlock.visibility = View.GONE
            return
        }
        mDeviceBlock.visibility = View.VISIBLE

        val adapter = DeviceListSpinnerAdapter(context!!, R.layout.device_list_row_action_spinner, mCurrentShownDeviceList.toAreaZoneDescriptionList())
        adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
        adapter.setDevices(mCurrentShownDeviceList)
        mDeviceSpinner.adapter = adapter
        mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Camera requests need only the device, so no action spinner is built for them.
                if (selectedType == DEVICE_ACTION) {
                    setActionSpinnerWithDevice(mCurrentShownDeviceList[position])
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Preselects the device matching the saved area and zone.
        mDeviceSpinner.setSelection(if (isEditingSavedAction) mCurrentShownDeviceList.findDeviceIndex(mSceneAction.mActionResult.area, mSceneAction.mActionResult.zone) else 0)
    }

    private fun setGroupSpinnerWithGroupsList() {
        mCurrentShownGroupList = ArrayList(GroupsCenter.getInstace().groups)
        if (mCurrentShownGroupList.isEmpty()) {
            // The group type is only offered when groups exist, so this early return leaves the
            // previous adapter in place.
            return
        }
        val adapter = GroupListSpinnerAdapter(context!!, R.layout.group_list_row_action_spinner, mCurrentShownGroupList.toGroupNameList())
        adapter.setDropDownViewResource(R.layout.group_list_row_action_spinner)
        adapter.setGroups(mCurrentShownGroupList)
        mGroupSpinner.adapter = adapter
        mGroupSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val group = mCurrentShownGroupList[position]
                // Shutter groups get open/close; all other groups get the five switch actions.
                // Dimmer, hue and shutter groups also offer a level. The saved values are applied
                // only to the group whose id matches the saved action.
                setActionSpinnerWithActions(if (group.mType == "shutter") shutterActions() else switchActions(),
                        group.mType == "dimmer" || group.mType == "hue" || group.mType == "shutter", mSceneAction.mActionResult.mGroupID == group.mId)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        mGroupSpinner.setSelection(if (isEditingSavedAction) mCurrentShownGroupList.findGroupIndex(mSceneAction.mActionResult.mGroupID) else 0)
    }

    private fun setSceneSpinnerWithScenesList() {
        mCurrentShownSceneList = ArrayList(ScenesCenter.getInstace().scenes)
        val adapter = ArrayAdapter(context!!, R.layout.spinner_text, mCurrentShownSceneList.map { it.mName })
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mSceneSpinner.adapter = adapter
        // Saved scene numbers are kept in short form, so each scene's number is shortened the same
        // way before comparing. No match selects the first scene.
        val savedIndex = mCurrentShownSceneList.indexOfFirst { toShortSceneNumber(it.mNo) == mSceneAction.mActionResult.sceneNo }
        mSceneSpinner.setSelection(if (isEditingSavedAction && savedIndex >= 0) savedIndex else 0)
    }

    /**
     * The order must match ACTION_TOGGLE_INDEX..ACTION_SWITCH_OFF_INDEX (0..4), because spinner
     * positions are read and written as those action values.
     */
    private fun switchActions() = arrayListOf(getString(R.string.v2_ha_action_toggle), getString(R.string.v2_ha_action_switch_on),
            getString(R.string.v2_ha_action_switch_on_for), getString(R.string.v2_ha_action_switch_on_until), getString(R.string.v2_ha_action_switch_off))

    /**
     * produceSwitchString and the action listener tell shutter and lock lists apart from the
     * switch list only by their size of 2.
     */
    private fun shutterActions() = arrayListOf(getString(R.string.v2_ha_action_open), getString(R.string.v2_ha_action_close))

    private fun lockActions() = arrayListOf(getString(R.string.v2_ha_action_to_lock), getString(R.string.v2_ha_action_to_unlock))

    private fun setActionSpinnerWithDevice(device: Device) {
        // Saved values apply only when both area and zone match this device.
        val isSavedDevice = mSceneAction.mActionResult.area == device.area && mSceneAction.mActionResult.zone == device.zone
        when (device.type) {
            "device_type.door_lock" -> setActionSpinnerWithActions(lockActions(), false, isSavedDevice)
            "device_type.shutter", "device_type.window_covering" -> setActionSpinnerWithActions(shutterActions(), true, isSavedDevice)
            "device_type.upic" -> setActionSpinnerWithUPIC(device, isSavedDevice)
            "device_type.dimmer", "device_type.dimmer_meter", "device_type.hue" -> setActionSpinnerWithActions(switchActions(), true, isSavedDevice)
            else -> setActionSpinnerWithActions(switchActions(), false, isSavedDevice)
        }
    }

    // hasLevel: "switch on" / "open" carries a level (sw=<level>)
    private fun setActionSpinnerWithActions(actions: ArrayList<String>, hasLevel: Boolean, isSaved: Boolean) {
        // A new adapter replaces the old listener, so the extra and time blocks always reflect the
        // action picked last.
        mActionBlock.visibility = View.VISIBLE
        val adapter = ArrayAdapter(context!!, R.layout.spinner_text, actions)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mActionSpinner.adapter = adapter
        mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                mExtraBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                // In a two-entry list, only the first entry (open) of a list with a level shows
                // the level spinner. Lock actions never show extras, which yields plain "sw=on" or
                // "sw=off".
                if (actions.size == 2) { // lock / shutter
                    if (hasLevel && position == 0) {
                        setExtraSpinnerWithLevels(isSaved)
                    }
                    return
                }
                when (position) {
                    ACTION_SWITCH_ON_INDEX -> if (hasLevel) setExtraSpinnerWithLevels(isSaved)
                    ACTION_SWITCH_ON_FOR_INDEX -> setExtraSpinnerWithSwitchOnPeriods(isSaved)
                    ACTION_SWITCH_ON_UNTIL_INDEX -> setExtraSpinnerWithSwitchUntilPeriods(isSaved)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Worked cases for a saved action: in a two-entry list, saved off (4) or hue switch-on (5)
        // with brightness "0" selects 1; anything else selects 0. In the five-entry list, hue
        // switch-on selects off (4) for brightness "0" and switch on (1) otherwise. Saved values
        // 0..4 are used as they are, and any other value selects toggle.
        var index = 0
        if (isEditingSavedAction && isSaved) {
            val result = mSceneAction.mActionResult
            index = if (actions.size == 2) {
                if (result.action == ACTION_SWITCH_OFF_INDEX || (result.action == ACTION_HUE_SWITCH_ON_INDEX && result.hueBrightnessLevel == "0")) 1 else 0
            } else if (result.action == ACTION_HUE_SWITCH_ON_INDEX) {
                if (result.hueBrightnessLevel == "0") ACTION_SWITCH_OFF_INDEX else ACTION_SWITCH_ON_INDEX
            } else if (result.action in ACTION_TOGGLE_INDEX..ACTION_SWITCH_OFF_INDEX) {
                result.action
            } else {
                0
            }
        }
        mActionSpinner.setSelection(index)
    }

    private fun setActionSpinnerWithUPIC(device: Device, isSaved: Boolean) {
        mActionBlock.visibility = View.VISIBLE
        val upicNames = device.upicName
        val appliances = ArrayList<String>()
        // Each upicType entry is one appliance. A missing or empty name becomes the appliance
        // label plus a 1-based number, e.g. "… 2" for index 1.
        for (index in 0 until device.upicType.size) {
            val name = if (index < upicNames.size) upicNames[index] else ""
            appliances.add(if (name == "") getString(R.string.v2_ha_upic_appliance) + " " + (index + 1) else name)
        }
        val adapter = ArrayAdapter(context!!, R.layout.spinner_text, appliances)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mActionSpinner.adapter = adapter
        mActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Each appliance's type character picks its button list. 'C', 'D' and 'E' have
                // their own lists, and every other character gets the TV/set-top box buttons.
                val buttons = resources.getStringArray(when (device.upicType[position]) {
                    'C' -> R.array.action_upic_appliance_audioplayer_buttons
                    'D' -> R.array.action_upic_appliance_ac_buttons
                    'E' -> R.array.action_upic_appliance_ac_fan_buttons
                    else -> R.array.action_upic_appliance_tv_setopbox_buttons
                })
                setExtraSpinner(buttons.toList(), if (isEditingSavedAction && isSaved) mSceneAction.mActionResult.upicApplianceButtonIndex else UPIC_APPLIANCE_BUTTON1_INDEX)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        val index = if (isEditingSavedAction && isSaved) mSceneAction.mActionResult.action else UPIC_APPLIANCE1_INDEX
        // A saved appliance index outside the list falls back to the first appliance.
        mActionSpinner.setSelection(if (index in 0 until appliances.size) index else 0)
    }

    private fun setExtraSpinner(items: List<String>, selection: Int) {
        mExtraBlock.visibility = View.VISIBLE
        val adapter = ArrayAdapter(context!!, R.layout.spinner_text, items)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mExtraSpinner.adapter = adapter
        // An out-of-range selection, including -1, is clamped to 0 instead of being passed to the
        // spinner.
        mExtraSpinner.setSelection(if (selection in 0 until items.size) selection else 0)
    }

    // 10% .. 100%
    private fun setExtraSpinnerWithLevels(isSaved: Boolean) {
        // Ten entries, 10% to 100%, with 100% (index 9) as the default. A saved "50" selects
        // 50/10-1 = 4 and "99" is read as 100, giving 9. Text that is not a number also gives 9. A
        // saved "5" gives -1 and "150" gives 14; setExtraSpinner clamps both to 0.
        val levels = (1..10).map { "${it * 10}%" }
        var selection = levels.size - 1
        val saved = mSceneAction.mActionResult.hueBrightnessLevel
        if (isEditingSavedAction && isSaved && saved != "" && saved != "0") {
            selection = ((if (saved == "99") 100 else saved.toIntOrNull() ?: 100) / 10) - 1
        }
        setExtraSpinner(levels, selection)
    }

    private fun setExtraSpinnerWithSwitchOnPeriods(isSaved: Boolean) {
        // numbers and units are paired by index, so the units array must be at least as long as
        // numbers.
        val numbers = resources.getIntArray(R.array.periods_numbs)
        val units = resources.getStringArray(R.array.action_switch_on_periods)
        val periods = numbers.indices.map { "${numbers[it]} ${units[it]}" }
        var selection = 0
        if (isEditingSavedAction && isSaved && mSceneAction.mActionResult.switchOnTime != "") {
            // The saved time keeps a leading colon, as written by produceSwitchString. For
            // example, ":30" becomes 30 and selects the period whose number is 30. A number not in
            // the list gives -1, which is clamped to 0.
            selection = numbers.indexOf(mSceneAction.mActionResult.switchOnTime.replace(":", "").toIntOrNull() ?: 0)
        }
        setExtraSpinner(periods, selection)
    }

    private fun setExtraSpinnerWithSwitchUntilPeriods(isSaved: Boolean) {
        mTimeBlock.visibility = View.VISIBLE
        val until = mSceneAction.mActionResult.switchOnUntilTime
        // The saved time must be exactly four characters, HHMM. For example, "0730" sets 7:30.
        // Four characters that are not all digits make toInt throw.
        if (isEditingSavedAction && isSaved && until.length == 4) {
            mTimePicker.hour = until.substring(0, 2).toInt()
            mTimePicker.minute = until.substring(2, 4).toInt()
        }
    }

    private fun toShortSceneNumber(sceneNo: String): String {
        // The short form depends on the panel's XML version. Version 2 drops the first character;
        // other versions use toOneDigitSceneNumber.
        return if (GlobalInfo.sXML_Version == 2) sceneNo.substring(1) else sceneNo.toOneDigitSceneNumber()
    }

    private fun timeFix(c: Int): String {
        // Pads to two digits: 7 becomes "07" and 12 stays "12".
        return if (c >= 10) c.toString() else "0$c"
    }

    // Builds the switch part (sw=...) from the action spinner and the extra spinner / time picker.
    private fun produceSwitchString(): String? {
        // With no adapter the action spinner was never filled, so no switch string can be built.
        val actionCount = mActionSpinner.adapter?.count ?: return null
        val position = mActionSpinner.selectedItemPosition
        val levelSelected = mExtraBlock.visibility == View.VISIBLE
        // Level = (position + 1) × 10, and 100 is written as 99. Position 4 gives "50" and
        // position 9 gives "99". setExtraSpinnerWithLevels maps 99 back to index 9.
        val level = if (levelSelected) ((mExtraSpinner.selectedItemPosition + 1) * 10).let { if (it == 100) 99 else it }.toString() else ""

        if (actionCount == 2) { // lock / shutter: open(lock) or close(unlock)
            return if (position == 0) (if (levelSelected) "sw=$level" else "sw=on") else "sw=off"
        }
        return when (position) {
            ACTION_TOGGLE_INDEX -> "sw=toggle"
            ACTION_SWITCH_ON_INDEX -> if (levelSelected) "sw=$level" else "sw=on"
            // For example, a period number of 30 gives "sw=on&pd=:30". An unselected extra spinner
            // (-1) is treated as position 0.
            ACTION_SWITCH_ON_FOR_INDEX -> "sw=on&pd=:" + resources.getIntArray(R.array.periods_numbs)[mExtraSpinner.selectedItemPosition.coerceAtLeast(0)]
            // 7:05 gives "sw=on&ut=0705", the four-character form that
            // setExtraSpinnerWithSwitchUntilPeriods splits back into hour and minute.
            ACTION_SWITCH_ON_UNTIL_INDEX -> "sw=on&ut=" + timeFix(mTimePicker.hour) + timeFix(mTimePicker.minute)
            ACTION_SWITCH_OFF_INDEX -> "sw=off"
            else -> null
        }
    }

    private fun produceActionString(): String? {
        val area = selectedArea
        // A device counts only while its block is shown and the selection is a valid index into
        // the current list.
        val device = if (mDeviceBlock.visibility == View.VISIBLE && mDeviceSpinner.selectedItemPosition in 0 until mCurrentShownDeviceList.size)
            mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition] else null

        return when (selectedType) {
            DEVICE_ACTION -> {
                if (device == null) return null
                if (device.type == "device_type.upic") {
                    // The appliance and button, both 1-based, are packed into one number.
                    // Appliance index 1 with button index 2 gives 2×16 + 3 = 35. Up to 15 buttons
                    // fit per appliance without overlapping the next one.
                    val code = (mActionSpinner.selectedItemPosition + 1) * 16 + (mExtraSpinner.selectedItemPosition + 1)
                    "a=" + device.area + "&z=" + device.zone + "&upic=" + code
                } else {
                    val sw = produceSwitchString() ?: return null
                    "a=" + device.area + "&z=" + device.zone + "&" + sw
                }
            }
            GROUP_ACTION -> {
                val position = mGroupSpinner.selectedItemPosition
                // A missing or out-of-range group selection returns null, so Save shows the
                // blank-field toast.
                if (position !in 0 until mCurrentShownGroupList.size) return null
                val sw = produceSwitchString() ?: return null
                "tag=" + mCurrentShownGroupList[position].mId + "&" + sw
            }
            APPLY_SCENE -> {
                val position = mSceneSpinner.selectedItemPosition
                if (position !in 0 until mCurrentShownSceneList.size) return null
                "a=" + area + "&trigger=USR" + toShortSceneNumber(mCurrentShownSceneList[position].mNo)
            }
            // The mode spinner position (0 disarm, 1 away, 2 home) is written directly as m.
            MODE_CHANGE -> "a=" + area + "&m=" + mModeSpinner.selectedItemPosition
            // Single-camera requests need a device from the visible device spinner. With no
            // devices in the area they return null.
            REQUEST_IMAGE -> if (device == null) null else "a=" + device.area + "&z=" + device.zone + "&req=img"
            REQUEST_IMAGE_NO_FLASH -> if (device == null) null else "a=" + device.area + "&z=" + device.zone + "&req=img_nf"
            REQUEST_VIDEO -> if (device == null) null else "a=" + device.area + "&z=" + device.zone + "&req=vid"
            // The "all" requests are addressed only by area.
            REQUEST_IMAGE_ALL -> "a=$area&req=img_all"
            REQUEST_IMAGE_ALL_NO_FLASH -> "a=$area&req=img_all_nf"
            REQUEST_VIDEO_ALL -> "a=$area&req=vid_all"
            else -> null
        }
    }

    companion object {
        // action types (ActionResult.actionType)
        const val DEVICE_ACTION = "device_action"
        const val GROUP_ACTION = "group_action"
        const val APPLY_SCENE = "apply_scene"
        const val EXTERNAL_OUTPUT = "external_output"
        const val MODE_CHANGE = "mode_change"
        const val ALARM = "alarm"
        const val REQUEST_IMAGE = "request_image"
        const val REQUEST_IMAGE_ALL = "request_image_all"
        const val REQUEST_IMAGE_NO_FLASH = "request_image_no_flash"
        const val REQUEST_IMAGE_ALL_NO_FLASH = "request_image_all_no_flash"
        const val REQUEST_VIDEO = "request_video"
        const val REQUEST_VIDEO_ALL = "request_video_all"

        // the displayed action of a door lock that locks it
        val DOOR_LOCK_RULE: String
            get() = MyApplication.instance.getString(R.string.v2_ha_action_to_lock)

        // actions (ActionResult.action); the first five are the switch action spinner positions
        const val ACTION_TOGGLE_INDEX = 0
        const val ACTION_SWITCH_ON_INDEX = 1
        const val ACTION_SWITCH_ON_FOR_INDEX = 2
        const val ACTION_SWITCH_ON_UNTIL_INDEX = 3
        const val ACTION_SWITCH_OFF_INDEX = 4
        /**
         * Values from 5 upward are not spinner positions. On load, a saved hue switch-on (5) is
         * mapped to switch on or switch off.
         */
        const val ACTION_HUE_SWITCH_ON_INDEX = 5
        const val ACTION_HUE_CONTROL_INDEX = 6
        const val ACTION_WHITES_CONTROL_INDEX = 7
        const val ACTION_EXTERNAL_OUTPUT_ON_INDEX = 8
        const val ACTION_EXTERNAL_OUTPUT_OFF_INDEX = 9

        // modes (ActionResult.mode): 0 disarm, 1 away, 2 home
        const val ACTION_DISARM = 0

        // UPIC appliance (ActionResult.action) and button (ActionResult.upicApplianceButtonIndex)
        const val UPIC_APPLIANCE1_INDEX = 0
        const val UPIC_APPLIANCE2_INDEX = 1
        const val UPIC_APPLIANCE3_INDEX = 2
        const val UPIC_APPLIANCE4_INDEX = 3
        const val UPIC_APPLIANCE5_INDEX = 4
        const val UPIC_APPLIANCE_BUTTON1_INDEX = 0

        // lowest settable temperatures in Fahrenheit (5 °C, 11 °C and 9 °C); seekbar progress is added to them
        const val RADIATOR_LOWER_BOUND_F = 41
        const val THERMOSTAT_LOWER_BOUND_F_COOL = 53
        const val THERMOSTAT_LOWER_BOUND_F_HEAT = 49

        /**
         * Returns a fragment with mSceneAction unset; the caller must assign it before the view is
         * created.
         */
        fun newInstance(): EditActionFragment {
            return EditActionFragment()
        }
    }
}
