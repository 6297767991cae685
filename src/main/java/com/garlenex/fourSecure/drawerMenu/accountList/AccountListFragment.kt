/*
 * Shows the accounts returned for the current login token and lets the user add one, either as a
 * new account or linked to an existing one. Each onResume sends a panel account request. The
 * response and error listener objects built here receive this fragment and can reach its internal
 * members, such as initSlaveBlock, getUserInfo and checkMaxSlaveAccountNumber. The add dialogs
 * store their input fields in shared properties that doAddSlaveAccount and doRegisterLinkUser read
 * later, so a request must follow the dialog that set those fields. Every dialog is added to
 * mDialogs, and an expired token logs the user out.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.drawerMenu.userinfo.DeleteAccountActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.EncodeType

import org.json.JSONException
import org.json.JSONObject

class AccountListFragment : CommandFragment(), CommandFragment.TokenExpirationListener {

    /**
     * Reassigned each time an add dialog is built, so these point at the views of the latest
     * dialog. Only showAddNewUserDialog sets the email field, and reading it before that dialog
     * has ever been built throws UninitializedPropertyAccessException.
     */
    internal lateinit var mNewUseridEditText: EditText
    internal lateinit var mNewUserPasswordEditText: EditText
    internal lateinit var mNewUserEmailEditText: EditText

    /**
     * Upper bound read by checkMaxSlaveAccountNumber. It starts at 0, so until it is assigned, any
     * count, even 0, disables the add button.
     */
    internal var mAccountLimit: Int = 0

    /**
     * Rows from initSlaveBlock are appended here; initSlaveBlock itself never removes earlier
     * rows.
     */
    internal lateinit var mSlaveAccountsBlock: LinearLayout

    private lateinit var mAddUserButton: ImageView
    private lateinit var mDeleteUserButton: ImageView

    internal lateinit var mEmptyListHintTextView: TextView

    val TAG: String = AccountListFragment::class.java.name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Registers this fragment as the listener whose onTokenExpired logs the user out.
        addUniqueTokenExpirationListener(this)

        val view = inflater.inflate(R.layout.fragment_account_list, container, false)

        mAddUserButton = view.findViewById(R.id.add_slave_user_button)
        mAddUserButton.setOnClickListener { showAddNewUserOptionsDialog() }

        mDeleteUserButton = view.findViewById(R.id.delete_slave_user_button)
        mDeleteUserButton.setOnClickListener {
            // Deletion happens in a separate activity. The list is reloaded on return because
            // onResume fetches it again.
            startNewActivity(false, DeleteAccountActivity.newIntent(requireContext()))
        }

        mSlaveAccountsBlock = view.findViewById(R.id.slave_accounts)
        mEmptyListHintTextView = view.findViewById(R.id.empty_hint_text_view)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume keeps the list current after coming back from
        // DeleteAccountActivity or any other screen.
        doGetPanelAccount()
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Builds one tappable row per account. The row height is 50 dp converted to pixels with the
     * screen density; for example, a density of 2.0 gives 100 px. The width wraps its content, and
     * a tap opens showUserInfoDialog for the same userInfo.
     */
    internal fun initSlaveBlock(userInfo: SimpleUserInfo) {
        val scale = requireContext().resources.displayMetrics.density

        // Inflating with a null parent drops the layout params of the XML root, which is why
        // explicit params are set on the row below.
        val row = LayoutInflater.from(context).inflate(R.layout.include_slave_account_info, null)
        val lparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (50 * scale).toInt())
        row.layoutParams = lparams
        mSlaveAccountsBlock.addView(row)

        val idtv: TextView = row.findViewById(R.id.id_text_view)
        idtv.text = userInfo.userID

        row.isClickable = true
        row.setOnClickListener { showUserInfoDialog(userInfo) }
    }

    private fun showAddNewUserOptionsDialog() {
        val builder = AlertDialog.Builder(requireContext())

        val options = arrayOf(getString(R.string.v2_newuser_wizard_create_new), getString(R.string.v2_newuser_wizard_link_to_existing))

        // The click listener receives the same array that defines the item order shown to the
        // user.
        builder.setItems(options, AddNewUserOptionsClickListener(options, this@AccountListFragment))

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    internal fun showAddNewUserDialog() {
        val builder = AlertDialog.Builder(requireContext())

        val view = (LayoutInflater.from(builder.context)).inflate(R.layout.dialog_add_slave_user, null)
        builder.setView(view)

        mNewUserPasswordEditText = view.findViewById(R.id.password_editText)
        mNewUseridEditText = view.findViewById(R.id.userid_editText)
        mNewUserEmailEditText = view.findViewById(R.id.email_editText)

        // No handler is attached to Save here. The dialog is handed to AddNewUserShowListener,
        // which runs once the dialog is shown and its buttons exist.
        builder.setPositiveButton(R.string.v2_save, null)
        builder.setNegativeButton(R.string.v2_cancel, AddNewUserCancelClickListener)

        val dialog = builder.create()
        dialog.setCancelable(true)
        // A touch outside does not close the form, so typed input survives a stray tap, while Back
        // still cancels because setCancelable is true.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener(AddNewUserShowListener(this@AccountListFragment, dialog))

        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Same flow as showAddNewUserDialog but with no email field, so mNewUserEmailEditText keeps
     * whatever an earlier add dialog set.
     */
    internal fun showAddLinkedNewUserDialog() {
        val builder = AlertDialog.Builder(requireContext())

        val view = LayoutInflater.from(builder.context).inflate(R.layout.dialog_add_linked_slave_user, null)

        builder.setView(view)
        mNewUseridEditText = view.findViewById(R.id.userid_editText)
        mNewUserPasswordEditText = view.findViewById(R.id.password_editText)
        builder.setPositiveButton(R.string.v2_save, null)
        builder.setNegativeButton(R.string.v2_cancel, AddLinkedNewUserCancelClickListener)

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener(AddLinkedNewUserShowListener(this@AccountListFragment, dialog))

        mDialogs.add(dialog)
        dialog.show()
    }

    private fun showUserInfoDialog(userInfo: SimpleUserInfo) {
        val builder = AlertDialog.Builder(requireContext())

        val view = (LayoutInflater.from(builder.context)).inflate(R.layout.dialog_slave_user_info, null)

        builder.setView(view)

        val idTv: TextView = view.findViewById(R.id.userid_text_view)
        idTv.text = userInfo.userID

        val pwTextView: TextView = view.findViewById(R.id.password_text_view)
        // Fixed text is shown here. The SimpleUserInfo built by getUserInfo always carries an
        // empty password.
        pwTextView.text = "1234567890"

        val emailTextView: TextView = view.findViewById(R.id.email_text_view)
        emailTextView.text = userInfo.mailAddress
        // Lets a long address scroll inside its TextView instead of being cut off.
        emailTextView.movementMethod = ScrollingMovementMethod.getInstance()

        builder.setPositiveButton(R.string.v2_ok, UserInfoOkClickListener)

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    internal fun showSuccessfulDialog() {
        val builder = AlertDialog.Builder(requireContext())

        builder.setMessage(R.string.v2_mg_update_successful)
        builder.setPositiveButton(R.string.v2_ok) { dialog, _ -> dialog.dismiss(); doGetPanelAccount() }

        val dialog = builder.create()
        // The dialog cannot be cancelled, so the only way out is OK, which dismisses it and
        // reloads the account list.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    private fun doGetPanelAccount() {
        val enableUserAccountLimit = FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()

        // The flavor decides the endpoint: PANEL_ACCOUNT_LIST when the account limit is enabled,
        // PANEL_ACCOUNT otherwise.
        val command = if (enableUserAccountLimit) HomePortalCommands.PANEL_ACCOUNT_LIST else HomePortalCommands.PANEL_ACCOUNT

        val params = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, params,
                PanelAccountResponseListener(this, true, this, true),
                PanelAccountErrorListener(this, true, command, this, true, command),
                true, null)
    }

    /**
     * Returns true only when another account may be added, and sets the add button to match. For
     * example, with a limit of 5, a count of 4 gives true and a white, enabled button, while 5 or
     * more gives false and a gray, disabled one.
     */
    internal fun checkMaxSlaveAccountNumber(accountAmount: Int): Boolean {
        var result = false

        if (accountAmount >= mAccountLimit) {
            mAddUserButton.isEnabled = false
            mAddUserButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
        } else {
            mAddUserButton.isEnabled = true
            mAddUserButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            result = true
        }

        return result
    }

    internal fun doAddSlaveAccount() {
        val registerUser = HomePortalCommands.REGISTER_USER_POST

        val params = JSONObject()

        var password = mNewUserPasswordEditText.text.toString()
        var confirmPassword = mNewUserPasswordEditText.text.toString()
        // The flavor picks the encoding. Base64 sends encodeType.type as pw_encrypted and MD5
        // sends "hashed". A null or any other type sends the plain text with no pw_encrypted key,
        // and a null result from an encoder becomes an empty string.
        val encodeType = FlavorFactory.getFlavorInstance().getEncodeType()
        try {
            params.put("id", mNewUseridEditText.text.toString())

            if (encodeType != null) when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    password = password.base64Encoded() ?: ""
                    confirmPassword = confirmPassword.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    password = password.md5Hashed() ?: ""
                    confirmPassword = confirmPassword.md5Hashed() ?: ""
                }
                else -> {}
            }

            params.put("passwd", password)
            params.put("passwd_confirm", confirmPassword)

            params.put("mail", mNewUserEmailEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(registerUser, GlobalInfo.sToken, params,
                SlaveAccountResponseListener(this, true, this, true),
                SlaveAccountErrorListener(this, true, registerUser, this, true, registerUser),
                true, null)
    }

    /**
     * Sends a link request for an existing account. The open dialog goes to
     * LinkUserResponseListener and the typed userId to the error listener, so each of them can act
     * on it.
     */
    internal fun doRegisterLinkUser(dialog: AlertDialog) {
        val registerLinkUser = HomePortalCommands.REGISTER_LINK_USER_POST

        val params = JSONObject()

        val userId = mNewUseridEditText.text.toString()
        var password = mNewUserPasswordEditText.text.toString()
        val encodeType = FlavorFactory.getFlavorInstance().getEncodeType()

        try {
            params.put("id", userId)

            // Same encoding rules as doAddSlaveAccount, applied to the single password field.
            if (encodeType != null) when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    password = password.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    password = password.md5Hashed() ?: ""
                }
                else -> {}
            }

            params.put("passwd", password)

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(registerLinkUser, GlobalInfo.sToken, params,
                LinkUserResponseListener(this, dialog, false, this, false),
                LinkUserErrorListener(this, registerLinkUser, userId, false, this,false, registerLinkUser),
                false, null)
    }

    /**
     * Maps one server record: "id" becomes userID and "user_id" becomes index. Missing keys
     * default to "" except user_id, which defaults to "0", and has_master, which defaults to "1".
     * For example, {"id":"bob"} gives userID "bob", index "0" and hasMaster "1". The password is
     * always empty.
     */
    internal fun getUserInfo(record: JSONObject): SimpleUserInfo {
        val id = record.optString("id", "")
        val mailAddress = record.optString("mail_address", "")
        val userId = record.optString("user_id", "0")
        val mobilePhone = record.optString("mobile_phone", "")
        val hasMaster = record.optString("has_master", "1")

        return SimpleUserInfo(
                userID = id,
                mailAddress = mailAddress,
                index = userId,
                password = "",
                phone = mobilePhone,
                hasMaster = hasMaster)
    }

    /**
     * Plain value holder; as a data class it compares and copies by all six fields.
     */
    data class SimpleUserInfo (
        val userID: String,
        val mailAddress: String,
        val index: String,
        val password: String,
        val phone: String,
        val hasMaster: String
    )

    companion object {
        fun newInstance(): AccountListFragment = AccountListFragment()
    }
}
