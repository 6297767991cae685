/*
 * Success listener for updating the current scene. When the server check passes, it refetches the
 * scene by the fragment's current mScene.mNo so the view reloads from the server. If mScene is
 * null at that moment, doGetScene receives null.
 */
package com.garlenex.fourSecure.haTab.scene

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class SceneDetailFragmentDoUpdateCurrentSceneClosure(private val sceneDetailFragment: SceneDetailFragment, private val showProgressDialog: Boolean, commandFragment: CommandFragment,
                                         showErrorToast: Boolean) : VolleyResponseListener(commandFragment, showErrorToast) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject))
            sceneDetailFragment.doGetScene(sceneDetailFragment.mScene?.mNo)
    }
}
