/*
 * Touch listener for one button of the playback remote layout, working like the channel layout's
 * listener. Finger-up sends a mapped control number to the fragment's doUPIC5Control and shows the
 * normal image, other actions show the pressed image, and every event is consumed.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory

internal class UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda2(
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
          2 -> 4
          3 -> 8
          4 -> 5
          5 -> 7
          6 -> 3
          7 -> 6
          else -> 2
        }
        fragment.doUPIC5Control(i)
      } else {
        // Other flavors send the index unchanged, except 0, which sends 1.
        val i = when (index) {
          0 -> 1
          else -> index
        }
        fragment.doUPIC5Control(i)
      }
      // A view that matches no listed button shows the volume-up image.
      pressedImage = when (v) {
        btn1 -> R.drawable.upicbtn_power
        btn3 -> R.drawable.upicbtn_play
        btn4 -> R.drawable.upicbtn_prev
        btn5 -> R.drawable.upicbtn_pause
        btn6 -> R.drawable.upicbtn_next
        btn7 -> R.drawable.upicbtn_vol_decrease
        btn8 -> R.drawable.upicbtn_stop
        else -> R.drawable.upicbtn_vol_increase
      }
    } else {
      pressedImage = when (v) {
        btn1 -> R.drawable.upicbtn_power_p
        btn3 -> R.drawable.upicbtn_play_p
        btn4 -> R.drawable.upicbtn_prev_p
        btn5 -> R.drawable.upicbtn_pause_p
        btn6 -> R.drawable.upicbtn_next_p
        btn7 -> R.drawable.upicbtn_vol_decrease_p
        btn8 -> R.drawable.upicbtn_stop_p
        else -> R.drawable.upicbtn_vol_increase_p
      }
    }
    imageView.setImageResource(pressedImage)
    return true
  }
}
