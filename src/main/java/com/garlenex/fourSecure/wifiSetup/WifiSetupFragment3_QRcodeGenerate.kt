/*
 * Collects Wi-Fi details for a QR code and hands them to the result screen. onCreateView wires up
 * an SSID field, a password block, a network-type spinner and a hidden checkbox. Their listeners
 * write the chosen auth string and hidden flag into local variables, which the Generate click
 * handler captures. On click, the handler reads the current SSID and password text and adds the
 * MAC from GlobalInfo unless the XML version is 6. It packs everything into a QRCodeGenerateData
 * under "key_extra_qrcode_data" and swaps in WifiSetupFragment4_QRcode_Result, while a cancel menu
 * item asks for confirmation before finishing the whole activity.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment3_QRcodeGenerate : CommandFragment() {

    /**
     * Spinner positions for the network types; they must follow the order of the
     * qrcode_network_type array, because onItemSelected compares the selected position against
     * them.
     */
    private var AUTH_MODE_NONE: Int = 0
    private val AUTH_MODE_WEP: Int = 1
    private val AUTH_MODE_WPAorWPA2: Int = 2
    private lateinit var mGenerateButton: Button
    private lateinit var mSSIDEditText: EditText
    private var mMenuItemCancelButton: MenuItem? = null

    companion object {

        fun newInstance(): WifiSetupFragment3_QRcodeGenerate {
            return WifiSetupFragment3_QRcodeGenerate()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_wifi_setup3_qrcode_setting, container, false)

        // Without this, onCreateOptionsMenu is not called and the cancel item never appears.
        setHasOptionsMenu(true)

        //找到所需物件
        val mPasswordBlock = v.findViewById<RelativeLayout>(R.id.password_block) as RelativeLayout
        mSSIDEditText = v.findViewById<EditText>(R.id.ssid_editText) as EditText
        val mPassWordEditText = v.findViewById<EditText>(R.id.password_editText) as EditText
        val mNetWorkTypeSpinner = v.findViewById<Spinner>(R.id.network_type_spinner) as Spinner
        val mHiddenCheckBox = v.findViewById<CheckBox>(R.id.hidden_checkbox) as CheckBox
        mGenerateButton = v.findViewById<Button>(R.id.generate_button) as Button

        //設定Spinner
        val authListAdapter = ArrayAdapter.createFromResource(
                context,
                R.array.qrcode_network_type,
                R.layout.spinner_text
        )
        authListAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mNetWorkTypeSpinner.setAdapter(authListAdapter)

        //設定預設值
        mNetWorkTypeSpinner.setSelection(AUTH_MODE_WPAorWPA2)

        //宣告變數
        var auth = ""
        // auth and hidden are captured by the listeners below and read at click time; auth stays
        // empty until the spinner reports a selection, and hidden stays "0" until the checkbox
        // changes.
        var hidden = "0"
        // These are the EditTexts' live Editable buffers rather than snapshots, so the click
        // handler sees whatever has been typed by the time Generate is pressed.
        val ssid = mSSIDEditText.getText()
        val password = mPassWordEditText.getText()

        //設定監聽
        //ssid
        mSSIDEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // Enables Generate only when the SSID has a non-whitespace character; for example
                // "  " has length 2 but trims to "", so the button is disabled.
                mGenerateButton.isEnabled = mSSIDEditText.length() > 0 && mSSIDEditText.text.toString().trim() != ""
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })
        //網路types
        mNetWorkTypeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 hides the password block because an open network needs no key, while
                // positions 1 and 2 show it; with the default selection of 2, auth becomes
                // "WPA2PSK".
                if (position == AUTH_MODE_NONE) {
                    auth = "OPEN"
                    mPasswordBlock.visibility = View.GONE
                } else if (position == AUTH_MODE_WEP) {
                    auth = "WEP"
                    mPasswordBlock.visibility = View.VISIBLE
                } else if (position == AUTH_MODE_WPAorWPA2) {
                    auth = "WPA2PSK"
                    mPasswordBlock.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        //hidden
        mHiddenCheckBox.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                hidden = isHiddenChecked(isChecked)
            }
        })
        //generateButton
        mGenerateButton.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(view: View) {
                // This checks only the untrimmed length, so whitespace-only input is kept out by
                // the text watcher disabling the button.
                if (ssid != null && ssid.length > 0) {

                    hideKeyBoard(view)

                    // Stays empty for XML version 6, so the data object then carries an empty
                    // serial number.
                    var serialNumber = ""

                    // XML version 6 devices get no MAC in the QR code
                    if (GlobalInfo.sXML_Version != 6) {
                        serialNumber = GlobalInfo.sMacID
                    }

                    val qrCodeGenerateData = QRCodeGenerateData(ssid.toString(),auth,password.toString(),hidden,serialNumber)

                    val bundle = Bundle()
                    // putSerializable needs a Serializable value, so QRCodeGenerateData must
                    // implement Serializable for this call to compile.
                    bundle.putSerializable(
                            "key_extra_qrcode_data",
                            qrCodeGenerateData
                    )

                    val wifiSetupFragment4 = WifiSetupFragment4_QRcode_Result.newInstance()
                    wifiSetupFragment4.arguments = bundle

                    // The cast throws ClassCastException if the host activity is not a
                    // SingleFragmentActivity.
                    UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity,
                            wifiSetupFragment4
                    )
                }
            }
        })

        return v
    }

    /**
     * Maps the checkbox state to the string flag used in the QR data: true gives "1", false gives
     * "0".
     */
    fun isHiddenChecked(ischeck: Boolean): String {
        return if (ischeck) "1" else "0"
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The !! operators throw if a null inflater or menu is passed in.
        inflater!!.inflate(R.menu.menu_cancel_button, menu)
        this.mMenuItemCancelButton = menu!!.findItem(R.id.cancel_button)
        if (this.mMenuItemCancelButton != null) {
            this.mMenuItemCancelButton!!.isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cancel_button -> {
                this.showExitWizardDialog()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun hideKeyBoard(v: View) {
        // context!! throws if the fragment is not attached; the keyboard is hidden through the
        // clicked view's window token.
        val imm = this.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0)
    }

    private fun showExitWizardDialog() {
        val builder = AlertDialog.Builder(this.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        // Yes finishes the host activity, leaving the wizard entirely; no negative button is set.
        builder.setPositiveButton(
                R.string.v2_yes
        ) { dialogInterface, i -> this@WifiSetupFragment3_QRcodeGenerate.requireActivity().finish() }
        val dialog = builder.create()
        // The dialog is added to mDialogs, inherited from CommandFragment, before it is shown.
        this.mDialogs.add(dialog)
        dialog.show()
    }
}
