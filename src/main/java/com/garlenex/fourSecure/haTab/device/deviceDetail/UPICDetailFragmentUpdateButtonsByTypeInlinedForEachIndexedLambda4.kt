/*
 * Touch listener for one button of the heat and cold mode layout. Finger-up sends the index to
 * doUPIC5Control and shows the normal image; other actions show the pressed image, and every event
 * is consumed.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.garlenex.fourSecure.R

internal class UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda4(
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
      // Index 0 is sent as 1, so indices 0 and 1 send the same number; index 4, for example, sends
      // 4.
      val i = when (index) {
        0 -> 1
        else -> index
      }
      fragment.doUPIC5Control(i)

      // btn1 shows the power-off image here instead of the power image the other layouts use;
      // unmatched views show the third heat image.
      pressedImage = when (v) {
        btn1 -> R.drawable.upicbtn_poweroff
        btn3 -> R.drawable.upicbtn_function
        btn4 -> R.drawable.upicbtn_cold_1
        btn5 -> R.drawable.upicbtn_cold_2
        btn6 -> R.drawable.upicbtn_cold_3
        btn7 -> R.drawable.upicbtn_heat_1
        btn8 -> R.drawable.upicbtn_heat_2
        else -> R.drawable.upicbtn_heat_3
      }

    } else {
      pressedImage = when (v) {
        btn1 -> R.drawable.upicbtn_poweroff_p
        btn3 -> R.drawable.upicbtn_function_p
        btn4 -> R.drawable.upicbtn_cold_1_p
        btn5 -> R.drawable.upicbtn_cold_2_p
        btn6 -> R.drawable.upicbtn_cold_3_p
        btn7 -> R.drawable.upicbtn_heat_1_p
        btn8 -> R.drawable.upicbtn_heat_2_p
        else -> R.drawable.upicbtn_heat_3_p
      }
    }
    imageView.setImageResource(pressedImage)
    return true
  }
}
