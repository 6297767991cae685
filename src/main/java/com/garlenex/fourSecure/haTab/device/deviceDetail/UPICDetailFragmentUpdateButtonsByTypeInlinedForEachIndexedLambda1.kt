/*
 * Touch listener for one button of a channel and volume remote layout. On finger-up it maps the
 * button's index to a control number, passes it to the fragment's doUPIC5Control and restores the
 * normal image; any other action, such as down or move, shows the pressed image. Returning true
 * consumes every event.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory

internal class UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda1(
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
      if (FlavorFactory.getFlavorInstance().isSecomUPIC()) {
        // Secom
        val i = when (index) {
          0 -> 1
          2 -> 8
          3 -> 5
          4 -> 7
          5 -> 4
          6 -> 3
          7 -> 6
          else -> 2
        }
        fragment.doUPIC5Control(i)
      } else {
        // Other flavors send the index itself, except that 0 becomes 1, so indices 0 and 1 both
        // send 1.
        val i = when (index) {
          0 -> 1
          else -> index
        }
        fragment.doUPIC5Control(i)
      }
      // The image is picked by comparing v with each button; a view that matches none of the
      // listed buttons gets the volume-up image.
      pressedImage = when (v) {
        btn1 -> R.drawable.upicbtn_power
        btn3 -> R.drawable.upicbtn_quit
        btn4 -> R.drawable.upicbtn_ch_decrease
        btn5 -> R.drawable.upicbtn_function
        btn6 -> R.drawable.upicbtn_ch_increase
        btn7 -> R.drawable.upicbtn_vol_decrease
        btn8 -> R.drawable.upicbtn_mute
        else -> R.drawable.upicbtn_vol_increase
      }
    } else {
      pressedImage = when (v) {
        btn1 -> R.drawable.upicbtn_power_p
        btn3 -> R.drawable.upicbtn_quit_p
        btn4 -> R.drawable.upicbtn_ch_decrease_p
        btn5 -> R.drawable.upicbtn_function_p
        btn6 -> R.drawable.upicbtn_ch_increase_p
        btn7 -> R.drawable.upicbtn_vol_decrease_p
        btn8 -> R.drawable.upicbtn_mute_p
        else -> R.drawable.upicbtn_vol_increase_p
      }
    }
    // The image is set on the captured imageView, not on v.
    imageView.setImageResource(pressedImage)
    return true
  }
}
