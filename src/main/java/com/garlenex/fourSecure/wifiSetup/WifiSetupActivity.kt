/*
 * Chooses the first wizard screen from the entry source carried in the launching intent. Each
 * public newIntentFrom… builder stores one ENTER_SOURCE, and onCreate reads it into mSource.
 * createFragment maps the edit sources straight to a step-1 fragment for a fixed device type.
 * LOGIN and CAMTAB take the flavor's Wi-Fi or camera setup items; they open step 1 directly when
 * there is exactly one item, and otherwise open the SelectDeviceFragment chooser. Every route to
 * step 1 goes through newStep1Fragment, which also records the type in GlobalInfo.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.wifi_setup_item

/**
 * Hosts the Wi-Fi setup wizard. The first screen lists the devices the flavor can set up
 * (panels from the login, IP cameras from the cam tab); editing a camera starts at its step 1.
 */
class WifiSetupActivity : SingleFragmentActivity() {

    enum class ENTER_SOURCE {
        LOGIN, CAMTAB, EDIT_R1, EDIT_VDP, EDIT_R3
    }

    var mSource = ENTER_SOURCE.LOGIN

    override fun createFragment(): Fragment {
        // Edit sources skip the chooser and open step 1 in edit mode: EDIT_R1 is type 3, EDIT_VDP
        // is 2 and EDIT_R3 is 4, following the type list at newStep1Fragment.
        return when (mSource) {
            ENTER_SOURCE.EDIT_R1 -> newStep1Fragment(3, true)
            ENTER_SOURCE.EDIT_VDP -> newStep1Fragment(2, true)
            ENTER_SOURCE.EDIT_R3 -> newStep1Fragment(4, true)
            else -> {
                val items = if (mSource == ENTER_SOURCE.CAMTAB) FlavorFactory.getFlavorInstance().getIPCAMSetupItems()
                            else FlavorFactory.getFlavorInstance().getWifiSetupItems()
                // A single item leaves nothing to choose, so its type opens step 1 directly. Zero
                // or several items show the chooser, which is an empty list when there are zero.
                if (items.size == 1) newStep1Fragment(items[0].nType, false) else SelectDeviceFragment()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so mSource already holds the intent's source during the base
        // class's setup. A missing extra, or one of another type, falls back to LOGIN.
        mSource = intent.getSerializableExtra(EXTRA_ENTER_SOURCE) as? ENTER_SOURCE ?: ENTER_SOURCE.LOGIN

        super.onCreate(savedInstanceState)

        // Not logged in yet when started from the login screen
        if (mSource == ENTER_SOURCE.LOGIN) {
            mCheckIdle = false
        }
        mToolbar.title = getString(R.string.v2_wifi_setup)
    }

    /**
     * The first screen: one button per device type of the flavor's setup items.
     */
    class SelectDeviceFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Works only inside WifiSetupActivity; the cast throws in any other host.
            val activity = activity as WifiSetupActivity
            // Must pick the same list as createFragment for the same source, or the chooser would
            // offer different devices than the single-item shortcut.
            val items = if (activity.mSource == ENTER_SOURCE.CAMTAB) FlavorFactory.getFlavorInstance().getIPCAMSetupItems()
                        else FlavorFactory.getFlavorInstance().getWifiSetupItems()
            val list = LinearLayout(activity)
            list.orientation = LinearLayout.VERTICAL
            for (item: wifi_setup_item in items) {
                val button = ImageButton(activity)
                button.setImageResource(item.image)
                // Resource 0 removes the button background, leaving only the device image.
                button.setBackgroundResource(0)
                button.setOnClickListener {
                    UIHelper.replaceFragmentWithAnimationNext(activity, newStep1Fragment(item.nType, false))
                }
                list.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            val view = ScrollView(activity)
            view.addView(list)
            return view
        }
    }

    companion object {

        const val TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION = "TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION"
        const val TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP = "TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP"
        const val TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN = "TAG_WIFI_SETUP_FRAGMENT_2_6_AUTO_SCAN_IP_CAM_AP_LIST_SHOWN"
        const val TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN = "TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN"
        const val TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN = "TAG_WIFI_SETUP_FRAGMENT_4_SCANNED_LIST_SHOWN"

        private const val EXTRA_ENTER_SOURCE = "enter_source"

        // mType: 0 panel, 1 Z-1, 2 VDP, 3 R-1, 4 R-3, 5 VCP (see models.wifi_setup_item)
        private fun newStep1Fragment(type: Int, isEdit: Boolean): Fragment {
            // Written on every call, including each chooser click, so the global always holds the
            // type of the last step 1 built.
            GlobalInfo.sWifiSetupType = type
            val fragment = WifiSetupFragment1_WifiSetup.newInstance()
            fragment.setType(type)
            fragment.setIsEdit(isEdit)
            return fragment
        }

        /**
         * Private, so callers can pick a source only through the newIntentFrom… builders.
         */
        private fun newIntent(packageContext: Context?, source: ENTER_SOURCE): Intent {
            val intent = Intent(packageContext, WifiSetupActivity::class.java)
            intent.putExtra(EXTRA_ENTER_SOURCE, source)
            return intent
        }

        fun newIntentFromLogin(packageContext: Context?): Intent = newIntent(packageContext, ENTER_SOURCE.LOGIN)

        fun newIntentFromCamTab(packageContext: Context?): Intent = newIntent(packageContext, ENTER_SOURCE.CAMTAB)

        fun newIntentFromEditR1(packageContext: Context?): Intent = newIntent(packageContext, ENTER_SOURCE.EDIT_R1)

        fun newIntentFromEditVDP(packageContext: Context?): Intent = newIntent(packageContext, ENTER_SOURCE.EDIT_VDP)

        fun newIntentFromEditR3(packageContext: Context?): Intent = newIntent(packageContext, ENTER_SOURCE.EDIT_R3)
    }
}
