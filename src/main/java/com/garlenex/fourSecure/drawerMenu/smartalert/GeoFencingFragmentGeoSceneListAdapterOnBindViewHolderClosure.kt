/*
 * Click handler for one scene row in the geofence scene list: it keeps the fragment's enter or
 * exit scene list in step with the row's checkbox and posts the change to the server. Which list
 * is used depends on the fragment's mFragmentTag, matched against the two GeofenceSelectActivity
 * tags; any other tag changes nothing. A scene number is added only if absent and removed only if
 * present, so a post is sent only when the list actually changes.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.view.View

import com.garlenex.fourSecure.models.Scene

internal class GeoFencingFragmentGeoSceneListAdapterOnBindViewHolderClosure(
    private val adapter: GeoFencingFragment.GeoSceneListAdapter,
    private val holder: GeoFencingFragment.GeoSceneListAdapter.ViewHolder,
    private val sceneInfo: Scene
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (!adapter.fragment.isSettingReady()) {
            // While settings are not ready, the checkbox is flipped back, undoing the click's
            // toggle so nothing is changed or sent.
            holder.sceneCheckBox.isChecked = !holder.sceneCheckBox.isChecked
            return
        }

        // The checkbox state after the click decides between adding and removing the scene.
        if (holder.sceneCheckBox.isChecked) {
            when (adapter.fragment.mFragmentTag) {
                GeofenceSelectActivity.TAG_GEOFENCESELECT_ENTER -> {

                    // The contains check keeps duplicate scene numbers out of the list.
                    if (!adapter.fragment.mGeofenceSettingData.enterScenes.contains(sceneInfo.mNo)) {
                        adapter.fragment.mGeofenceSettingData.enterScenes.add(sceneInfo.mNo)

                        //send geofencing scene setting
                        adapter.fragment.doPostPanelGeofencingSetting(GeoFencingFragment.RequestType.SCENE)
                    }

                }
                GeofenceSelectActivity.TAG_GEOFENCESELECT_EXIT -> {
                    if (!adapter.fragment.mGeofenceSettingData.exitScenes.contains(sceneInfo.mNo)) {
                        adapter.fragment.mGeofenceSettingData.exitScenes.add(sceneInfo.mNo)

                        //send geofencing scene setting
                        adapter.fragment.doPostPanelGeofencingSetting(GeoFencingFragment.RequestType.SCENE)
                    }
                }
            }
        } else {
            when (adapter.fragment.mFragmentTag) {


                GeofenceSelectActivity.TAG_GEOFENCESELECT_ENTER -> {
                    if (adapter.fragment.mGeofenceSettingData.enterScenes.contains(sceneInfo.mNo)) {
                        adapter.fragment.mGeofenceSettingData.enterScenes.remove(sceneInfo.mNo)

                        //send geofencing scene setting
                        adapter.fragment.doPostPanelGeofencingSetting(GeoFencingFragment.RequestType.SCENE)
                    }
                }
                GeofenceSelectActivity.TAG_GEOFENCESELECT_EXIT -> {
                    if (adapter.fragment.mGeofenceSettingData.exitScenes.contains(sceneInfo.mNo)) {
                        adapter.fragment.mGeofenceSettingData.exitScenes.remove(sceneInfo.mNo)

                        //send geofencing scene setting
                        adapter.fragment.doPostPanelGeofencingSetting(GeoFencingFragment.RequestType.SCENE)
                    }
                }
            }
        }


    }
}
