/*
 * Shows the installer login form and signs the installer in through a form-encoded POST to the
 * "installer/login_m2m" endpoint. The request is sent through a Volley queue built on a custom
 * HTTP stack that carries an app user agent. A successful reply fills GlobalInfo session fields,
 * sets the websocket topic and opens MainActivity. A transport or HTTP error instead marks the
 * fields red. onCreateView must run before doLogin, because the lateinit fields are read both when
 * the body is built and when the reply arrives.
 */
package com.garlenex.fourSecure.login

import android.net.http.AndroidHttpClient
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder

class SecomInstallerLoginFragment : CommandFragment() {

    private lateinit var mWrongPasswordTextView: TextView

    /**
     * These views are read again while the request body is built and in the reply handler, so they
     * must stay bound until the request finishes.
     */
    lateinit var mUsernameEditText: AutoCompleteTextView
    lateinit var mPasswordEditText: EditText
    lateinit var mInstallerCodeEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_installer_login, container, false)
        mWrongPasswordTextView = v.findViewById(R.id.wrong_password_reminder_text_view)
        mUsernameEditText = v.findViewById(R.id.username_text_field)
        mPasswordEditText = v.findViewById(R.id.password_text_field)
        mInstallerCodeEditText = v.findViewById(R.id.installer_code_text_field)

        val loginButton = v.findViewById<Button>(R.id.submit_button)
        loginButton.setOnClickListener { doLogin() }

        val cancelButton = v.findViewById<Button>(R.id.cancel_button)
        // Cancel finishes the whole host activity, not just this fragment.
        cancelButton.setOnClickListener { val hostActivity = requireActivity(); hostActivity.finish() }

        return v
    }

    private fun doLogin() {

        // Throws if the fragment is detached at click time, because context is force-unwrapped
        // here and in the helpers below.
        val packageName = context!!.packageName
        val packageInfo = context!!.packageManager.getPackageInfo(packageName, 0)
        // With package "a.b" and versionCode 12, the user agent is "a.b/12".
        val userAgent = packageName + "/" + packageInfo.versionCode
        val httpStack = OwnHttpClientStack(AndroidHttpClient.newInstance(userAgent))
        // A new request queue and HTTP client are built on every login tap.
        val requestQueue = Volley.newRequestQueue(context, httpStack)
        val command = "installer/login_m2m"
        // The endpoint path is appended directly to the base_url resource, with no separator
        // added.
        val url = UIHelper.getResString(R.string.base_url) + command

        val stringRequest = object : StringRequest(
                Method.POST, url,
                Response.Listener<String> { response ->
                    response?.let {
                        // return@let leaves only the let block, so a body that is not JSON is
                        // logged and the dialog is still cleared below.
                        val responseJSONObject = try { JSONObject(it) } catch (e: JSONException) { Helper.logExecptionStackTrace(e); null } ?: return@let
                        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJSONObject)
                        // Both the server check and a "token" key are required. Otherwise only the
                        // dialog is cleared, and the fields are not marked as wrong.
                        if (result && responseJSONObject.has("token")) {

                            try {
                                // Fields are stored one by one, so a missing key later in the
                                // reply leaves earlier values set in GlobalInfo without opening
                                // MainActivity.
                                GlobalInfo.sToken = responseJSONObject.getString("token")

                                val data = responseJSONObject.getJSONObject("data")

                                GlobalInfo.sIsMasterUser = true
                                GlobalInfo.sXML_Version = Integer.valueOf(data.getString("xml_version"))
                                // The session user ID comes from the typed username, not from the
                                // reply.
                                GlobalInfo.sUserID = mUsernameEditText.text.toString()
                                GlobalInfo.sMacID = data.getString("mac")
                                GlobalInfo.sId = data.getString("user_id")
                                GlobalInfo.sBioActivated = data.getString("is_bio_activated")

                                if(data.has("ipcam_view_time")) {
                                    GlobalInfo.sIpcamViewTime = data.getString("ipcam_view_time")
                                }

                                // Only the level string "9" changes sSecomUserLevel. A null or any
                                // other level leaves its previous value in place.
                                if (!data.isNull("level") && data.getString("level") == LEVEL_NORMAL) {
                                    GlobalInfo.sSecomUserLevel = LevelType.Normal
                                }

                                if (data.has("temperature_format")) {
                                    GlobalInfo.sTempertureFormat = data.getString("temperature_format")
                                }

                                val topic = data.getString("ws_topic")
                                WebsocketReceiver.getInstance().setTopic(topic)

                                // Decrypts the stored fingerprint-bound user. An empty string is
                                // used when decryption yields null.
                                val getFingerprintUser = (SharedPreferencesHelper(context)).getFingerprintBindingUser("").decryptedWithAES128() ?: ""

                                // Biometrics no longer active for the fingerprint-bound user: reset the login type
                                if ( GlobalInfo.sBioActivated != "1" &&
                                        GlobalInfo.sIsFingerprintLogin &&
                                        getFingerprintUser == mUsernameEditText.text.toString() ) {
                                    (SharedPreferencesHelper(context)).putLoginType(0)
                                }

                                // An empty string is passed on when the reply has no firmware
                                // version.
                                var fw_version = if (data.has("fw_version")) data.getString("fw_version") else ""

                                startNewActivity(true, MainActivity.newIntentForLogin(context, fw_version))

                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }

                        }
                    }

                    // Runs for every non-error reply, whether or not login succeeded.
                    clearCommandSentDialog()

                },
                Response.ErrorListener { error ->
                    clearCommandSentDialog()
                    // Every Volley error, including network failures, is shown as wrong
                    // credentials.
                    loginWrongCredentials()
                    Helper.logExecptionStackTrace(error)
                }) {

            override fun getBody(): ByteArray {
                // Values are URL-encoded as UTF-8, so a user ID of "a b" is sent as "user_id=a+b".
                var body = "user_id=" + URLEncoder.encode(mUsernameEditText.text.toString(), "UTF-8") + '&'+
                        "user_code=" + URLEncoder.encode(mInstallerCodeEditText.text.toString(), "UTF-8") + '&'

                val originalPassword = mPasswordEditText.text.toString()
                var password = originalPassword

                val encodeType = FlavorFactory.getFlavorInstance().encodeType

                // Only the Base64 flavor adds the pw_encrypted flag and encodes the password. Any
                // other encode type sends the typed password.
                when (encodeType) {
                    EncodeType.Base64 -> {
                        body += "pw_encrypted=" + encodeType.type + '&'
                        password = password.base64Encoded() ?: ""
                    }
                    else -> {}
                }

                // A Base64 result is URL-encoded as well, so its "+", "/" and "=" characters
                // travel percent-encoded.
                body += "password=${URLEncoder.encode(password, "UTF-8")}"

                // Kotlin's toByteArray defaults to UTF-8.
                return body.toByteArray()
            }
        }

        // The dialog is shown before enqueueing, and each listener clears it.
        showCommandSentDialog()
        requestQueue.add(stringRequest)
    }

    private fun loginWrongCredentials() {

        // Both red icons take the bounds of the password field's current left drawable, so that
        // field is expected to have one.
        val currentPasswordIcon = mPasswordEditText.compoundDrawables[0]

        val passwordIcon = ContextCompat.getDrawable(context!!, R.drawable.icon_pw_red)
        passwordIcon?.setBounds(currentPasswordIcon.bounds)

        val usernameIcon = ContextCompat.getDrawable(context!!, R.drawable.icon_username_red)
        usernameIcon?.setBounds(currentPasswordIcon.bounds)

        mPasswordEditText.setCompoundDrawables(passwordIcon, null, null, null)
        mUsernameEditText.setCompoundDrawables(usernameIcon, null, null, null)
        // Only the password is cleared. The username stays for a retry.
        mPasswordEditText.setText("")

        tintWidget(mPasswordEditText, R.color.wrongPW)
        tintWidget(mUsernameEditText, R.color.wrongPW)
        mWrongPasswordTextView.visibility = View.VISIBLE
    }

    private fun tintWidget(view: View, resource: Int) {
        // Wrapping and then mutating keeps the tint from reaching other views that share the same
        // background drawable state.
        val wrappedDrawable = DrawableCompat.wrap(view.background)
        DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(context!!, resource))
        view.background = wrappedDrawable
    }

    companion object {

        private val LEVEL_NORMAL = "9"
        private val LEVEL_MANAGER = "0"

        /**
         * Returns a new fragment with no arguments.
         */
        fun instance(): SecomInstallerLoginFragment {
            return SecomInstallerLoginFragment()
        }
    }
}
