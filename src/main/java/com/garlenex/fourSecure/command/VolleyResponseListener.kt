package com.garlenex.fourSecure.command

import com.android.volley.Response
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * passes a JSON response to the listener-specific handler
 * while the referenced fragment is still added
 */
abstract class VolleyResponseListener(outerclass: CommandFragment?, private val mShowProgressDialog: Boolean = false) : Response.Listener<JSONObject> {
    /**
     * A weak reference keeps a pending request from holding a destroyed fragment in memory.
     */
    private val mOuterClassRef = WeakReference(outerclass)

    override fun onResponse(jsonObject: JSONObject) {
        // The response is dropped if the fragment is gone or detached.
        mOuterClassRef.get()?.let {
            if (it.isAdded) {
                // if these command is showing progress dialog
                if( mShowProgressDialog ) {
                    // The count is decremented before the handler runs, so the dialog is cleared
                    // when the last pending command answers.
                    it.mDialogCount--
                    if( it.mDialogCount <= 0 ) {
                        it.clearCommandSentDialog()
                    }
                }
                onResponseExecute(jsonObject, it)
            }
        }
    }

    abstract fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment)

}
