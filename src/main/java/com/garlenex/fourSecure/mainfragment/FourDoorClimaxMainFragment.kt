/*
 * Overrides drawer setup for this main screen. Once the base fragment has built the drawer, both
 * logout views of the right-hand navigation view get a listener holding this fragment. A task for
 * the panel icon is queued with View.post, which runs it later on the UI thread and not inside
 * this call.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.design.widget.NavigationView
import android.view.View
import android.widget.ImageView
import com.garlenex.fourSecure.R

/**
 * Main screen of the VDP (xml_version 6) panels: the drawer's logout always marks the events read.
 */
class FourDoorClimaxMainFragment : MainFragment() {

    override fun createDrawer() {
        // The drawer has to exist before its views can be found. A view holds a single click
        // listener, so anything the base attached to these two views is overwritten here.
        super.createDrawer()
        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)
        navigationView.findViewById<View>(R.id.logout_bottom_block).setOnClickListener(FourDoorClimaxMainFragmentConfirmExitClickListener(this))
        navigationView.findViewById<View>(R.id.logout).setOnClickListener(FourDoorClimaxMainFragmentConfirmExitClickListener(this))
        // Nothing is posted when the layout has no panel icon.
        navigationView.findViewById<ImageView>(R.id.panel_icon_image_view)?.let { it.post(FourDoorClimaxMainFragmentSetupDrawerInlinedLetLambda1(it, this)) }
    }

    companion object {
        fun newInstance(): MainFragment {
            return FourDoorClimaxMainFragment()
        }
    }
}
