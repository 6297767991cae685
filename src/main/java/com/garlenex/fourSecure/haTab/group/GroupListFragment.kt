/*
 * Shows the groups of one device type (switch, dimmer, hue, shutter, radiator or thermostat,
 * chosen by mType) as a RecyclerView list, and lets the user add, rename and delete them.
 * onCreateView takes that type's list from the GroupsCenter singleton and binds it to ListAdapter.
 * It also registers a listener that, on each successful data update, reloads the list, refreshes
 * the adapter and switches between the list and the empty view. Each row's level or colour comes
 * from a locally stored TagGroup record, looked up by panel, user and group and created on first
 * bind if missing. Row taps, buttons and dialog choices are handled by separate closure classes,
 * which receive this fragment or its adapter and the group involved.
 */
package com.garlenex.fourSecure.haTab.group

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter

class GroupListFragment : PollingCommandFragment() {

    /**
     * Upper bound on the groups in the current type's list; checkMaxGroupNumber refuses to open
     * the create dialog once mGroups already holds this many.
     */
    private val MAX_NUM_GROUPS = 10

    internal var mAdapter: ListAdapter? = null
    private var mRecyclerView: RecyclerView? = null
    private var mListEmptyView: View? = null
    private var mMenuItemAddButton: MenuItem? = null
    /**
     * bAddGroup and addGroupID form a pending request: while the flag is true, the next successful
     * data update opens the add-device screen for the group with that ID and then clears the flag.
     */
    var bAddGroup = false
    var addGroupID = ""
    internal lateinit var mTagDB: TagGroupsDatabaseHandler

    /**
     * checkEmptyList replaces this list rather than changing it in place, so the adapter only sees
     * a new list after setTyepList is called.
     */
    internal var mGroups: ArrayList<Group> = ArrayList()
    /**
     * Group type index from 0 to 5: switch, dimmer, hue, shutter, radiator, thermostat. It selects
     * both the GroupsCenter list and which controls each row shows.
     */
    var mType = 0

    internal var mShutterControlMask: RelativeLayout? = null
    var mPosition = 0
    val TAG: String = GroupListFragment::class.java.simpleName

    companion object {
        /**
         * Sets mType directly on the new instance, so the type must be set here, before the view
         * is created, for onCreateView to pick the right list.
         */
        fun newInstance(type: Int): GroupListFragment {
            val fragment = GroupListFragment()
            fragment.mType = type
            return fragment
        }
    }

    /**
     * Adapter over one type's group list. The type and the list are passed in at creation and
     * replaced together by setTyepList, after which notifyDataSetChanged must be called to redraw.
     */
    inner class ListAdapter(
        private var mGroupType: Int,
        private var mGroups: ArrayList<Group>
    ) : RecyclerView.Adapter<ListRowViewHolder>() {
        /**
         * Gives code that holds only the adapter access to the enclosing fragment.
         */
        val fragment: GroupListFragment get() = this@GroupListFragment

        fun setTyepList(type: Int, list: ArrayList<Group>) {
            mGroupType = type
            mGroups = list
        }

        /**
         * The row is inflated with the parent for its layout params but not attached, since
         * RecyclerView attaches it itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            return ListRowViewHolder(
                LayoutInflater.from(activity)
                    .inflate(R.layout.group_list_row, parent, false)
            )
        }

        /**
         * Binds a row in three steps: load the group's TagGroup state, hide every type-specific
         * view, then show and fill only the views for mGroupType.
         */
        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val group = mGroups[position]

            // getTagData may insert a new TagGroup row into the database the first time a group is
            // bound.
            val tagData = getTagData(group)

            holder.mNameTextView.text = group.mName
            // The reset is needed because holders are recycled: a row last bound for another type
            // would otherwise keep its old controls visible.
            holder.mSwitchOffButton.visibility = View.GONE
            holder.mSwitchOnButton.visibility = View.GONE
            holder.mDimmerOffButton.visibility = View.GONE
            holder.mDimmerOnButton.visibility = View.GONE
            holder.mDimmerOnColor.visibility = View.GONE
            holder.mDimmerLevelTextView.visibility = View.GONE
            holder.mShutterBlock.visibility = View.GONE
            holder.mRadiatorHeatTextView.visibility = View.GONE
            holder.mThermoModeImage.visibility = View.GONE

            when (mGroupType) {
                0 -> {
                    holder.mImageView.setImageResource(R.drawable.group_switch)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                }
                1 -> {
                    holder.mImageView.setImageResource(R.drawable.group_dimmer)
                    holder.mDimmerOffButton.visibility = View.VISIBLE
                    holder.mDimmerOnButton.visibility = View.VISIBLE
                    holder.mDimmerLevelTextView.visibility = View.VISIBLE
                    // The stored dimmer level is in tenths; for example "7" shows as 70%.
                    holder.mDimmerLevelTextView.text = ((Integer.parseInt(tagData.dimmer) * 10).toString()) + "%"
                }
                2 -> {
                    holder.mImageView.setImageResource(R.drawable.group_hue)
                    holder.mDimmerOffButton.visibility = View.VISIBLE
                    holder.mDimmerOnButton.visibility = View.VISIBLE
                    holder.mDimmerOnColor.visibility = View.VISIBLE

                    // The colour swatch's background must be a GradientDrawable for this cast and
                    // setColor to work.
                    var drawable: GradientDrawable = holder.mDimmerOnColor.background as GradientDrawable

                    // Colour mode: a non-empty hue_color with hue_hue other than "ctemp" is either
                    // 0, shown as the default orange, or a packed colour int used as it is.
                    if (tagData.hue_color.isNotEmpty() && tagData.hue_hue != "ctemp") {
                        if (Integer.parseInt(tagData.hue_color) == 0) {
                            drawable.setColor(Color.parseColor("#FFA757"))
                        } else {
                            drawable.setColor(Integer.parseInt(tagData.hue_color))
                        }
                    } else {
                        // Colour-temperature mode, or no stored colour: an empty or zero hue_color
                        // still falls back to orange; otherwise hue_sat is read as a temperature
                        // in mireds.
                        if (tagData.hue_color.isEmpty() || Integer.parseInt(tagData.hue_color) == 0) {
                            //Color orange
                            drawable.setColor(Color.parseColor("#FFA757"))
                        } else {
                            val ctemp = tagData.hue_sat.toInt()
                            // Kelvin is one million divided by the mired value; for example, 250
                            // mireds gives 1,000,000 / 250 = 4000 K, which UIHelper.temptoRGB
                            // turns into RGB components.
                            val temparature = Math.pow(10.0, 6.0) / ctemp
                            val kelvinTemp = Math.round(temparature).toDouble()
                            val rgbVal = UIHelper.temptoRGB(kelvinTemp)

                            val hsv = FloatArray(3)
                            // Converting the RGB through HSV and back gives a packed colour int
                            // with full alpha for setColor.
                            Color.RGBToHSV(rgbVal[0].toInt(), rgbVal[1].toInt(), rgbVal[2].toInt(), hsv)
                            val color = Color.HSVToColor(hsv)
                            drawable.setColor(color)
                        }
                    }

                    holder.mDimmerLevelTextView.visibility = View.VISIBLE
                    // Brightness is also stored in tenths, so "5" shows as 50%.
                    holder.mDimmerLevelTextView.text = ((Integer.parseInt(tagData.hue_bright) * 10).toString()) + "%"
                }
                3 -> {
                    holder.mImageView.setImageResource(R.drawable.group_shutter)
                    holder.mShutterBlock.visibility = View.VISIBLE
                    // Shutter position is in tenths, so "3" shows as 30%. Only the level text is
                    // set here; the block's buttons stay as laid out.
                    holder.mShutterLevelTextView.text = ((Integer.parseInt(tagData.shutter) * 10).toString()) + "%"
                }
                4 -> {
                    holder.mImageView.setImageResource(R.drawable.group_radiator)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                    holder.mRadiatorHeatTextView.visibility = View.VISIBLE
                    // In Celsius the value is raw / 2 + 5, so a stored 30 shows 20.0 with the
                    // degree suffix. In Fahrenheit mode the raw value and the radiator lower bound
                    // go to UIHelper.getDegreeWithFahrenheit instead.
                    holder.mRadiatorHeatTextView.text =
                        if (GlobalInfo.sTempertureFormat == "F") {
                            UIHelper.getDegreeWithFahrenheit(
                                tagData.radiator,
                                resources,
                                EditActionFragment.RADIATOR_LOWER_BOUND_F
                            )
                        } else {
                            (tagData.radiator.toFloat() / 2 + 5).toString() + resources.getString(R.string.v2_degree_c)
                        }
                }
                5 -> {
                    holder.mImageView.setImageResource(R.drawable.group_thermostat)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                    holder.mThermoModeImage.visibility = View.VISIBLE
                    // Modes "0" to "3" map to the auto, cool, heat and away icons; any other value
                    // sets no image on the view just made visible.
                    when (tagData.thermostat_mode) {
                        "0" ->
                            holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_auto))
                        "1" ->
                            holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_cool))
                        "2" ->
                            holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_heat))
                        "3" ->
                            holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_away))
                    }
                }
            }

            // Listeners are recreated on every bind, so each closure holds the group now at this
            // position rather than one from a recycled row.
            holder.mRoot.setOnLongClickListener(GroupListFragmentListAdapterOnBindViewHolderClosure(this, group))
            holder.mRoot.setOnClickListener(GroupListFragmentListAdapterOnBindViewHolderClosure2(this, group))
            holder.mSwitchOffButton.setOnClickListener(GroupListFragmentListAdapterOnBindViewHolderClosure3(this, group))
            holder.mSwitchOnButton.setOnClickListener(GroupListFragmentListAdapterOnBindViewHolderClosure4(this, group))

            holder.mDimmerOffButton.setOnClickListener(GroupListFragmentListAdapterOnBindViewHolderClosure5(this, group))
            holder.mDimmerOnButton.setOnClickListener(GroupListFragmentListAdapterOnBindViewHolderClosure6(this, group))

            // The shutter buttons inside the row are made non-clickable so they do not take taps
            // themselves; the shutter block carries the click listener, and its closure also gets
            // the position.
            holder.mUpButton.setClickable(false)
            holder.mDownButton.setClickable(false)
            holder.mShutterButton.setClickable(false)
            holder.mStopButton.setClickable(false)

            holder.mShutterBlock.setOnClickListener(GroupListFragmentListAdapterOnBindViewHolderClosure7(this, position, group))
        }

        override fun getItemCount(): Int {
            return mGroups.size
        }

        /**
         * Offers rename and delete as a two-item list; the closure gets the adapter and the group
         * and handles the chosen item.
         */
        fun showRenameOrDeleteDialog(group: Group) {
            val builder = android.support.v7.app.AlertDialog.Builder(context)

            val items = arrayOf(
                UIHelper.getResString(R.string.v2_ha_group_rename),
                UIHelper.getResString(R.string.v2_delete)
            )
            builder.setItems(items, GroupListFragmentListAdapterShowRenameOrDeleteDialogClosure(this, group))

            val dialog = builder.create()

            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            // As with every dialog in this class, a reference is kept in mDialogs before it is
            // shown.
            mDialogs.add(dialog)
            dialog.show()
        }

        /**
         * Asks for confirmation. Only the OK button has a handler, so cancelling or touching
         * outside just dismisses the dialog.
         */
        fun showDeleteGroupDialog(group: Group) {
            val builder = android.support.v7.app.AlertDialog.Builder(context)

            builder.setMessage(R.string.v2_mg_confirm_delete)
            builder.setPositiveButton(R.string.v2_ok, GroupListFragmentListAdapterShowDeleteGroupDialogClosure(this, group))

            val dialog = builder.create()

            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            mDialogs.add(dialog)
            dialog.show()
        }
    }

    /**
     * Wires the shared shutter control panel in the fragment layout. The mask view gets its own
     * listener, and the up, stop and down buttons each get a closure holding this fragment. The
     * level button is made non-clickable, and the layout around it gets the click listener
     * instead. The safe calls skip any of these views that are absent, but btn_shutter_level is
     * looked up without one.
     */
    private fun initShutterControlMask(v : View) {
        mShutterControlMask = v.findViewById(R.id.shutter_control_mask)
        mShutterControlMask?.setOnClickListener(GroupListFragmentInitShutterControlMaskClosure)

        var shutterUpBtn: Button? = v.findViewById(R.id.btn_shutter_up)
        shutterUpBtn?.setOnClickListener(GroupListFragmentInitShutterControlMaskClosure2(this))
        var shutterStopBtn: Button? = v.findViewById(R.id.btn_shutter_stop)
        shutterStopBtn?.setOnClickListener(GroupListFragmentInitShutterControlMaskClosure3(this))
        var shutterDownBtn: Button? = v.findViewById(R.id.btn_shutter_down)
        shutterDownBtn?.setOnClickListener(GroupListFragmentInitShutterControlMaskClosure4(this))
        v.findViewById<Button>(R.id.btn_shutter_level).setClickable(false)
        var shutterLevelBtn: ViewGroup? = v.findViewById(R.id.layout_shutter_level)
        shutterLevelBtn?.setOnClickListener(GroupListFragmentInitShutterControlMaskClosure5(this))
    }
    /**
     * Looks up the stored state for a group, keyed by the current panel MAC, user ID and group ID.
     * When none exists, a TagGroup is built from just those three keys, written to the database
     * and returned, so the result is never null.
     */
    fun getTagData(group: Group): TagGroup {

        val panelMac = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        var tagData = mTagDB.getTag(panelMac, userID, group.mId)
        if (tagData == null) {
            tagData = TagGroup(panelMac, userID, group.mId)
            mTagDB.addTag(tagData)
        }
        return tagData
    }

    /**
     * Holds every view a row may show across all six types, each looked up once when the holder is
     * created; binding decides which are visible.
     */
    inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {

        var mNameTextView: TextView = mRoot.findViewById(R.id.group_name_text_view)
        var mImageView: ImageView = mRoot.findViewById(R.id.group_icon_image_view)

        var mSwitchOffButton: Button = mRoot.findViewById(R.id.switch_off)
        var mSwitchOnButton: Button = mRoot.findViewById(R.id.switch_on)

        var mDimmerOffButton: Button = mRoot.findViewById(R.id.dimmer_off)
        var mDimmerOnButton: ImageView = mRoot.findViewById(R.id.dimmer_on)
        var mDimmerOnColor: ImageView = mRoot.findViewById(R.id.dimmer_on_color)

        var mDownButton: Button = mRoot.findViewById(R.id.btn_shutter_down)
        var mStopButton: Button = mRoot.findViewById(R.id.btn_shutter_stop)
        var mUpButton: Button = mRoot.findViewById(R.id.btn_shutter_up)

        var mDimmerLevelTextView: TextView = mRoot.findViewById(R.id.dimmer_level)
        var mRadiatorHeatTextView: TextView = mRoot.findViewById(R.id.radiator_heat)
        var mThermoModeImage: ImageView = mRoot.findViewById(R.id.thermo_mode_image)

        var mShutterButton: Button = mRoot.findViewById(R.id.btn_shutter_cur)
        var mShutterBlock: View = mRoot.findViewById(R.id.btn_shutter_block)
        var mShutterLevelTextView: TextView = mRoot.findViewById(R.id.shutter_level)
    }

    /**
     * Setup order matters: mTagDB exists before the adapter can bind rows, the type's list is
     * chosen before ListAdapter is built, and both views used by checkEmptyList are found before
     * it runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_group_list, container, false)

        setHasOptionsMenu(true)

        mTagDB = TagGroupsDatabaseHandler(context)

        mListEmptyView = v.findViewById(R.id.list_empty)

        initShutterControlMask(v)

        // Same type-to-list mapping as checkEmptyList; an mType outside 0 to 5 leaves mGroups as
        // the empty list it started with.
        when (mType) {
            0 -> {
                mGroups = GroupsCenter.getInstace().getSwitchList()
            }
            1 -> {
                mGroups = GroupsCenter.getInstace().getDimmerList()
            }
            2 -> {
                mGroups = GroupsCenter.getInstace().getHueList()
            }
            3 -> {
                mGroups = GroupsCenter.getInstace().getShutterList()
            }
            4 -> {
                mGroups = GroupsCenter.getInstace().getRadiatorList()
            }
            5 -> {
                mGroups = GroupsCenter.getInstace().getThermostaList()
            }
        }
        mAdapter = ListAdapter(mType, mGroups)

        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)

        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // On success, checkEmptyList runs first because it also reloads mGroups from GroupsCenter;
        // the adapter then gets that fresh list and redraws. Control-only updates and failures are
        // ignored.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter!!.setTyepList(mType, mGroups)
                mAdapter!!.notifyDataSetChanged()
                // The flag is cleared even when no group with addGroupID is found, so a pending
                // add is tried only once.
                if (bAddGroup) {
                    val group = GroupsCenter.getInstace().getGroupByID(addGroupID)
                    if (group != null) {
                        startNewActivity(
                            false, GroupAddDeviceActivity.newIntent(
                                context, group
                            )
                        )
                    }
                    bAddGroup = false
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }

        startPollingGroupsCenterPeriodically(null)

        // Sets the list or empty-view visibility right away, before any update arrives.
        checkEmptyList()

        return v
    }

    /**
     * Reuses the right-drawer menu: the add item gets the group icon and is shown, and the
     * open-drawer item is hidden. The menu must contain open_drawer, since that lookup is asserted
     * non-null.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_right_drawer_open_button, menu)

        mMenuItemAddButton = menu!!.findItem(R.id.add_button)
        if (mMenuItemAddButton != null) {
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            mMenuItemAddButton!!.setVisible(true)
        }
        val menuDrawButton = menu.findItem(R.id.open_drawer)
        menuDrawButton!!.isVisible = false
    }

    /**
     * The add button starts the create flow, which first enforces the per-type group limit.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_button -> {
                showEnterGroupNameDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Each resume asks GroupsCenter for fresh data, passing this fragment and the listener set
        // in onCreateView; the null check skips the request if that listener was never assigned.
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(
                null,
                this as CommandFragment,
                mGroupsCenterListener!!, true
            )
        }
    }

    override fun onPause() {
        super.onPause()
    }

    // Convert from 0~1535 bucket to 0~254 bucket
    private fun mapProgressToHueValue(progress: Int): Int {
        val color1535 = 1535
        val color255 = 254

        // Integer scaling: a progress of 768 gives 254 * 768 / 1535 = 127, and the clamp caps
        // larger inputs at 254.
        var hue = color255 * progress / color1535

        if (hue > color255) hue = color255
        return hue
    }

    private fun checkMaxGroupNumber() : Boolean {
        // Counts the group about to be added: with 9 existing groups the new one is allowed, with
        // 10 the limit message is shown and false is returned.
        if (mGroups.size+1 > MAX_NUM_GROUPS) {
            val builder = android.support.v7.app.AlertDialog.Builder(context)

            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_max_limit_reached)

            val alert = builder.create()

            mDialogs.add(alert)
            alert.show()
            alert.setCancelable(true)
            alert.setCanceledOnTouchOutside(true)
            return false
        }
        return true
    }

    /**
     * Compares names without regard to letter case, and only against the current type's list. With
     * mGroup null, as when creating, any match fails. When renaming, a match with mGroup itself is
     * allowed, so keeping the same name or changing only its case passes. On failure an error
     * dialog is shown before returning false.
     */
    fun checkNameUnique(groupName: String?, mGroup: Group?): Boolean {
        var bNameUnique = true
        for (group in mGroups) {
            if (groupName.equals(group.mName, ignoreCase = true)) {
                if (mGroup == null) {
                    bNameUnique = false
                    break
                } else {
                    if (group != mGroup) {
                        bNameUnique = false
                        break
                    }
                }
            }
        }

        if (!bNameUnique) {
            //Enter duplicated group name
            val builder = android.support.v7.app.AlertDialog.Builder(context)

            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_name_exists_try_another)

            val alert = builder.create()

            mDialogs.add(alert)
            alert.show()
            alert.setCancelable(true)
            alert.setCanceledOnTouchOutside(true)
            return false
        }
        return true
    }

    fun showEnterGroupNameDialog() {
        // When the limit is reached nothing opens here, since checkMaxGroupNumber has already
        // shown its own message.
        if(checkMaxGroupNumber()) {
            val builder = android.support.v7.app.AlertDialog.Builder(context)
            // Inflated without a parent because the dialog supplies the container, hence the lint
            // suppression.
            @SuppressLint("InflateParams") val alertContentView = getLayoutInflater(null).inflate(R.layout.dialog_create_group, null)

            val roomNameEditText = alertContentView.findViewById<EditText>(R.id.group_name_edit_text)
            // The OK closure gets the EditText itself, not its text, so it reads whatever the user
            // typed by the time OK is pressed.
            builder.setPositiveButton(R.string.v2_ok, GroupListFragmentShowEnterGroupNameDialogClosure(this, roomNameEditText))
            builder.setView(alertContentView)

            val dialog = builder.create()

            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            mDialogs.add(dialog)
            dialog.show()
        }
    }

    /**
     * Reuses the create-group layout, filled in with the current name and retitled for renaming;
     * the OK closure gets the field and the group being renamed.
     */
    fun showRenameGroupNameDialog(group: Group) {
        val builder = android.support.v7.app.AlertDialog.Builder(context)
        @SuppressLint("InflateParams") val alertContentView = getLayoutInflater(null).inflate(R.layout.dialog_create_group, null)

        val roomNameEditText = alertContentView.findViewById<EditText>(R.id.group_name_edit_text)
        roomNameEditText.setText(group.mName)
        alertContentView.findViewById<TextView>(R.id.title).setText(R.string.v2_ha_group_rename)

        builder.setPositiveButton(R.string.v2_ok, GroupListFragmentShowRenameGroupNameDialogClosure(this, roomNameEditText, group))
        builder.setView(alertContentView)

        val dialog = builder.create()

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Besides switching visibility, this reassigns mGroups from GroupsCenter for the current type;
     * the update listener relies on that before handing the list to the adapter. It needs
     * mRecyclerView and mListEmptyView, which are set in onCreateView.
     */
    private fun checkEmptyList() {
        when (mType) {
            0 -> {
                mGroups = GroupsCenter.getInstace().getSwitchList()
            }
            1 -> {
                mGroups = GroupsCenter.getInstace().getDimmerList()
            }
            2 -> {
                mGroups = GroupsCenter.getInstace().getHueList()
            }
            3 -> {
                mGroups = GroupsCenter.getInstace().getShutterList()
            }
            4 -> {
                mGroups = GroupsCenter.getInstace().getRadiatorList()
            }
            5 -> {
                mGroups = GroupsCenter.getInstace().getThermostaList()
            }
        }

        if (mGroups.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }
}
