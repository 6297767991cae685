/*
 * Handles taps on a PIN keypad whose typed code is mirrored into an EditText and confirmed with an
 * OK button. Each digit tap appends to the shared code string until it reaches the length returned
 * by the flavor's pincodeDigits(). Tapping OK with at least four digits starts a one-shot Timer.
 * Its PinCodeEditTimerTask posts to the manager's handler, which dismisses the dialog and passes
 * the code to doCheckCode. The clear icon resets both the field and the code.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.flavor.FlavorFactory

import java.util.Timer

class CodeDialogManagerInitPinCodeUI2ClickListenerClosure(val manager: CodeDialogManager, private val b1: TextView, private val b2: TextView, private val b3: TextView, private val b4: TextView, private val b5: TextView,
                               private val b6: TextView, private val b7: TextView, private val b8: TextView, private val b9: TextView, private val b0: TextView, private val cancel: TextView, val dialog: Dialog,
                               private val ok: TextView, private val clearPinCodeImageView: ImageView, private val pinCodeEditText: EditText) : View.OnClickListener {

    internal var code = ""
    private val pinCodeDigitsMin = 4
    /**
     * Upper bound on digits, taken from the active flavor; if it returns 6, a seventh digit tap is
     * ignored.
     */
    private val pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits()

    override fun onClick(v: View) {

        // A digit branch applies only while the code is below the maximum. A digit tap at full
        // length matches no branch, so it changes nothing except rewriting the field with the same
        // text.
        if (v == b1 && code.length < pinCodeDigits)
        {
            code += "1"
        }
        else if (v == b2 && code.length < pinCodeDigits)
        {
            code += "2"
        }
        else if (v == b3 && code.length < pinCodeDigits)
        {
            code += "3"
        }
        else if (v == b4 && code.length < pinCodeDigits)
        {
            code += "4"
        }
        else if (v == b5 && code.length < pinCodeDigits)
        {
            code += "5"
        }
        else if (v == b6 && code.length < pinCodeDigits)
        {
            code += "6"
        }
        else if (v == b7 && code.length < pinCodeDigits)
        {
            code += "7"
        }
        else if (v == b8 && code.length < pinCodeDigits)
        {
            code += "8"
        }
        else if (v == b9 && code.length < pinCodeDigits)
        {
            code += "9"
        }
        else if (v == b0 && code.length < pinCodeDigits)
        {
            code += "0"
        }
        else if (v == cancel)
        {
            dialog.dismiss()
        }
        else if (v == ok && code.length >= pinCodeDigitsMin && code.length <= pinCodeDigits )
        {
            // A new Timer is made for each valid OK tap and fires after 1 ms. Its task runs on the
            // timer thread, so it hands the dismiss and check to manager.mHandler.
            val timer = Timer()
            val pinCodeEditTimerTask = PinCodeEditTimerTask(this)
            timer.schedule(pinCodeEditTimerTask, 1)
        }
        else if (v == clearPinCodeImageView )
        {
            pinCodeEditText.text.clear()
            code = ""
            ok.isEnabled = false
        }

        // Digit and clear taps rewrite the field from code, so it always shows exactly the stored
        // digits.
        if (v != cancel && v != ok)
        {
            pinCodeEditText.setText(code)
        }

        // Re-enables OK whenever the length is from 4 to the maximum. Only the clear branch
        // disables it.
        if (code.length in pinCodeDigitsMin..pinCodeDigits)
        {
            ok.isEnabled = true
        }
    }
}
