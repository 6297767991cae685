/*
 * Asks the user for a PIN, master code or password and reports the result through
 * OnConfirmPasswordListener. The style given at construction fixes the layout in contentViewRes
 * and the kind of dialog, which is built lazily the first time dialog is read. In the password
 * style the input is compared with the password passed in, with no network call. In the
 * master-code style the input goes to the server through doCheckCode, and
 * CheckCodeResponseListener uses checkType to decide the outcome. On success the dialog is
 * dismissed before onSuccess runs; on failure it stays open and onFailure receives a message for
 * the user.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONObject

/**
 * password is read only by the password-style dialog. checkType sets the keypad title, the failure
 * message and how the server's isMatch and isMaster flags combine into success. The defaults give
 * a keypad that checks a master code.
 */
class CodeDialogManager(private val fragment: CommandFragment,
                        internal val password: String,
                        private val style: Int = STYLE_PINCODE,
                        private val checkType: Int = CHECK_TYPE_MASTER_CODE,
                        internal val confirmPasswordListener: OnConfirmPasswordListener
) {
    /**
     * Any style other than STYLE_PINCODE or STYLE_DIALOG_MASTER_CODE, not just
     * STYLE_DIALOG_PASSWORD, gets the password dialog and layout. Any checkType other than the two
     * listed is handled like CHECK_TYPE_MASTER_CODE for titles and messages.
     */
    companion object {
        const val STYLE_PINCODE = 0
        const val STYLE_DIALOG_MASTER_CODE = 1
        const val STYLE_DIALOG_PASSWORD = 2

        const val CHECK_TYPE_PINCODE = 0
        const val CHECK_TYPE_MASTER_CODE = 1
    }

    /**
     * The dialog is built on first access, so the fragment must be attached by then:
     * requireContext throws an IllegalStateException when it is not. contentViewRes is already set
     * by construction time, so createDialog can use it.
     */
    val dialog by lazy { createDialog(context) }
    private val context by lazy { fragment.requireContext() }
    /**
     * For the keypad style the flavor supplies the layout. createPinCodeUI then has to recognise
     * that layout as one of the two keypad layouts it handles.
     */
    private val contentViewRes: Int = when (style) {
        STYLE_PINCODE -> {
            FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID()
        }
        STYLE_DIALOG_MASTER_CODE -> {
            R.layout.dialog_cofirm_mastercode
        }
        else -> {
            R.layout.dialog_confirm_password
        }
    }
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread whatever thread
     * posts them.
     */
    internal val mHandler = Handler(Looper.getMainLooper())

    /**
     * onFailure gets a localized message and the dialog stays open, so the user can try again.
     * onSuccess runs only after the dialog has been dismissed.
     */
    interface OnConfirmPasswordListener {
        fun onFailure(message: String)
        fun onSuccess()
    }

    private fun createDialog(context: Context): Dialog {
        return when (style) {
            STYLE_PINCODE -> {
                createPinCodeUI()
            }
            STYLE_DIALOG_MASTER_CODE -> {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.v2_mg_enter_master_code)
                val contentView = LayoutInflater.from(context).inflate(contentViewRes, null)
                builder.setView(contentView)
                // The null listener here is replaced in onShow. A button listener set through the
                // builder would close the dialog on every click, even when the code is wrong.
                // getButton returns the button only after the dialog is shown, which is why the
                // replacement waits for onShow.
                builder.setPositiveButton(R.string.v2_submit, null)
                builder.setNegativeButton(R.string.v2_cancel, null)

                val dialog = builder.create()
                // Opens the soft keyboard together with the dialog, so the user can type the code
                // right away.
                dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.setOnShowListener(object: DialogInterface.OnShowListener {
                    override fun onShow(it: DialogInterface?) {
                        val it = it as AlertDialog

                        it.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(it: View) {
                                val checkPasswordEditText = contentView.findViewById<EditText>(R.id.check_password)
                                val checkPassword = checkPasswordEditText.text.toString()
                                // Blank input, such as "   ", fails at once with the required-code
                                // message, and no request is sent.
                                if (checkPassword.isBlank()) {
                                    confirmPasswordListener.onFailure(context.getString(R.string.v2_mg_required_master_code))
                                    return
                                }

                                // The dialog stays open while the request runs. Only
                                // CheckCodeResponseListener dismisses it, and only on a confirmed
                                // match.
                                doCheckCode(checkPassword)
                            }
                        })
                    }
                })

                return dialog
            }
            else -> {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.v2_pw)
                val contentView = LayoutInflater.from(context).inflate(contentViewRes, null)
                builder.setView(contentView)
                builder.setPositiveButton(R.string.v2_submit, null)
                builder.setNegativeButton(R.string.v2_cancel, null)

                val dialog = builder.create()
                dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.setOnShowListener(object: DialogInterface.OnShowListener {
                    override fun onShow(it: DialogInterface?) {
                        val it = it as AlertDialog
                        it.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(it: View) {
                                val checkPasswordEditText = contentView.findViewById<EditText>(R.id.check_password)
                                val checkPassword = checkPasswordEditText.text.toString()
                                // An exact, case-sensitive comparison done on the device. For
                                // example, "abc" against a password of "ABC" fails.
                                if (checkPassword == password) {
                                    dialog.dismiss()
                                    confirmPasswordListener.onSuccess()
                                } else {
                                    confirmPasswordListener.onFailure(context.getString(R.string.v2_mg_pw_wrong))
                                }
                            }
                        })
                    }
                })

                return dialog
            }
        }
    }

    /**
     * Only the two keypad layouts are handled. If the flavor returns any other layout, dialog
     * stays null and the !! below throws a NullPointerException.
     */
    private fun createPinCodeUI(): Dialog {
        val contentView = LayoutInflater.from(context).inflate(contentViewRes, null)

        var dialog: Dialog? = null
        when (contentViewRes) {
            R.layout.fragment_pin_code -> {
                val builder = AlertDialog.Builder(context)
                builder.setView(contentView)
                dialog = builder.create()

                initPinCodeUI(contentView, dialog)
            }
            R.layout.fragment_pin_code_2 -> {
                // The second keypad variant is a full-screen, translucent dialog with no title
                // bar, unlike the AlertDialog used for the first.
                dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
                dialog.setContentView(contentView)
                dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                initPinCodeUI2(contentView, dialog)
            }
        }

        // Back can cancel the dialog, but touches outside it don't.
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)

        return dialog!!
    }

    /**
     * Sets the title from checkType and collects the keypad views. The ten digit keys plus cancel
     * and back, twelve views in all, share one listener object that receives these views and this
     * manager. Key handling happens in that listener class.
     */
    private fun initPinCodeUI(root: View,
                              dialog: Dialog) {
        val titleTextView = root.findViewById<TextView>(R.id.pin_code_label)
        titleTextView.text = when (this.checkType) {
            CHECK_TYPE_PINCODE -> UIHelper.getResString(R.string.v2_mg_enter_pin)
            CHECK_TYPE_MASTER_CODE -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
            else -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
        }

        val bullet1 = root.findViewById<ImageView>(R.id.bullet1)
        val bullet2 = root.findViewById<ImageView>(R.id.bullet2)
        val bullet3 = root.findViewById<ImageView>(R.id.bullet3)
        val bullet4 = root.findViewById<ImageView>(R.id.bullet4)
        // The bullets are passed to the listener in order from bullet1 to bullet4.
        var bullets = arrayOf(bullet1, bullet2, bullet3, bullet4)

        val b1 = root.findViewById<TextView>(R.id.button1)
        val b2 = root.findViewById<TextView>(R.id.button2)
        val b3 = root.findViewById<TextView>(R.id.button3)
        val b4 = root.findViewById<TextView>(R.id.button4)
        val b5 = root.findViewById<TextView>(R.id.button5)
        val b6 = root.findViewById<TextView>(R.id.button6)
        val b7 = root.findViewById<TextView>(R.id.button7)
        val b8 = root.findViewById<TextView>(R.id.button8)
        val b9 = root.findViewById<TextView>(R.id.button9)
        val b0 = root.findViewById<TextView>(R.id.button0)

        val cancel = root.findViewById<TextView>(R.id.buttonC)
        val back = root.findViewById<ImageView>(R.id.buttonB)

        val clickListener = CodeDialogManagerInitPinCodeUIClickListenerClosure(this,
                                                b1, bullets, b2, b3, b4, b5, b6, b7, b8, b9, b0,
                                                cancel, dialog, back)
        for (view in listOf<View>(b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel, back)) {
            view.setOnClickListener(clickListener)
        }
    }

    /**
     * Sets up the same digit keys and cancel key as initPinCodeUI, but the keypad feeds an
     * EditText instead of bullet images. An ok key and a clear image are added, so thirteen views
     * share the listener.
     */
    private fun initPinCodeUI2(root: View, dialog: Dialog) {
        val titleTextView = root.findViewById<TextView>(R.id.pin_code_label)
        titleTextView.text = when (this.checkType) {
            CHECK_TYPE_PINCODE -> UIHelper.getResString(R.string.v2_mg_enter_pin)
            CHECK_TYPE_MASTER_CODE -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
            else -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
        }

        val pinCodeEditText = root.findViewById<EditText>(R.id.pin_code_edit_text)
        // Keep the soft keyboard from showing when the field gets focus
        pinCodeEditText.showSoftInputOnFocus = false

        val clearPinCodeImageView = root.findViewById<ImageView>(R.id.pin_code_clear_image_view)
        val b1 = root.findViewById<TextView>(R.id.button1)
        val b2 = root.findViewById<TextView>(R.id.button2)
        val b3 = root.findViewById<TextView>(R.id.button3)
        val b4 = root.findViewById<TextView>(R.id.button4)
        val b5 = root.findViewById<TextView>(R.id.button5)
        val b6 = root.findViewById<TextView>(R.id.button6)
        val b7 = root.findViewById<TextView>(R.id.button7)
        val b8 = root.findViewById<TextView>(R.id.button8)
        val b9 = root.findViewById<TextView>(R.id.button9)
        val b0 = root.findViewById<TextView>(R.id.button0)

        val cancel = root.findViewById<TextView>(R.id.buttonC)
        val ok = root.findViewById<TextView>(R.id.buttonB)
        // OK starts disabled, so it can't be pressed until something enables it.
        ok.isEnabled = false

        val clickListener = CodeDialogManagerInitPinCodeUI2ClickListenerClosure(this,
                                                b1, b2, b3, b4, b5, b6, b7, b8, b9, b0,
                                                cancel, dialog, ok, clearPinCodeImageView, pinCodeEditText)
        for (view in listOf<View>(b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel, ok, clearPinCodeImageView)) {
            view.setOnClickListener(clickListener)
        }
    }

    /**
     * Sends an asynchronous USER_CHANGE_ROLE command with the body {"code": code} and the session
     * token in GlobalInfo.sToken. The method returns at once, and the outcome arrives later in
     * CheckCodeResponseListener or CheckCodeErrorListener. Passing false for both listeners means
     * no progress dialog is shown.
     */
    internal fun doCheckCode(code: String) {
        val requestQueue = VolleySingleton.getInstance(context).requestQueue

        val url = HomePortalCommands.commandPrefix
        val command = HomePortalCommands.USER_CHANGE_ROLE

        val params = JSONObject()
        params.put("code", code)

        val request = Command.makeCommandRequest(url,
                command,
                GlobalInfo.sToken,
                params,
                CheckCodeResponseListener(fragment, false),
                CheckCodeErrorListener(fragment, false, command)
        )
        requestQueue.add(request)
    }

    /**
     * Declared inner so that it can read checkType, dialog, context and confirmPasswordListener
     * from this manager.
     */
    private inner class CheckCodeResponseListener(commandFragment: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(commandFragment, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            var pwRight = false
            var masterCodeRight = false
            // First the command-level status of the response is checked. If that fails, the code
            // is treated as wrong and the data is not examined.
            var isCorrect = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // The message is chosen before parsing because both failure paths below send the same
            // text.
            val msg = when (checkType) {
                CHECK_TYPE_PINCODE -> context.getString(R.string.v2_mg_pin_wrong)
                CHECK_TYPE_MASTER_CODE -> context.getString(R.string.v2_mg_master_code_wrong)
                else -> context.getString(R.string.v2_mg_master_code_wrong)
            }
            if (isCorrect) {
                if (responseJsonObject.has("data")) {
                    val data = responseJsonObject.getJSONObject("data")

                    // A missing isMatch or isMaster key counts as false.
                    if (data.has("isMatch")) {
                        pwRight = data.getBoolean("isMatch")
                    }
                    if (data.has("isMaster")) {
                        masterCodeRight = data.getBoolean("isMaster")
                    }

                    // Example: with isMatch true and isMaster false, CHECK_TYPE_PINCODE succeeds
                    // but CHECK_TYPE_MASTER_CODE fails, because that case needs both flags. Any
                    // other checkType depends on isMaster alone.
                    isCorrect = when (checkType) {
                        CHECK_TYPE_PINCODE -> {
                            pwRight
                        }
                        CHECK_TYPE_MASTER_CODE -> {
                            pwRight && masterCodeRight
                        }
                        else -> {
                            masterCodeRight && masterCodeRight
                        }
                    }

                    if (isCorrect) {
                        dialog.dismiss()
                        confirmPasswordListener.onSuccess()
                    } else {
                        confirmPasswordListener.onFailure(msg)
                    }
                }
            } else {
                confirmPasswordListener.onFailure(msg)
            }
        }
    }

    /**
     * The override is empty, so for network or server transport errors this class calls neither
     * listener callback. Any handling of those errors comes from the VolleyErrorListener base
     * class.
     */
    private class CheckCodeErrorListener(referencedFragment: CommandFragment,
                                         mShowProgressDialog: Boolean,
                                         val command: String) : VolleyErrorListener(referencedFragment, mShowProgressDialog, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }
}
