/*
 * Touch listener for one button of the temperature and wind remote layout; unlike the first two
 * button listeners, its index-to-control mapping is the same for every flavor. Finger-up sends the
 * mapped number to doUPIC5Control and shows the normal image; other actions show the pressed
 * image, and each event is consumed.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.garlenex.fourSecure.R

internal class UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda3 (
  private val imageView: ImageView,
  private val index: Int,
  private val fragment: UPICDetailFragment,
  private val btn1: ImageView,
  private val btn3: ImageView,
  private val btn4: ImageView,
  private val btn5: ImageView,
  private val btn6: ImageView,
  private val btn7: ImageView,
  private val btn8: ImageView) : View.OnTouchListener {

  override fun onTouch(v: View, event: MotionEvent): Boolean {
    val pressedImage: Int
    if (event.action == MotionEvent.ACTION_UP) {
      // Fixed mapping, e.g. index 3 sends 4 and index 6 sends 8; index 1 and indices above 7 send
      // 6.
      val i = when (index) {
        0 -> 1
        2 -> 2
        3 -> 4
        4 -> 5
        5 -> 3
        6 -> 8
        7 -> 7
        else -> 6
      }
      fragment.doUPIC5Control(i)

      // A view that matches no listed button gets the wind-direction image.
      pressedImage = when (v) {
        btn1 -> R.drawable.upicbtn_power
        btn3 -> R.drawable.upicbtn_power_off
        btn4 -> R.drawable.upicbtn_temp_decrease
        btn5 -> R.drawable.upicbtn_wind
        btn6 -> R.drawable.upicbtn_temp_increase
        btn7 -> R.drawable.upicbtn_sleep
        btn8 -> R.drawable.upicbtn_timer
        else -> R.drawable.upicbtn_wind_direction
      }

    } else {
      pressedImage = if (v == btn1) {
        R.drawable.upicbtn_power_p
      } else if (v == btn3 || v == btn4)
        R.drawable.upicbtn_temp_decrease_p
      else
        when (v) {
          btn5 -> R.drawable.upicbtn_wind_p
          btn6 -> R.drawable.upicbtn_temp_increase_p
          btn7 -> R.drawable.upicbtn_sleep_p
          btn8 -> R.drawable.upicbtn_timer_p
          else -> R.drawable.upicbtn_wind_direction_p
        }
    }
    // The image is set on the captured imageView, not on v.
    imageView.setImageResource(pressedImage)
    return true
  }
}
