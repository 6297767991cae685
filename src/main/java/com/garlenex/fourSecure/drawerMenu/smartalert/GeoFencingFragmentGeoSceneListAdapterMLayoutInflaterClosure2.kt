/*
 * Supplies a LayoutInflater on demand, built from the adapter fragment's context each time it is
 * invoked.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.view.LayoutInflater

internal class GeoFencingFragmentGeoSceneListAdapterMLayoutInflaterClosure2(private val adapter: GeoFencingFragment.GeoSceneListAdapter) : () -> LayoutInflater {
    override fun invoke(): LayoutInflater = LayoutInflater.from(adapter.fragment.context)
}
