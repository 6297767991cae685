/*
 * Runs the login screen. It builds the username and password form, restores remembered credentials
 * and a fingerprint-bound account from encrypted shared preferences, checks the input, and sends
 * the AUTH_LOGIN REST command. On success, the response listener copies account, panel and
 * geofencing fields into GlobalInfo, saves the panel MAC and the remembered credentials, then
 * opens panel selection, MainActivity, or a panel provision request first. On failure, both
 * listeners mark the fields red, clear fingerprint data, open a captcha screen or show dialogs.
 * Three in-memory maps are loaded once in onCreateView and are written back to preferences as
 * encrypted JSON each time they change, so onCreateView must run before onResume or any login
 * call.
 */
package com.garlenex.fourSecure.login

import android.annotation.SuppressLint
import android.app.AlertDialog as PlatformAlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Login screen fragment. It uses the inherited sendRESTCommand, startNewActivity and mDialogs from
 * CommandFragment to send requests, change screens and keep track of the dialogs it opens.
 */
class LoginFragment : CommandFragment() {

    private val TAG = LoginFragment::class.java.simpleName
    /**
     * This stays null unless the flavor enables the installer login, so the show/hide toggle
     * reaches it only through safe calls.
     */
    private var mInstallerLoginButton: Button? = null
    /**
     * This is assigned only in initWifiSetupButton, which runs only for some app types. For other
     * types it stays null and every use goes through ?.
     */
    private var mLanButton: Button? = null
    /**
     * Tracks whether the settings toggle has revealed the secondary buttons. It starts false to
     * match the hidden state set up in onCreateView, so the first tap reveals them.
     */
    private var mShow = false

    /**
     * AUTH_LOGINResponseListener also reads this field to store the account in GlobalInfo.sUserID
     * and under the panel MAC key.
     */
    internal lateinit var mUsernameEditText: AutoCompleteTextView
    internal lateinit var mPasswordEditText: EditText
    private lateinit var mWrongPassowordViewText: TextView
    private lateinit var mNewUserButton: Button
    private lateinit var mLoginButton: Button
    private lateinit var mWifiSetupButton: Button
    private lateinit var mApploginTitleText: TextView

    /**
     * Maps each saved username to its password. The autocomplete dropdown is built from a copy of
     * its keys, and every change is written back as encrypted JSON by saveNewCredential or
     * removeCredential.
     */
    private lateinit var mSavedUsernameMap: HashMap<String, String>
    /**
     * Maps server user ids to usernames. An entry is added only when a successful login supplies
     * user_id, and removeCredential deletes every entry whose value is the removed username.
     */
    private lateinit var mUseridToUsernameMap: HashMap<String, String>
    private lateinit var mShowHideButton: ImageView

    /**
     * Maps the fingerprint-bound username to its password. It is read when the fingerprint dialog
     * closes and when remembered credentials are restored.
     */
    private lateinit var mFingerprintUserInfoMap: HashMap<String, String>

    /**
     * Runs every time the fingerprint dialog is dismissed, and always ends in doLogin. The fields
     * are filled from the fingerprint map only when login type is 1 and a bound user exists. In
     * any other case the request uses whatever the fields already hold.
     */
    private val mFingerprintdismissListener = DialogInterface.OnDismissListener {

        // Login type and bound user are read again at dismissal instead of being taken from
        // showFingerprintAuth, so the values are the ones current when the dialog closes.
        val getLoginType = SharedPreferencesHelper(context).getLoginType(0)
        var getFingerprintBindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()
        // A null result from decryption counts as "no bound user", the same as an empty stored
        // value.
        if (getFingerprintBindingUser == null) {
            getFingerprintBindingUser = ""
        }
        LogUtils.d("[login][fingerprint] getFingerprintBindingUser = ", getFingerprintBindingUser)
        LogUtils.d("[login][fingerprint] mFingerprintUserInfoMap = ", mFingerprintUserInfoMap.keys.toString())

        if (getLoginType == 1 && getFingerprintBindingUser != "")
        {
            mUsernameEditText.setText(getFingerprintBindingUser)
            // If the bound user has no entry in the fingerprint map, the lookup gives null and the
            // password field gets no usable value.
            mPasswordEditText.setText(mFingerprintUserInfoMap[getFingerprintBindingUser])
        }

        //go to auth api
        doLogin()
    }

    /**
     * The order of the init calls matters. The edit text fields and the credential restore come
     * first, because initLoginButton's resetLoginButtonEnabledState reads both fields.
     * mNewUserButton must exist before the show/hide toggle can be tapped. initOthers runs last,
     * so the remember-me listener is attached only after loadCredentialsIfPreferred has set the
     * checkbox, which keeps that programmatic change from calling rememberUserName while view is
     * still null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(FlavorFactory.flavorInstance.loginFragmentLayoutResourceID(), container, false)

        initEditTextFields(v)
        initLoginButton(v)
        initNewUserButton(v)

        // The settings toggle that reveals the secondary buttons is wired only for these four app
        // types, and only when the flavor enables it.
        if ((AppType.current == AppType._4Door || AppType.current == AppType._4Secure || AppType.current == AppType._4Both|| AppType.current == AppType._GX) && FlavorFactory.flavorInstance.isShowLoginSettingButton()) {
            initShowHideButton(v)
        }

        // _GX is not in this list, so on _GX mWifiSetupButton stays uninitialized and mLanButton
        // stays null. The show/hide toggle guards for both cases.
        if (AppType.current == AppType._4Door || AppType.current == AppType._4Secure || AppType.current == AppType._4Both) {
            initWifiSetupButton(v)
        }

        if(FlavorFactory.flavorInstance.isShowInstallerLogin_Secom()) {
            initInstallerLoginButton(v)
        }

        if(FlavorFactory.flavorInstance.isShowCCTV_Sp()) {
            initCCTVButton(v)
        }

        initOthers(v)

        return v
    }

    /**
     * On each resume, the fingerprint prompt may open again. Closing it leads to a login attempt
     * through mFingerprintdismissListener.
     */
    override fun onResume() {
        super.onResume()

        if (FlavorFactory.flavorInstance.isShowFingerprint()) {
            showFingerprintAuth()
        }
    }

    /**
     * The prompt is shown only when all four conditions hold: login type is 1, a bound user is
     * stored, fingerprint hardware is present, and at least one fingerprint is enrolled. The
     * dialog cannot be cancelled, so dismissal through mFingerprintdismissListener is the only way
     * out, and that path calls doLogin.
     */
    private fun showFingerprintAuth() {

        val getLoginType = SharedPreferencesHelper(context).getLoginType(0)
        var getFingerprintBindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()
        if (getFingerprintBindingUser == null) {
            getFingerprintBindingUser = ""
        }

        if (getLoginType == 1 && getFingerprintBindingUser != "") {
            val fingerprintManager = FingerprintManagerCompat.from(context)
            if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()) {
                // The dialog title is a format string filled with the app name.
                val dialog = FingerprintDialogFragment.
                        newInstance(String.format(getString(R.string.v2_mg_fp_login_title_android),getString(R.string.app_name)), mFingerprintdismissListener)
                dialog.isCancelable = false
                dialog.show(requireActivity().getFragmentManager(), FingerprintDialogFragment.FRAGMENT_TAG)
            }
        }
    }

    /**
     * Wires the remaining views: the forgot-password link, the remember-me checkbox, the optional
     * call button, the title, and the version label.
     */
    private fun initOthers(v: View) {
        mWrongPassowordViewText = v.findViewById(R.id.wrong_password_reminder_text_view)
        mApploginTitleText = v.findViewById(R.id.app_title_text_view)
        val forgetPasswordTextView = v.findViewById<TextView>(R.id.forget_password_text_view)
        forgetPasswordTextView.setOnClickListener {
            startNewActivity(false, LoginForgetPasswordActivity.newIntent(context))
        }

        // Every change of the checkbox calls rememberUserName with no user id. Checking it saves
        // the current field values at once. Unchecking it opens the confirmation dialog.
        v.findViewById<CheckBox>(R.id.remember_me_checkBox).setOnCheckedChangeListener { _, _ ->
            rememberUserName(null)
        }

        //service call button
        if (FlavorFactory.flavorInstance.hasCallButtonOnLoginFragment()) {
            // The safe call skips the wiring when the layout has no call image view.
            v.findViewById<ImageView>(R.id.call_image_view)
                ?.setOnClickListener {
                    // Opens the dialer with the service number already filled in. The call itself
                    // is not placed here.
                    val intentDial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_number)))
                    startActivity(intentDial)
                }
        }

        // The title is set to GONE when the flag returns true. Otherwise it keeps the visibility
        // given in the layout.
        if (FlavorFactory.flavorInstance.isShowLoginAppTitle()) {
            mApploginTitleText.visibility = View.GONE
        }

        val versionTextView = v.findViewById<TextView>(R.id.version_text_view)
        // Shows the app version string from Helper.getVersion.
        versionTextView.text = Helper.getVersion()
    }

    /**
     * Restores saved credentials first and adds the text watchers afterwards. The setText calls in
     * the restore therefore do not trigger resetLoginButtonEnabledState before mLoginButton has
     * been assigned in initLoginButton.
     */
    private fun initEditTextFields(v: View) {
        mPasswordEditText = v.findViewById(R.id.password_text_field)

        mUsernameEditText = v.findViewById(R.id.username_text_field)

        //load saved credentials if preferred
        loadCredentialsIfPreferred(v)

        //set autocomplete dropdown listeners
        mUsernameEditText.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (mSavedUsernameMap.size > position) {
                val key = ArrayList(mSavedUsernameMap.keys)[position]
                val pass = mSavedUsernameMap[key]
                mPasswordEditText.setText(pass)

                // Checking the box here fires its change listener, which saves the selected pair
                // again as the last login. If the box was already checked, nothing fires.
                view!!.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true

                UIHelper.hideSoftKeyboard(requireActivity())

                LogUtils.d("climax.4secure", "[LoginFragment][mUsernameEditText.setOnItemClickListener] key = $key")
            }
        }
        // A tap on the field opens the full suggestion list even before anything is typed.
        mUsernameEditText.setOnClickListener {
            if (!mUsernameEditText.isPopupShowing) {
                mUsernameEditText.showDropDown()
            }
        }

        //input validation
        mUsernameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        mPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    /**
     * Reads six preference values, decrypting each one, and turns a null decryption result into an
     * empty string. Gson returns null for empty input, so the as? casts fall back to empty maps.
     * Malformed JSON throws JsonSyntaxException, and each map catches that on its own, so one
     * corrupt map does not clear the other two.
     */
    private fun loadCredentialsIfPreferred(v: View) {
        val rememberMeCheckbox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)

        val isUserRemembered = SharedPreferencesHelper(context).getIsUserRemembered(false)
        val savedCredentialMapGSON = SharedPreferencesHelper(context).getCredentialMap("").decryptedWithAES128() ?: ""
        val savedUseridMapGSON = SharedPreferencesHelper(context).getUserIDMap("").decryptedWithAES128() ?: ""
        val lastLoginUsername = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128() ?: ""
        val savedFingerprintMapGSON = SharedPreferencesHelper(context).getFingerprintMap("").decryptedWithAES128() ?: ""
        val bindingFingerprintUserID = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""

        try {
            mSavedUsernameMap = Gson().fromJson(savedCredentialMapGSON, HashMap::class.java) as? HashMap<String,String> ?: HashMap()
        } catch (e: JsonSyntaxException) {
            mSavedUsernameMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved credential map failed.")
        }

        try {
            mUseridToUsernameMap = Gson().fromJson(savedUseridMapGSON, HashMap::class.java) as? HashMap<String,String> ?: HashMap()
        } catch (e: JsonSyntaxException) {
            mUseridToUsernameMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved mUseridToUsernameMap failed.")
        }

        try {
            mFingerprintUserInfoMap = Gson().fromJson(savedFingerprintMapGSON, HashMap::class.java) as? HashMap<String,String> ?: HashMap()
            LogUtils.d("[login][fingerprint][hashmap] mFingerprintUserInfoMap = ", mFingerprintUserInfoMap.keys.toString())
        } catch (e: JsonSyntaxException) {
            mFingerprintUserInfoMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved mFingerprintUserInfoMap failed.")
        }

        // Chooses how the form is filled: remembered and fingerprint-bound, remembered with a
        // saved entry, or cleared. For example, if remembered is true, the bound user is A, the
        // last login is A and the fingerprint map has A, then A and its fingerprint password are
        // restored.
        if (isUserRemembered) {
            // The fingerprint path needs the bound user to equal the last login username. If that
            // user is missing from the fingerprint map, the fields and checkbox are left
            // untouched.
            if (mFingerprintUserInfoMap.isNotEmpty() && bindingFingerprintUserID.isNotEmpty() && bindingFingerprintUserID == lastLoginUsername) {
                if (mFingerprintUserInfoMap.containsKey(bindingFingerprintUserID)) {
                    // This copies the fingerprint password into the saved credential map and
                    // rewrites the last username and password in preferences, all before the
                    // screen is shown.
                    saveNewCredential(bindingFingerprintUserID,mFingerprintUserInfoMap[bindingFingerprintUserID].toString(),null)
                    rememberMeCheckbox.isChecked = true
                    mUsernameEditText.setText(bindingFingerprintUserID)
                    mPasswordEditText.setText(mFingerprintUserInfoMap[bindingFingerprintUserID])
                }
            } else if (mSavedUsernameMap.containsKey(lastLoginUsername)) {
                // reset saved user list, as there is only one record for each panel
                if (FlavorFactory.flavorInstance.isEnableSingleAccountMultiplePanels()) {
                    // In single-account multi-panel mode, only the last login entry is kept, and
                    // only in memory. The dropdown built below then lists just that one name.
                    val data = mSavedUsernameMap[lastLoginUsername]
                    mSavedUsernameMap.clear()
                    mSavedUsernameMap[lastLoginUsername] = data ?: ""
                }

                rememberMeCheckbox.isChecked = true
                mUsernameEditText.setText(lastLoginUsername)
                mPasswordEditText.setText(mSavedUsernameMap[lastLoginUsername])
            } else {
                rememberMeCheckbox.isChecked = false
                mUsernameEditText.setText("")
                mPasswordEditText.setText("")
            }
        } else {
            rememberMeCheckbox.isChecked = false
            mUsernameEditText.setText("")
            mPasswordEditText.setText("")
        }

        // The dropdown is built after any trimming above, so it reflects the final state of
        // mSavedUsernameMap.
        initAutocompleteDropdownList()
    }

    /**
     * Confirms that the user wants to un-remember. OK runs one of two branches. With isclearBio,
     * fingerprint data is wiped, and when the bound user is also the last login user, the binding
     * and the per-area flags are cleared too; in this branch the saved credential list and the
     * remembered flag are not changed. Otherwise, the credential is removed and remembered is set
     * to false. The Cancel button only closes the dialog, so the box stays unchecked. Back or any
     * other cancel re-checks the box, which fires its listener and saves the credentials again.
     */
    private fun showWarningDialog(v: View, isclearBio: Boolean, username: String, password: String) {
        val checkBox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)

        val builder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)

        builder.setView(dialogView)

        val buttonOK = dialogView.findViewById<Button>(R.id.ok_button)

        val buttonCancel = dialogView.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)

        val separator = dialogView.findViewById<View>(R.id.separator_cancel)

        val title = dialogView.findViewById<TextView>(R.id.title)

        val textMessage = dialogView.findViewById<TextView>(R.id.text2)

        val titleSeparator = dialogView.findViewById<View>(R.id.separator_title)

        textMessage.text = getString(R.string.v2_mg_uncheck_remember_me_warning)

        title.visibility = View.GONE

        titleSeparator.visibility = View.GONE

        buttonCancel.visibility = View.VISIBLE

        separator.visibility = View.VISIBLE

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        buttonOK.setOnClickListener {
            if (isclearBio) {
                // The _isEncrypted marker flags are written through an editor on the activity
                // preferences named by SHARED_PREF_KEY_LAST_GCM_ID, separately from the
                // SharedPreferencesHelper writes.
                val sharedPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                val getFingerprintBindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
                val getLastLoginUsername = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128() ?: ""

                val sMacID: String = GlobalInfo.sMacID
                val hashmap = HashMap<String, String>()
                // An empty map serialized by Gson is written as the new fingerprint map, after
                // encryption.
                var fingerprintUserInfoMapGSON: String = Gson().toJson(hashmap)

                val preferencesEditor = sharedPref.edit()
                SharedPreferencesHelper(context).putLoginType(0)
                SharedPreferencesHelper(context).putFingerprintMap(fingerprintUserInfoMapGSON.encryptedWithAES128() ?: "")
                preferencesEditor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true)

                // The binding is cleared only when the bound user is the same as the last login
                // user.
                if (getFingerprintBindingUser == getLastLoginUsername) {
                    SharedPreferencesHelper(context).putFingerprintBindingUser("".encryptedWithAES128() ?: "")
                    preferencesEditor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true)
                    SharedPreferencesHelper(context).putIsBioLoginActived(false)
                    // Writes false for one key per panel area, built from the last username, the
                    // MAC and the index. With 3 areas, the keys end in 0, 1 and 2.
                    run {
                        var i = 0
                        val totalNumberOfAreas = PanelCenter.getInstace().panel.mNumberOfAreas
                        while (i < totalNumberOfAreas) {
                            preferencesEditor.putBoolean(getLastLoginUsername + sMacID + i, false)
                            ++i
                        }
                    }
                }

                // apply writes asynchronously. The SharedPreferencesHelper calls above are
                // separate from this editor.
                preferencesEditor.apply()
            } else {
                // The credential is deleted from both maps first. The password and username are
                // then kept as the last login values, with remembered set to false.
                removeCredential(username)

                val sharedPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                val preferencesEditor = sharedPref.edit()
                SharedPreferencesHelper(context).putPassword(password.encryptedWithAES128() ?: "")
                preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyPassword() + "_isEncrypted", true)
                SharedPreferencesHelper(context).putLastLoginUserName(username.encryptedWithAES128() ?: "")
                preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyLastLoginUserName() + "_isEncrypted", true)
                SharedPreferencesHelper(context).putIsUserRemembered(false)
            }

            dialog.dismiss()
        }

        buttonCancel.setOnClickListener { dialog.dismiss() }

        // Fires on back or other cancellation, not on the dismiss() calls from the buttons.
        // Re-checking the box restores the remembered state through its listener.
        dialog.setOnCancelListener {
            checkBox.isChecked = true
            dialog.dismiss()
        }

        // The dialog is registered in the inherited mDialogs list before it is shown.
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * The adapter holds a copy of the keys taken now. Credentials saved later do not show up until
     * the view is created again.
     */
    private fun initAutocompleteDropdownList() {
        val adapter = ArrayAdapter(
            context,
            R.layout.credential_list_row,
            ArrayList(mSavedUsernameMap.keys)
        )
        // Suggestions start after the first character is typed.
        mUsernameEditText.threshold = 1
        mUsernameEditText.setAdapter(adapter)
    }

    private fun initLoginButton(v: View) {
        // Every click first resets both fields to their default style, so an error from the
        // previous attempt is cleared before this one is checked.
        mLoginButton = v.findViewById(R.id.submit_button)
        mLoginButton.setOnClickListener {

            updateUserNameEditText(EditTextStatus.DEFAULT)
            updatePasswordEditText(EditTextStatus.DEFAULT)

            // The username is checked before the password, and the first failure stops the click.
            // It shows the exception message, marks that field red, and does not call doLogin.
            try {
                mUsernameEditText.text.toString().validated(ValidatorType.username)
            } catch (exception: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, exception.message ?: "")
                exception.message?.let { errMsg ->
                    updateErrorTextView(true, errMsg)
                }
                updateUserNameEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (exception: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, exception.message ?: "")
                exception.message?.let { errMsg ->
                    updateErrorTextView(true, errMsg)
                }
                updateUserNameEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (exception: ValidationException.ContainsSpecialCharException) {
                if (FlavorFactory.flavorInstance.isCheckContainsSpecialCharException()) {
                    LogUtils.d(TAG, exception.message ?: "")
                    exception.message?.let { errMsg ->
                        updateErrorTextView(true, errMsg)
                    }
                    updateUserNameEditText(EditTextStatus.ERROR)
                    return@setOnClickListener
                }
            }

            // The password check handles empty input, length and format failures. Any of them
            // marks only the password field.
            try {
                mPasswordEditText.text.toString().validated(ValidatorType.password)
            } catch (exception: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, exception.message ?: "")
                exception.message?.let { errMsg ->
                    updateErrorTextView(true, errMsg)
                }
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (exception: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, exception.message ?: "")
                exception.message?.let { errMsg ->
                    updateErrorTextView(true, errMsg)
                }
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            } catch (exception: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, exception.message ?: "")
                exception.message?.let { errMsg ->
                    updateErrorTextView(true, errMsg)
                }
                updatePasswordEditText(EditTextStatus.ERROR)
                return@setOnClickListener
            }

            doLogin()
        }

        // Sets the initial enabled state from the restored fields, because the watchers were added
        // after the fields were filled.
        resetLoginButtonEnabledState()
    }

    /**
     * Shown only when the flavor has the new-user option. When the settings toggle exists, the
     * button starts hidden and appears only through that toggle.
     */
    private fun initNewUserButton(v: View) {
        mNewUserButton = v.findViewById(R.id.new_user_button)
        if (FlavorFactory.flavorInstance.isShowNewUser()) {
            mNewUserButton.visibility = View.VISIBLE
            if (FlavorFactory.flavorInstance.isShowLoginSettingButton()) {
                mNewUserButton.visibility = View.GONE
            }
            mNewUserButton.setOnClickListener {
                startNewActivity(false, RegisterUserActivity.newIntent(context, RegisterUserActivity.RegisterUserEntry.LOGIN, FlavorFactory.flavorInstance.registerTypeBeforeLogin()))
            }
        }
    }

    /**
     * The Wi-Fi setup and LAN scan buttons follow the same rule: visible when the flavor enables
     * them, but hidden behind the settings toggle when that toggle exists.
     */
    private fun initWifiSetupButton(v: View) {
        mWifiSetupButton = v.findViewById(R.id.wifiSetupButton)
        if (FlavorFactory.flavorInstance.isShowWifiWizard()) {
            mWifiSetupButton.visibility = View.VISIBLE
            if (FlavorFactory.flavorInstance.isShowLoginSettingButton()) {
                mWifiSetupButton.visibility = View.GONE
            }
            mWifiSetupButton.setOnClickListener {
                startNewActivity(false, WifiSetupActivity.newIntentFromLogin(context))
            }
        }

        mLanButton = v.findViewById(R.id.lanButton)
        if (FlavorFactory.flavorInstance.shouldShowLanScanFragment()) {
            mLanButton?.visibility = View.VISIBLE
            if (FlavorFactory.flavorInstance.isShowLoginSettingButton()) {
                mLanButton?.visibility = View.GONE
            }
            mLanButton?.setOnClickListener {
                startNewActivity(false, LanScanActivity.newIntent(context))
            }
        } else {
            // Without LAN scan support, the LAN button is hidden even when it exists in the
            // layout.
            mLanButton?.visibility = View.GONE
        }
    }

    /**
     * Launches a fixed external app by package name if it is installed. If not, it opens the app's
     * store listing, and it falls back to the web store page when no app handles the market: URI.
     */
    private fun initCCTVButton(v: View) {
        val ivCctv = v.findViewById<ImageView>(R.id.cctv_image_view)
        ivCctv.visibility = View.VISIBLE
        ivCctv.setOnClickListener {

            val packageName = "com.gzch.lsplat.bitdog"
            val launchIntent = requireActivity().packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                startActivity(launchIntent) //null pointer check in case package name was not found
            } else {
                var uri: Uri
                try {
                    uri = Uri.parse("market://details?id=$packageName")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e1: ActivityNotFoundException) {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    val viewIntent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(viewIntent)
                }
            }
        }
    }

    /**
     * Each tap flips mShow. Hiding affects every secondary button. Showing brings back LAN and
     * installer login only when their flavor flags allow them, and Wi-Fi setup only on app types
     * that initialized it.
     */
    private fun initShowHideButton(v: View) {
        mShowHideButton = v.findViewById(R.id.setting_showhide)
        mShowHideButton.setOnClickListener {
            if (mShow) {
                mLanButton?.visibility = View.GONE
                if (::mWifiSetupButton.isInitialized) mWifiSetupButton.visibility = View.GONE
                mNewUserButton.visibility = View.GONE
                mInstallerLoginButton?.visibility = View.GONE
                mShow = false
            } else {
                if (FlavorFactory.flavorInstance.shouldShowLanScanFragment()) {
                    mLanButton?.visibility = View.VISIBLE
                }
                if (::mWifiSetupButton.isInitialized) mWifiSetupButton.visibility = View.VISIBLE
                mNewUserButton.visibility = View.VISIBLE
                if (FlavorFactory.flavorInstance.isShowInstallerLogin_Secom()) {
                    mInstallerLoginButton?.visibility = View.VISIBLE
                }
                mShow = true
            }
        }
    }

    /**
     * The installer button starts hidden, so the settings toggle is the only way to show it.
     */
    private fun initInstallerLoginButton(v: View) {
        mInstallerLoginButton = v.findViewById(R.id.installer_login_button)
        mInstallerLoginButton!!.setOnClickListener {
            startNewActivity(false, SecomInstallerLoginActivity.newIntent(context))
        }
        mInstallerLoginButton!!.visibility = View.GONE
    }

    /**
     * A field counts as filled when it holds any character, including spaces.
     */
    private fun resetLoginButtonEnabledState() {
        val isEnabled = mPasswordEditText.text.isNotEmpty() && mUsernameEditText.text.isNotEmpty()
        mLoginButton.isEnabled = isEnabled
    }

    /**
     * Requires the fragment's view to exist, because view!! throws otherwise. It is called from
     * the checkbox listener with a null id and after a successful login with the server's user_id.
     * If the box is unchecked after a successful login, this opens the warning dialog.
     */
    @SuppressLint("CommitPrefEdits")
    private fun rememberUserName(userid: String?) {
        val v = view!!

        val checkBox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)
        val getFingerprintBindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""
        val userNameEditText = v.findViewById<EditText>(R.id.username_text_field)
        val passwordEditText = v.findViewById<EditText>(R.id.password_text_field)
        val userName = userNameEditText.text.toString()
        val pw = passwordEditText.text.toString()


        if (checkBox.isChecked) {
            saveNewCredential(userName, pw, userid)
            SharedPreferencesHelper(context).putIsUserRemembered(checkBox.isChecked)
        } else {
            // isclearBio is true when the typed username equals the fingerprint-bound user, so the
            // dialog then wipes fingerprint data instead of removing the credential.
            showWarningDialog(v, userName == getFingerprintBindingUser, userName, pw)
        }
    }

    @SuppressLint("CommitPrefEdits")
    private fun saveNewCredential(username: String, password: String, userid: String?) {
        if (username.isNotEmpty() && password.isNotEmpty()) {
            mSavedUsernameMap[username] = password
            val mapAsGSON = Gson().toJson(mSavedUsernameMap)
            val sharedPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
            val preferencesEditor = sharedPref.edit()
            SharedPreferencesHelper(context).putCredentialMap(mapAsGSON.encryptedWithAES128() ?: "")
            preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true)
            SharedPreferencesHelper(context).putPassword(password.encryptedWithAES128() ?: "")
            preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyPassword() + "_isEncrypted", true)
            SharedPreferencesHelper(context).putLastLoginUserName(username.encryptedWithAES128() ?: "")
            preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyLastLoginUserName() + "_isEncrypted", true)
            preferencesEditor.commit()

            // The user id map is updated only when an id is given, which happens after a
            // successful login.
            if (userid != null) {
                mUseridToUsernameMap[userid] = username
                val useridMapAsGSON = Gson().toJson(mUseridToUsernameMap)

                SharedPreferencesHelper(context).putUserIDMap(useridMapAsGSON.encryptedWithAES128() ?: "")
                preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyUserID() + "_isEncrypted", true)
                preferencesEditor.commit()
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private fun removeCredential(username: String) {
        if (username.isNotEmpty()) {
            mSavedUsernameMap.remove(username)
            val useridIterator = mUseridToUsernameMap.entries.iterator()
            while (useridIterator.hasNext()) {
                val entry = useridIterator.next()
                if (username == entry.value) {
                    useridIterator.remove()
                }
            }

            val mapAsGSON = Gson().toJson(mSavedUsernameMap)
            val sharedPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
            val preferencesEditor = sharedPref.edit()
            SharedPreferencesHelper(context).putCredentialMap(mapAsGSON.encryptedWithAES128() ?: "")
            preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyUserName() + "_isEncrypted", true)
            preferencesEditor.commit()

            val useridMapAsGSON = Gson().toJson(mUseridToUsernameMap)
            SharedPreferencesHelper(context).putUserIDMap(useridMapAsGSON.encryptedWithAES128() ?: "")
            preferencesEditor.putBoolean(Constants.Secure.getSharedPrefKeyUserID() + "_isEncrypted", true)
            preferencesEditor.commit()
        }
    }

    /**
     * Shown by the error listener for status 406 with code 009.
     */
    private fun showNotSupportedAccontDialog() {

        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.v2_mg_login_userid_not_supported)

        builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Handles a response that arrived. The success path runs only when
     * checkCommandResponseAndShowServerErrorToast accepts the response and it has a token; a
     * response that passes but has no token does nothing here. Any missing required key throws
     * JSONException, which is caught at the end and skips every step after it, including
     * navigation.
     */
    private class AUTH_LOGINResponseListener internal constructor(outerClass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerClass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as LoginFragment

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                //Login succeed
                if (responseJsonObject.has("token")) {
                    try {
                        GlobalInfo.sToken = responseJsonObject.getString("token")

                        val dataJsonObj = responseJsonObject.getJSONObject("data")
                        val isMasterString = dataJsonObj.getString("master")
                        // Only the string "1" makes the user a master. Any other value gives
                        // false.
                        val isMasterBoolean = isMasterString == "1"
                        GlobalInfo.sIsMasterUser = isMasterBoolean
                        GlobalInfo.sXML_Version = Integer.valueOf(dataJsonObj.getString("xml_version"))

                        //save account
                        GlobalInfo.sUserID = fragment.mUsernameEditText.text.toString()
                        GlobalInfo.sMacID = dataJsonObj.getString("mac")
                        GlobalInfo.sMasterMacID = GlobalInfo.sMacID
                        GlobalInfo.sId = dataJsonObj.getString("user_id")
                        if (dataJsonObj.has("ipcam_view_time")) {
                            GlobalInfo.sIpcamViewTime = dataJsonObj.getString("ipcam_view_time")
                        }
                        // Only a level equal to LEVEL_NORMAL changes the stored user level. Other
                        // values and a null level leave it as it was.
                        if (!dataJsonObj.isNull("level")) {
                            if (dataJsonObj.getString("level") == LEVEL_NORMAL) {
                                GlobalInfo.sSecomUserLevel = LevelType.Normal
                            }
                        }
                        if (dataJsonObj.has("temperature_format")) {
                            GlobalInfo.sTempertureFormat = dataJsonObj.getString("temperature_format")
                        }
                        if (dataJsonObj.has("weight_format")) {
                            GlobalInfo.sWeightFormat = dataJsonObj.getString("weight_format")
                        }

                        // The websocket receiver gets its topic before any screen change.
                        val wsReceiverTopic = dataJsonObj.getString("ws_topic")
                        WebsocketReceiver.getInstance().setTopic(wsReceiverTopic)

                        //update preference
                        val sharedPref = fragment.requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                        val macEditor = sharedPref.edit()
                        // Stores the panel MAC encrypted under the typed username, and sets the
                        // matching marker key made of username, MAC key and "_isEncrypted".
                        SharedPreferencesHelper(fragment.context).putPanelMacByUserID(fragment.mUsernameEditText.text.toString(), dataJsonObj.getString("mac").encryptedWithAES128() ?: "")
                        macEditor.putBoolean(fragment.mUsernameEditText.text.toString() + Constants.Secure.getSharePreKeyMacID() + "_isEncrypted", true)
                        macEditor.apply()

                        // Saves or un-remembers the credentials according to the checkbox, passing
                        // the server user_id so the id map is updated as well.
                        fragment.rememberUserName(dataJsonObj.getString("user_id"))

                        //continue to the next activity
                        val fw_version = dataJsonObj.getString("fw_version")

                        if (dataJsonObj.has("security")) {
                            GlobalInfo.sSecurity = dataJsonObj.getString("security")
                        }

                        if (dataJsonObj.has("pers")) {
                            GlobalInfo.sPers = dataJsonObj.getString("pers")
                        }

                        if (dataJsonObj.has("medical")) {
                            GlobalInfo.sMedical = dataJsonObj.getString("medical")
                        }

                        // get Geofencing info from login
                        if (FlavorFactory.flavorInstance.isSupportGeofencing()) {
                            // Method defaults to 1 and the data is assumed ready until a piece is
                            // missing. Each coordinate or radius that is present is stored even
                            // when others are absent, but sGeofencingDataReady is true only when
                            // longitude, latitude and radius are all non-empty. For example,
                            // geo_fencing "5" with an empty radius gives method 1 and data not
                            // ready.
                            var geo_method = 1
                            var geo_long = 0.0f
                            var geo_lat = 0.0f
                            var geo_radius = 0.0f
                            var bHasGeoData = true
                            // geo_fencing
                            if (dataJsonObj.has("geo_fencing")) {
                                if (dataJsonObj.getString("geo_fencing").isNotEmpty()) {
                                    geo_method = dataJsonObj.getString("geo_fencing").toInt()
                                }
                            }
                            // geo_fencing_info
                            if (dataJsonObj.has("geo_fencing_info")) {
                                val geo_info = dataJsonObj.getJSONObject("geo_fencing_info")

                                if (geo_info.has("longitude") && (geo_info.getString("longitude").isNotEmpty())) {
                                    geo_long = geo_info.getString("longitude").toFloat()
                                    GlobalInfo.sGeoFencingLong = geo_long
                                } else {
                                    bHasGeoData = false
                                }

                                if (geo_info.has("latitude") && (geo_info.getString("latitude").isNotEmpty())) {
                                    geo_lat = geo_info.getString("latitude").toFloat()
                                    GlobalInfo.sGeoFencingLat = geo_lat
                                } else {
                                    bHasGeoData = false
                                }

                                if (geo_info.has("radius") && (geo_info.getString("radius").isNotEmpty())) {
                                    geo_radius = geo_info.getString("radius").toFloat()
                                    GlobalInfo.sGeoFencingRadius = geo_radius
                                } else {
                                    bHasGeoData = false
                                }
                            } else {
                                // no fecing_info therefore no data
                                bHasGeoData = false
                            }
                            // update geo fencing data, if has data
                            if ((geo_method == 1) || (geo_method == 2) || (geo_method == 3)) {
                                GlobalInfo.sGeofencingMethod = geo_method
                            } else {
                                GlobalInfo.sGeofencingMethod = 1
                            }

                            GlobalInfo.sGeofencingDataReady = bHasGeoData
                        }

                        //for multiple panels - get panel informations
                        GlobalInfo.sOwnPanelsCount = dataJsonObj.optString("num_of_panels", "1").toInt() //default value = 1 panel
                        GlobalInfo.sPanelType = dataJsonObj.optString("type", "")
                        val favorite = dataJsonObj.optString("favorite", "")
                        // In multi-panel mode, favorite "1" goes straight to MainActivity.
                        // Otherwise, more than one panel opens panel selection and one or fewer
                        // opens MainActivity; for example, favorite "0" with 3 panels shows the
                        // selection screen. Other flavors go through startMainActivity, which may
                        // request panel provisioning first.
                        if (FlavorFactory.flavorInstance.isEnableSingleAccountMultiplePanels()) {
                            if (favorite == "1") {
                                //favorite = 1, directly login into MainActivity
                                fragment.startNewActivity(true, MainActivity.newIntentForLogin(fragment.context, fw_version))
                            } else {
                                //favorite != 1
                                if (GlobalInfo.sOwnPanelsCount > 1) {
                                    //num_panels > 1, go to PanelSelectionActivity
                                    fragment.startNewActivity(true, PanelSelectionActivity.newIntent(fragment.context))
                                } else {
                                    //num_panels <= 1, directly login into MainActivity
                                    fragment.startNewActivity(true, MainActivity.newIntentForLogin(fragment.context, fw_version))
                                }
                            }
                        } else {
                            fragment.startMainActivity(fw_version)
                        }

                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
            } else {
                //Login failed
                if (responseJsonObject.has("code")) {
                    var code = ""
                    try {
                        code = responseJsonObject.getString("code")
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                    // Codes 011 and 010 mark both fields red, clear the password and show the
                    // wrong id or password message. Code 010 also wipes the fingerprint data.
                    if (code == "011" || code == "010") {
                        //show error message below password edittext field & refresh edit text fields style
                        fragment.updateUserNameEditText(EditTextStatus.ERROR)
                        fragment.updatePasswordEditText(EditTextStatus.ERROR)
                        fragment.mPasswordEditText.setText("")
                        fragment.updateErrorTextView(true, UIHelper.getResString(R.string.v2_mg_login_wrong_id_password))

                        if (code == "010") {
                            fragment.removeFingerPrintBindingUserID()
                        }
                    }
                    else if(code == "018") {
                        // The captcha screen receives GlobalInfo.sUserID, which doLogin set before
                        // the request.
                        fragment.startNewActivity(true, LoginCaptchaActivity.newIntent(fragment.context, LoginCaptchaActivity.CaptchaEntry.LOGIN, GlobalInfo.sUserID))
                    }
                }
            }
        }
    }

    /**
     * Handles transport and HTTP errors. With no connection on a LAN-capable flavor, it suggests
     * switching to LAN. Otherwise, only when base_url contains "v2", it reads the error body as
     * JSON and acts on the status and code.
     */
    internal class AUTH_LOGINErrorListener(val outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as LoginFragment

            if (volleyError is NoConnectionError && FlavorFactory.flavorInstance.shouldShowLanScanFragment()) {

                val builder = AlertDialog.Builder(fragment.context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_before_login)
                builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                val dialog = builder.create()
                dialog.setCancelable(false)
                fragment.mDialogs.add(dialog)
                dialog.show()
            }
            else if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val response = volleyError.networkResponse
                // Any failure while parsing the body or casting the code and message to String
                // ends in the generic catch and is only printed.
                if (response != null && response.data != null) {
                    try {
                        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        val bodyMap = Gson().fromJson(body, Map::class.java)
                        if (bodyMap != null) {
                            LogUtils.d("climax.4secure", "[LoginFragment][doLogin] body json = $bodyMap")
                            if (bodyMap.containsKey("code")) {
                                val code = bodyMap.get("code") as String

                                when (response.statusCode) {
                                    // Status 406 handles the same codes as the response listener,
                                    // and adds 009 for an unsupported account.
                                    406 -> {
                                        if (code == "011" || code == "010") {
                                            //show error message below password edittext field & refresh edit text fields style
                                            fragment.updateUserNameEditText(EditTextStatus.ERROR)
                                            fragment.updatePasswordEditText(EditTextStatus.ERROR)
                                            fragment.mPasswordEditText.setText("")
                                            fragment.updateErrorTextView(true, UIHelper.getResString(R.string.v2_mg_login_wrong_id_password))

                                            if (code == "010") {
                                                fragment.removeFingerPrintBindingUserID()
                                            }
                                        } else if (code == "018") {
                                            fragment.startNewActivity(true, LoginCaptchaActivity.newIntent(fragment.context, LoginCaptchaActivity.CaptchaEntry.LOGIN, GlobalInfo.sUserID))
                                        } else if (code == "009") {
                                            fragment.showNotSupportedAccontDialog()
                                        }
                                    }
                                    // Status 409 with code 040 opens the billing dialog when
                                    // service plan levels are enabled. Otherwise it shows the
                                    // server's message as a toast.
                                    409 -> {
                                        if( code == "040" ) {
                                            val enableServicePlanLevel =  FlavorFactory.flavorInstance.isEnableServicePlanLevel()
                                            if( enableServicePlanLevel ) {
                                                showBillingDialog(fragment)
                                            }
                                            else {
                                                UIHelper.showToast(bodyMap.get("message") as String)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Uses the context of the fragment passed to the constructor. The dialog is not added to
         * mDialogs, and OK only closes it.
         */
        private fun showBillingDialog(referencedFragment: CommandFragment) {
            val builder = AlertDialog.Builder(outerclass.context)
            builder.setTitle("Go to the billing page")
            builder.setMessage(R.string.v2_mg_login_service_suspend)
            builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }

            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    /**
     * Requires the field to already have a left drawable, because its bounds are copied.
     * setCompoundDrawables does not size drawables itself, so the new icon must take the old
     * bounds to keep its size.
     */
    fun updateUserNameEditText(status: EditTextStatus) {
        val originalUserNameIcon = mUsernameEditText.compoundDrawables[0]
        var leftIconID = R.drawable.icon_username
        var backgroundTintColorID = R.color.usernameDefaultBackgroundTintColor

        when (status) {
            EditTextStatus.DEFAULT -> {
                leftIconID = R.drawable.icon_username
                backgroundTintColorID = R.color.usernameDefaultBackgroundTintColor
            }
            EditTextStatus.ERROR -> {
                if("us".equals("gpbm"))
                    leftIconID = R.drawable.icon_username
                else
                    leftIconID = R.drawable.icon_username_red
                backgroundTintColorID = R.color.wrongPW
            }
        }
        val usernameIcon = ContextCompat.getDrawable(context, leftIconID)
        if (usernameIcon != null) {
            usernameIcon.bounds = originalUserNameIcon.bounds;
        }
        mUsernameEditText.setCompoundDrawables(usernameIcon, null, null, null)
        UIHelper.tintWidget(mUsernameEditText, backgroundTintColorID)
    }

    /**
     * Same as updateUserNameEditText, applied to the password field, with its own icon.
     */
    fun updatePasswordEditText(status: EditTextStatus) {
        val originalUserNameIcon = mPasswordEditText.compoundDrawables[0]

        var leftIconID = R.drawable.icon_pw
        var backgroundTintColorID = R.color.usernameDefaultBackgroundTintColor

        when (status) {
            EditTextStatus.DEFAULT -> {
                leftIconID = R.drawable.icon_pw
                backgroundTintColorID = R.color.usernameDefaultBackgroundTintColor
            }
            EditTextStatus.ERROR -> {
                if("us".equals("gpbm"))
                    leftIconID = R.drawable.icon_pw
                else
                    leftIconID = R.drawable.icon_pw_red
                backgroundTintColorID = R.color.wrongPW
            }
        }
        val usernameIcon = ContextCompat.getDrawable(context, leftIconID)

        if (usernameIcon != null) {
            usernameIcon.bounds = originalUserNameIcon.bounds;
        }
        mPasswordEditText.setCompoundDrawables(usernameIcon, null, null, null)
        UIHelper.tintWidget(mPasswordEditText, backgroundTintColorID)
    }

    /**
     * Resets the login type to 0 and stores an empty fingerprint map. The binding is cleared only
     * when the bound user matches the username currently typed.
     */
    private fun removeFingerPrintBindingUserID()
    {
        val getFingerprintBindingUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""

        val getLastLoginUsername = mUsernameEditText.text.toString()
        val hashmap = HashMap<String, String>()
        var fingerprintUserInfoMapGSON: String = Gson().toJson(hashmap)

        val sharedPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

        val preferencesEditor = sharedPref.edit()

        SharedPreferencesHelper(context).putLoginType(0)
        SharedPreferencesHelper(context).putFingerprintMap(fingerprintUserInfoMapGSON.encryptedWithAES128() ?: "")
        preferencesEditor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true)

        if (getFingerprintBindingUser == getLastLoginUsername)
        {
            SharedPreferencesHelper(context).putFingerprintBindingUser("".encryptedWithAES128() ?: "")
            preferencesEditor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true)
        }
    }

    /**
     * Builds the same warning layout as showWarningDialog, using the platform AlertDialog and the
     * context passed in. Cancel only closes it.
     */
    fun showRememberWarningDialog(context: Context) {
        val builder = PlatformAlertDialog.Builder(context)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)

        val buttonOK = dialogView.findViewById<Button>(R.id.ok_button)
        val buttonCancel = dialogView.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)

        val cancelSeparator = dialogView.findViewById<View>(R.id.separator_cancel)
        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        val titleSeparator = dialogView.findViewById<View>(R.id.separator_title)
        val textMessage = dialogView.findViewById<TextView>(R.id.text2)

        titleTextView.visibility = View.GONE
        titleSeparator.visibility = View.GONE
        buttonCancel.visibility = View.VISIBLE
        cancelSeparator.visibility = View.VISIBLE
        textMessage.text = UIHelper.getResString(R.string.v2_mg_uncheck_remember_me_warning)

        val rememberWarningDialog = builder.create()
        rememberWarningDialog.setCancelable(true)
        rememberWarningDialog.setCanceledOnTouchOutside(false)

        buttonOK.setOnClickListener { }
        buttonCancel.setOnClickListener { rememberWarningDialog.dismiss() }

        rememberWarningDialog.show()
    }

    /**
     * The two visual states used by updateUserNameEditText and updatePasswordEditText.
     */
    enum class EditTextStatus {
        DEFAULT,
        ERROR
    }

    /**
     * Builds the AUTH_LOGIN body with account, password, an optional pw_encrypted marker and
     * login_entry. It sends the request with a progress dialog, and the two nested listeners
     * handle the result.
     */
    private fun doLogin() {

        val params = JSONObject()

        // login_entry depends on the app type
        val loginEntry: String = when (AppType.current) {
            AppType._4Door -> {
                "VDP-1"
            }
            AppType._4Control -> {
                "Homeportal-4Secure"
            }
            AppType._4Secure -> {
                if( ("us".equals("four_secure_secom")) || ("us".equals("four_secure_secom_test")) ) {
                    "Homeportal-4Secure"
                }
                else if( "us".equals("secu24") ) {
                    "Homeportal-secu24"
                }
                else if( "us".equals("of_vco") ) {
                    "of_vco"
                }
                else if( "us".equals("p1") ) {
                    "Homeportal-P1"
                }
                else {
                    "Homeportal-1"
                }
            }
            AppType._4Both -> {
                if( "us".equals("secom_merge")  || "us".equals("secom_merge_test")) {
                    "Homeportal-4Secure"
                }
                else {
                    "Homeportal-1"
                }
            }
            AppType._GX -> {
                "Homeportal-4Secure"
            }
        }

        var pw = mPasswordEditText.text.toString()
        val encodeType: EncodeType = FlavorFactory.flavorInstance.getEncodeType()
        try {
            params.put("account", mUsernameEditText.text.toString())
            // Base64 sends the encode type's own string as the marker, and MD5 sends "hashed". Any
            // other type sends the plain password with no pw_encrypted key. A null encoding result
            // becomes an empty password.
            when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    pw = pw.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    pw = pw.md5Hashed() ?: ""
                }
                else -> {
                }
            }
            params.put("password", pw)
            params.put("login_entry", loginEntry)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // Set before the request is sent, so the captcha route for code 018 has the account even
        // though login did not succeed.
        GlobalInfo.sUserID = mUsernameEditText.text.toString()

        val showProgressDialog = true
        sendRESTCommand(
            HomePortalCommands.AUTH_LOGIN,
            null,
            params,
            AUTH_LOGINResponseListener(this, showProgressDialog),
            AUTH_LOGINErrorListener(this, showProgressDialog, HomePortalCommands.AUTH_LOGIN), showProgressDialog,
            null
        )

        
    }

    /**
     * With feature plans enabled, MainActivity opens only after the panel provision request
     * returns. Without them, it opens at once.
     */
    private fun startMainActivity(fw_version: String) {
        val enableFeaturePlan = FlavorFactory.flavorInstance.isEnableFeaturePlan()
        if(enableFeaturePlan){
            doGetPanelProvision(fw_version)
        }
        else if (!enableFeaturePlan){
            startNewActivity(true, MainActivity.newIntentForLogin(context, fw_version))
        }

    }

    /**
     * Sends PANEL_PROVISION_GET with the token saved at login and an empty body. The response
     * content is not read; any successful response opens MainActivity.
     */
    private fun doGetPanelProvision(fw_version: String) {
        val command = HomePortalCommands.PANEL_PROVISION_GET
        val params = JSONObject()
        val showProgressDialog = true
        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
            object : VolleyResponseListener(this, showProgressDialog) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    this@LoginFragment.startNewActivity(true, MainActivity.newIntentForLogin(this@LoginFragment.context, fw_version))
                }
            },
            object : VolleyErrorListener(this@LoginFragment, showProgressDialog, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            },
            showProgressDialog,
            null
        )
    }

    /**
     * Shows or hides the error text below the fields. The message is set even when the view is
     * hidden.
     */
    private fun updateErrorTextView(isVisible: Boolean, message: String?) {
        mWrongPassowordViewText.text = message
        mWrongPassowordViewText.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Returns a new fragment with no arguments.
         */
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }

        /**
         * Compared with the response's level field to set the normal user level.
         */
        private val LEVEL_NORMAL = "9"
        private val LEVEL_MANAGER = "0"
    }
}
