/*
 * Creates a LayoutInflater from the adapter's fragment context each time it is invoked.
 */
package com.garlenex.fourSecure.login

import android.view.LayoutInflater

internal class PanelSelectionFragmentPanelListAdapterMLayoutInflaterClosure2(private val adapter: PanelSelectionFragment.PanelListAdapter) : () -> LayoutInflater {
    override fun invoke(): LayoutInflater {
        return LayoutInflater.from(adapter.fragment.context)
    }
}
