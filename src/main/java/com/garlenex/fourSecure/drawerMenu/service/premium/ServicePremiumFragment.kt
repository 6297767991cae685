/*
 * Shows a premium upgrade screen where a voucher code is applied only after the user ticks a terms
 * checkbox. When the view is created, the fragment asks the server for the user's language and
 * uses the reply to build a tappable terms link. Pressing apply posts the typed voucher code. The
 * success and error listeners get the fragment back as referencedFragment and cast it to reach its
 * views, constants and activity. Each shows a non-cancelable dialog whose OK button finishes the
 * activity, and the success dialog also sets the activity result to UPGRADE_PREMIUM_SUCCESS.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.register.Language
import com.garlenex.fourSecure.register.getLanguage
import com.garlenex.fourSecure.register.getPremiumTosLink
import com.google.gson.Gson

import java.io.UnsupportedEncodingException

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class ServicePremiumFragment : CommandFragment() {
    private lateinit var mAgreesTerms: CheckBox
    lateinit var mToS: TextView
    private lateinit var mPromotionEditText: EditText
    private lateinit var mApplyButton: Button
    /**
     * Stays English until the language reply arrives; it selects which terms link
     * getPremiumTosLink returns.
     */
    var mLanguage: Language = Language.English
    /**
     * Result code given to the activity's setResult when the voucher upgrade succeeds, just before
     * the activity finishes.
     */
    val UPGRADE_PREMIUM_SUCCESS: Int = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.fragment_service_premium,
            container, false
        )
        mAgreesTerms = view.findViewById(R.id.agree_terms_checkBox)
        mToS = view.findViewById(R.id.tos_label)
        mPromotionEditText = view.findViewById(R.id.promotion_editText)
        mApplyButton = view.findViewById(R.id.apply_button)
        //setup default state
        mApplyButton.background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
        // Reads isChecked rather than the listener arguments. Checking enables the button and
        // clears the gray tint; unchecking disables it and tints it gray again.
        mAgreesTerms.setOnCheckedChangeListener { _, _ ->
            mApplyButton.isEnabled = mAgreesTerms.isChecked
            if (mApplyButton.isEnabled) {
                mApplyButton.background.clearColorFilter()
            } else {
                mApplyButton.background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
            }
        }
        mApplyButton.setOnClickListener {
            doPostVoucherLevel()
        }
        // Runs on every view creation, so the terms label shows its layout text until the reply is
        // handled.
        doGetUserlanguage()
        return view
    }

    /**
     * Requests the stored language with an empty parameter object. A progress dialog shows while
     * it runs, and the reply fills in mLanguage and mToS.
     */
    private fun doGetUserlanguage() {
        val params = JSONObject()
        val showProgressDialog = true
        sendRESTCommand(
            HomePortalCommands.USER_LANGUAGE_GET,
            GlobalInfo.sToken,
            params,
            object : VolleyResponseListener(this@ServicePremiumFragment, showProgressDialog) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // The reply is parsed only when this check passes; otherwise language and
                    // label stay as they were.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        try {
                            val data: String =
                                responseJsonObject.getString("data")
                            mLanguage = getLanguage(data)
                            // For example, the result is an anchor whose href is the language's
                            // terms link and whose text is the localized v2_terms_and_conditions
                            // string.
                            val termsLink = "<a href=${getPremiumTosLink(mLanguage)}>" +
                                    "${getString(R.string.v2_terms_and_conditions)}</a>"
                            // Without LinkMovementMethod the anchor would only be styled, and taps
                            // would not follow the link.
                            mToS.movementMethod = LinkMovementMethod.getInstance()
                            // The flag overload of fromHtml exists only from API 24 (N), so older
                            // devices use the single-argument form.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                mToS.text = Html.fromHtml(termsLink, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                mToS.text = Html.fromHtml(termsLink)
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@ServicePremiumFragment,
                showProgressDialog,HomePortalCommands.PANEL_PASS_CODE) {
                // Empty on purpose here: a failed lookup leaves the default language and the
                // unchanged label.
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                }
            },
            showProgressDialog,
            null
        )
    }

    /**
     * Sends the edit text's content exactly as typed, including an empty string. If put throws,
     * the exception is logged and the request is still sent.
     */
    private fun doPostVoucherLevel() {
        val params = JSONObject()
        try {
            params.put("voucher_code", mPromotionEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(
            HomePortalCommands.VOUCHER_LEVEL_POST,
            GlobalInfo.sToken,
            params,
            PostVoucherLevelResponseListener(this, true),
            PostVoucherLevelErrorListener(this, true),
            true,
            null
        )
    }

    /**
     * A nested class, not inner, so it has no outer instance and must cast referencedFragment to
     * reach the fragment.
     */
    internal class PostVoucherLevelResponseListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    )
        : VolleyResponseListener(outerclass, mShowProgressDialog) {
        public override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // The success dialog appears only when the response passes the shared command check.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val f: ServicePremiumFragment = referencedFragment as ServicePremiumFragment
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(
                        f.context
                    )
                builder.setMessage(R.string.v2_service_voucher_code_upgrade_success_app)
                // Setting the result before finishing lets the calling activity see the upgrade
                // code.
                builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                    f.requireActivity().setResult(f.UPGRADE_PREMIUM_SUCCESS)
                    f.finishCurrentActivity()
                }
                val dialog = builder.create()
                // Both the back press and outside taps are blocked, so OK is the only way out of
                // the dialog.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                // The dialog is added to the fragment's mDialogs list before it is shown.
                f.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    internal class PostVoucherLevelErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    )
        : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PIN_CODE_ADD) {
        public override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            // The error body is inspected only when the base_url resource contains "v2"; otherwise
            // this listener shows nothing.
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val f: ServicePremiumFragment = referencedFragment as ServicePremiumFragment
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        val resStr =
                            String(volleyError.networkResponse.data, Charsets.UTF_8)
                        val g = Gson()
                        // The body is parsed into a Map, for example {"code":"X","message":"..."}
                        // gives a code of "X" and leads to the dialog.
                        val res = g.fromJson(resStr, Map::class.java)
                        if (res != null && res.containsKey("code")) {
                            val resCode: String = res.get("code") as String
                            val errMsg: String = res.get("message") as String
                            // Any non-empty code shows the same fixed voucher-error string, not
                            // the server's message. An empty code shows no dialog.
                            if (resCode.isNotEmpty()) {
                                val builder: AlertDialog.Builder =
                                    AlertDialog.Builder(
                                        f.context
                                    )
                                builder.setMessage(R.string.v2_service_voucher_code_error)
                                builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                                    f.finishCurrentActivity()
                                }
                                val dialog = builder.create()
                                dialog.setCancelable(false)
                                dialog.setCanceledOnTouchOutside(false)
                                f.mDialogs.add(dialog)
                                dialog.show()
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Creates the fragment with no arguments; all state is loaded in onCreateView.
         */
        fun newInstance(): ServicePremiumFragment {
            return ServicePremiumFragment()
        }
    }
}
