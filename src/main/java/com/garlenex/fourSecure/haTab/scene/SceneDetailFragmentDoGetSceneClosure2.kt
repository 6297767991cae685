/*
 * Error listener for the scene fetch. Its onErrorExecute body is empty, so a failed fetch gets no
 * handling in this class beyond what VolleyErrorListener itself does.
 */
package com.garlenex.fourSecure.haTab.scene

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class SceneDetailFragmentDoGetSceneClosure2(private val sceneDetailFragment: SceneDetailFragment, private val showProgressDialog: Boolean,
                            commandFragment: CommandFragment, showErrorToast: Boolean, tag: String) : VolleyErrorListener(commandFragment, showErrorToast, tag) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
