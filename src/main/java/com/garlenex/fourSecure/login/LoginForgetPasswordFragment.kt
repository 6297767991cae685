/*
 * Takes a username on the forgot-password screen, checks it when the send button is tapped, and
 * sends it to the server as the REGISTER_FORGOT command. onCreateView inflates the layout,
 * installs the text watcher, then wires the click handler, which calls doSendEmail only if no
 * validation failure returned early. On success, a dialog that cannot be cancelled confirms the
 * email, and its OK button replaces this screen with LoginActivity. Any Volley error shows a
 * user-not-exist toast instead. While the user types, the send button's enabled state tracks
 * whether the field is empty.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType

import org.json.JSONException
import org.json.JSONObject

class LoginForgetPasswordFragment : CommandFragment() {
    private val TAG = LoginForgetPasswordFragment::class.java.simpleName

    private lateinit var mSendButton: Button
    private lateinit var mUsernameEditText: EditText

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as SingleFragmentActivity).hideToolbar(true)
        val v = inflater.inflate(R.layout.fragment_login_forget_password, container, false)

        initEditTextFields(v)

        // The watcher installed by initEditTextFields reads mSendButton, so this assignment must
        // happen before any text change reaches the field.
        this.mSendButton = v.findViewById<View>(R.id.submit_button) as Button
        this.mSendButton.setOnClickListener(View.OnClickListener {
            try
            {
                // The result is discarded; only the exception matters. Each failure kind below
                // logs its message, shows it as a toast when it is non-null, and returns without
                // sending.
                mUsernameEditText.text.toString().validated(ValidatorType.username)
            }
            catch (e: ValidationException.IsEmptyException)
            {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message) }
                return@OnClickListener
            } catch (e: ValidationException.LengthLimitException)
            {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message) }
                return@OnClickListener
            } catch (e: ValidationException.InvalidFormatException)
            {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message) }
                return@OnClickListener
            } catch (e: ValidationException.ContainsSpecialCharException)
            {
                // When the flavor does not check special characters, this exception is swallowed
                // and control falls through to doSendEmail. A username with special characters is
                // then still sent.
                if (FlavorFactory.getFlavorInstance()!!.isCheckContainsSpecialCharException) {
                    val message = e.message
                    LogUtils.d(TAG, message ?: "")
                    if (message != null) {
                        UIHelper.showToast(message) }
                    return@OnClickListener
                }
            } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException)
            {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message) }
                return@OnClickListener
            }

            doSendEmail(v)
        })

        val versionTextView = v.findViewById<View>(R.id.version_text_view) as TextView
        versionTextView.text = Helper.getVersion()

        return v
    }

    private fun initEditTextFields(v: View) {
        this.mUsernameEditText = v.findViewById<View>(R.id.username_text_field) as EditText

        this.mUsernameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Despite its name, the method updates the send button.
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    private fun resetLoginButtonEnabledState() {
        // Enabled only while the field is non-empty; for example, deleting the last character
        // disables it. Before the first edit, the button keeps whatever state the layout gives it.
        this.mSendButton.isEnabled = this.mUsernameEditText.text.length > 0
    }

    private fun doSendEmail(v: View) {
        // The field is looked up again by id, which finds the same widget as mUsernameEditText.
        val emailEditText = v.findViewById<View>(R.id.username_text_field) as EditText
        // Encoding to UTF-8 and decoding back returns the same text for ordinary input. Unpaired
        // surrogate characters would come back as replacement characters.
        val emailText = emailEditText.text.toString().toByteArray(charset = Charsets.UTF_8).toString(charset = Charsets.UTF_8)

        val paramJsonObject = JSONObject()
        try {
            // The request body has one field, id, holding the entered text. If put throws, the
            // error is logged and the empty object is still sent.
            paramJsonObject.put("id", emailText)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.REGISTER_FORGOT, null, paramJsonObject,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // The cast holds because the listener was built with this fragment as its
                        // reference.
                        val fragment = referencedFragment as LoginForgetPasswordFragment

                        // The dialog appears only when this check passes; otherwise nothing
                        // further happens in this handler.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val builder = AlertDialog.Builder(fragment.context)
                            builder.setMessage(UIHelper.getResString(R.string.v2_mg_email_sent))
                            builder.setPositiveButton(R.string.v2_ok,
                                    DialogInterface.OnClickListener { dialog, which ->
                                        val activity = this@LoginForgetPasswordFragment.activity
                                        // The activity may already be gone when OK is tapped, so
                                        // the navigation is skipped in that case.
                                        if (activity != null) {
                                            val intent = Intent()
                                            intent.setClass(activity, LoginActivity::class.java)
                                            this@LoginForgetPasswordFragment.startActivity(intent)
                                            // Finishing removes this screen from the back stack,
                                            // so Back from the login screen does not return here.
                                            activity.finish()
                                        }
                                    })

                            val dialog = builder.create()
                            // With cancel and outside touch both disabled, OK is the only way to
                            // dismiss the dialog.
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            // The dialog is recorded in the base class's mDialogs list before it
                            // is shown.
                            fragment.mDialogs.add(dialog)
                            dialog.show()
                        }
                    }
                },
                object : VolleyErrorListener(this@LoginForgetPasswordFragment, true, HomePortalCommands.REGISTER_FORGOT) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // Every Volley error for this command shows the same user-not-exist
                        // message, whatever the error's cause.
                        val m = UIHelper.getResString(R.string.v2_mg_user_not_exist)
                        UIHelper.showToast(m)
                    }
                }, true, null)
    }

    companion object {

        fun newInstance(): LoginForgetPasswordFragment {
            return LoginForgetPasswordFragment()
        }
    }
}
