/*
 * Shows the scene list in a RecyclerView backed directly by ScenesCenter's scene list, with an add
 * menu item and a long-press delete flow. onCreateView wires three data-center listeners and
 * onResume triggers the requests. A successful device update requests a scene update, and a
 * successful scene update re-evaluates the empty view and add button before redrawing, so scenes
 * always refresh after devices. Deleting passes through a choice dialog, a confirmation dialog and
 * a REST command whose success requests another scene update. The add item and long-press delete
 * are only set up when GlobalInfo.sXML_Version is not 2.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class SceneFragment : PollingCommandFragment() {

    /**
     * Holds a reference to ScenesCenter.instace.scenes rather than a copy, so notifyDataSetChanged
     * shows whatever that list contains after an update.
     */
    private lateinit var mAdapter: ListAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mListEmptyView: View
    /**
     * Nullable because it is assigned only in onCreateOptionsMenu when sXML_Version is not 2;
     * checkEmptyList leaves it alone while it is null.
     */
    private var mMenuItemAddButton: MenuItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, onCreateOptionsMenu is not called and the add item is never found.
        this.setHasOptionsMenu(true)

        val view = inflater.inflate(R.layout.fragment_scene, container, false)
        mListEmptyView = view.findViewById(R.id.list_empty)

        mAdapter = ListAdapter(ScenesCenter.instace.scenes, this)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        // The empty-state check runs before the redraw so visibility and the add item match the
        // newly loaded scenes.
        mScenesCenterListener = object: DataCenter.OnDataCenterUpdatedListener
        {
            override fun onDataUpdatedSuccessful()
            {
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }

        // This listener starts the scene request only after devices have loaded, because
        // checkEmptyList decides what to show from the device count.
        mDevicesCenterListener = object: DataCenter.OnDataCenterUpdatedListener
        {
            override fun onDataUpdatedSuccessful()
            {
                if (mScenesCenterListener != null)
                    ScenesCenter.instace.requestDataUpdate(null, this@SceneFragment, mScenesCenterListener!!, true)
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }

        // All callbacks are empty, so group results cause no change in this fragment.
        mGroupsCenterListener = object: DataCenter.OnDataCenterUpdatedListener
        {
            override fun onDataUpdatedSuccessful() {}

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }

        startPollingScenesCenterPeriodically(null)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?)
    {
        super.onCreateOptionsMenu(menu, inflater)

        // The add item starts hidden; checkEmptyList makes it visible once devices exist and the
        // scene list is not full.
        if (GlobalInfo.sXML_Version != 2)
        {
            mMenuItemAddButton = menu!!.findItem(R.id.add_button)
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            mMenuItemAddButton!!.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result: Boolean

        // The item counts as handled even when the limit dialog blocks the new activity, so the
        // superclass never sees it.
        if (item.itemId == R.id.add_button)
        {
            if (checkMaxSceneNumber())
                startNewActivity(false, SceneDetailActivity.newIntent(context, null))
            result = true
        }
        else
            result = super.onOptionsItemSelected(item)

        return result
    }

    override fun onResume() {
        super.onResume()

        // Starts the chain of requests: devices first, then scenes through mDevicesCenterListener.
        if (mDevicesCenterListener != null)
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)

        // Group data is requested only when the flavor asks for it.
        if (FlavorFactory.flavorInstance.doGetTagGroupData() && mGroupsCenterListener != null)
            GroupsCenter.instace.requestDataUpdate(null, this, mGroupsCenterListener!!, true)
    }

    /**
     * Chooses one of three states. If there are no devices, the list is hidden and the empty view
     * shows the no-device text. If there are devices but no scenes, the empty view is shown
     * without its text being changed here. If scenes exist, the list is shown.
     */
    private fun checkEmptyList()
    {
        if (DevicesCenter.getInstace().devices.size == 0)
        {
            if (mMenuItemAddButton != null)
                mMenuItemAddButton!!.isVisible = false

            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
            (mListEmptyView as TextView).setText(R.string.v2_mg_no_device_found)
        }
        else
        {
            if (mMenuItemAddButton != null)
                // For example, once isListFull is true the item hides, so the only path to a new
                // scene is closed until a scene is deleted.
                mMenuItemAddButton!!.isVisible = !ScenesCenter.instace.isListFull

            if (ScenesCenter.instace.scenes.size > 0)
            {
                mRecyclerView.visibility = View.VISIBLE
                mListEmptyView.visibility = View.GONE
            }
            else
            {
                mRecyclerView.visibility = View.GONE
                mListEmptyView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * First dialog: a single Delete choice; picking it opens the confirmation dialog for this
     * scene's mNo.
     */
    private fun showDeleteDialog(scene: Scene)
    {
        val builder = AlertDialog.Builder(context)
        val choices = arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_delete))
        builder.setItems(choices, object : DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                showDeleteSceneDialog(scene.mNo)
            }
        })

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * sceneIndex is the scene's mNo, sent to the server under the key "sn".
     */
    private fun showDeleteSceneDialog(sceneIndex: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_ok, object : DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                val jObj = JSONObject()
                try {
                    jObj.put("sn", sceneIndex)
                } catch (e: JSONException) {
                    // A failed put is only logged, and the delete command is still sent with
                    // whatever the object holds.
                    Helper.logExecptionStackTrace(e)
                }

                val showProgressDialog = true
                sendRESTCommand(HomePortalCommands.HA_SCENE_DELETE, GlobalInfo.sToken, jObj,
                    object: VolleyResponseListener(this@SceneFragment, showProgressDialog) {
                        override fun onResponseExecute(
                            responseJsonObject: JSONObject,
                            referencedFragment: CommandFragment
                        ) {
                            // The list is refreshed only when the response check returns true;
                            // otherwise the displayed scenes stay as they were.
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                if (mScenesCenterListener != null)
                                    ScenesCenter.instace.requestDataUpdate(null, this@SceneFragment, mScenesCenterListener!!, true)
                            }
                        }
                    },
                    object: VolleyErrorListener(this@SceneFragment, showProgressDialog, HomePortalCommands.HA_SCENE_DELETE){
                        // No extra handling on error beyond what the VolleyErrorListener base
                        // does.
                        override fun onErrorExecute(
                            volleyError: VolleyError,
                            referencedFragment: CommandFragment) {
                        }
                    }, showProgressDialog, null)
            }
        })

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Returns false and shows a limit dialog when ScenesCenter reports the list full; returns true
     * otherwise.
     */
    private fun checkMaxSceneNumber(): Boolean {
        var result: Boolean

        if (ScenesCenter.instace.isListFull)
        {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_max_limit_reached)

            val dialog = builder.create()
            mDialogs.add(dialog)
            dialog.show()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            result = false
        }
        else
            result = true

        return result
    }

    /**
     * View creation and binding are handed to SceneListAdapterDelegate; this class adds only the
     * long-press delete and the item count.
     */
    private class ListAdapter(private val mScenes: ArrayList<Scene>, private val mFragment: SceneFragment) : RecyclerView.Adapter<SceneListRowViewHolder>() {
        private val mDelegate = SceneListAdapterDelegate(mFragment, this)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SceneListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: SceneListRowViewHolder, position: Int) {
            // Indexes the shared scene list; the scene captured here is the one the long-press
            // listener deletes.
            val scene = mScenes[position]
            mDelegate.onBindViewHolder(holder, scene)

            // When the version is 2, no long-click listener is attached in this method, so long
            // presses do not open the delete dialog.
            if (GlobalInfo.sXML_Version != 2)
            {
                holder.mRoot.setOnLongClickListener(object: View.OnLongClickListener{
                    override fun onLongClick(p0: View?): Boolean {
                        mFragment.showDeleteDialog(scene)
                        // Returning true consumes the long press, so no normal click follows it.
                        return true
                    }
                })
            }
        }

        override fun getItemCount(): Int {
            return mScenes.size
        }
    }

    companion object
    {
        // Takes no arguments; all state comes from the singleton centers once the view is created.
        fun newInstance(): SceneFragment {
            return SceneFragment()
        }
    }
}
