/*
 * Default premium service fragment that shows a fixed layout and runs no commands of its own.
 * newInstance returns a new instance with no arguments.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class ServicePremiumDefaultFragment : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated without attaching, since the fragment manager places the view in container;
        // container may be null.
        val v = inflater.inflate(R.layout.fragment_service_premium_default, container, false)

        return v
    }

    companion object {

        /**
         * Use this factory method
         * @return A new instance of fragment ServicePremiumDefaultFragment.
         */
        fun newInstance(): ServicePremiumDefaultFragment {
            return ServicePremiumDefaultFragment()
        }
    }
}
