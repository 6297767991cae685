/*
 * Drives a fixed-length PIN dialog in which each entered digit fills one bullet image. Digit
 * buttons append to code, back removes the last digit, and once code holds one digit per bullet it
 * is submitted automatically. currentBullet tracks the bullet the next digit will fill, so every
 * digit and back press must keep it in step with the length of code. Submission dismisses the
 * dialog and passes the current area, the mode button and the PIN to the fragment on the UI
 * thread.
 */
package com.garlenex.fourSecure

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

class SecomZ1ModeChangeFragmentInitPinCodeUIClickListenerClosure(
    private val fragment: SecomZ1ModeChangeFragment,
    private val digitButton1: TextView,
    private val bullets: Array<ImageView>,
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
    private val backButton: ImageView,
    private val modeButton: View
) :
    View.OnClickListener {
    var code = ""
    /**
     * Starts at the first bullet because code is empty, so the bullets array must not be empty.
     */
    private var currentBullet: ImageView? = bullets[code.length]

    override fun onClick(v: View) {
        if (v === digitButton1 && code.length < bullets.size) {
            code += "1"
        } else if (v === digitButton2 && code.length < bullets.size) {
            code += "2"
        } else if (v === digitButton3 && code.length < bullets.size) {
            code += "3"
        } else if (v === digitButton4 && code.length < bullets.size) {
            code += "4"
        } else if (v === digitButton5 && code.length < bullets.size) {
            code += "5"
        } else if (v === digitButton6 && code.length < bullets.size) {
            code += "6"
        } else if (v === digitButton7 && code.length < bullets.size) {
            code += "7"
        } else if (v === digitButton8 && code.length < bullets.size) {
            code += "8"
        } else if (v === digitButton9 && code.length < bullets.size) {
            code += "9"
        } else if (v === digitButton0 && code.length < bullets.size) {
            code += "0"
        } else if (v === cancel) {
            dialog.dismiss()
        } else if (v === backButton && code.length > 0) {
            // Points currentBullet at the bullet being cleared so the next digit refills it; for
            // example, with code "12", back leaves "1" and shows bullets[1] empty again.
            currentBullet = bullets[code.length - 1]
            code = code.substring(0, code.length - 1)
            currentBullet!!.setImageResource(R.drawable.pw_input)
        }
        // Marks the targeted bullet as filled and advances to the next one, except after the last
        // bullet, where no further index remains.
        if (code.length <= bullets.size && v !== cancel && v !== backButton) {
            currentBullet!!.setImageResource(R.drawable.pw_inputted)
            if (code.length < bullets.size) {
                currentBullet = bullets[code.length]
            }
        }
        // Reaching full length triggers submission without any OK button, deferred 1 ms on a timer
        // thread and then run on the UI thread.
        if (code.length == bullets.size) {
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
        }
    }
}
