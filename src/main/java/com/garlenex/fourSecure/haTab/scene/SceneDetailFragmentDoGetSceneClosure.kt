/*
 * Handles the server's reply to a request for one scene's details. If the shared server-error
 * check passes, it builds a Scene from six string fields of the "data" object, stores it on the
 * detail fragment and switches that fragment to view mode. JSON errors are only logged, so the
 * fragment keeps its previous state.
 */
package com.garlenex.fourSecure.haTab.scene

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Scene

import org.json.JSONException
import org.json.JSONObject

class SceneDetailFragmentDoGetSceneClosure(private val sceneDetailFragment: SceneDetailFragment, private val showProgressDialog: Boolean,
                               commandFragment: CommandFragment, showErrorToast: Boolean) : VolleyResponseListener(commandFragment, showErrorToast) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            try {
                // org.json's getJSONObject throws JSONException when "data" is missing or not an
                // object, so that case ends in the catch below.
                val jsonData = responseJsonObject.getJSONObject("data")

                if (jsonData != null) {
                    sceneDetailFragment.mScene = Scene(
                            jsonData.getString("id"),
                            jsonData.getString("name"),
                            jsonData.getString("no"),
                            jsonData.getString("scene_type"),
                            jsonData.getString("action"),
                            jsonData.getString("cond"))
                    // If the fragment has no arguments bundle, the safe call skips this step and
                    // the scene is kept only in mScene.
                    sceneDetailFragment.arguments?.putSerializable("scene", sceneDetailFragment.mScene)
                    sceneDetailFragment.showViewModeUI()
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }
    }
}
