/*
 * Registers a link panel for the signed-in user, as one screen of a registration wizard. The user
 * types the last three MAC octets and a device name, and submit joins them to a fixed prefix. The
 * request is a POST that also carries the user id and a password taken from stored credentials.
 * Success opens the finished screen with the credentials as arguments. Server errors may start the
 * captcha activity and show the message, and the cancel menu item asks before finishing the whole
 * activity.
 */
package com.garlenex.fourSecure.register

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONObject

class RegisterLinkPanelInfoFragment : CommandFragment() {

    /**
     * These three fields hold only the last three octets, and doRegisterLinkPanel prepends the
     * fixed prefix; all four lateinit fields are set in initEditTextFields, so reading them before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var mMac4: EditText
    private lateinit var mMac5: EditText
    private lateinit var mMac6: EditText
    private lateinit var mDeviceNameEditText: EditText

    companion object {
        fun newInstance(): RegisterLinkPanelInfoFragment {
            return RegisterLinkPanelInfoFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked, so
        // the cancel item would not appear.
        setHasOptionsMenu(true)

        val view = inflater.inflate(R.layout.fragment_register_link_panel_info, container, false)
        // The button listeners read the EditText fields only when clicked, so wiring buttons
        // before initEditTextFields assigns those fields is fine.
        initButtons(view)
        initEditTextFields(view)
        return view
    }

    //////////////////////////////////////
    /// UI
    //////////////////////////////////////

    private fun initButtons(view: View) {
        val backButton = view.findViewById<Button>(R.id.back_button)
        backButton.setOnClickListener {
            // Going back swaps in a new RegisterUserFragment1 with the backward animation rather
            // than popping a back stack.
            UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity,
                    RegisterUserFragment1.newInstance())
        }

        val submitButton = view.findViewById<Button>(R.id.submit_button)
        submitButton.setOnClickListener {
            // Only emptiness is checked, so a one-character octet such as "a" passes and goes to
            // the server as typed.
            val isMacAddressFilled =
                    mMac4.text.toString().isNotEmpty() && mMac5.text.toString().isNotEmpty() && mMac6.text.toString().isNotEmpty()
            if (isMacAddressFilled) {
                // When the flag is false a filled form does nothing at all, and no toast is shown.
                if (GlobalInfo.sRegisterNewPanelUser) {
                    doRegisterLinkPanel()
                }
            } else {
                UIHelper.showToast(getString(R.string.v2_mg_required_mac))
            }
        }
    }


    private fun initEditTextFields(view: View) {
        mMac4 = view.findViewById(R.id.mac_address_4)
        mMac5 = view.findViewById(R.id.mac_address_5)
        mMac6 = view.findViewById(R.id.mac_address_6)
        mDeviceNameEditText = view.findViewById(R.id.device_name_text_field)

        //auto focus
        listOf(mMac4, mMac5).forEach { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Focus moves when the length becomes exactly 2; pasting three characters
                    // jumps straight past 2 and leaves focus where it is.
                    if (s != null && s.length == 2) {
                        if (editText == mMac4) {
                            mMac5.requestFocus()
                        } else {
                            mMac6.requestFocus()
                        }
                    }
                }
            })
        }

    }

    //////////////////////////////////////
    /// Menu
    //////////////////////////////////////

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The !! operators throw NullPointerException if the framework passes a null menu or
        // inflater.
        inflater!!.inflate(R.menu.menu_cancel_button, menu)

        val cancelItem = menu!!.findItem(com.garlenex.homeportal.us.R.id.cancel_button)
        cancelItem?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The cancel item is consumed by returning true, and every other item goes to the
        // superclass.
        val isOK = when (item!!.itemId) {
            com.garlenex.homeportal.us.R.id.cancel_button -> {
                showExitWizardDialog()
                true
            }

            else ->
                super.onOptionsItemSelected(item)
        }
        return isOK
    }

    private fun showExitWizardDialog() {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle("")
        dialog.setMessage(R.string.v2_wifi_wizard_exit_alert)
        // The dialog has only a positive button; finishing the activity ends the whole wizard, not
        // just this screen.
        dialog.setPositiveButton(R.string.v2_yes
        ) { dialog, which -> requireActivity().finish() }

        val alertDialog = dialog.create()
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    //////////////////////////////////////
    /// Server Commands
    //////////////////////////////////////

    private fun doRegisterLinkPanel() {
        // With octets "aa", "bb" and "cc" the format below yields "00:1d:94:aa:bb:cc".
        val MAC_REFIX = "00:1d:94:"

        //build command
        val command = HomePortalCommands.REGISTER_LINK_PANEL_POST
        val jsonObj = JSONObject()
        val username = GlobalInfo.sUserID
        // When no stored password exists for this user, the request is sent with an empty
        // "passwd".
        val password = loadCredentialsIfPreferred(username)
        jsonObj.put("id", username)
        jsonObj.put("passwd", password)
        val mac = String.format(
                "%s%s:%s:%s", MAC_REFIX,
                mMac4.text.toString(),
                mMac5.text.toString(),
                mMac6.text.toString()
        )
        jsonObj.put("mac", mac)
        jsonObj.put("panel_name", mDeviceNameEditText.text.toString())

        sendRESTCommand(
                command,
                null,
                jsonObj,
                object : VolleyResponseListener(this@RegisterLinkPanelInfoFragment, true) {
                    override fun onResponseExecute(
                        responseJsonObject: JSONObject,
                        referencedFragment: CommandFragment,
                    ) {
                        // The helper shows its own toast on failure, so only a successful response
                        // reaches the navigation below.
                        val isSuccessful = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                        if (isSuccessful) {
                            val registerUserFragmentFinished = RegisterUserFragmentFinished.newInstance()
                            val bundle = Bundle()
                            // The finished screen receives the same username and password that
                            // were sent in the request.
                            bundle.putString("username", username)
                            bundle.putString("password", password)
                            registerUserFragmentFinished.arguments = bundle
                            UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity,
                                    registerUserFragmentFinished)
                        }
                    }
                },
                object :
                    VolleyErrorListener(this@RegisterLinkPanelInfoFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // A null errorResponse means nothing is shown to the user.
                        val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                        if (errorResponse != null) {
                            // Only code "018" has special handling: it starts LoginCaptchaActivity
                            // for the ADD_LINKED_PANEL entry with this username.
                            when (errorResponse.code) {
                                "018" -> startNewActivity(false,
                                        LoginCaptchaActivity.newIntent(context,
                                                LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_PANEL,
                                                username
                                        )
                                )
                            }

                            // This check runs for every code, so a "018" error with a non-empty
                            // message both starts the captcha activity and shows the dialog.
                            if (errorResponse.message.isNotEmpty()) {
                                showDialog(
                                    errorResponse.message
                                )
                            }
                        }
                    }
                },
                true,
                null
        )
    }

    /**
     * Reads the stored credential string, decrypts it and parses it with Gson into a HashMap keyed
     * by user id. It returns the entry for username, or "" when decryption yields null, the map is
     * empty or has no entry, or the JSON is malformed.
     */
    private fun loadCredentialsIfPreferred(username: String): String {
        try {
            val gsonStringCredentialMap =
                SharedPreferencesHelper(context).getCredentialMap("").decryptedWithAES128() ?: ""
            val credentialMap = Gson().fromJson(
                    gsonStringCredentialMap,
                    HashMap::class.java
            )
            // an empty stored map deserializes to null
            return credentialMap?.get(username) as String? ?: ""
        } catch (ex: JsonSyntaxException) {
            // After logging, control falls through to the empty-string return below.
            LogUtils.e("climax.4secure",
                    "[RegisterLinkPanelInfoFragment] loadCredentialsIfPreferred(), load credential map failed.")
        }

        return ""
    }

    /**
     * Builds a message dialog whose OK button just dismisses it. It is also cancellable by back or
     * an outside tap, and it is added to mDialogs like the exit dialog.
     */
    fun showDialog(msg: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(msg)
        builder.setPositiveButton(R.string.v2_ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                    }

                })

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

}
