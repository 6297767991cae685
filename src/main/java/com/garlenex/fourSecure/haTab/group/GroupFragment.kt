/*
 * Shows a fixed menu of device-group categories as a vertical list, and opens a list screen for a
 * category when its row is tapped. onCreateView builds the RecyclerView with an inner adapter
 * whose rows are hard-coded by position, and it sets the inherited data-center listener. onResume
 * then hands that listener to GroupsCenter to request a data update each time the fragment comes
 * back. The row position also serves as the category type passed to GroupListActivity, which maps
 * the same numbers 0 to 5 to toolbar titles.
 */
package com.garlenex.fourSecure.haTab.group

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.GroupsCenter

class GroupFragment : PollingCommandFragment() {
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: ListAdapter? = null
    private var mMenuItemAddButton: MenuItem? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_group, container, false)
        // Needed so that onCreateOptionsMenu is called, which finds the add button and hides it.
        setHasOptionsMenu(true)

        mAdapter = ListAdapter()

        mRecyclerView = v.findViewById(R.id.recycler_view)
        mRecyclerView!!.setLayoutManager(LinearLayoutManager(getActivity()))
        mRecyclerView!!.setAdapter(mAdapter)


        // Assigned here so that onResume, which runs after view creation, finds a non-null
        // listener to pass to GroupsCenter.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // menu is assumed non-null. findItem returns null when the inflated menu has no
        // add_button, hence the check below.
        mMenuItemAddButton = menu!!.findItem(R.id.add_button)
        if (mMenuItemAddButton != null) {
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            // The add button gets the group icon but stays hidden on this screen.
            mMenuItemAddButton!!.setVisible(false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (mGroupsCenterListener != null) {
            // Runs on every resume, so the groups data is requested again whenever the user
            // returns here. The listener set in onCreateView receives the outcome.
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Rows are chosen by position alone, not by GroupsCenter data: each index from 0 to 5 picks
     * one category's label and icon.
     */
    private inner class ListAdapter : RecyclerView.Adapter<ListRowViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val view = LayoutInflater.from(getActivity()).inflate(R.layout.group_item, parent, false)
            return ListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            when (position) {
                0 -> {
                    holder.mNameTextView.text = getString(R.string.v2_filter_switch)
                    holder.mImageView.setImageResource(R.drawable.group_switch)
                }
                1 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_dimmer)
                    holder.mImageView.setImageResource(R.drawable.group_dimmer)
                }
                2 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_hue)
                    holder.mImageView.setImageResource(R.drawable.group_hue)
                    // Only the hue row makes the extra color image view visible.
                    holder.mImageColor.visibility = View.VISIBLE
                }
                3 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_shutter)
                    holder.mImageView.setImageResource(R.drawable.group_shutter)
                }
                4 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_radiator)
                    holder.mImageView.setImageResource(R.drawable.group_radiator)
                }
                5 -> {
                    holder.mNameTextView.text = getString(R.string.v2_de_type_thermostat)
                    holder.mImageView.setImageResource(R.drawable.group_thermostat)
                }
            }

            // The bound position is passed as the group type. For example, tapping row 3 opens
            // GroupListActivity with type 3, and that screen shows the shutter title.
            holder.mRoot.setOnClickListener {
                startNewActivity(false,
                        GroupListActivity.newIntent(context, position))
            }
        }

        private fun updateToolbarTitle(titleResID: Int) {
            val activity = getActivity() as AppCompatActivity
            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setTitle(titleResID)
            }
        }

        override fun getItemCount(): Int {
            // With the flavor option off the count is 4, so positions 4 and 5 (radiator and
            // thermostat) are never bound. With it on, all 6 rows appear.
            val showRadiatorAndThermostat = FlavorFactory.getFlavorInstance().showRadiatorAndThermostat()
            return if (showRadiatorAndThermostat) 6 else 4
        }
    }


    /**
     * Looks up the three child views once per inflated row, so that binding a row does not repeat
     * findViewById.
     */
    private inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView
        var mImageView: ImageView
        var mImageColor: ImageView

        init {
            mNameTextView = mRoot.findViewById(R.id.group_name_text_view)
            mImageView = mRoot.findViewById(R.id.group_icon_image_view)
            mImageColor = mRoot.findViewById(R.id.group_icon_color_view)
        }
    }

    companion object {

        fun newInstance(): GroupFragment {
            return GroupFragment()
        }
    }
}
