package com.garlenex.fourSecure.mainfragment

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.BackPressedFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.drawerMenu.CodeDialogManager
import com.garlenex.fourSecure.drawerMenu.accountList.AccountListActivity
import com.garlenex.fourSecure.drawerMenu.code.CodeActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.panelManagement.PanelManagementActivity
import com.garlenex.fourSecure.drawerMenu.service.ServicePaymentActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSettingData
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.healthcareTab.HealthCareFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.homeTab.Z1HomeFragment
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.FeaturePlanExtension
import com.garlenex.fourSecure.models.Panel
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import java.io.File
import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

open class MainFragment : PollingCommandFragment(), CommandFragment.TokenExpirationListener, BackPressedFragment {

    private lateinit var mRoot: View

    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView

    private var TAB_POSITION_HOME = 0
    private val TAB_POSTION_ALLDEVICE = 1
    private val TAB_POSITION_HA = 2
    private val TAB_POSITION_CAMS = 3
    private val TAB_POSITION_EVENTS = 4
    private val Z_SERIES_PREFIX = "Z"
    /**
     * The trailing space makes "Z1 " match a Z1 firmware string but not one beginning "Z10".
     */
    private val Z1_FW_PREFIX = "Z1 "

    internal open var mTabSecurity: TabIndex? = null
    internal open var mTabAllDevice: TabIndex? = null
    internal var mTabAutomation: TabIndex? = null
    internal var mTabCam: TabIndex? = null
    internal open var mTabEvent: TabIndex? = null
    internal var mTabHealthcare: TabIndex? = null
    internal open var mMenuItemAddButton: MenuItem? = null

    internal open var mCurrentTabPosition: Int = 0

    private lateinit var mDrawerLayout: DrawerLayout

    private lateinit var mBadge: View
    private lateinit var mBadgeText: TextView
    private var mBadgeCount: Int = 0

    private var mHAFragment: HAFragment? = null

    private lateinit var mOfflineBlocker: View

    private var mConfirmPasswordDialog: AlertDialog? = null
    private var mCheckPassword: EditText? = null
    private val TAB_INDICATOR_HEIGHT = 5

    private val SETTING_CODE_BLOCK = 1
    private val SETTING_BY_PASS_BLOCK = 2
    private var mPanelIconImageView: ImageView? = null
    private var mPanelNameTextView: TextView? = null

    internal open var mTabList = ArrayList<TabIndex>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)
        // This registers the fragment so that onTokenExpired logs the user out.
        CommandFragment.addUniqueTokenExpirationListener(this)

        init()
        WebsocketReceiver.getInstance().init()
        return mRoot
    }

    override fun onResume() {
        super.onResume()
        // Panel info is fetched again on every resume, with a progress dialog.
        doGetPanelInfo()
    }

    private fun initTabList() {
        val homeFragment: CommandFragment = if (GlobalInfo.sFMVersion.startsWith(Z1_FW_PREFIX)) {
            Z1HomeFragment.newInstance()
        } else {
            HomeFragment.newInstance()
        }
        mTabSecurity = TabIndex(R.string.v2_home, TAB_POSITION_HOME, R.drawable.tab_security_on, R.drawable.tab_security_on, homeFragment)
        mTabAllDevice = TabIndex(R.string.v2_hd_all_device, TAB_POSTION_ALLDEVICE, R.drawable.tab_device, R.drawable.tab_device_on, AllDevicesFragment.newInstance())
        mTabAutomation = TabIndex(R.string.v2_hd_automation, TAB_POSITION_HA, R.drawable.tab_automation, R.drawable.tab_automation_on, HAFragment.newInstance())
        mTabCam = TabIndex(R.string.v2_hd_cam, TAB_POSITION_CAMS, R.drawable.tab_cam, R.drawable.tab_cam_on, IPCamDeviceFragment.newInstance())
        mTabEvent = TabIndex(R.string.v2_hd_event, TAB_POSITION_EVENTS, R.drawable.tab_event, R.drawable.tab_event_on, EventsFragment.newInstance())
        // Healthcare takes position 5 as a literal, one past TAB_POSITION_EVENTS.
        mTabHealthcare = TabIndex(R.string.v2_hd_healthcare, 5, R.drawable.tab_healthcare, R.drawable.tab_healthcare_on, HealthCareFragment.newInstance())

        if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel && FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
            // Levels 0 and 1 get security, all devices and events. Level 2 adds cameras, and level
            // 3 adds automation as well. Any other level leaves mTabList empty.
            when (FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(GlobalInfo.sServicePlanLevel.toInt())) {
                1, 0 -> {
                    mTabList.add(mTabSecurity!!)
                    mTabList.add(mTabAllDevice!!)
                    mTabList.add(mTabEvent!!)
                }
                2 -> {
                    mTabList.add(mTabSecurity!!)
                    mTabList.add(mTabAllDevice!!)
                    mTabList.add(mTabCam!!)
                    mTabList.add(mTabEvent!!)
                }
                3 -> {
                    mTabList.add(mTabSecurity!!)
                    mTabList.add(mTabAllDevice!!)
                    mTabList.add(mTabAutomation!!)
                    mTabList.add(mTabCam!!)
                    mTabList.add(mTabEvent!!)
                }
                else -> {}
            }
        } else {
            mTabList.add(mTabSecurity!!)
            mTabList.add(mTabAllDevice!!)
            mTabList.add(mTabAutomation!!)
            mTabList.add(mTabHealthcare!!)
            mTabList.add(mTabCam!!)
            mTabList.add(mTabEvent!!)
            // ZX panels lose the security tab and keep healthcare. All other panels keep security
            // and lose healthcare. Either way the events tab stays last.
            if (Panel.isZXPanel()) {
                mTabList.remove(mTabSecurity!!)
            }
            // Automation is hidden when the flavor hides it, or when a feature plan is in force
            // without feature 1. getTabsForStartup repeats this same condition and must be kept in
            // step with it.
            if (!FlavorFactory.getFlavorInstance().isShowAutomationTab ||
                FlavorFactory.getFlavorInstance().isEnableFeaturePlan && !FeaturePlanExtension.has(GlobalInfo.sFeatureCombination, 1)) {
                mTabList.remove(mTabAutomation!!)
            }
            if (!Panel.isZXPanel()) {
                mTabList.remove(mTabHealthcare!!)
            }
        }
    }

    private fun switchToStartupPage(tabLayout: TabLayout) {
        var defaultindex = 0
        // Firmware versions containing "pers" default to the camera page when no startup page has
        // been saved.
        if (GlobalInfo.sFMVersion.contains("pers")) {
            defaultindex = StartupFragment.StartupPage.CAM.index
        }
        val startupIndex = SharedPreferencesHelper(context).getStartupIndex(defaultindex)
        tabLayout.getTabAt(TAB_POSITION_HOME)
        if (startupIndex == StartupFragment.StartupPage.SECURITY.index) { //SECURITY
            // On ZX panels the security tab is removed, so indexOf returns -1 and this branch
            // selects nothing. Otherwise the security tab must sit at the index that
            // SECURITY.index names.
            if (mTabList.indexOf(mTabSecurity) == StartupFragment.StartupPage.SECURITY.index) {
                val tab = tabLayout.getTabAt(TAB_POSITION_HOME)
                tab!!.select()
                changeTabIcons(tabLayout)
            }
        } else if (startupIndex == StartupFragment.StartupPage.AUTOMATION.index
                || startupIndex == StartupFragment.StartupPage.AUTO_SCENE.index
                || startupIndex == StartupFragment.StartupPage.AUTO_ROOM.index
                || startupIndex == StartupFragment.StartupPage.AUTO_GROUP.index
                || startupIndex == StartupFragment.StartupPage.AUTO_DEVICE.index
                || startupIndex == StartupFragment.StartupPage.AUTO_RULE.index) {  //AUTOMATION
            if (mHAFragment != null)
                mHAFragment!!.setFromStartupFlag(true)
            // getTabAt returns null for an index of -1, so an automation tab that was left out of
            // mTabList is skipped silently.
            val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))
            tab?.select()
        } else if (startupIndex == StartupFragment.StartupPage.CAM.index) {  //CAMS
            var tab = tabLayout.getTabAt(mTabList.indexOf(mTabCam))
            tab?.select()
        } else if (startupIndex == StartupFragment.StartupPage.EVENT.index) { //EVENTS
            var tab = tabLayout.getTabAt(mTabList.indexOf(mTabEvent))
            // The event and all-device tabs are in every list initTabList builds, except when the
            // plan level falls outside 0..3. In that case the list is empty and this non-null
            // assertion throws.
            tab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.ALL_DEVICE.index) { //ALL_DEVICES
            var tab = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
            tab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.HEALTH_CARE.index) {
            var tab = tabLayout.getTabAt(mTabList.indexOf(mTabHealthcare))
            tab?.select()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.open_drawer) {
            mDrawerLayout.openDrawer(GravityCompat.END)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only one back-stack entry is popped per press. This path is reached only from HA inner
     * fragments, which is why the automation title is restored.
     */
    private fun backOnToolBarPressed() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            if (mHAFragment != null) {
                // The flag must be cleared before updateToolbarTitle below, because that call is
                // skipped while HA inner fragments are showing.
                mHAFragment!!.setMIsVisitingInnerFragments(false)
            }
            mMenuItemAddButton?.isVisible = false
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    private fun init() {
        if (GlobalInfo.sFMVersion.contains("pers")) {
            updateToolbarTitle(R.string.v2_hd_all_device)
        } else {
            updateToolbarTitle(R.string.v2_hd_security)
        }
        mPanelOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                handlePanelOnlineStatus()
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {
                // Failed updates refresh the offline UI only when base_url contains "v2".
                // Otherwise the last state stays on screen.
                if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                    handlePanelOnlineStatus()
                }
            }
        }
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)
                try {
                    // A count that is not numeric hides the badge and resets the count to 0.
                    mBadgeCount = unreadCount.toInt()
                } catch (e: Exception) {
                    mBadge.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }

                // Counts above 99 show "99+", so 150 reads "99+". Zero or negative counts hide the
                // badge.
                if (mBadgeCount > 99) {
                    mBadgeText.text = "99+"
                    mBadge.visibility = View.VISIBLE
                } else if (mBadgeCount in 1..99) {
                    mBadgeText.text = unreadCount.toString()
                    mBadge.visibility = View.VISIBLE
                } else {
                    mBadge.visibility = View.INVISIBLE
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }

        val isEnableServicePlanLevel = FlavorFactory.getFlavorInstance().isEnableServicePlanLevel
        // With service plan levels, the tab list depends on the voucher level. In that case
        // createDrawer, createTabLayout and startPolling are not called from here.
        if (isEnableServicePlanLevel) {
            doGetVoucherLevel()
        }  else if (!isEnableServicePlanLevel) {
            createDrawer()
            createTabLayout()
            startPolling()
        }

        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            doGetPanelGeofencingSetting()
        }
    }

    private fun doGetPanelGeofencingSetting() {
        val command = HomePortalCommands.GEOFENCING_GET
        val token = GlobalInfo.sToken
        val jsonParams = JSONObject()
        val showProgressDialog = false
        val geoResponseListener = MainFragmentDoGetPanelGeofencingSettingClosure(this, showProgressDialog, this, showProgressDialog)
        val geoErrorListener = MainFragmentDoGetPanelGeofencingSettingClosure2(this, showProgressDialog, this, showProgressDialog, command)
        sendRESTCommand(command, token, jsonParams, geoResponseListener, geoErrorListener, showProgressDialog, null)
    }

    @Throws(JSONException::class)
    internal fun getGeoSetting(data: JSONObject?): GeofenceSettingData? {
        // Null data yields a null setting.
        var settingdata: GeofenceSettingData? = null
        data?.let {
            // optString returns "" for a missing key. A missing array gives an empty list, and an
            // element that is not a string throws ClassCastException.
            val enterEnable = it.optString("entering_enable")
            val enterScenesJson = it.optJSONArray("entering_scenes")
            val exitEnable = it.optString("exiting_enable")
            val exitScenesJson = it.optJSONArray("exiting_scenes")
            val exitAlert = it.optString("exiting_arm_alert")

            var enterscenelist = ArrayList<String>()
            if (enterScenesJson != null) {
                for (i in 0 until enterScenesJson.length()) {
                    enterscenelist.add(enterScenesJson.get(i) as String)
                }
            }
            var exitscenelist = ArrayList<String>()
            if (exitScenesJson != null) {
                for (i in 0 until exitScenesJson.length()) {
                    exitscenelist.add(exitScenesJson.get(i) as String)
                }
            }
            settingdata = GeofenceSettingData(enterEnable, enterscenelist, exitEnable, exitscenelist, exitAlert)
        }
        return settingdata
    }

    private fun doGetVoucherLevel() {
        val command = HomePortalCommands.VOUCHER_LEVEL
        val token = GlobalInfo.sToken
        val jsonParams = JSONObject()
        val showProgressDialog = true
        val voucherLevelResponseListener = MainFragmentDoGetVoucherLevelClosure(this, showProgressDialog, this, showProgressDialog)
        val voucherLevelErrorListener = MainFragmentDoGetVoucherLevelClosure2(this, showProgressDialog, command, this, showProgressDialog, command)
        sendRESTCommand(command, token, jsonParams, voucherLevelResponseListener, voucherLevelErrorListener, showProgressDialog, null)
    }

    internal open fun createDrawer() {
        setupDrawer()
        doGetUserInfo()
        doPanelReady()
        // The options menu is enabled only after setupDrawer has set mDrawerLayout.
        // onOptionsItemSelected reads that lateinit field and would throw if the menu came first.
        setHasOptionsMenu(true)
    }

    internal open fun createTabLayout() {
        initTabList()
        setupTabLayout(mRoot)
        // mHAFragment must point at the automation tab's fragment before switchToStartupPage runs,
        // so that the startup flag set there reaches the instance that gets shown.
        if (mTabAutomation!!.fragment != null) {
            mHAFragment = mTabAutomation!!.fragment as HAFragment
        }
        val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        switchToStartupPage(tabLayout)
    }

    internal open fun startPolling() {
        if (mPanelOnlineListener != null) {
            // Each center is asked once straight away and then polled periodically.
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }

        if (mEventUreadOnlineListener != null) {
            EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
            startPollingEventUnreadCenterPeriodically(null)
        }
        if (isResumed) doUpdateDataPeriodically()   // started after a service-plan answer: onResume has passed
    }

    private fun handlePanelOnlineStatus() {
        if (PanelOnlineCenter.getInstace().isOnline) {
            // Online or offline, the device, automation and camera tabs are reset to their plain
            // icons unless one of them is the current tab.
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
            if (mCurrentTabPosition != this.mTabList.indexOf(mTabAllDevice)) {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
                tab?.setIcon(R.drawable.tab_device)
            }
            if (mCurrentTabPosition != mTabList.indexOf(mTabAutomation)) {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))
                tab?.setIcon(R.drawable.tab_automation)
            }
            if (mCurrentTabPosition != mTabList.indexOf(mTabCam)) {
                val tab = tabLayout.getTabAt(mTabList.indexOf(mTabCam))
                tab?.setIcon(R.drawable.tab_cam)
            }
            mOfflineBlocker.visibility = View.GONE
            // The indicator height is in pixels and is reapplied after every status change.
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
            // The events tab is added last in every branch of initTabList, so it is the last
            // index, and it stays reachable while the panel is offline. On any other tab, the
            // blocker covers the content.
            if (mCurrentTabPosition == mTabList.size - 1) {
                mOfflineBlocker.visibility = View.GONE
            } else {
                if (mCurrentTabPosition != mTabList.indexOf(mTabAllDevice)) {
                    val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
                    tab?.setIcon(R.drawable.tab_device)
                }
                if (mCurrentTabPosition != mTabList.indexOf(mTabAutomation)) {
                    val tab = tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))
                    tab?.setIcon(R.drawable.tab_automation)
                }
                if (mCurrentTabPosition != mTabList.indexOf(mTabCam)) {
                    val tab = tabLayout.getTabAt(mTabList.indexOf(mTabCam))
                    tab?.setIcon(R.drawable.tab_cam)
                }
                mOfflineBlocker.visibility = View.VISIBLE
            }
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        }
    }

    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById<View>(R.id.drawer_layout) as DrawerLayout
        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)
        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)
        val mBIOmanager = FingerprintManagerCompat.from(context)

        run {
            val privateGroup = navigationView.findViewById<LinearLayout>(R.id.private_group)
            privateGroup.visibility = View.GONE
            val privateSetting = navigationView.findViewById<LinearLayout>(R.id.private_setting)
            privateSetting.visibility = View.GONE
            val videoAdjustmentBlock = navigationView.findViewById<LinearLayout>(R.id.video_setting)
            videoAdjustmentBlock!!.visibility = View.GONE
            val chimeBlock = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
            chimeBlock!!.visibility = View.GONE
        }

        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
            run {
                navigationView.findViewById<View>(R.id.header).visibility = View.GONE
                navigationView.findViewById<View>(R.id.header_separator).visibility = View.GONE
            }

            run {
                val openMenuLayout = navigationView.findViewById<View>(R.id.logout_bottom_block)
                openMenuLayout.visibility = View.VISIBLE
                openMenuLayout.setOnClickListener(MainFragmentConfirmExitClickListener(this))

                val accountListBlock = navigationView.findViewById<View>(R.id.account_list)
                if (GlobalInfo.sIsMasterUser) {
                    accountListBlock.visibility = View.VISIBLE
                }
                accountListBlock.setOnClickListener { it -> startNewActivity(false, AccountListActivity.newIntent(context)) }
                val accountListImageView = accountListBlock.findViewById<ImageView>(R.id.icon_image_view)
                accountListImageView.setImageResource(R.drawable.icon_user_info)
                val accountListTextView = accountListBlock.findViewById<TextView>(R.id.text_view)
                accountListTextView.text = getString(R.string.v2_account_list)
            }
        } else {
            val userInfoBlock = navigationView.findViewById<LinearLayout>(R.id.user_info)
            userInfoBlock.visibility = View.VISIBLE
            val imageView0 = userInfoBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView0 = userInfoBlock.findViewById<TextView>(R.id.text_view)
            imageView0.setImageResource(R.drawable.icon_user_info)
            textView0.setText(R.string.v2_info_user)
            userInfoBlock.setOnClickListener { startNewActivity(false, UserInfoActivity.newIntent(context)) }
        }

        run {
            val notificationBlock = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
            val imageView2 = notificationBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView2 = notificationBlock.findViewById<TextView>(R.id.text_view)
            imageView2.setImageResource(R.drawable.icon_notification_setting)
            textView2.setText(R.string.v2_hd_notification)

            // Visibility changes only under a feature plan, where feature 4 decides it. Otherwise
            // the layout default stands.
            if (FlavorFactory.getFlavorInstance().isEnableFeaturePlan) {
                val isNotificationVisible = FeaturePlanExtension.has(GlobalInfo.sFeatureCombination, 4)
                notificationBlock.visibility = if (isNotificationVisible) View.VISIBLE else View.GONE
            }
        }

        run {
            val smartalertBlock = navigationView.findViewById<LinearLayout>(R.id.smartalert_setting)
            val imageView11 = smartalertBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView11 = smartalertBlock.findViewById<TextView>(R.id.text_view)
            imageView11.setImageResource(R.drawable.icon_geo_fance)
            textView11.setText(R.string.v2_hd_smart_alert)
            if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
                smartalertBlock.visibility = View.VISIBLE
            }
        }

        val startupBlock = navigationView.findViewById<LinearLayout>(R.id.startup)
        val imageView5 = startupBlock.findViewById<ImageView>(R.id.icon_image_view)
        val textView5 = startupBlock.findViewById<TextView>(R.id.text_view)
        imageView5.setImageResource(R.drawable.icon_home_setting)
        textView5.setText(R.string.v2_hd_startup_page)
        if (!FlavorFactory.getFlavorInstance().isShowStartUpPage) {
            startupBlock.visibility = View.GONE
        }

        run {
            val fingerprintBlock = navigationView.findViewById<LinearLayout>(R.id.fingerprint)
            fingerprintBlock.visibility = View.GONE
            // The block is hidden first and shown only when the device has fingerprint hardware
            // and the flavor allows it.
            if (mBIOmanager.isHardwareDetected && FlavorFactory.getFlavorInstance().isShowFingerprint) {
                fingerprintBlock.visibility = View.VISIBLE

                val imageView8 = fingerprintBlock.findViewById<ImageView>(R.id.icon_image_view)
                val textView8 = fingerprintBlock.findViewById<TextView>(R.id.text_view)
                imageView8.setImageResource(R.drawable.icon_fingerprint)
                textView8.setText(R.string.v2_setting_fingerprint)
                fingerprintBlock.setOnClickListener {
                    // A missing or undecryptable name falls back to "", so these comparisons never
                    // see null.
                    val username = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128() ?: ""
                    val bindingUsername = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128() ?: ""

                    // Enrollment is checked at click time rather than at setup, so fingerprints
                    // enrolled later are picked up.
                    if (mBIOmanager.hasEnrolledFingerprints()) {
                        // A binding to a different user blocks entry. With no binding stored, or a
                        // binding equal to the last login name, the fingerprint screen opens.
                        if (bindingUsername != username && bindingUsername != "") {
                            showWarningDialog(getString(R.string.v2_mg_bio_info_linked))
                        } else {
                            startNewActivity(false, FingerprintActivity.newIntent(context))
                        }
                    } else {
                        showWarningDialog(getString(R.string.v2_mg_bio_info_not_registered))
                    }
                }
            }
        }

        if (FlavorFactory.getFlavorInstance().isShowServiceAndPayment) {
            val serviceBlock = navigationView.findViewById<LinearLayout>(R.id.service)
            serviceBlock.visibility = View.VISIBLE
            val imageView10 = serviceBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView10 = serviceBlock.findViewById<TextView>(R.id.text_view)
            imageView10.setImageResource(R.drawable.icon_service_payment)
            textView10.setText(R.string.v2_hd_service_payment)
            serviceBlock.setOnClickListener { startNewActivity(false, ServicePaymentActivity.newIntent(context)) }
        }

        val aboutBlock = navigationView.findViewById<LinearLayout>(R.id.about)
        val imageView4 = aboutBlock.findViewById<ImageView>(R.id.icon_image_view)
        val textView4 = aboutBlock.findViewById<TextView>(R.id.text_view)
        imageView4.setImageResource(R.drawable.icon_about)
        textView4.setText(R.string.v2_about)

        val logoutBlock = navigationView.findViewById<LinearLayout>(R.id.logout)
        val imageView3 = logoutBlock.findViewById<ImageView>(R.id.icon_image_view)
        val textView3 = logoutBlock.findViewById<TextView>(R.id.text_view)
        imageView3.setImageResource(R.drawable.icon_logout)
        textView3.setText(R.string.v2_logout)

        if (FlavorFactory.getFlavorInstance().isShowPanelNameAtSettings) {
            val panelManagementBlock = navigationView.findViewById<View>(R.id.header_panel_management)
            panelManagementBlock.visibility = View.VISIBLE
            mPanelIconImageView = navigationView.findViewById(R.id.panel_icon_image_view)
            // Loading is posted to the view so that it runs after the view has been attached and
            // laid out.
            mPanelIconImageView?.let { it.post(MainFragmentSetupDrawerInlinedLetLambda1(it, this)) }
            mPanelNameTextView = navigationView.findViewById(R.id.panel_name_text_view)

            val switchPanel = navigationView.findViewById<ImageView>(R.id.switch_panel_image_view)
            switchPanel.setOnClickListener { it -> startNewActivity(false, PanelSelectionActivity.newIntent(context)) }
            if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
                switchPanel.visibility = View.VISIBLE
            }
        }

        if (FlavorFactory.getFlavorInstance().isShowPanelManagement && GlobalInfo.sIsMasterUser) {
            val panelManagementBlock = navigationView.findViewById<LinearLayout>(R.id.panel_management)
            panelManagementBlock.visibility = View.VISIBLE
            val imageView9 = panelManagementBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView9 = panelManagementBlock.findViewById<TextView>(R.id.text_view)
            imageView9.setImageResource(R.drawable.icon_panel_list)
            textView9.text = requireActivity().resources.getString(R.string.v2_hd_panel_mgt)
            panelManagementBlock.setOnClickListener { it -> startNewActivity(false, PanelManagementActivity.newIntent(context)) }
        }

        run {
            val notificationBlock = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
            notificationBlock.setOnClickListener { it -> startNewActivity(false, NotificationActivity.newIntent(context)) }
        }

        run {
            val smartalertBlock = navigationView.findViewById<LinearLayout>(R.id.smartalert_setting)
            smartalertBlock.setOnClickListener { it -> startNewActivity(false, SmartAlertActivity.newIntent(context)) }
        }


        if (GlobalInfo.sIsMasterUser) {
            run {

                val codeBlock = navigationView.findViewById<LinearLayout>(R.id.code)
                codeBlock.visibility = if (FlavorFactory.getFlavorInstance().isShowCode) View.VISIBLE else View.GONE
                val imageView6 = codeBlock.findViewById<ImageView>(R.id.icon_image_view)
                val textView6 = codeBlock.findViewById<TextView>(R.id.text_view)
                imageView6.setImageResource(R.drawable.icon_pincode_setting)
                textView6.setText(R.string.v2_panel_code)

                val bypassBlock = navigationView.findViewById<LinearLayout>(R.id.device_bypass)
                bypassBlock.visibility = if (FlavorFactory.getFlavorInstance().isShowDeviceBypass) View.VISIBLE else View.GONE
                val imageView7 = bypassBlock.findViewById<ImageView>(R.id.icon_image_view)
                val textView7 = bypassBlock.findViewById<TextView>(R.id.text_view)
                imageView7.setImageResource(R.drawable.icon_bypass_setting)
                textView7.setText(R.string.v2_setting_device_bypass)

                // Both code and bypass first query PANEL_MODE. PanelModeResponseListener decides
                // whether the screen may open, and `from` picks which screen it opens.
                codeBlock.setOnClickListener {
                    val command = HomePortalCommands.PANEL_MODE
                    val token = GlobalInfo.sToken
                    val jsonParams = JSONObject()
                    val panelModeResponseListener = PanelModeResponseListener(this, SETTING_CODE_BLOCK)
                    val panelModeErrorListener = PanelModeErrorListener(this, SETTING_CODE_BLOCK, command)
                    sendRESTCommand(command, token, jsonParams, panelModeResponseListener, panelModeErrorListener, true, null)
                }

                bypassBlock.setOnClickListener {
                    val command = HomePortalCommands.PANEL_MODE
                    val token = GlobalInfo.sToken
                    val jsonParams = JSONObject()
                    val panelModeResponseListener = PanelModeResponseListener(this, SETTING_BY_PASS_BLOCK)
                    val panelModeErrorListener = PanelModeErrorListener(this, SETTING_BY_PASS_BLOCK, command)
                    sendRESTCommand(command, token, jsonParams, panelModeResponseListener, panelModeErrorListener, true, null)
                }

            }
        }

        startupBlock.setOnClickListener {
            val intent = StartupActivity.newIntent(context)
            // ArrayList is Serializable, so the startup screen receives the list of offered
            // indexes under "tabs".
            intent.putExtra("tabs", getTabsForStartup() as Serializable)
            startNewActivity(false, intent)
        }

        aboutBlock.setOnClickListener { startNewActivity(false, AboutActivity.newIntent(context)) }

        // The logout row, the logout image and the bottom block in multi-panel flavors all share
        // the same exit confirmation.
        logoutBlock.setOnClickListener(MainFragmentConfirmExitClickListener(this))

        val ivLogout = navigationView.findViewById<ImageView>(R.id.logout_img)

        ivLogout.setOnClickListener(MainFragmentConfirmExitClickListener(this))
    }

    // Startup page indexes offered for the current panel and flavor
    protected open fun getTabsForStartup(): ArrayList<Int> {
        // These are startup page indexes, not tab positions. remove on an ArrayList<Int> here
        // removes by value (removeAt removes by index), so remove(0) drops the entry 0 wherever it
        // sits.
        var startupTabs = arrayListOf<Int>(0, 4, 1, 5, 2, 3)
        // This mirrors initTabList: ZX panels drop 0, and other panels drop 5.
        if (Panel.isZXPanel()) {
            startupTabs.remove(0)
        } else {
            startupTabs.remove(5)
        }

        if (!FlavorFactory.getFlavorInstance().isShowAutomationTab ||
                FlavorFactory.getFlavorInstance().isEnableFeaturePlan && !FeaturePlanExtension.has(
                        GlobalInfo.sFeatureCombination, 1)) {
            startupTabs.remove(1)
        }
        return startupTabs
    }

    /**
     * This is true only while the automation tab is current and its HAFragment reports an inner
     * fragment being visited.
     */
    open fun isShowHAInnerFragments(): Boolean
        = if (mCurrentTabPosition == mTabList.indexOf(mTabAutomation) && mHAFragment != null) {
            mHAFragment!!.mIsVisitingInnerFragments
        } else {
            false
        }

    private fun changeTabIcons(tabLayout: TabLayout) {

        // Security is the only tab with a guarded lookup, because ZX panels remove it. For other
        // absent tabs, indexOf returns -1, getTabAt returns null and the safe calls do nothing.
        if (mTabList.contains(mTabSecurity)) {
            if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabSecurity)) {
                tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))!!.setIcon(R.drawable.tab_security_on)
            } else {
                tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))!!.setIcon(R.drawable.tab_security)
            }
        }
        if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabAllDevice)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))!!.setIcon(R.drawable.tab_device_on)
        } else {
            tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))?.setIcon(R.drawable.tab_device)
        }

        if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabAutomation)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))!!.setIcon(R.drawable.tab_automation_on)
        } else {
            tabLayout.getTabAt(mTabList.indexOf(mTabAutomation))?.setIcon(R.drawable.tab_automation)
        }

        if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabCam)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabCam))!!.setIcon(R.drawable.tab_cam_on)
        } else {
            tabLayout.getTabAt(mTabList.indexOf(mTabCam))?.setIcon(R.drawable.tab_cam)
        }

        if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabEvent)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabEvent))!!.setIcon(R.drawable.tab_event_on)
        } else {
            // The event tab is asserted non-null because every non-empty tab list contains it.
            tabLayout.getTabAt(mTabList.indexOf(mTabEvent))!!.setIcon(R.drawable.tab_event)
        }

        if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabHealthcare)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabHealthcare))!!.setIcon(R.drawable.tab_healthcare_on)
        } else {
            tabLayout.getTabAt(mTabList.indexOf(mTabHealthcare))?.setIcon(R.drawable.tab_healthcare)
        }

    }

    private fun setupTabLayout(v: View) {
        // 設定 Tab Layout
        val tabLayout = v.findViewById<TabLayout>(R.id.tabs)
        mBadge = v.findViewById<View>(R.id.badge)
        mBadgeText = v.findViewById<TextView>(R.id.badge_textview)
        if (FlavorFactory.getFlavorInstance().isShowTabText) {
            for (i in mTabList.indices) {
                tabLayout.addTab(tabLayout.newTab().setIcon(mTabList[i].icon).setText(mTabList[i].title))
            }
        } else {
            for (i in mTabList.indices) {
                tabLayout.addTab(tabLayout.newTab().setIcon(mTabList[i].icon))
            }
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!PanelOnlineCenter.getInstace().isOnline) {
                    if (tabLayout.selectedTabPosition == mTabList.size - 1) {
                        mOfflineBlocker.visibility = View.GONE
                    } else {
                        mOfflineBlocker.visibility = View.VISIBLE
                    }
                }
                // This check must run before mCurrentTabPosition is updated: it tells whether the
                // tab being left is the last one, which is the events tab in every list
                // initTabList builds. Leaving the events tab therefore marks all events read.
                if (mCurrentTabPosition == mTabList.size - 1) {
                    doEventReadAll()
                }
                mCurrentTabPosition = tab.position
                changeTabIcons(tabLayout)
                val position = tab.position
                if (position == mTabList.indexOf(mTabSecurity)) {
                    updateToolbarTitle(R.string.v2_hd_security)
                    mMenuItemAddButton?.isVisible = false
                    val fm = requireFragmentManager()
                    // Every child fragment except this one is removed before the tab's fragment is
                    // added, so exactly one tab fragment sits in fragmentContainer. The instance
                    // held in TabIndex is reused on each switch.
                    val fragments = fm.fragments.filterNot { it is MainFragment || it == null }
                    fragments.forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabSecurity!!.fragment).commit()
                    // Clearing mHAFragment means the next visit to the automation tab builds a new
                    // HAFragment instead of reusing the old one.
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (position == mTabList.indexOf(mTabAllDevice)) {
                    updateToolbarTitle(R.string.v2_hd_all_device)
                    mMenuItemAddButton?.isVisible = false
                    val fm = requireFragmentManager()
                    val fragments = fm.fragments.filterNot { it is MainFragment || it == null }
                    fragments.forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabAllDevice!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (position == mTabList.indexOf(mTabAutomation)) {
                    // This is only null after another tab has been shown. On the first visit it
                    // still holds the fragment from createTabLayout.
                    if (mHAFragment == null) {
                        mHAFragment = HAFragment.newInstance()
                    }
                    mHAFragment!!.setMRoomMenuItem(mMenuItemAddButton)
                    updateToolbarTitle(R.string.v2_hd_automation)
                    mMenuItemAddButton?.isVisible = false
                    val fm = requireFragmentManager()
                    val fragments = fm.fragments.filterNot { it is MainFragment || it == null }
                    fragments.forEach { fm.beginTransaction().remove(it).commit() }
                    if (mHAFragment != null) {
                        fm.beginTransaction().add(R.id.fragmentContainer, mHAFragment!!).commit()
                        startPollingEventUnreadCenterPeriodically(null)
                    }
                } else if (position == mTabList.indexOf(mTabCam)) {
                    updateToolbarTitle(R.string.v2_hd_cam)
                    // Only the camera tab shows the add button.
                    mMenuItemAddButton?.isVisible = true
                    val fm = requireFragmentManager()
                    val fragments = fm.fragments.filterNot { it is MainFragment || it == null }
                    fragments.forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabCam!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (position == mTabList.indexOf(mTabEvent)) {
                    updateToolbarTitle(R.string.v2_hd_event)
                    mMenuItemAddButton?.isVisible = false
                    val fm = requireFragmentManager()
                    val fragments = fm.fragments.filterNot { it is MainFragment || it == null }
                    fragments.forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabEvent!!.fragment).commit()
                    mHAFragment = null
                    // While the events list is on screen, unread polling stops and the badge is
                    // hidden. Every other tab restarts the polling.
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge.visibility = View.INVISIBLE
                } else if (position == mTabList.indexOf(mTabHealthcare)) {
                    updateToolbarTitle(R.string.v2_hd_healthcare)
                    mMenuItemAddButton?.isVisible = false
                    val fm = requireFragmentManager()
                    val fragments = fm.fragments.filterNot { it is MainFragment || it == null }
                    fragments.forEach { fm.beginTransaction().remove(it).commit() }
                    fm.beginTransaction().add(R.id.fragmentContainer, mTabHealthcare!!.fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // The first fragment is added here directly, because no tab-selected callback fires for
        // the tab that is initially selected.
        val fm = requireFragmentManager()
        val homefragment: CommandFragment
        // This differs from initTabList, which checks only the Z1 prefix. Here a Z1 firmware
        // containing "pers" falls through to the ZX and HomeFragment checks.
        if (GlobalInfo.sFMVersion.startsWith(Z1_FW_PREFIX) && !GlobalInfo.sFMVersion.contains("pers")) {
            homefragment = Z1HomeFragment.newInstance()
            LogUtils.i("climax.4secure", "[MainFragment] Z1 FOUND: version = ${GlobalInfo.sFMVersion}")
        } else if (Panel.isZXPanel()) {
            // The default here is ALL_DEVICE, not the CAM/0 default used by switchToStartupPage.
            val startupIndex = SharedPreferencesHelper(context).getStartupIndex(StartupFragment.StartupPage.ALL_DEVICE.index)
            if (startupIndex == StartupFragment.StartupPage.HEALTH_CARE.index) {
                homefragment = HealthCareFragment.newInstance()
            } else {
                homefragment = AllDevicesFragment.newInstance()
            }
        } else {
            homefragment = HomeFragment.newInstance()
        }

        fm.beginTransaction().add(R.id.fragmentContainer, homefragment).commit()
    }

    private fun doGetUserInfo() {
        val command = HomePortalCommands.USER_INFO
        val token = GlobalInfo.sToken
        val jsonParams = JSONObject()
        val showProgressDialog = false
        val responseListener = UserInfoResponseListener(this, showProgressDialog)
        val errorListener = UserInfoErrorListener(this, showProgressDialog)
        sendRESTCommand(command, token, jsonParams, responseListener, errorListener, showProgressDialog, null)
    }

    private fun doPanelReady() {
        val command = HomePortalCommands.PANEL_READY
        val token = GlobalInfo.sToken
        val jsonParams = JSONObject()

        if (FlavorFactory.getFlavorInstance().isReplaceIPtoDomain) {
            // reset_stun is sent only when the flavor replaces IP with domain.
            jsonParams.put("reset_stun", "2")
        }

        val showProgressDialog = false
        val responseListener = PanelReadyResponseListener(this, showProgressDialog)
        val errorListener = PanelReadyErrorListener(this, showProgressDialog)
        sendRESTCommand(command, token, jsonParams, responseListener, errorListener, showProgressDialog, null)
    }

    fun getPanelIconFromStorage(file: File, targetView: ImageView) {
        // The cache entry for this file is dropped first, so an icon rewritten at the same path is
        // reloaded instead of being served from Picasso's memory cache.
        Picasso.with(context).invalidate(file)
        Picasso.with(context)
            .load(file)
            .placeholder(R.drawable.icon_group_no_pic)
            .error(R.drawable.icon_group_no_pic)
            .transform(CircleTransform())
            .into(targetView)
    }

    /**
     * JvmName renames the property getter, which would otherwise clash on the JVM with
     * getDefaultPanelIconResId().
     */
    val defaultPanelIconResId: Int @JvmName("defaultPanelIconResIdValue") get() = getDefaultPanelIconResId()

    open fun getDefaultPanelIconResId(): Int {
        var res = R.drawable.icon_panel_avatar
        val panelType = GlobalInfo.sPanelType
        // Exact type codes are matched before the "Z" prefix test, and any other type gets the
        // unknown avatar.
        res = if (panelType == "H") R.drawable.icon_panel_avatar
        else if (panelType == "M") R.drawable.icon_panel_m_avatar
        else if (panelType == "VDP") R.drawable.icon_vdp_avatar
        else if (panelType == "VL") R.drawable.icon_vl_avatar
        else if (panelType.startsWith(Z_SERIES_PREFIX)) R.drawable.icon_z_1_avatar
        else R.drawable.icon_panel_avatar_unknown
        return res
    }

    private fun doGetPanelInfo() {
        val command = HomePortalCommands.PANEL_INFO
        val token = GlobalInfo.sToken
        val jsonParams = JSONObject()
        val showProgressDialog = true
        val responseListener = MainFragmentDoGetPanelInfoClosure(this, showProgressDialog, this, showProgressDialog)
        val errorListener = MainFragmentDoGetPanelInfoClosure2(this, showProgressDialog, command, this, showProgressDialog, command)
        sendRESTCommand(command, token, jsonParams, responseListener, errorListener, showProgressDialog, null)

    }

    internal open fun doEventReadAll() {
        val command = HomePortalCommands.EVENT_READ_ALL
        val token = GlobalInfo.sToken
        val jsonParams = JSONObject()
        try {
            jsonParams.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val showProgressDialog = false
        val responseListener = EventReadAllResponseListener(this, showProgressDialog)
        val errorListener = EventReadAllErrorListener(this, showProgressDialog)
        sendRESTCommand(command, token, jsonParams, responseListener, errorListener, showProgressDialog, null)
    }

    open fun updatePanelNameUI() {
        mPanelNameTextView?.text = GlobalInfo.sPanelName
        var stringId = R.string.v2_hd_security
        // If the current position matches no tab, the security title is used.
        if (mCurrentTabPosition != mTabList.indexOf(mTabSecurity)) {
            stringId = if (mCurrentTabPosition == mTabList.indexOf(mTabAllDevice)) {
                R.string.v2_hd_all_device
            } else if (mCurrentTabPosition == mTabList.indexOf(mTabAutomation)) {
                R.string.v2_hd_automation
            } else if (mCurrentTabPosition == mTabList.indexOf(mTabCam)) {
                R.string.v2_hd_cam
            } else if (mCurrentTabPosition == mTabList.indexOf(mTabEvent)) {
                R.string.v2_hd_event
            } else if (mCurrentTabPosition == mTabList.indexOf(mTabHealthcare)) {
                R.string.v2_hd_healthcare
            } else {
                stringId
            }
        }
        updateToolbarTitle(stringId)
    }

    protected open fun updateToolbarTitle(titleResID: Int) {
        val activity: AppCompatActivity = getActivity() as AppCompatActivity
        // The title is left alone while HA inner fragments are showing, so they keep their own
        // title.
        if (activity.supportActionBar != null && FlavorFactory.getFlavorInstance().isShowToolbarTitle && !isShowHAInnerFragments()) {
            //set default title if no customized
            var title = getString(titleResID)
            // For multi-panel flavors the panel name is appended, for example "Security - Office".
            // With an empty panel name only the tab title is shown.
            if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels && GlobalInfo.sPanelName.isNotEmpty()) {
                title = String.format("%s - %s", title, GlobalInfo.sPanelName)
            }
            val ab = activity.supportActionBar
            ab!!.title = title
        }
    }

    private fun updateUserInfoViews() {
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo.mMailAddress
    }

    private fun showWarningDialog(message: String) {
        val builder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)

        val buttonOK = dialogView.findViewById<Button>(R.id.ok_button)
        val textMessage = dialogView.findViewById<TextView>(R.id.text2)
        textMessage.text = message
        val dialog = builder.create()
        // The back key cancels this dialog but a touch outside does not. The dialog is tracked in
        // mDialogs.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        buttonOK.setOnClickListener(MainFragmentShowWarningDialogClosure(dialog))

        mDialogs.add(dialog)
        dialog.show()
    }

    private fun confirmPassword(password: String, intent: Intent) {

        val replacePasscodeToMasterCode = FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode
        val type = if (replacePasscodeToMasterCode) 0 else 2
        // On success the given intent is started. A failure only shows a toast and leaves this
        // screen as it is.
        val codeDialogManager = CodeDialogManager(this, password, type, FlavorFactory.getFlavorInstance().pinCodeCheckType(), object : CodeDialogManager.OnConfirmPasswordListener {
            override fun onSuccess() {
                startNewActivity(false, intent)
            }

            override fun onFailure(message: String) {
                UIHelper.showToast(message)
            }
        })

        val dialog = codeDialogManager.dialog

        mDialogs.add(dialog)
        dialog.show()
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    override fun onBackKeyPressed() {
        // Back is ignored while an arm command is loading.
        if (GlobalInfo.sArmLoading) {
            return
        }

        val parentActivity: SingleFragmentActivity = activity as SingleFragmentActivity

        if (!parentActivity.isFinishing) {
            // Back first closes an open drawer, then pops HA inner fragments, and only then asks
            // whether to quit.
            if (parentActivity.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                parentActivity.mDrawerLayout.closeDrawer(GravityCompat.END)
            } else {
                val isInHAFragment = isShowHAInnerFragments()
                if (!isInHAFragment) {
                    val builder = AlertDialog.Builder(parentActivity)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_confirm_quit)
                    builder.setPositiveButton(R.string.v2_yes, MainFragmentOnBackKeyPressedClosure(parentActivity))
                    val dialog = builder.create()
                    parentActivity.mDialogs.add(dialog)
                    dialog.show()
                } else {
                    backOnToolBarPressed()
                }
            }
        }
    }

    // Get Panel Mode Response Listener
    private class PanelModeResponseListener internal constructor(val fragment: MainFragment, val from: Int) : VolleyResponseListener(fragment, true) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isValid = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // An invalid response, or one without "data", opens nothing and shows no dialog.
            if (isValid && responseJsonObject.has("data")) {
                val modes = responseJsonObject.getJSONArray("data")
                var isAllDisarm = true
                for (i in 0 until modes.length()) {
                    val panelMode = modes.getJSONObject(i)
                    // A single partition in "arm" or "home" mode blocks the code and bypass
                    // screens. An empty "data" array counts as all disarmed.
                    if ((panelMode.getString("mode") == "arm") ||
                        (panelMode.getString("mode") == "home")) {
                        isAllDisarm = false
                        break
                    }
                }

                if (isAllDisarm) {
                    val isRemember = SharedPreferencesHelper(fragment.context).getIsUserRemembered(false)
                    val password = SharedPreferencesHelper(fragment.context).getPassword("")
                    if (from == fragment.SETTING_CODE_BLOCK) {
                        // A user who is not remembered goes straight to the screen, unless the
                        // flavor replaces the passcode with the master code. Every other case goes
                        // through confirmPassword with the stored password.
                        if (!isRemember && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode) {
                            fragment.startNewActivity(false, CodeActivity.newIntent(fragment.context))
                        }else {
                            val intent = CodeActivity.newIntent(fragment.context)
                            fragment.confirmPassword(password, intent)
                        }
                    } else if (from == fragment.SETTING_BY_PASS_BLOCK) {
                        if (!isRemember && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode) {
                            fragment.startNewActivity(false, ByPassActivity.newIntent(fragment.context))
                        }else {
                            val intent = ByPassActivity.newIntent(fragment.context)
                            fragment.confirmPassword(password, intent)
                        }
                    }
                } else {
                    if (!isAllDisarm) {
                        showWarningDialog()
                        return
                    }
                }
            }
        }

        /**
         * Unlike the outer showWarningDialog, this one is cancelled by a touch outside the dialog.
         */
        private fun showWarningDialog() {
            val builder = AlertDialog.Builder(fragment.context)
            builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed)
            builder.setPositiveButton(R.string.v2_ok, MainFragmentPanelModeResponseListenerShowWarningDialogDialogClosure1x1)

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            fragment.mDialogs.add(dialog)
            dialog.show()
        }
    }

    private class PanelModeErrorListener internal constructor(val fragment: MainFragment,
                                                              val from: Int,
                                                              command: String) :
            VolleyErrorListener(fragment, true, command) {
        /**
         * Panel mode errors get no handling beyond what VolleyErrorListener does.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.EVENT_READ_ALL) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class UserInfoResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isValid = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val mainFragment = referencedFragment as MainFragment
            if (isValid) {
                var mavatar = ""
                try {
                    val dataJsonObject = responseJsonObject.getJSONObject("data")
                    var date_format = 0
                    // date_format is optional and defaults to 0. The other keys are required: a
                    // missing one throws, GlobalInfo.sUserInfo keeps its previous value, and the
                    // views are refreshed from that value.
                    if (dataJsonObject.has("date_format")) {
                        date_format = dataJsonObject.getInt("date_format")
                    }
                    GlobalInfo.sUserInfo = UserInfo(
                            dataJsonObject.getString("id"),
                            dataJsonObject.getString("dealer_id"),
                            dataJsonObject.getString("mail_address"),
                            dataJsonObject.getString("mobile_phone"),
                            dataJsonObject.getString("first_name") + " " + dataJsonObject.getString("last_name"),
                            date_format)
                    mavatar = dataJsonObject.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                mainFragment.updateUserInfoViews()
                // The empty check matters because Picasso rejects an empty path. A null path
                // instead shows the placeholder, which covers a missing avatar or a parse failure
                // that left mavatar at "".
                Picasso.with(mainFragment.context)
                    .load(mavatar.takeIf { it.isNotEmpty() })
                    .placeholder(R.drawable.icon_group_no_pic)
                    .error(R.drawable.icon_group_no_pic)
                    .transform(CircleTransform())
                    .resize(60, 60)
                    .into(mainFragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    companion object {
        /**
         * All setup happens in onCreateView, so no arguments are passed.
         */
        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }
}
