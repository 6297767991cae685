/*
 * Lets the user edit their mobile phone as a country code plus a number, and posts it to the
 * server. onCreateView wires the buttons and fills two parallel name/code lists from resource
 * arrays. It then splits the stored "code-number" string into phone_code and phone_num, and
 * initSpinner builds the spinner and selects the current code. Save sends both fields with
 * USER_INFO_POST; on a successful response, the listener writes the combined value back into
 * GlobalInfo.sUserInfo and closes the activity. phone_code is shared state, set by the stored
 * value, the flavor lock and the spinner.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class UserPhoneFragment : PollingCommandFragment() {

    /**
     * Kept only when the stored phone has no usable "-" and no flavor lock applies; a spinner
     * selection overwrites it.
     */
    private var phone_code = "886"  // default code Taiwan
    private var phone_num = ""

    /**
     * Parallel lists: entry i of nameArray and entry i of codeArray describe the same country, and
     * a spinner position indexes both.
     */
    private var nameArray: ArrayList<String> = ArrayList<String>()
    private var codeArray: ArrayList<String> = ArrayList<String>()

    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button
    private lateinit var mPhoneEditText: EditText
    private lateinit var mSpinner: Spinner


    companion object {
        fun newInstance(): UserPhoneFragment {
            return UserPhoneFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var v = inflater.inflate(R.layout.fragment_phone, container, false)

        mSaveBtn = v.findViewById(R.id.btn_save)

        mSaveBtn.setOnClickListener(){
            phone_num = mPhoneEditText.text.toString()

            // An empty number is rejected only when the field is marked required; otherwise an
            // empty phone is posted. The number is sent as typed, and leading-zero stripping
            // happens only after the server accepts it.
            if (Helper.isRequiredChecking(mPhoneEditText.id) && (phone_num.length == 0)){
                UIHelper.showToast(getString(R.string.v2_mg_required_mobile))
            }
            else {
                val params = JSONObject()
                try {
                    params.put("country_code", phone_code)
                    params.put("phone", phone_num)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                val showProgressDialog = true
                sendRESTCommand(HomePortalCommands.USER_INFO_POST, GlobalInfo.sToken, params,
                        UserInfoPostResponseListener(this, showProgressDialog),
                        UserInfoPostErrorListener(this, showProgressDialog), showProgressDialog, null)
            }
        }

        mCancelBtn = v.findViewById(R.id.btn_cancel)
        mCancelBtn.setOnClickListener(){
            finishCurrentActivity()
        }

        mPhoneEditText = v.findViewById(R.id.account_no_editText)

        mSpinner = v.findViewById(R.id.country_code) as Spinner
        var countarray : Array<String>  = resources.getStringArray(R.array.country)
        var countArrayCount = countarray.size
        // Reads both arrays by the same index, so country_code must have at least as many entries
        // as country. Codes come from an int array, so each becomes its decimal string, e.g. 886
        // to "886".
        for (i in 0..(countArrayCount-1)){
            var countryName = resources.getStringArray(R.array.country)[i]
            var code = resources.getIntArray(R.array.country_code)[i].toString()
            nameArray.add(countryName)
            codeArray.add(code)
        }
        // Split the stored "code-number" phone into country code and number
        var number = GlobalInfo.sUserInfo.mMobilePhone
        // Example: "886-912345678" gives index 3, code "886" and number "912345678". No dash (-1)
        // or a leading dash (0) keeps the defaults and leaves the edit text empty.
        var index = number.indexOf("-", 0, true)
        if (index > 0){
            phone_num = number.substring(index + 1)
            mPhoneEditText.setText(phone_num)
            phone_code = number.substring(0, index)
        }

        initSpinner()

        return v
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initSpinner() {
        // Creating adapter for spinner
        var tempStr = arrayOfNulls<String>(nameArray.size)
        for (i in tempStr.indices) {
            tempStr[i] = nameArray[i] + " - " + codeArray[i]
        }

        val adapter = ArrayAdapter<String>(this.context, R.layout.spinner_text, tempStr)

        // Drop down layout style
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        // attaching data adapter to spinner
        mSpinner.adapter = adapter
        // A flavor lock overrides both the stored code and the default, and disables the spinner
        // so the user cannot change it.
        if (FlavorFactory.getFlavorInstance().lockCountryCode != null){
            phone_code = FlavorFactory.getFlavorInstance().lockCountryCode.code
            mSpinner.isEnabled = false
        }

        // Both a missing code (-1) and the first entry (0) lead to selection 0.
        var code_index = codeArray.indexOf(phone_code)
        if(code_index > 0)
            mSpinner.setSelection(code_index)
        else
            mSpinner.setSelection(0)
        mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                phone_code = codeArray[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    private fun updateMobilePhone(){
        // Removes a single leading zero only: "0912" becomes "912", while "00912" becomes "0912".
        if (phone_num.startsWith("0")){
            phone_num = phone_num.removePrefix("0")
        }
        // Builds the same "code-number" form that onCreateView splits, e.g. "886-912345678".
        val mobilePhone = String.format(Locale.getDefault(), "%s-%s", phone_code, phone_num)
        GlobalInfo.sUserInfo.mMobilePhone = mobilePhone
    }

    private class UserInfoPostResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        /**
         * Only a response that passes the server check updates the cached user info and closes the
         * screen; a failure leaves the screen open after the check shows its toast. The cast
         * requires that the listener was built with a UserPhoneFragment.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                referencedFragment as UserPhoneFragment
                referencedFragment.updateMobilePhone()
                referencedFragment.finishCurrentActivity()
            }
        }
    }

    private class UserInfoPostErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_INFO_POST) {
        /**
         * Adds no handling beyond the base VolleyErrorListener, so on a network error the screen
         * stays open and the cached phone is unchanged.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }
}
