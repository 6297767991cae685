/*
 * Touch listener for a button in the second button layout, with the same flow as the Lambda5
 * listener: releasing the button sends a command to the fragment and restores its normal image,
 * and any other touch action shows the pressed _p image. Here the command comes almost directly
 * from the index, and the images are the sleep, temperature, function, wind and timer set.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.garlenex.fourSecure.R

internal class UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda6(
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

        // Any action other than the exact ACTION_UP value, such as ACTION_DOWN or ACTION_MOVE,
        // only shows the pressed image and sends nothing.
        if ((event.action) == MotionEvent.ACTION_UP) {
            // The first button sends command 1, the others send their index
            val cmdId = when (index) {
                // Indices 0 and 1 both send command 1, and index 3 sends 3.
                0 -> 1
                else -> index
            }

            fragment.doUPIC5Control(cmdId)

            // Any view other than btn1 and btn3 through btn8 gets the timer image.
            resId = when (v) {
                btn1 -> R.drawable.upicbtn_power
                btn3 -> R.drawable.upicbtn_sleep
                btn4 -> R.drawable.upicbtn_temp_decrease
                btn5 -> R.drawable.upicbtn_function
                btn6 -> R.drawable.upicbtn_temp_increase
                btn7 -> R.drawable.upicbtn_wind_direction
                btn8 -> R.drawable.upicbtn_wind
                else -> R.drawable.upicbtn_timer
            }
        } else {
            resId = when (v) {
                btn1 -> R.drawable.upicbtn_power_p
                btn3 -> R.drawable.upicbtn_sleep_p
                btn4 -> R.drawable.upicbtn_temp_decrease_p
                btn5 -> R.drawable.upicbtn_function_p
                btn6 -> R.drawable.upicbtn_temp_increase_p
                btn7 -> R.drawable.upicbtn_wind_direction_p
                btn8 -> R.drawable.upicbtn_wind_p
                else -> R.drawable.upicbtn_timer_p
            }
        }

        // The image is set on the stored button even when v is a different view.
        button.setImageResource(resId)
        // Consuming the event keeps the ACTION_UP coming to this listener after ACTION_DOWN.
        return true
    }

}
