/*
 * Shows favorite devices and favorite scenes together in one RecyclerView list. Each row is handed
 * to either a device delegate or a scene delegate, chosen by its favorite's mType string.
 * getItemViewType and onBindViewHolder use the same test: "device" picks the device delegate, and
 * any other value picks the scene delegate. This keeps each created holder matched to the cast
 * made when binding. Binding uses the favorite's mID to look up the current object in the
 * DevicesCenter or ScenesCenter singleton.
 */
package com.garlenex.fourSecure.favoritesTab

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.DeviceListAdapterDelegate
import com.garlenex.fourSecure.haTab.device.DeviceListRowViewHolder
import com.garlenex.fourSecure.haTab.scene.SceneListAdapterDelegate
import com.garlenex.fourSecure.haTab.scene.SceneListRowViewHolder
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ScenesCenter

class DeviceSceneMixedListAdapter(private val mObjects: ArrayList<FavoritesCenter.FavoriteItemType>, commandFragment: PollingCommandFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once in init and used for every row whose type is not "device".
     */
    private val mSceneItemDelegate: SceneListAdapterDelegate
    private val mDeviceItemDelegate: DeviceListAdapterDelegate

    private val DATA_TYPE_DEVICE = 0
    private val DATA_TYPE_SCENE = 1

    init {
        // The scene delegate gets the fragment cast to CommandFragment, the device delegate gets
        // it as passed, and both get this adapter.
        mSceneItemDelegate = SceneListAdapterDelegate(commandFragment as CommandFragment, this)
        mDeviceItemDelegate = DeviceListAdapterDelegate(commandFragment, this)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == DATA_TYPE_DEVICE)
            // The viewType comes from getItemViewType, so DATA_TYPE_DEVICE here always pairs with
            // a favorite whose mType is "device".
            mDeviceItemDelegate.onCreateViewHolder(parent) as RecyclerView.ViewHolder
        else
            mSceneItemDelegate.onCreateViewHolder(parent) as RecyclerView.ViewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val favorite = mObjects[position]

        if (favorite.mType == "device") {
            // If no device has this mID, the let block is skipped and the holder is not bound for
            // this position.
            val device = DevicesCenter.getInstace().getDeviceBySID(favorite.mID)
            device?.let { mDeviceItemDelegate.onBindViewHolder(holder as DeviceListRowViewHolder, it) }
        }
        else {
            // Scene favorites are looked up by scene number, using the same mID field that device
            // favorites use for their SID.
            val scene = ScenesCenter.getInstace().getSceneBySceneNo(favorite.mID)
            scene?.let { mSceneItemDelegate.onBindViewHolder(holder as SceneListRowViewHolder, it) }
        }
    }

    override fun getItemCount(): Int {
        return mObjects.size
    }

    override fun getItemViewType(position: Int): Int {

        val favoriteItem = mObjects[position]
        // The string must be exactly "device", so a value like "Device" falls through to
        // DATA_TYPE_SCENE.
        return if (favoriteItem.mType == "device")
            DATA_TYPE_DEVICE
        else
            DATA_TYPE_SCENE
    }
}
