/*
 * Builds the automation entries each time the view is created and shows them as RecyclerView rows;
 * Group is left out under the flavor and app-type test below. A tap, or the startup open in
 * onResume, goes through openEntry. openEntry does nothing while an entry is already open;
 * otherwise it sets the flag, shows the host's add button only for Rooms, sets the toolbar title
 * and swaps in the entry's fragment. onResume hides the add button while no entry is open and
 * consumes the startup flag once, matching the saved startup index against each entry's page
 * index.
 */
package com.garlenex.fourSecure.haTab

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.garlenex.fourSecure.haTab.group.GroupFragment
import com.garlenex.fourSecure.haTab.room.RoomFragment
import com.garlenex.fourSecure.haTab.rule.RuleFragment
import com.garlenex.fourSecure.haTab.scene.SceneFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper

/**
 * Automation tab: the list of Scenes, Rooms, Groups, Devices and Rules.
 * Opening an entry puts its fragment over this page on the back stack; the host's back handling pops it,
 * clears [mIsVisitingInnerFragments] and restores the title.
 * With the startup flag, the entry chosen as startup page (AUTO_SCENE..AUTO_RULE) is opened directly.
 */
class HAFragment : CommandFragment() {

    // true while one of the entries is shown
    @JvmField
    var mIsVisitingInnerFragments: Boolean = false

    // The host's toolbar add button
    @JvmField
    var mRoomMenuItem: MenuItem? = null

    /**
     * Set by the host before the page shows; onResume consumes it once.
     */
    private var mFromStartup = false
    /**
     * Row order and positions follow the order in which entries are added.
     */
    private val mEntries = ArrayList<Entry>()

    private class Entry(val startupPage: StartupFragment.StartupPage, val titleResID: Int, val iconResID: Int)

    companion object {
        fun newInstance(): HAFragment {
            return HAFragment()
        }
    }

    fun setMIsVisitingInnerFragments(isVisiting: Boolean) {
        mIsVisitingInnerFragments = isVisiting
    }

    fun setMRoomMenuItem(menuItem: MenuItem?) {
        mRoomMenuItem = menuItem
    }

    fun setFromStartupFlag(fromStartup: Boolean) {
        mFromStartup = fromStartup
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_ha, container, false)

        // onCreateView runs again whenever the page's view is rebuilt, for example after an entry
        // is popped, so the list is rebuilt from scratch rather than growing.
        mEntries.clear()
        mEntries.add(Entry(StartupFragment.StartupPage.AUTO_SCENE, R.string.v2_hd_scene, R.drawable.scene_default))
        mEntries.add(Entry(StartupFragment.StartupPage.AUTO_ROOM, R.string.v2_hd_room, R.drawable.icon_room_no_pic))
        // && binds tighter than ||. Group is left out when the XML version is 2 and the flavor
        // hides tag groups, or when the app type is _GX. Version 2 with tag groups shown, on any
        // other app type, keeps it.
        if (!(GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup() || AppType.getCurrent() == AppType._GX)) {
            mEntries.add(Entry(StartupFragment.StartupPage.AUTO_GROUP, R.string.v2_hd_group, R.drawable.group_switch))
        }
        mEntries.add(Entry(StartupFragment.StartupPage.AUTO_DEVICE, R.string.v2_hd_automation_device, R.drawable.tab_device))
        mEntries.add(Entry(StartupFragment.StartupPage.AUTO_RULE, R.string.v2_hd_rule, R.drawable.tab_automation))

        val recyclerView = v.findViewById<RecyclerView>(R.id.ha_menu_list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = ListAdapter()

        return v
    }

    override fun onResume() {
        super.onResume()

        // Back on the list itself the add button is hidden; while an entry is open, its visibility
        // stays as openEntry set it.
        if (!mIsVisitingInnerFragments) {
            mRoomMenuItem?.isVisible = false
        }

        // Cleared first, so coming back to this page does not reopen the entry.
        if (mFromStartup) {
            mFromStartup = false
            val startupIndex = SharedPreferencesHelper(context).getStartupIndex(StartupFragment.StartupPage.AUTOMATION.index)
            // When no entry matches, for example the saved page is Group and Group was left out,
            // nothing opens.
            mEntries.firstOrNull { it.startupPage.index == startupIndex }?.let { openEntry(it) }
        }
    }

    private fun createEntryFragment(entry: Entry): Fragment {
        // AUTO_RULE and any other page fall through to RuleFragment.
        return when (entry.startupPage) {
            StartupFragment.StartupPage.AUTO_SCENE -> SceneFragment.newInstance()
            StartupFragment.StartupPage.AUTO_ROOM -> RoomFragment.newInstance()
            StartupFragment.StartupPage.AUTO_GROUP -> GroupFragment.newInstance()
            StartupFragment.StartupPage.AUTO_DEVICE -> HADeviceFragment.newInstance()
            else -> RuleFragment.newInstance()
        }
    }

    private fun openEntry(entry: Entry) {
        // Keeps a second tap, or a startup open, from stacking another entry over an open one.
        if (mIsVisitingInnerFragments) {
            return
        }
        mIsVisitingInnerFragments = true
        mRoomMenuItem?.isVisible = entry.startupPage == StartupFragment.StartupPage.AUTO_ROOM

        val activity = activity as AppCompatActivity
        activity.supportActionBar?.setTitle(entry.titleResID)

        // The entry replaces what fragmentContainer shows, and the back stack entry lets back
        // return to this list.
        requireFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, createEntryFragment(entry))
                .addToBackStack(null)
                .commit()
    }

    private inner class ListAdapter : RecyclerView.Adapter<ListRowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.group_item, parent, false)
            return ListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val entry = mEntries[position]
            holder.mNameTextView.setText(entry.titleResID)
            holder.mImageView.setImageResource(entry.iconResID)
            // The colour swatch of the shared row layout is not used here.
            holder.mImageColor.visibility = View.GONE
            holder.mRoot.setOnClickListener { openEntry(entry) }
        }

        override fun getItemCount(): Int {
            return mEntries.size
        }
    }

    private inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView = mRoot.findViewById(R.id.group_name_text_view)
        var mImageView: ImageView = mRoot.findViewById(R.id.group_icon_image_view)
        var mImageColor: ImageView = mRoot.findViewById(R.id.group_icon_color_view)
    }
}
