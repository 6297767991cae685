/*
 * Shows the last registration screen and, when its button is pressed, either closes the activity
 * or offers to open a billing page. onCreateView picks the layout from the host activity's entry
 * mode and keeps the username and password from the fragment arguments. If billing applies, a
 * dialog posts those credentials with sendRESTCommand and opens the URL the server returns before
 * finishing. Otherwise the activity finishes at once.
 */
package com.garlenex.fourSecure.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils

import org.json.JSONException
import org.json.JSONObject

class RegisterUserFragmentFinished : CommandFragment() {

    /**
     * Set in onCreateView and read later in the dialog's OK handler, so that handler relies on
     * onCreateView having run first.
     */
    private lateinit var mUsername: String
    private lateinit var mPassword: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The host must be a RegisterUserActivity, or the cast throws. PANEL_SELECTION gets the
        // panel layout, and every other entry gets the user layout.
        val layout = when ((this.activity as RegisterUserActivity).mEntry) {
            RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION -> R.layout.fragment_new_panel_finished
            else -> R.layout.fragment_new_user_finished
        }

        val v = inflater.inflate(layout,
            container, false)


        val okButton = v.findViewById<Button>(R.id.next_button)

        // Both arguments are required; a missing key yields null and the !! throws.
        mUsername = arguments!!.getString("username")!!
        mPassword = arguments!!.getString("password")!!
        okButton.setOnClickListener {
            // Billing needs both conditions. For example, if the flavor enables plan levels but
            // the URL constant is blank, the button just finishes the activity.
            val isEnableBillingSystem = FlavorFactory.getFlavorInstance().isEnableServicePlanLevel &&
                Constants.URL_BILLING_PAGE.isNotBlank()
            when(isEnableBillingSystem) {
                true ->  showBillingDialog()
                else -> finishCurrentActivity()
            }
        }

        return v
    }

    private fun showBillingDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Go to the billing page")
        builder.setPositiveButton(R.string.v2_ok
        ) { dialog, _ ->
            try {
                val paramsBilling = JSONObject()
                paramsBilling.put("account", mUsername)
                paramsBilling.put("password", mPassword)
                var showProgressDialog: Boolean = true
                sendRESTCommand(HomePortalCommands.POST_BILLING_URL, null, paramsBilling,
                    object: VolleyResponseListener(this, showProgressDialog) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // On a failed check the method returns early, so the dialog is not
                            // dismissed and the activity stays open.
                            if(!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                return
                            }
                            LogUtils.d("climax.4secure", "[Billing Link] Get Billing Link succeeded")
                            try {
                                dialog.dismiss()
                                // getString throws JSONException if "data" is absent. The catch
                                // below only logs it, so the activity then stays open.
                                val url = responseJsonObject.getString("data")
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                // Runs after the browser intent is started, so the registration
                                // screen closes behind it.
                                finishCurrentActivity()
                            }
                            catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }

                        }
                    },
                    object: VolleyErrorListener(this@RegisterUserFragmentFinished, showProgressDialog, HomePortalCommands.REGISTER_CHECK_USER_ID) {
                        // Adds nothing on error beyond what VolleyErrorListener itself does.
                        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
                    }, showProgressDialog, null)
            }
            finally { }
        }

        val dialog = builder.create()
        // With both settings off, back presses and outside touches cannot dismiss the dialog, so
        // only the OK button closes it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    companion object {

        /**
         * Sets no arguments. The caller must add "username" and "password" before the view is
         * created, or onCreateView throws.
         */
        fun newInstance(): RegisterUserFragmentFinished {
            return RegisterUserFragmentFinished()
        }
    }
}
