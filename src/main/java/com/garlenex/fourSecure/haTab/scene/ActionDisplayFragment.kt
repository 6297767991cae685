/*
 * Shows the actions held in one delimited action string, with up to five per scene, and lets the
 * user add, edit and delete them. mActionString is the one source of the actions. onActivityResult
 * appends to it or rebuilds it from EditActionActivity results, and removeActionByIndex cuts an
 * entry out of it. After each change, updateActionViews splits it again into SceneAction entries
 * in mParsedActions and fills the matching row views, so row i shows and edits entry i. A hue
 * action is folded into the switch or hue-group action just before it, so the pair takes one row,
 * one count toward the limit and one delete. The delimiter is a space or a semicolon, depending on
 * GlobalInfo.sXML_Version.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.toFiveDigitSceneNumber
import com.garlenex.fourSecure.helpers.toTwoDigitSceneNumber
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter

import java.net.URLDecoder

class ActionDisplayFragment : PollingCommandFragment() {
    
    /**
     * Index of the row handed to EditActionActivity for editing. onActivityResult writes the
     * returned string back to mParsedActions at this index, so it must stay unchanged while the
     * editor is open.
     */
    private var mCurrentEditingIndex: Int = 0    

    private lateinit var mActionHeaderBlock: View
    /**
     * Number of row views inflated in onCreateView and the cap enforced by the add button. The
     * loops index mActionItemViews up to this count, so the row IDs added there must match it.
     */
    private val NUM_MAX_ACTIONS = 5

    /**
     * Row views in display order. Entry i of mParsedActions is drawn into view i, and a click on
     * view i edits entry i.
     */
    private val mActionItemViews: ArrayList<View> = ArrayList()

    /**
     * Actions parsed from mActionString by updateActionViews, cleared and refilled on each
     * non-empty parse. A hue action and the switch or hue-group action before it share one entry.
     */
    private val mParsedActions: ArrayList<SceneAction> = ArrayList()

    /**
     * Full action string for the scene. Every add, edit and delete rewrites it and then parses it
     * again through updateActionViews, which also strips empty segments. It is public, so the host
     * can set it before the view exists or read it back.
     */
    var mActionString: String = ""
    /**
     * Forwarded to every EditActionActivity launch, for both new and edited actions; set through
     * newInstance.
     */
    var mShowApplyScene = true

    /**
     * Whether rows can be edited and the add button is shown; setEditableUI applies it to the
     * views.
     */
    private var mEditable: Boolean = false

    // Views
    private lateinit var mAddActionButton: ImageView

    /**
     * Stores the flag and applies it at once. When this is called before the view exists,
     * setEditableUI does nothing and onCreateView applies the stored flag later.
     */
    fun setEditalbe(editalbe: Boolean) {
        mEditable = editalbe

        setEditableUI()
    }

    /**
     * Switches the add button between VISIBLE and INVISIBLE, so its space stays in the layout, and
     * turns long clicks on the rows on or off. It returns without effect until the fragment is
     * added and onCreateView has set mAddActionButton.
     */
    private fun setEditableUI() {
        if (isAdded && ::mAddActionButton.isInitialized) {
            if (mEditable) {
                mAddActionButton.visibility = View.VISIBLE

                setActionItemsClickable(true)
            } else {
                mAddActionButton.visibility = View.INVISIBLE

                setActionItemsClickable(false)
            }
            // the add button's word shows with it
            (mAddActionButton.parent as View).findViewById<View>(R.id.add_action_text).visibility = mAddActionButton.visibility
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Start time for the setup duration logged at the end.
        val setup_time_start = System.currentTimeMillis()

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_actiondisplay, container, false)

        // Views
        mAddActionButton = v.findViewById(R.id.add_action_button)
        mActionHeaderBlock = v.findViewById(R.id.header_action)
        // Cleared first because onCreateView can run again for the same fragment instance, and the
        // list would otherwise keep old views ahead of the new ones.
        mActionItemViews.clear()
        mActionItemViews.add(v.findViewById(R.id.action_item_1))
        mActionItemViews.add(v.findViewById(R.id.action_item_2))
        mActionItemViews.add(v.findViewById(R.id.action_item_3))
        mActionItemViews.add(v.findViewById(R.id.action_item_4))
        mActionItemViews.add(v.findViewById(R.id.action_item_5))

        // Each listener captures its own row index i, fixed when the listener is created, so it
        // reaches the parsed entry at that position when clicked.
        for (i in 0 until NUM_MAX_ACTIONS) {
            // Setting a long-click listener makes the view long-clickable. setEditableUI therefore
            // runs after this loop to restore the state that matches mEditable.
            mActionItemViews[i].setOnLongClickListener {
                showDeleteActionDialog(i)

                true
            }
            mActionItemViews[i].setOnClickListener {
                // Setting the click listener makes every row clickable whatever the mode, so the
                // edit-mode check has to happen here.
                if (mEditable) {
                    mCurrentEditingIndex = i

                    val action = mParsedActions[mCurrentEditingIndex]
                    // Opens the editor with the row's parsed entry; its result comes back under
                    // EDIT_CURRENT_ACTION_ACTIVITY_REQUEST.
                    startActivityForResult(EditActionActivity.newIntent(context, mParsedActions[mCurrentEditingIndex], mShowApplyScene), EDIT_CURRENT_ACTION_ACTIVITY_REQUEST)
                }
            }
        }

        mAddActionButton.setOnClickListener {
            // Counts actions the same way rows are counted, with hue pairs folded. For example,
            // with version 2 the string "x y" counts as 2, so a third add is still allowed.
            if (numberOfActions(mActionString) < NUM_MAX_ACTIONS)
                // A fresh SceneAction goes to the editor; its result comes back under
                // ADD_NEW_ACTION_ACTIVITY_REQUEST and is appended.
                startActivityForResult(EditActionActivity.newIntent(context, SceneAction(true), mShowApplyScene), ADD_NEW_ACTION_ACTIVITY_REQUEST)
            else {
                // At the limit, a dismissable message with an empty title is shown instead of the
                // editor, and the dialog is kept in mDialogs.
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setTitle("")
                alertDialogBuilder.setMessage(R.string.v2_mg_max_limit_reached)
                val alertDialog = alertDialogBuilder.create()
                mDialogs.add(alertDialog)
                alertDialog.show()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)

            }
        }

        // Must follow the listener setup above so that the long-click state matches mEditable. It
        // also runs here because earlier calls from setEditalbe were skipped while the button was
        // unset.
        setEditableUI()

        // Draws a string that was set before the view existed; updateActionViews stored it then
        // but returned early.
        if (mActionString != "") {
            updateActionViews(mActionString)
        }

        val setup_time_end = System.currentTimeMillis()

        // Logs the elapsed time in seconds; for example, 250 ms is logged as 0.25 secs.
        LogUtils.w("climax.4secure", "[ActionDisplayFragment][onCreate] time used = " + ((setup_time_end - setup_time_start).toDouble()) / 1000 + " secs")

        return v
    }

    /**
     * Handles results from EditActionActivity. For an add, the returned string is appended after a
     * space when sXML_Version is 2 and after a semicolon otherwise. For an edit, the returned
     * string replaces the raw string of the row being edited, and the whole string is rebuilt from
     * mParsedActions. Cancelled results and null data change nothing, and an add without the extra
     * changes nothing either.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ADD_NEW_ACTION_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)) {
                        val actionString = data.getStringExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)
                        // The first action is taken as it is, so the string never begins with a
                        // delimiter.
                        if (mActionString == "") {
                            mActionString = actionString
                        } else {
                            mActionString = mActionString + (if (GlobalInfo.sXML_Version == 2) " " else ";") + actionString
                        }

                        updateActionViews(mActionString) // This will update mParsedActions to the added action
                    }
                }
            }
        } else if (requestCode == EDIT_CURRENT_ACTION_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    // Stays empty when the result carries no extra, and that empty raw string is
                    // then written into the edited row's entry.
                    var actionString = ""

                    if (data.hasExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)) {
                        actionString = data.getStringExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)
                    }

                    // The rebuild joins entries with a space for version 2 and a semicolon for
                    // every other version.
                    val splitter = if (GlobalInfo.sXML_Version == 2) " " else ";"
                    // Writes back into the row that was opened from onCreateView. Hue pairs keep
                    // their merged raw string here, so the rebuild keeps them together.
                    mParsedActions[mCurrentEditingIndex].mRawActionString = actionString

                    mActionString = ""

                    // Rejoins every entry in order with the delimiter and puts none after the
                    // last; for example, entries "a", "b" and "c" with version 2 give "a b c".
                    for ((index, action) in mParsedActions.withIndex()) {
                        if (index == mParsedActions.count() - 1) {
                            mActionString += action.mRawActionString
                        } else {
                            mActionString += action.mRawActionString + splitter
                        }
                    }

                    updateActionViews(mActionString) // This will update mParsedActions to the added action
                }
            }
        }
    }

    /**
     * Asks for confirmation before deleting row actionIndex. Only the positive button acts;
     * cancelling or touching outside leaves everything as it is.
     */
    fun showDeleteActionDialog(actionIndex: Int) {
        val alertDialogBuilder = AlertDialog.Builder(context)

        alertDialogBuilder.setMessage(R.string.v2_mg_confirm_delete)
        alertDialogBuilder.setPositiveButton(R.string.v2_yes) { _, _ ->
            removeActionByIndex(actionIndex)

            // Redraws from the shortened string, which also rebuilds mParsedActions so that row
            // indexes line up with the new order.
            updateActionViews(mActionString)
        }
        val alertDialog = alertDialogBuilder.create()

        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        mDialogs.add(alertDialog)
        alertDialog.show()

    }

    /**
     * Removes the action at a row index from mActionString. The index counts actions with hue
     * pairs folded, as updateActionViews does, so it matches the row the user pressed. An index
     * past the end leaves the string unchanged apart from the trimming below.
     */
    fun removeActionByIndex(indexInActionString: Int) {

        // An empty string has nothing to remove and is left as it is.
        if (mActionString != null && mActionString != "") {
            // Trims one leading and one trailing semicolon so that splitting does not give an
            // empty first or last piece.
            if (mActionString.startsWith(";"))
                mActionString = mActionString.substring(1)

            if (mActionString.endsWith(";"))
                mActionString = mActionString.substring(0, mActionString.length - 1)

            val splitter = if (GlobalInfo.sXML_Version == 2) " " else ";"
            // Splits on the version's delimiter, dropping only trailing empty pieces.
            var actions = mActionString.split(splitter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // A hue action is merged with the action before it
            if (mActionString.contains("hue=")) {
                // Folds each hue action into the piece before it, and every kept piece ends with a
                // semicolon. For example, "s", "h" (with hue=) and "x" give "s;", which is then
                // replaced by "s;h;", and finally "x;". A hue action at index 0 has nothing before
                // it and is kept alone.
                val tmpactions = ArrayList<String>()
                for (i in actions.indices) {
                    if (actions[i].contains("hue=") && i > 0) {
                        tmpactions.add(actions[i - 1] + ";" + actions[i] + ";")
                        tmpactions.remove(actions[i - 1] + ";")
                    } else if (actions[i] != "") {
                        tmpactions.add(actions[i] + ";")
                    }
                }
                actions = tmpactions.toTypedArray()
            }

            // Rebuilds the string from every piece except the chosen one, joined with the
            // version's delimiter; for example, removing index 0 from "s;h;" and "x;" leaves "x;".
            if (actions.size > indexInActionString) {
                mActionString = ""
                actions.indices.asSequence()
                    .filter { it != indexInActionString }
                    .forEach {
                        if (mActionString == "") {
                            mActionString = actions[it]
                        } else {
                            mActionString = mActionString + splitter + actions[it]
                        }
                    }

            }
        }
    }

    /**
     * Parses actionString into mParsedActions and draws one row per entry. The string is stored
     * first, even when the view is not ready, so onCreateView can draw it later. Each action is a
     * list of key=value pairs joined by &, and AutomationActionParser then decodes the full
     * action. For each row, the first matching display branch decides what it shows: a scene, hue,
     * saanet, thermostat or the generic decoded text.
     */
    fun updateActionViews(actionString: String) {
        val time_start = System.currentTimeMillis()

        mActionString = actionString

        if (!isAdded || !::mAddActionButton.isInitialized) {
            return
        }

        // All rows are hidden first, so rows past the new entry count stay hidden, and an empty
        // string leaves every row hidden.
        hideAllActionViews()

        if (actionString != "") {
            // The delimiter is a space for every XML version except 3 and 9, which use a
            // semicolon.
            val splitter = if (GlobalInfo.sXML_Version != 3 && GlobalInfo.sXML_Version != 9) " " else ";"
            mParsedActions.clear()
            // Drops empty segments and stores the normalised string; for example, "a;;b;" with a
            // semicolon delimiter becomes "a;b".
            mActionString = actionString.split(splitter.toRegex()).filter { it.isNotEmpty() }.joinToString(splitter)
            val actions = mActionString.split(splitter.toRegex()).filter { it.isNotEmpty() }

            for (action in actions) {
                if (action != "") {
                    val ac = SceneAction()

                    ac.mRawActionString = action

                    // Pairs are matched by prefix; for example, "a=2&z=15&name=Lamp" gives area
                    // "2", zone "15" and name "Lamp". Unknown keys are ignored, and a later
                    // duplicate key overwrites an earlier one.
                    val dataPairs = action.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (data in dataPairs) {
                        if (data.startsWith("a=")) {
                            ac.mArea = data.substring(2)
                        }
                        if (data.startsWith("z=")) {
                            ac.mZone = data.substring(2)
                        }
                        if (data.startsWith("type=")) {
                            ac.mType = data.substring(5)
                        }
                        if (data.startsWith("name=")) {
                            ac.mName = data.substring(5)
                        }
                        if (data.startsWith("hue=")) {
                            // Hue and saturation come as two comma-separated values; for example,
                            // "hue=100,200" gives 100 and 200. Any other count leaves both fields
                            // unset.
                            val hueSaturation = data.substring(4)
                            val values = hueSaturation.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (values.size == 2) {
                                ac.mHueValue = values[0]
                                ac.mSaturationValue = values[1]
                            }
                        }
                        if (data.startsWith("saanet=")) {
                            val saanet = data.substring(7)
                            // Each comma-separated item holds a six-character type code followed
                            // by its data. The code picks which field gets the data, and unknown
                            // codes are ignored.
                            val actionaircons = saanet.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                            for (actionaircon in actionaircons) {
                                val type = actionaircon.substring(0, 6)
                                val saanetdata = actionaircon.substring(6)

                                when (type) {
                                    "018000" -> ac.mTaiseiaPower = saanetdata
                                    "018100" -> ac.mTaiseiaMode = saanetdata
                                    "018200" -> ac.mTaiseiaFanspeed = saanetdata
                                    "018300" -> ac.mTaiseiaSetpoint = saanetdata
                                }
                            }
                        }
                        if (data.startsWith("tmst=")) {
                            val thermostat = data.substring(5)
                            // Values are taken by position: mode, heat temperature, cool
                            // temperature, schedule, fan mode, offset. Items past the sixth are
                            // ignored, and missing ones keep their earlier values.
                            val actionThermostats = thermostat.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                            for (i in actionThermostats.indices) {
                                when (i) {
                                    0 -> ac.mThermoMode = actionThermostats[i]
                                    1 -> ac.mThermoHeatTemp = actionThermostats[i]
                                    2 -> ac.mThermoCoolTemp = actionThermostats[i]
                                    3 -> ac.mThermoSchedule = actionThermostats[i]
                                    4 -> ac.mThermoFanMode = actionThermostats[i]
                                    5 -> ac.mThermoOffset = actionThermostats[i]
                                }
                            }
                            // Any mode other than "0" counts as powered on.
                            ac.mThermoPower = ac.mThermoMode != "0"
                        }
                    }
                    // Looks up the device by zone and area to fill a missing name and to get the
                    // device type passed to the decoder. Without both zone and area, a group ID is
                    // used only for the name.
                    var device: Device? = null
                    if (ac.mZone != "" && ac.mArea != "") {
                        device = DevicesCenter.getInstace().getDeviceByZoneAndArea(ac.mZone, ac.mArea)
                        if (ac.mName == "" && device != null) {
                            ac.mName = device.name
                        }

                        if (device != null) {
                            ac.mActionResult.deviceType = device.type
                        }
                    } else if (ac.mGroupID != "") {
                        var group: Group? = GroupsCenter.getInstace().getGroupByID(ac.mGroupID)

                        if (ac.mName == "" && group != null) {
                            ac.mName = group.mName
                        }
                    }

                    // Replaces mActionResult with the decoder's result for the raw action, passing
                    // the device type found above. The display branches below read this result.
                    ac.mActionResult = AutomationActionParser.decodeSceneAction(context, action, ac.mActionResult.deviceType, device)

                    if (action.contains("hue=")) {
                        // Merge the hue action with the preceding switch or hue group action
                        var isHuebrightness = false
                        var count = 0
                        // Checks the last parsed entry. A switch action (sw=) on the same zone
                        // without tag=, or a tag= action whose group type is "hue", lends its
                        // brightness when this action has none, and its raw string is put in
                        // front, joined by a semicolon. With no parsed entries yet, the hue action
                        // is added on its own.
                        for (i in 0 until mParsedActions.size) {
                            val lastAction = mParsedActions[mParsedActions.size - 1]
                            if (lastAction.mRawActionString.contains("sw=")
                                && lastAction.mZone == ac.mZone
                                && !lastAction.mRawActionString.contains("tag=")
                                && ac.mActionResult.hueBrightnessLevel == "") {
                                ac.mActionResult.hueBrightnessLevel = lastAction.mActionResult.hueBrightnessLevel
                                ac.mRawActionString = lastAction.mRawActionString + ";" + ac.mRawActionString
                                count = mParsedActions.size - 1
                                isHuebrightness = true
                            }
                            if (lastAction.mRawActionString.startsWith("tag=")) {
                                val groupByID = GroupsCenter.getInstace().getGroupByID(lastAction.mActionResult.mGroupID)
                                if (groupByID?.mType == "hue" && ac.mActionResult.hueBrightnessLevel == "") {
                                    ac.mActionResult.hueBrightnessLevel = lastAction.mActionResult.hueBrightnessLevel
                                    ac.mRawActionString = lastAction.mRawActionString + ";" + ac.mRawActionString
                                    count = mParsedActions.size - 1
                                    isHuebrightness = true
                                }
                            }
                        }
                        // The merged entry replaces the entry at count, which is the last one, so
                        // earlier rows keep their indexes.
                        if (isHuebrightness) {
                            mParsedActions.removeAt(count)
                            mParsedActions.add(ac)
                        } else {
                            mParsedActions.add(ac)
                        }
                    } else {
                        mParsedActions.add(ac)
                    }
                }
            }

            // Row i draws entry i. The hue block and action text visibility are reset on each pass
            // because the same views are reused on every redraw.
            for (i in 0 until mParsedActions.size) {
                val tvName = mActionItemViews[i].findViewById<TextView>(R.id.action_device_name)
                val tvAreaDisplayName = mActionItemViews[i].findViewById<TextView>(R.id.action_device_area_text)
                val tvActionType = mActionItemViews[i].findViewById<TextView>(R.id.action_device_action_text)
                val deviceIconImage = mActionItemViews[i].findViewById<ImageView>(R.id.icon_image_view)
                val mActualColor = mActionItemViews[i].findViewById<ImageView>(R.id.shape_hue_status)
                val mHueStatusBlock = mActionItemViews[i].findViewById<View>(R.id.hue_status_block)
                val mHuebgColor = mActionItemViews[i].findViewById<ImageView>(R.id.hue_color_bg)

                // Whether the area line is shown depends on the build flavor.
                val showAreaType = FlavorFactory.getFlavorInstance().isShowAreaType
                if (showAreaType) {
                    tvAreaDisplayName.visibility = View.VISIBLE
                } else if (!showAreaType) {
                    tvAreaDisplayName.visibility = View.GONE
                }

                mHueStatusBlock.visibility = View.GONE
                tvActionType.visibility = View.VISIBLE

                val act = mParsedActions[i]

                mActionItemViews[i].visibility = View.VISIBLE

                // The icon defaults to the device's type, two device types have fixed icons, and
                // the branches below may replace it. Without a device, the icon keeps whatever it
                // showed before.
                val device: Device? = DevicesCenter.getInstace().getDeviceByZoneAndArea(act.mZone, act.mArea)

                if (device != null) {
                    when (device.type) {
                        "device_type.dio52_di" -> deviceIconImage.setImageResource(R.drawable.device_dio_52_di_m_2)
                        "device_type.dio52_do" -> deviceIconImage.setImageResource(R.drawable.device_dio_52_do_m_2)
                        else -> deviceIconImage.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(device))
                    }
                }

                // An apply-scene row hides the area with INVISIBLE, keeping its space; other rows
                // show the area label and number.
                if (act.mArea != "") {
                    if (act.mActionResult.actionType == EditActionFragment.APPLY_SCENE) {
                        tvAreaDisplayName.visibility = View.INVISIBLE
                    } else {
                        tvAreaDisplayName.text = UIHelper.getResString(R.string.v2_area) + " " + act.mArea
                    }
                }

                // Names are URL-encoded in the string, so "Front%20Door" is shown as "Front Door".
                // Without a name, the zone number or the decoder's zone text is shown.
                if (act.mName != "") {
                    val nameStr = URLDecoder.decode(act.mName, "UTF-8")
                    tvName.setText(nameStr)
                } else if (act.mZone != "") {
                    tvName.text = UIHelper.getResString(R.string.v2_zone) + " " + act.mZone
                } else {
                    tvName.text = act.mActionResult.zone
                }

                // Scenes are matched by number, formatted to two digits for XML version 2 and five
                // digits otherwise. Without a match, the row keeps its earlier text and icon.
                if (act.mActionResult.actionType == EditActionFragment.APPLY_SCENE) {
                    val scene = ScenesCenter.getInstace().scenes.firstOrNull { if (GlobalInfo.sXML_Version == 2) it.mNo == act.mActionResult.sceneNo.toTwoDigitSceneNumber() else it.mNo == act.mActionResult.sceneNo.toFiveDigitSceneNumber()}

                    if (scene != null) {
                        tvActionType.text = scene.mName

                        deviceIconImage.setImageResource(UIHelper.getSceneIconResourceID(scene))
                    }
                } else if ((act.mRawActionString.contains("hue=") && act.mActionResult.hueHueLevel != "")
                    || (act.mRawActionString.contains("tag=")
                        && GroupsCenter.getInstace().getGroupByID(act.mActionResult.mGroupID)?.mType == "hue"
                        && act.mActionResult.hueHueLevel != "")) {
                    // Reached for hue actions, or hue-group tag actions, that have a hue level.
                    // The row shows the brightness as a percentage plus a colour dot filled from
                    // the hue and saturation levels.
                    tvActionType.text = act.mActionResult.hueBrightnessLevel + "%"
                    mHueStatusBlock.visibility = View.VISIBLE
                    mActualColor.visibility = View.VISIBLE
                    mHuebgColor.visibility = View.GONE

                    if (act.mActionResult.hueHueLevel == "ctemp") {
                        val drawable = mActualColor.background as GradientDrawable
                        // The saturation level holds the color temperature in mireds
                        val ctemp = Integer.valueOf(act.mActionResult.hueSaturationLevel)
                        // Converts mireds to kelvin by dividing one million by them; for example,
                        // 250 gives 4000, which is passed to UIHelper.temptoRGB.
                        val temp = Math.round(Math.pow(10.0, 6.0) / ctemp).toDouble()
                        val colorRGB = UIHelper.temptoRGB(temp)
                        val hsv = FloatArray(3)
                        // The RGB triple goes to HSV and back, giving one packed colour int for
                        // the drawable.
                        Color.RGBToHSV(colorRGB[0].toInt(), colorRGB[1].toInt(), colorRGB[2].toInt(), hsv)
                        val color = Color.HSVToColor(hsv)
                        drawable.setColor(color)
                    } else {
                        val drawable = mActualColor.background as GradientDrawable
                        val hueValue: Int = Integer.valueOf(act.mActionResult.hueHueLevel)!!
                        val huecolor = UIHelper.mapHueValueToColor(hueValue)
                        val satValue = Integer.valueOf(act.mSaturationValue)
                        val hsv = FloatArray(3)
                        hsv[0] = huecolor
                        // Saturation is scaled so that 254 gives 1.0 and 127 gives 0.5. Brightness
                        // is fixed at full, so the dot reflects only hue and saturation.
                        hsv[1] = satValue.toFloat() / 254
                        hsv[2] = 1.0f
                        val color = Color.HSVToColor(hsv)
                        drawable.setColor(color)
                    }

                    // Hue group rows use the hue group icon and the group name, and blank the
                    // area.
                    if (act.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                        val group = GroupsCenter.getInstace().getGroupByID(act.mActionResult.mGroupID)
                        deviceIconImage.setImageResource(R.drawable.group_hue)
                        if (group != null) {
                            tvName.text = group.mName
                        }
                        tvAreaDisplayName.text = ""
                    }
                } else if (act.mTaiseiaPower != null && act.mTaiseiaPower.trim().isNotEmpty()) {
                    // Power "00" shows the switch-off label. Otherwise the mode decides the text,
                    // and an unlisted mode leaves the text unchanged.
                    if (act.mTaiseiaPower == "00") {
                        tvActionType.text = context.getString(R.string.v2_ha_action_switch_off)
                    } else {
                        when (act.mTaiseiaMode) {
                            // Cool
                            "00" -> {
                                // Setpoint and fan speed are hexadecimal: setpoint "1A" is 26 and
                                // fan speed "03" is 3. A fan speed of 0 shows the auto label.
                                var tempString: String

                                // check the device is exist or not
                                if (device != null) {
                                    // calculate the set point with the current measurement unit (F or C)
                                    tempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, act.mTaiseiaSetpoint.toInt(16).toString(), resources)
                                } else {
                                    deviceIconImage.setImageResource(R.drawable.device_sannet_a_c)      // reset the image.
                                    // Without a device, the setpoint is shown as a plain Celsius
                                    // number.
                                    tempString = act.mTaiseiaSetpoint.toInt(16).toString() + resources.getString(R.string.v2_degree_c)
                                }

                                var fanSpeedString = act.mTaiseiaFanspeed.toInt(16).toString()
                                if (fanSpeedString.toInt() == 0) {
                                    fanSpeedString = context.getString(R.string.v2_ha_thermostat_auto)
                                }

                                tvActionType.text = context.getString(R.string.v2_ha_action_switch_on) + " / " +
                                        context.getString(R.string.v2_ha_thermostat_cool) + " / " +
                                        tempString + " / " + context.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeedString
                            }
                            "01" -> {
                                // Follows the same steps as mode "00" with its own mode label, but
                                // a fan speed of 0 is shown as the number 0.
                                var tempString: String

                                if (device != null) {
                                    tempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, act.mTaiseiaSetpoint.toInt(16).toString(), resources)
                                } else {
                                    deviceIconImage.setImageResource(R.drawable.device_sannet_a_c)
                                    tempString = act.mTaiseiaSetpoint.toInt(16).toString() + resources.getString(R.string.v2_degree_c)
                                }

                                var fanSpeedString = act.mTaiseiaFanspeed.toInt(16).toString()

                                tvActionType.text = context.getString(R.string.v2_ha_action_switch_on) + " / " +
                                        context.getString(R.string.v2_ha_taiseia_hvac_mode_1) + " / " +
                                        tempString + " / " +
                                        context.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeedString
                            }
                            "02" -> {
                                // This mode shows no temperature, only the mode label and the fan
                                // speed.
                                var fanSpeedString = act.mTaiseiaFanspeed.toInt(16).toString()

                                tvActionType.text = context.getString(R.string.v2_ha_action_switch_on) + " / " +
                                        context.getString(R.string.v2_ha_taiseia_hvac_mode_2) + " / " +
                                        context.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeedString
                            }
                            "03" -> {
                                var fanSpeedString = act.mTaiseiaFanspeed.toInt(16).toString()

                                // Fan speed 0 means auto
                                if (fanSpeedString.toInt() == 0) {
                                    fanSpeedString = context.getString(R.string.v2_ha_thermostat_auto)
                                }

                                // The auto label appears here as the mode.
                                tvActionType.text = context.getString(R.string.v2_ha_action_switch_on) + " / " +
                                        context.getString(R.string.v2_ha_thermostat_auto) + " / " +
                                        context.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeedString
                            }
                            // Heat
                            "04" -> {
                                // Follows the same steps as mode "00", with the heat label.
                                var tempString: String

                                // check the device is exist or not
                                if (device != null) {
                                    // calculate the set point with the current measurement unit (F or C)
                                    tempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, act.mTaiseiaSetpoint.toInt(16).toString(), resources)
                                } else {
                                    deviceIconImage.setImageResource(R.drawable.device_sannet_a_c)      // reset the image.
                                    tempString = act.mTaiseiaSetpoint.toInt(16).toString() + resources.getString(R.string.v2_degree_c)
                                }

                                var fanSpeedString = act.mTaiseiaFanspeed.toInt(16).toString()

                                // Fan speed 0 means auto
                                if (fanSpeedString.toInt() == 0) {
                                    fanSpeedString = context.getString(R.string.v2_ha_thermostat_auto)
                                }

                                tvActionType.text = context.getString(R.string.v2_ha_action_switch_on) + " / " +
                                        context.getString(R.string.v2_ha_thermostat_heat) + " / " +
                                        tempString + " / " + context.getString(R.string.v2_ha_upic_control_button_fan_speed) + " " + fanSpeedString
                            }
                        }
                    }
                } else if (act.mActionResult.mThermoMode != null && act.mActionResult.mThermoMode.trim().isNotEmpty()) {
                    // Group thermostat rows use the group's icon and name and blank the area. A
                    // radiator group gets its own icon, and a missing group falls back to the
                    // thermostat group icon with an empty name.
                    if (act.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                        val group = GroupsCenter.getInstace().getGroupByID(act.mActionResult.mGroupID)
                        if (group != null) {
                            if (group.mType == "radiator") {
                                deviceIconImage.setImageResource(R.drawable.group_radiator)
                            } else {
                                deviceIconImage.setImageResource(R.drawable.group_thermostat)
                            }
                            tvName.text = group.mName
                        } else {
                            deviceIconImage.setImageResource(R.drawable.group_thermostat)
                            tvName.text = ""
                        }
                        tvAreaDisplayName.text = ""

                        // Powered off shows only the off label. Otherwise, modes "1", "3", "4" and
                        // "240" show the auto, cool, heat and away labels with their setpoints,
                        // and other modes leave the text unchanged.
                        if (!act.mActionResult.mThermoPower) {
                            tvActionType.text = context.getString(R.string.v2_de_status_off)
                        } else {
                            // Fahrenheit is chosen by the global temperature format; Celsius text
                            // divides the stored value by 100.
                            val isTemperatureF = GlobalInfo.sTempertureFormat == "F"
                            when (act.mActionResult.mThermoMode) {
                                "1" -> {
                                    val coolTempString: String
                                    val heatTempString: String
                                    if (isTemperatureF) {
                                        coolTempString = ThermostatController.converCtoF(act.mActionResult.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        heatTempString = ThermostatController.converCtoF(act.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                    } else {
                                        // Integer division drops the fraction, so "2150" is shown
                                        // as 21.
                                        coolTempString = (act.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                        heatTempString = (act.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                    }
                                    tvActionType.text = context.getString(R.string.v2_ha_thermostat_auto) + " / " + coolTempString + " / " + heatTempString
                                }
                                "3" -> {
                                    val coolTempString: String
                                    if (isTemperatureF) {
                                        coolTempString = ThermostatController.converCtoF(act.mActionResult.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                    } else {
                                        // Cool in this mode is rounded instead, so "2150" gives
                                        // 22.
                                        coolTempString = Math.round(act.mActionResult.mThermoCoolTemp.toDouble() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                    }
                                    tvActionType.text = context.getString(R.string.v2_ha_thermostat_cool) + " / " + coolTempString
                                }
                                "4" -> {
                                    val heatTempString: String
                                    // Radiator groups and missing groups keep the fraction through
                                    // float division, so "2150" gives 21.5; other groups show
                                    // whole degrees.
                                    if (group != null) {
                                        if (group.mType == "radiator") {
                                            if (isTemperatureF) {
                                                heatTempString = ThermostatController.converCtoF(act.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                heatTempString = (act.mActionResult.mThermoHeatTemp.toFloat() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }
                                        } else {
                                            if (isTemperatureF) {
                                                heatTempString = ThermostatController.converCtoF(act.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                heatTempString = (act.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }
                                        }
                                    } else {
                                        if (isTemperatureF) {
                                            heatTempString = ThermostatController.converCtoF(act.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        } else {
                                            heatTempString = (act.mActionResult.mThermoHeatTemp.toFloat() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                    }
                                    tvActionType.text = context.getString(R.string.v2_ha_thermostat_heat) + " / " + heatTempString
                                }
                                "240" -> {
                                    val coolTempString: String
                                    val heatTempString: String
                                    if (isTemperatureF) {
                                        coolTempString = ThermostatController.converCtoF(act.mActionResult.mThermoCoolTemp).toString() + resources.getString(R.string.v2_degree_f)
                                        heatTempString = ThermostatController.converCtoF(act.mActionResult.mThermoHeatTemp).toString() + resources.getString(R.string.v2_degree_f)
                                    } else {
                                        coolTempString = (act.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                        heatTempString = (act.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                    }
                                    tvActionType.text = context.getString(R.string.v2_ha_thermostat_away) + " / " + coolTempString + " / " + heatTempString
                                }
                            }
                        }
                    } else if (!act.mActionResult.mThermoPower) {
                        // Single-device thermostat rows: off shows the off label. With a device,
                        // setpoints are divided by 100 and then passed through UIHelper's unit
                        // conversion, so "2150" goes in as "21.5". Without a device, nothing is
                        // written.
                        tvActionType.text = context.getString(R.string.v2_de_status_off)
                    } else if (device != null) {
                        when (act.mActionResult.mThermoMode) {
                            "1" -> {
                                val coolTempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (act.mActionResult.mThermoCoolTemp.toDouble() / 100).toString(), resources)
                                val heatTempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (act.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                tvActionType.text = context.getString(R.string.v2_ha_thermostat_auto) + " / " + coolTempString + " / " + heatTempString
                            }
                            "3" -> {
                                val coolTempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (act.mActionResult.mThermoCoolTemp.toDouble() / 100).toString(), resources)
                                tvActionType.text = context.getString(R.string.v2_ha_thermostat_cool) + " / " + coolTempString
                            }
                            "4" -> {
                                // Radiators and other devices produce the same heat text.
                                if (device.type == "device_type.radiator") {
                                    val heatTempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (act.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                    tvActionType.text = context.getString(R.string.v2_ha_thermostat_heat) + " / " + heatTempString
                                } else {
                                    val heatTempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (act.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                    tvActionType.text = context.getString(R.string.v2_ha_thermostat_heat) + " / " + heatTempString
                                }
                            }
                            "240" -> {
                                val coolTempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (act.mActionResult.mThermoCoolTemp.toDouble() / 100).toString(), resources)
                                val heatTempString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, (act.mActionResult.mThermoHeatTemp.toDouble() / 100).toString(), resources)
                                tvActionType.text = context.getString(R.string.v2_ha_thermostat_away) + " / " + coolTempString + " / " + heatTempString
                            }
                        }
                    }
                } else {
                    // Switch actions without a hue level show a status dot. An action ending in
                    // "off" gets the default colour dot; any other shows the background image
                    // instead.
                    if (act.mRawActionString.contains("sw=") && act.mActionResult.hueHueLevel == "") {
                        mHueStatusBlock.visibility = View.VISIBLE
                        val drawable = mActualColor.background as GradientDrawable
                        if (act.mRawActionString.endsWith("off")) {
                            mActualColor.visibility = View.VISIBLE
                            mHuebgColor.visibility = View.GONE
                            drawable.setColor(ContextCompat.getColor(context, R.color.hue_default_corlor))
                        } else {
                            mActualColor.visibility = View.GONE
                            mHuebgColor.visibility = View.VISIBLE
                        }
                    }

                    var result = ""
                    // The decoded action text is split on the parser's delimiter and rejoined with
                    // newlines, one parameter per line. With no zone, each parameter also sets the
                    // icon, so the last parameter decides it.
                    val allActionParams = act.mActionResult.actionString.split(AutomationActionParser.DELIMITER_CHARACTER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (s in allActionParams) {
                        result += s
                        if (act.mZone == "") {
                            deviceIconImage.setImageResource(UIHelper.mapSceneNonDeviceTypeToIconResourceID(context, s))
                        }
                        if (s !== allActionParams[allActionParams.size - 1]) {
                            result += "\n"
                        }
                    }

                    // External output rows override the icon and name: zone "97" is labelled 2 and
                    // any other zone 1.
                    if (act.mActionResult.actionType == EditActionFragment.EXTERNAL_OUTPUT) {
                        deviceIconImage.setImageResource(R.drawable.device_external_output)
                        if (act.mZone == "97") {
                            tvName.text = context.getString(R.string.v2_ha_action_external_output) + " 2"
                        } else {
                            tvName.text = context.getString(R.string.v2_ha_action_external_output) + " 1"
                        }
                    }

                    // Compared against the whole joined text, so it matches only when the decoded
                    // text equals the door-lock rule exactly.
                    if (result == EditActionFragment.DOOR_LOCK_RULE) {
                        deviceIconImage.setImageResource(R.drawable.device_door_lock_lock)
                    }

                    // Group actions use the group-type icon and name; an unlisted type keeps the
                    // icon set above.
                    if (act.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                        val group = GroupsCenter.getInstace().getGroupByID(act.mActionResult.mGroupID)
                        if (group != null) {
                            when (group.mType) {
                                "dimmer" -> deviceIconImage.setImageResource(R.drawable.group_dimmer)
                                "switch" -> deviceIconImage.setImageResource(R.drawable.group_switch)
                                "radiator" -> deviceIconImage.setImageResource(R.drawable.group_radiator)
                                "hue" -> deviceIconImage.setImageResource(R.drawable.group_hue)
                                "thermostat" -> deviceIconImage.setImageResource(R.drawable.group_thermostat)
                                "shutter" -> deviceIconImage.setImageResource(R.drawable.group_shutter)
                            }
                            tvName.text = group.mName
                        }
                    }

                    // In this branch, the joined parameter text becomes the row's action text.
                    tvActionType.text = result
                }
            }
        }

        val time_end = System.currentTimeMillis()

        // The same timing log as in onCreateView, tagged with this method.
        LogUtils.w("climax.4secure", "[ActionDisplayFragment][updateActionViews] time used = " + ((time_end - time_start).toDouble()) / 1000 + " secs")
    }

    /**
     * Hides every row with GONE, so hidden rows take no space.
     */
    fun hideAllActionViews() {
        for (i in 0..NUM_MAX_ACTIONS - 1) {
            mActionItemViews[i].visibility = View.GONE
        }
    }

    /**
     * Only long clicks are switched here; short clicks are gated by mEditable in the click
     * listener instead.
     */
    fun setActionItemsClickable(clickable: Boolean) {
        for (i in 0 until NUM_MAX_ACTIONS) {
            mActionItemViews[i].isLongClickable = clickable
        }
    }

    /**
     * Counts actions the way rows are counted, with each hue action folded into the one before it;
     * for example, "s", "h" with hue= and "x" count as 2. The delimiter is a space only for
     * version 2.
     */
    private fun numberOfActions(actionString: String): Int {
        val splitter = if (GlobalInfo.sXML_Version == 2) " " else ";"
        val splitActions: MutableList<String> = ArrayList()
        var actions = actionString.split(splitter.toRegex()).filter { it.isNotEmpty() }
        // A hue action is counted together with the action before it
        if (mActionString.contains("hue=")) {
            val tmpactions = ArrayList<String>()
            for (i in actions.indices) {
                if (actions[i].contains("hue=") && i > 0) {
                    tmpactions.add(actions[i - 1] + ";" + actions[i] + ";")
                    tmpactions.remove(actions[i - 1] + ";")
                } else if (actions[i] != "") {
                    tmpactions.add(actions[i] + ";")
                }
            }
            actions = tmpactions
        }
        return actions.count()
    }

    /**
     * Finds the position just after the last entry containing hue= and the last position whose raw
     * string equals value, and returns false only when the two match. For example, with entries
     * "a", "b hue=" and "c", dimlevelpos is 2, so value "c" gives false and "a" gives true. When
     * value is absent and no entry has hue=, both stay 0 and the result is false.
     */
    private fun isNotHueDimlevel(value: String): Boolean {
        var dimlevelpos: Int = 0
        var valuepos: Int = 0

        for (i in 0 until mParsedActions.size) {
            if (mParsedActions[i].mRawActionString.contains("hue=")) {
                dimlevelpos = i + 1
            }
            if (mParsedActions[i].mRawActionString.equals(value)) {
                valuepos = i
            }
        }
        return if (valuepos == dimlevelpos) { false } else { true }
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell an added action from an edited one.
         */
        val ADD_NEW_ACTION_ACTIVITY_REQUEST = 500
        val EDIT_CURRENT_ACTION_ACTIVITY_REQUEST = 600

        /**
         * Creates the fragment and sets mShowApplyScene, which is forwarded to every
         * EditActionActivity launch.
         */
        fun newInstance(showApplyScene: Boolean = true): ActionDisplayFragment {
            val fragment = ActionDisplayFragment()

            fragment.mShowApplyScene = showApplyScene

            return fragment
        }
    }
}
