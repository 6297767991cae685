/*
 * Handles taps on a PIN keypad that shows progress as a row of bullet images instead of text. The
 * number of bullets sets the PIN length. currentBullet always points at the slot the next digit
 * will fill. Digit taps append to code and mark that slot as entered, and back removes the last
 * digit and marks its slot empty again. When code fills every bullet, a one-shot Timer runs
 * PinCodeTimerTask. That task dismisses the dialog and checks the code through the manager's
 * handler.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R

import java.util.Timer

class CodeDialogManagerInitPinCodeUIClickListenerClosure(val manager: CodeDialogManager, private val b1: TextView, private val bullets: Array<ImageView>, private val b2: TextView, private val b3: TextView, private val b4: TextView, private val b5: TextView,
                           private val b6: TextView, private val b7: TextView, private val b8: TextView, private val b9: TextView, private val b0: TextView, private val cancel: TextView, val dialog: Dialog, private val back: ImageView) : View.OnClickListener {

    internal var code = ""

    private var currentBullet : ImageView? = null

    init{
        // Starts at bullets[0]; an empty bullets array would throw here.
        currentBullet = bullets[code.length]
    }

    override fun onClick(v: View) {

        if (v == b1 && code.length < bullets.size)
        {
            code += "1"
        }
        else if (v == b2 && code.length < bullets.size)
        {
            code += "2"
        }
        else if (v == b3 && code.length < bullets.size)
        {
            code += "3"
        }
        else if (v == b4 && code.length < bullets.size)
        {
            code += "4"
        }
        else if (v == b5 && code.length < bullets.size)
        {
            code += "5"
        }
        else if (v == b6 && code.length < bullets.size)
        {
            code += "6"
        }
        else if (v == b7 && code.length < bullets.size)
        {
            code += "7"
        }
        else if (v == b8 && code.length < bullets.size)
        {
            code += "8"
        }
        else if (v == b9 && code.length < bullets.size)
        {
            code += "9"
        }
        else if (v == b0 && code.length < bullets.size)
        {
            code += "0"
        }
        else if (v == cancel)
        {
            dialog.dismiss()
        }
        else if (v == back && code.isNotEmpty() )
        {
            // Example with four bullets and code "123": the pointer moves to bullets[2], code
            // becomes "12", and bullets[2] shows the empty image. It is now the next slot to fill.
            currentBullet = bullets[code.length-1]
            code = code.substring(0, code.length - 1)
            currentBullet!!.setImageResource(R.drawable.pw_input)
        }

        // After a digit, marks the current slot as entered and advances the pointer. Example: code
        // "12" becomes "123", so bullets[2] is filled and the pointer moves to bullets[3]. At full
        // length the pointer is left on the last bullet.
        if (code.length <= bullets.size && v != cancel && v != back)
        {
            currentBullet!!.setImageResource(R.drawable.pw_inputted)
            if (code.length < bullets.size)
            {
                currentBullet = bullets[code.length]
            }
        }

        // All digits entered: check the code
        if (code.length == bullets.size)
        {
            // Runs after the last bullet fills. The 1 ms timer hands the dismiss and doCheckCode
            // call to manager.mHandler.
            val timer = Timer()
            val pinCodeTimerTask = PinCodeTimerTask(this)
            timer.schedule(pinCodeTimerTask, 1)
        }
    }
}
