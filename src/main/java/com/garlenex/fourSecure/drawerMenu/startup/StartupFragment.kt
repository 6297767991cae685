/*
 * Builds the list of startup pages the user may choose from, shows the saved choice, and lets the
 * user change it in a single-choice dialog. Which pages are offered depends on the active flavor,
 * the service plan level, the app type, the panel and the tab codes in the host activity's intent.
 * The choice is stored as a numeric StartupPage index, but the options and the label work with
 * localized strings, so getStartupPageString and getStartupPageIndex convert between the two.
 * onCreateView must run before the dialog opens, because it sets mDefaultIndex and mCurrentPage.
 */
package com.garlenex.fourSecure.drawerMenu.startup

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.Flavor4SecureEUFlavor
import com.garlenex.fourSecure.flavor.Flavor4SecureTWFlavor
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGspFlavor
import com.garlenex.fourSecure.flavor.FlavorSecu24Flavor
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.models.Panel

class StartupFragment : CommandFragment() {

    companion object {
        fun newInstance(): StartupFragment {
            return StartupFragment()
        }

        /**
         * Key of an integer ArrayList extra in the host activity's intent. Its values are the
         * TAB_* codes below, and their order sets the order of the options in the tab-driven
         * branch.
         */
        const val EXTRA_KEY_TABS = "tabs"
        /**
         * The TAB_* codes are not StartupPage indices. For example, TAB_CAM is 2 while
         * StartupPage.CAM is 7. They only decide which pages getStartupPageOptions adds.
         */
        const val TAB_SECURITY = 0
        const val TAB_AUTOMATION = 1
        const val TAB_CAM = 2
        const val TAB_EVENT = 3
        const val TAB_ALL_DEVICE = 4
        const val TAB_HEALTH_CARE = 5
        const val TAB_ANNOUNCEMENT = 6
    }

    /**
     * Starts as SECURITY's index (0) and is replaced in onCreateView by the index of the first
     * offered option. Both reads of the stored index pass this value to the helper.
     */
    private var mDefaultIndex: Int = StartupPage.SECURITY.index
    /**
     * Set in onCreateView and rewritten by the dialog's item callback, so the dialog may only open
     * after the view exists.
     */
    private lateinit var mCurrentPage: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_settings_startuppage, container, false)
        // This is null when the intent has no such extra. In that case the tab branch adds
        // nothing, and only the flavor and plan branches produce options.
        val tabs: ArrayList<Int>? = requireActivity().intent.getIntegerArrayListExtra(EXTRA_KEY_TABS)
        val options = getStartupPageOptions(tabs)
        val llmain = v.findViewById<View>(R.id.startup_button) as View
        llmain.setOnClickListener(View.OnClickListener { showStartupPageOptionDialog(options) })

        //Find default page
        mDefaultIndex = getStartupPageIndex(options[0])

        //Find startup page index position
        val context = requireContext()
        val startupIndex = SharedPreferencesHelper(context).getStartupIndex(mDefaultIndex)
        mCurrentPage = v.findViewById<TextView>(R.id.startup_current)
        // If the stored index matches no StartupPage, getStartupPageString returns an empty label.
        mCurrentPage.text = getStartupPageString(startupIndex)
        return v
    }

    private fun showStartupPageOptionDialog(items: ArrayList<String>) {
        val builder = AlertDialog.Builder(requireContext())
        val startupIndex = SharedPreferencesHelper(requireContext()).getStartupIndex(mDefaultIndex)
        // indexOf returns -1 when the stored page is not among the current options, for example a
        // stored CAM under a plan level that offers no CAM. The dialog then opens with no item
        // checked.
        val itemIndex = items.indexOf(getStartupPageString(startupIndex))
        // Tapping an item saves its index and updates the label right away. The Apply button below
        // only dismisses the dialog, and cancelling does not undo an earlier tap.
        builder.setSingleChoiceItems(items.toTypedArray(), itemIndex) { dialog, checkedItem ->
            val index = getStartupPageIndex(items[checkedItem])
            SharedPreferencesHelper(requireContext()).putStartupIndex(index)
            mCurrentPage.text = items[checkedItem]
        }
        builder.setPositiveButton(R.string.v2_apply) { dialog, which ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // Adds the dialog to mDialogs, the collection inherited from CommandFragment.
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * The branches are checked in a fixed order: Gsp flavor, then Secu24 flavor, then any flavor
     * with service plan levels enabled, and only then the intent tabs. The tabs are therefore
     * ignored by the first three branches.
     */
    private fun getStartupPageOptions(tabs: ArrayList<Int>?): ArrayList<String> {
        val list = ArrayList<String>()
        if (FlavorFactory.getFlavorInstance() is FlavorGspFlavor) {
            list.add(StartupPage.SECURITY.toString())
            list.add(StartupPage.ALL_DEVICE.toString())
            list.add(StartupPage.EVENT.toString())
        } else if (FlavorFactory.getFlavorInstance() is FlavorSecu24Flavor) {
            list.add(StartupPage.SECURITY.toString())
            list.add(StartupPage.ALL_DEVICE.toString())
            list.add(StartupPage.CAM.toString())
            list.add(StartupPage.EVENT.toString())
        } else if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel()) {
            list.addAll(getServicePlanOptions())
        } else {
            if (tabs != null) {
                for (tab in tabs) {
                    when (tab) {
                        TAB_SECURITY -> {
                            // On a _GX app connected to a ZX panel, the security tab is skipped.
                            if (AppType.getCurrent() == AppType._GX && Panel.isZXPanel()) continue
                            list.add(StartupPage.SECURITY.toString())
                        }
                        TAB_AUTOMATION -> {
                            list.add(StartupPage.AUTOMATION.toString())
                            list.add(StartupPage.AUTO_SCENE.toString())
                            list.add(StartupPage.AUTO_ROOM.toString())
                            list.add(StartupPage.AUTO_GROUP.toString())
                            list.add(StartupPage.AUTO_DEVICE.toString())
                            list.add(StartupPage.AUTO_RULE.toString())
                            // Kotlin's && binds tighter than ||, so AUTO_GROUP is removed either
                            // when the XML version is 2 and the flavor hides tag groups, or
                            // whenever the app is _GX.
                            if (GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup() || AppType.getCurrent() == AppType._GX) {
                                list.remove(StartupPage.AUTO_GROUP.toString())
                            }
                        }
                        TAB_CAM -> list.add(StartupPage.CAM.toString())
                        TAB_EVENT -> list.add(StartupPage.EVENT.toString())
                        TAB_ALL_DEVICE -> {
                            if (FlavorFactory.getFlavorInstance().isShowAlldeviceInStartup()) {
                                list.add(StartupPage.ALL_DEVICE.toString())
                            }
                        }
                        TAB_HEALTH_CARE -> {
                            // Health care is kept only for a _GX app or a ZX panel, so the two tab
                            // rules can overlap. A _GX app on a non-ZX panel gets both security
                            // and health care.
                            if (AppType.getCurrent() != AppType._GX && !Panel.isZXPanel()) continue
                            list.add(StartupPage.HEALTH_CARE.toString())
                        }
                        TAB_ANNOUNCEMENT -> {
                            // Announcement appears only when the flavor's flag allows it. Any tab
                            // code not listed in this when adds nothing.
                            if (FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom()) {
                                list.add(StartupPage.ANNOUNCEMENT.toString())
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    private fun getStartupPageString(index: Int): String {
        // Looks up the page by its stored number and returns its localized label. An unknown index
        // gives an empty string.
        return StartupPage.values().find { it.index == index }?.toString() ?: ""
    }

    private fun getStartupPageIndex(name: String): Int {
        // Reverse lookup by localized label. A label that matches nothing gives 0, which is
        // SECURITY's index.
        return StartupPage.values().find { it.toString() == name }?.index ?: 0
    }

    private fun getServicePlanOptions(): ArrayList<String> {
        val list = ArrayList<String>()
        // For these three flavors the full list is built regardless of plan level, and entries are
        // then pruned by app type, panel and XML version.
        if (FlavorFactory.getFlavorInstance() is Flavor4SecureTWFlavor || FlavorFactory.getFlavorInstance() is Flavor4SecureEUFlavor || FlavorFactory.getFlavorInstance() is Flavor4SecureUSFlavor) {
            list.add(StartupPage.SECURITY.toString())
            list.add(StartupPage.ALL_DEVICE.toString())
            list.add(StartupPage.AUTOMATION.toString())
            list.add(StartupPage.AUTO_SCENE.toString())
            list.add(StartupPage.AUTO_ROOM.toString())
            list.add(StartupPage.AUTO_GROUP.toString())
            list.add(StartupPage.AUTO_DEVICE.toString())
            list.add(StartupPage.AUTO_RULE.toString())
            list.add(StartupPage.HEALTH_CARE.toString())
            list.add(StartupPage.CAM.toString())
            list.add(StartupPage.EVENT.toString())
            // Exactly one of SECURITY and HEALTH_CARE remains. SECURITY is dropped for a _GX app
            // or a ZX panel, and HEALTH_CARE is dropped otherwise.
            if (AppType.getCurrent() == AppType._GX || Panel.isZXPanel()) {
                list.remove(StartupPage.SECURITY.toString())
            } else {
                list.remove(StartupPage.HEALTH_CARE.toString())
            }
            if (GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup() || AppType.getCurrent() == AppType._GX) {
                list.remove(StartupPage.AUTO_GROUP.toString())
            }
        } else {
            // The raw plan level is mapped by the flavor before the branch is chosen. Levels 0 and
            // 1 get the smallest set, and level 2 adds CAM, giving SECURITY, ALL_DEVICE, CAM and
            // EVENT.
            var level = GlobalInfo.sServicePlanLevel.toInt()
            level = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(level)
            when (level) {
                0, 1 -> {
                    list.add(StartupPage.SECURITY.toString())
                    list.add(StartupPage.ALL_DEVICE.toString())
                    list.add(StartupPage.EVENT.toString())
                }
                2 -> {
                    list.add(StartupPage.SECURITY.toString())
                    list.add(StartupPage.ALL_DEVICE.toString())
                    list.add(StartupPage.CAM.toString())
                    list.add(StartupPage.EVENT.toString())
                }
                // Level 3 gets the full list, pruned by the same rules as the 4Secure flavors
                // above.
                3 -> {
                    list.add(StartupPage.SECURITY.toString())
                    list.add(StartupPage.ALL_DEVICE.toString())
                    list.add(StartupPage.AUTOMATION.toString())
                    list.add(StartupPage.AUTO_SCENE.toString())
                    list.add(StartupPage.AUTO_ROOM.toString())
                    list.add(StartupPage.AUTO_GROUP.toString())
                    list.add(StartupPage.AUTO_DEVICE.toString())
                    list.add(StartupPage.AUTO_RULE.toString())
                    list.add(StartupPage.HEALTH_CARE.toString())
                    list.add(StartupPage.CAM.toString())
                    list.add(StartupPage.EVENT.toString())
                    if (AppType.getCurrent() == AppType._GX || Panel.isZXPanel()) {
                        list.remove(StartupPage.SECURITY.toString())
                    } else {
                        list.remove(StartupPage.HEALTH_CARE.toString())
                    }
                    if (GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup() || AppType.getCurrent() == AppType._GX) {
                        list.remove(StartupPage.AUTO_GROUP.toString())
                    }
                }
                else -> {
                    // Every other level, including negative values and values above 3, gets the
                    // same list as level 3.
                    list.add(StartupPage.SECURITY.toString())
                    list.add(StartupPage.ALL_DEVICE.toString())
                    list.add(StartupPage.AUTOMATION.toString())
                    list.add(StartupPage.AUTO_SCENE.toString())
                    list.add(StartupPage.AUTO_ROOM.toString())
                    list.add(StartupPage.AUTO_GROUP.toString())
                    list.add(StartupPage.AUTO_DEVICE.toString())
                    list.add(StartupPage.AUTO_RULE.toString())
                    list.add(StartupPage.HEALTH_CARE.toString())
                    list.add(StartupPage.CAM.toString())
                    list.add(StartupPage.EVENT.toString())
                    if (AppType.getCurrent() == AppType._GX || Panel.isZXPanel()) {
                        list.remove(StartupPage.SECURITY.toString())
                    } else {
                        list.remove(StartupPage.HEALTH_CARE.toString())
                    }
                    if (GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup() || AppType.getCurrent() == AppType._GX) {
                        list.remove(StartupPage.AUTO_GROUP.toString())
                    }
                }
            }
        }
        return list
    }

    enum class StartupPage(@get:JvmName("index") val index: Int) {
        SECURITY(0),
        AUTOMATION(1),
        AUTO_SCENE(2),
        AUTO_ROOM(3),
        AUTO_GROUP(4),
        AUTO_DEVICE(5),
        AUTO_RULE(6),
        CAM(7),
        EVENT(8),
        ALL_DEVICE(9),
        HEALTH_CARE(10),
        ANNOUNCEMENT(11);

        fun getIndex(): Int = index

        /**
         * These localized strings are what the options list, the dialog items and both lookups
         * compare. Automation sub-pages are labelled as "Automation - " followed by the sub-page
         * name. The strings are read through MyApplication.instance on each call.
         */
        override fun toString(): String {
            return when (this) {
                SECURITY -> MyApplication.instance.getString(R.string.v2_hd_security)
                AUTOMATION -> MyApplication.instance.getString(R.string.v2_hd_automation)
                AUTO_SCENE -> MyApplication.instance.getString(R.string.v2_hd_automation) + " - " +
                    MyApplication.instance.getString(R.string.v2_hd_scene)
                AUTO_ROOM -> MyApplication.instance.getString(R.string.v2_hd_automation) + " - " +
                    MyApplication.instance.getString(R.string.v2_hd_room)
                AUTO_GROUP -> MyApplication.instance.getString(R.string.v2_hd_automation) + " - " +
                    MyApplication.instance.getString(R.string.v2_hd_group)
                AUTO_DEVICE -> MyApplication.instance.getString(R.string.v2_hd_automation) + " - " +
                    MyApplication.instance.getString(R.string.v2_hd_automation_device)
                AUTO_RULE -> MyApplication.instance.getString(R.string.v2_hd_automation) + " - " +
                    MyApplication.instance.getString(R.string.v2_hd_rule)
                CAM -> MyApplication.instance.getString(R.string.v2_hd_cam)
                EVENT -> MyApplication.instance.getString(R.string.v2_hd_event)
                ALL_DEVICE -> MyApplication.instance.getString(R.string.v2_hd_all_device)
                HEALTH_CARE -> MyApplication.instance.getString(R.string.v2_hd_healthcare)
                ANNOUNCEMENT -> MyApplication.instance.getString(R.string.v2_hd_accouncement)
            }
        }
    }
}
