/*
 * Drives a PIN entry dialog whose digits appear in an edit field. Digit buttons append to code up
 * to the flavor's digit limit, a clear button empties it, and OK submits it. After each click the
 * field is refreshed from code, and OK is enabled once the length falls in the range from 4 to the
 * limit. Submission dismisses the dialog and hands the current area, the mode button and the PIN
 * to the fragment for verification on the UI thread.
 */
package com.garlenex.fourSecure

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.flavor.FlavorFactory

import java.util.Timer
import java.util.TimerTask

class SecomZ1ModeChangeFragmentInitPinCodeUI2ClickListenerClosure(
    private val fragment: SecomZ1ModeChangeFragment,
    private val digitButton1: TextView,
    private val digitButton2: TextView,
    private val digitButton3: TextView,
    private val digitButton4: TextView,
    private val digitButton5: TextView,
    private val digitButton6: TextView,
    private val digitButton7: TextView,
    private val digitButton8: TextView,
    private val digitButton9: TextView,
    private val digitButton0: TextView,
    private val cancel: TextView,
    private val dialog: Dialog,
    private val ok: TextView,
    private val modeButton: View,
    private val clearPinCodeImageView: ImageView,
    private val pinCodeEditText: EditText
) :
    View.OnClickListener {
    var code = ""
    private val pinCodeDigitsMin = 4
    private val pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits()

    override fun onClick(v: View) {
        // A digit press beyond the limit falls through the whole chain and leaves code unchanged;
        // for example, with a limit of 6, a seventh digit is dropped.
        if (v === digitButton1 && code.length < pinCodeDigits) {
            code += "1"
        } else if (v === digitButton2 && code.length < pinCodeDigits) {
            code += "2"
        } else if (v === digitButton3 && code.length < pinCodeDigits) {
            code += "3"
        } else if (v === digitButton4 && code.length < pinCodeDigits) {
            code += "4"
        } else if (v === digitButton5 && code.length < pinCodeDigits) {
            code += "5"
        } else if (v === digitButton6 && code.length < pinCodeDigits) {
            code += "6"
        } else if (v === digitButton7 && code.length < pinCodeDigits) {
            code += "7"
        } else if (v === digitButton8 && code.length < pinCodeDigits) {
            code += "8"
        } else if (v === digitButton9 && code.length < pinCodeDigits) {
            code += "9"
        } else if (v === digitButton0 && code.length < pinCodeDigits) {
            code += "0"
        } else if (v === cancel) {
            dialog.dismiss()
        } else if (v === ok && code.length >= pinCodeDigitsMin && code.length <= pinCodeDigits) {
            // The submission is deferred by 1 ms on a timer thread and then posted back to the UI
            // thread; if the fragment has no activity by then, nothing is submitted.
            Timer(false).schedule(object : TimerTask() {
                override fun run() {
                    fragment.activity?.runOnUiThread { // UI thread
                        dialog.dismiss()
                        fragment.doVerifyingPincode(
                            fragment.mCurrentAreaShown.toString(),
                            modeButton,
                            code
                        )
                    }
                }
            }, 1)
        } else if (v == clearPinCodeImageView) {
            pinCodeEditText.text.clear()
            code = ""
            ok.isEnabled = false
        }
        // Digit and clear presses refresh the field from code, while cancel and OK leave the field
        // as it is.
        if (v !== cancel && v !== ok) {
            pinCodeEditText.setText(code)
        }
        // Code otherwise only grows, so OK stays enabled until the clear button resets it.
        if (code.length in pinCodeDigitsMin..pinCodeDigits) {
            ok.isEnabled = true
        }
    }
}
