/*
 * Touch listener for one control button: on release it sends a command, chosen from the button's
 * index, to the fragment and shows the button's normal image, and on any other touch action it
 * shows the pressed _p image instead. The image is picked by comparing the touched view with the
 * stored buttons, but it is always set on the stored button.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.garlenex.fourSecure.R

internal class UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda5(
    private val button: ImageView,
    private val index: Int,
    private val fragment: UPICDetailFragment,
    private val btn1: ImageView,
    private val btn3: ImageView,
    private val btn4: ImageView,
    private val btn5: ImageView,
    private val btn6: ImageView,
    private val btn7: ImageView,
    private val btn8: ImageView
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val resId: Int

        // Only the exact ACTION_UP value sends a command, so each press sends one command, on
        // release; ACTION_DOWN, ACTION_MOVE and every other action take the pressed-image branch.
        if ((event.action) == MotionEvent.ACTION_UP) {
            // Maps the button index to its control command
            val cmdId = when (index) {
                // For example, index 2 sends 7. Index 1 has no entry, so it falls to else and
                // sends 4, as does any index above 7 or below 0.
                0 -> 1
                2 -> 7
                3 -> 3
                4 -> 6
                5 -> 2
                6 -> 5
                7 -> 8
                else -> 4
            }

            fragment.doUPIC5Control(cmdId)

            // Any view other than btn1 and btn3 through btn8 gets the timer-increase image.
            resId = when (v) {
                btn1 -> R.drawable.upicbtn_power
                btn3 -> R.drawable.upicbtn_e_c_o //eco
                btn4 -> R.drawable.upicbtn_wind_decrease
                btn5 -> R.drawable.upicbtn_wind_mode
                btn6 -> R.drawable.upicbtn_wind_increase
                btn7 -> R.drawable.upicbtn_timer_decrease
                btn8 -> R.drawable.upicbtn_wind_direction
                else -> R.drawable.upicbtn_timer_increase
            }
        } else {
            resId = when (v) {
                btn1 -> R.drawable.upicbtn_power_p
                btn3 -> R.drawable.upicbtn_e_c_o_p //ECO
                btn4 -> R.drawable.upicbtn_wind_decrease_p
                btn5 -> R.drawable.upicbtn_wind_mode_p
                btn6 -> R.drawable.upicbtn_wind_increase_p
                btn7 -> R.drawable.upicbtn_timer_decrease_p
                btn8 -> R.drawable.upicbtn_wind_direction_p
                else -> R.drawable.upicbtn_timer_increase_p
            }
        }

        button.setImageResource(resId)
        // Returning true consumes the event, so the later ACTION_UP still arrives after
        // ACTION_DOWN, and the view's own click handling never sees the touch.
        return true
    }

}
