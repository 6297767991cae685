package com.garlenex.fourSecure.GspMainFragment

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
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
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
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
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.homeTab.Z1HomeFragment
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.mainfragment.TabIndex
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.Panel
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

class GspMainFragment : MainFragment() {
    private val Z1_FW_PREFIX = "Z1 "
    private val TAB_INDICATOR_HEIGHT = 5

    private val SETTING_CODE_BLOCK = 1
    private val SETTING_BY_PASS_BLOCK = 2


    private lateinit var mRoot: View
    internal lateinit var mOfflineBlocker: View
    private var TAB_POSITION_HOME: Int = 0

    internal override var mCurrentTabPosition: Int = 0

    internal lateinit var mBadge: View
    internal lateinit var mBadgeText: TextView
    private var mBadgeCount = 0

    private lateinit var mDrawerLayout: DrawerLayout

    internal lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView

    private var mPanelIconImageView: ImageView? = null
    private var mPanelNameTextView: TextView? = null

    internal override var mTabList = ArrayList<TabIndex>()

    private val TAB_POSTION_ALLDEVICE = 1
    private val TAB_POSITION_EVENTS = 2

    internal override var mTabSecurity: TabIndex? = null
    internal override var mTabAllDevice: TabIndex? = null
    internal override var mTabEvent: TabIndex? = null
    internal var mHAFragment: HAFragment? = null

    private var mCheckPassword: EditText? = null

    private var mConfirmPasswordDialog: android.support.v7.app.AlertDialog? = null

    internal override var mMenuItemAddButton: MenuItem? = null

    /**
     * Asks for the panel mode, then opens the code screen or the bypass screen, chosen by `from`
     * (SETTING_CODE_BLOCK or SETTING_BY_PASS_BLOCK). The screen opens only when no entry in "data"
     * reports "arm" or "home".
     */
    class PanelModeResponseListener(val fragment: GspMainFragment, val from: Int) : VolleyResponseListener(fragment, true) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // On a failed command the helper has already shown the server error toast, so nothing
            // more is done here.
            val isCommandSuccessful = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (!isCommandSuccessful) return

            // Without a "data" array the response is ignored. An empty array counts as all
            // disarmed and opens the screen.
            if (responseJsonObject.has("data")) {
                val jsonArray = responseJsonObject.getJSONArray("data")

                var isAllDisarm = true

                // Stops at the first armed entry; for example modes ["disarm", "home"] give
                // isAllDisarm = false. Any mode string other than "arm" or "home" counts as
                // disarmed.
                for (i in 0 until jsonArray.length()) {
                    val jobj = jsonArray.getJSONObject(i)


                    if (jobj.getString("mode") == "arm" || jobj.getString("mode") == "home") {
                        isAllDisarm = false
                        break
                    }

                }

                // A remembered user, or a flavor that replaces the passcode with the master code,
                // must pass the confirmation dialog before the screen opens. Otherwise the screen
                // opens directly. The stored password defaults to "".
                if (isAllDisarm) {
                    val isUserRemembered = SharedPreferencesHelper(fragment.context).getIsUserRemembered(false)
                    val password = SharedPreferencesHelper(fragment.context).getPassword("")
                    // A `from` value other than the two block constants opens nothing.
                    if (from == fragment.SETTING_CODE_BLOCK) {
                        if (isUserRemembered || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode) {
                            fragment.confirmPassword(password, CodeActivity.newIntent(fragment.context))
                        } else {
                            val intent = CodeActivity.newIntent(fragment.context)
                            fragment.startNewActivity(false, intent)
                        }
                    } else if (from == fragment.SETTING_BY_PASS_BLOCK) {
                        if (isUserRemembered || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode) {
                            fragment.confirmPassword(password, ByPassActivity.newIntent(fragment.context))
                        } else {
                            val intent = ByPassActivity.newIntent(fragment.context)
                            fragment.startNewActivity(false, intent)
                        }
                    }
                } else if (!isAllDisarm) {
                    // While any entry is armed, the user only gets this warning and the screen is
                    // not opened.
                    showWarningDialog()
                }
            }
        }

        private fun showWarningDialog() {

            val dlg = AlertDialog.Builder(fragment.context)
            dlg.setMessage(R.string.v2_mg_op_not_allowed_system_armed)
            dlg.setPositiveButton(R.string.v2_ok, GspMainFragmentPanelModeResponseListenerShowWarningDialogDialogClosure1x1)

            val alertDlg = dlg.create()
            alertDlg.setCancelable(true)
            alertDlg.setCanceledOnTouchOutside(true)

            fragment.mDialogs.add(alertDlg)

            alertDlg.show()
        }
    }

    private class PanelModeErrorListener(val fragment: GspMainFragment, val from: Int, command: String) : VolleyErrorListener(fragment, true, command) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.EVENT_READ_ALL) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Fills GlobalInfo.sUserInfo from "data". "date_format" is optional and defaults to 0; the
     * other fields are required. If any required field is missing, JSONException is thrown before
     * the assignment, so sUserInfo keeps its previous value.
     */
    private class UserInfoResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            val isCommandSuccessful = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            if (isCommandSuccessful) {
                var avatar: String? = ""
                try {
                    val jobjData = responseJsonObject.getJSONObject("data")

                    var dateFormat = 0
                    if (jobjData.has("date_format")) {
                        dateFormat = jobjData.getInt("date_format")
                    }

                    // The display name joins the two parts with one space: "Ann" and "Lee" give
                    // "Ann Lee".
                    GlobalInfo.sUserInfo = UserInfo(
                            jobjData.getString("id"),
                            jobjData.getString("dealer_id"),
                            jobjData.getString("mail_address"),
                            jobjData.getString("mobile_phone"),
                            jobjData.getString("first_name") + " " + jobjData.getString("last_name"),
                            dateFormat)
                    // "avatar" is read after sUserInfo is set, so a missing avatar still keeps the
                    // new user info and leaves avatar as "".
                    avatar = jobjData.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                (referencedFragment as GspMainFragment).updateUserInfoViews()
                // A blank avatar becomes null, so Picasso starts no request and shows the
                // placeholder. Any result is shown as a 60×60 circle.
                Picasso.with(referencedFragment.context).load(avatar?.takeIf { it.isNotBlank() })
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(referencedFragment.mUserAvatarImageView)

            }
        }
    }

    private class UserInfoErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    companion object {

        fun newInstance(): GspMainFragment {
            return GspMainFragment()
        }
    }

    /**
     * The token-expiration listener is registered before init(), which sends the first requests.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)

        CommandFragment.addUniqueTokenExpirationListener(this)

        init()

        WebsocketReceiver.getInstance().init()
        return mRoot
    }

    override fun onResume() {
        super.onResume()
        updatePanelNameUI()
    }

    /**
     * The order of adds sets the tab positions: 0 security, 1 all device, 2 event. Code elsewhere
     * treats position 0 as security and mTabList.size - 1 as the event tab.
     */
    private fun initTabList() {
        mTabSecurity = TabIndex(R.string.v2_hd_security,
                0,
                R.drawable.tab_security_on,
                R.drawable.tab_security_on,
                if (GlobalInfo.sFMVersion.startsWith(Z1_FW_PREFIX)) {
                    Z1HomeFragment.newInstance()
                } else {
                    HomeFragment.newInstance()
                })

        mTabAllDevice = TabIndex(R.string.v2_hd_all_device,
                1,
                R.drawable.tab_device,
                R.drawable.tab_device_on,
                AllDevicesFragment.newInstance())

        mTabEvent = TabIndex(R.string.v2_hd_event,
                4,
                R.drawable.tab_event,
                R.drawable.tab_event_on,
                EventsFragment.newInstance())

        // The `!!` holds because the three fields were assigned just above.
        mTabList.add(mTabSecurity!!)
        mTabList.add(mTabAllDevice!!)

        mTabList.add(mTabEvent!!)
    }

    /**
     * Selects the tab matching the stored startup page, which defaults to 0. Security is selected
     * only if its list position equals the SECURITY index. An unknown index leaves the initially
     * added security content in place.
     */
    private fun switchToStartupPage(tabLayout: TabLayout) {
        val defaultindex = 0
        val startupIndex = SharedPreferencesHelper(context).getStartupIndex(defaultindex)
        tabLayout.getTabAt(TAB_POSITION_HOME)
        if (startupIndex == StartupFragment.StartupPage.SECURITY.index) {
            if (mTabList.indexOf(mTabSecurity) == StartupFragment.StartupPage.SECURITY.index) {
                tabLayout.getTabAt(TAB_POSITION_HOME)!!.select()
            }
        } else if (startupIndex == StartupFragment.StartupPage.EVENT.index) {
            tabLayout.getTabAt(mTabList.indexOf(mTabEvent))!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.ALL_DEVICE.index) {
            tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))!!.select()
        }
    }

    /**
     * add_button is kept so each tab switch can hide it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            mDrawerLayout.openDrawer(GravityCompat.END)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Acts only when the activity back stack is non-empty. It pops one entry, clears the HA
     * inner-fragment flag and restores the automation title.
     */
    private fun backOnToolBarPressed() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            mHAFragment?.setMIsVisitingInnerFragments(false)
            mMenuItemAddButton?.isVisible = false

            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    /**
     * The initial title depends on Panel.isZXPanel(). It is replaced when a tab is selected or the
     * panel name is refreshed.
     */
    private fun init() {
        if (Panel.isZXPanel()) {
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

            // A failed update refreshes the online state only when the base_url string contains
            // "v2".
            override fun onDataUpdatedFailed() {
                if (UIHelper.getResString(R.string.base_url).contains("v2"))
                    handlePanelOnlineStatus()
            }
        }

        // Drives the unread badge. For example 150 shows "99+", 5 shows "5", and 0 or less hides
        // the badge. A value that fails to convert hides the badge and resets mBadgeCount to 0.
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                var unreadint: Int = 0
                LogUtils.d("climax.4secure", "[GspGspMainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)

                try {
                    unreadint = unreadCount.toInt()
                } catch (e: Exception) {
                    mBadge!!.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }
                mBadgeCount = unreadint
                if (mBadgeCount > 99) {
                    mBadgeText!!.text = "99+"
                    mBadge!!.visibility = View.VISIBLE

                } else if (mBadgeCount <= 99 && unreadint > 0) {
                    mBadgeText!!.text = unreadCount.toString()
                    mBadge!!.visibility = View.VISIBLE

                } else {

                    mBadge!!.visibility = View.INVISIBLE
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }

        // flow to createDrawer, createTabLayout and startPolling
        var enableServicePlanLevel = FlavorFactory.getFlavorInstance().isEnableServicePlanLevel
        // The else branch runs the three steps now, in the same order. startPolling must stay last
        // because its listeners touch mBadge and the tabs. Those are assigned in createTabLayout,
        // and mBadge is lateinit.
        if (enableServicePlanLevel){
            doGetVoucherLevel()

        }else{
            createDrawer()
            createTabLayout()
            startPolling()
        }
    }

    /**
     * Sends VOUCHER_LEVEL with empty params and a progress dialog. Its two listeners continue the
     * start-up flow.
     */
    private fun doGetVoucherLevel() {
        var commandStr = HomePortalCommands.VOUCHER_LEVEL
        val jobjCommandParams = JSONObject()
        val showProgressDialog = true
        sendRESTCommand(commandStr, GlobalInfo.sToken, jobjCommandParams,
                GspMainFragmentDoGetVoucherLevelClosure(this, showProgressDialog, this, showProgressDialog),
                GspMainFragmentDoGetVoucherLevelClosure2(this, showProgressDialog, commandStr, this, showProgressDialog, commandStr),
                showProgressDialog,
                null)
    }

    /**
     * setupDrawer must run before doGetUserInfo, because that response writes into drawer views
     * held in lateinit fields.
     */
    internal override fun createDrawer() {
        setupDrawer()
        doGetUserInfo()
        doPanelReady()

        setHasOptionsMenu(true)
    }

    /**
     * initTabList must precede setupTabLayout, which builds tabs from mTabList and assigns mBadge.
     * switchToStartupPage runs after the selection listener exists, so selecting a tab swaps its
     * fragment. The indicator height is in pixels.
     */
    internal override fun createTabLayout() {
        initTabList()
        setupTabLayout(mRoot)
        val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        switchToStartupPage(tabLayout)
    }

    /**
     * Each center gets one immediate request, then periodic polling.
     */
    internal override fun startPolling() {
        if (mPanelOnlineListener != null) {
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }

        if (mEventUreadOnlineListener != null) {
            EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
            startPollingEventUnreadCenterPeriodically(null)
        }
    }

    /**
     * Online: shows the indicator, hides the blocker and restores the device icon unless that tab
     * is selected. Offline: only the security tab and the last tab stay usable. Any other tab is
     * forced back to tab 0 under the blocker.
     */
    private fun handlePanelOnlineStatus() {

        if (PanelOnlineCenter.getInstace().isOnline) {
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)

            if (mCurrentTabPosition != mTabList.indexOf(mTabAllDevice)) {
                tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))?.setIcon(R.drawable.tab_device)
            }

            mOfflineBlocker.visibility = View.GONE

            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)

            tabLayout.setSelectedTabIndicatorHeight(0)

            if (mCurrentTabPosition == 0) {
                mOfflineBlocker.visibility = View.VISIBLE
            }

            // The security tab and the last (event) tab may stay selected while offline.
            if (mCurrentTabPosition == 0 || mCurrentTabPosition == mTabList.size - 1) {

            } else {
                val tabAt = tabLayout.getTabAt(0)
                tabAt!!.select()
                mOfflineBlocker.visibility = View.VISIBLE
            }

            val tabAt = tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))
            tabAt?.setIcon(R.drawable.tab_device_offline)
        }
    }

    /**
     * The views come from the activity's navigation view, not from mRoot. Optional blocks are
     * hidden first and shown only per flavor flag or master-user status.
     */
    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)

        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)
        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        val mBIOmanager = FingerprintManagerCompat.from(context)
        val privateGroup = navigationView.findViewById<LinearLayout>(R.id.private_group)
        privateGroup.visibility = View.GONE
        val privateSetting = navigationView.findViewById<LinearLayout>(R.id.private_setting)
        privateSetting.visibility = View.GONE
        val videoAdjustmentBlock = navigationView.findViewById<LinearLayout>(R.id.video_setting)
        videoAdjustmentBlock.visibility = View.GONE
        val chimeBlock = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
        chimeBlock.visibility = View.GONE

        // Multi-panel flavor: the user header is replaced by a bottom logout block and an account
        // list. The account list is visible only to the master user, but its click listener is
        // always set.
        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
            val userHeader = navigationView.findViewById<View>(R.id.header)
            userHeader.visibility = View.GONE
            val userHeaderSeparator = navigationView.findViewById<View>(R.id.header_separator)
            userHeaderSeparator.visibility = View.GONE

            val logoutBottomBlock = navigationView.findViewById<View>(R.id.logout_bottom_block)
            logoutBottomBlock.visibility = View.VISIBLE
            logoutBottomBlock.setOnClickListener(GspMainFragmentConfirmExitClickListener(this))

            val accountListBlock = navigationView.findViewById<View>(R.id.account_list)
            if (GlobalInfo.sIsMasterUser) {
                accountListBlock.visibility = View.VISIBLE
            }
            accountListBlock.setOnClickListener { startNewActivity(false, AccountListActivity.newIntent(context)) }

            val accountListImageView = accountListBlock.findViewById<ImageView>(R.id.icon_image_view)
            accountListImageView.setImageResource(R.drawable.icon_user_info)
            val accountListTextView = accountListBlock.findViewById<TextView>(R.id.text_view)
            accountListTextView.text = getString(R.string.v2_account_list)
        } else {
            val userInfoBlock = navigationView.findViewById<LinearLayout>(R.id.user_info)
            userInfoBlock.visibility = View.VISIBLE
            val imageView0 = userInfoBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView0 = userInfoBlock.findViewById<TextView>(R.id.text_view)
            imageView0.setImageResource(R.drawable.icon_user_info)
            textView0.setText(R.string.v2_info_user)
            userInfoBlock.setOnClickListener {
                val userInfoIntent = UserInfoActivity.newIntent(context)
                startNewActivity(false, userInfoIntent)
            }
        }

        val notificationBlock = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
        val imageView2 = notificationBlock.findViewById<ImageView>(R.id.icon_image_view)
        val textView2 = notificationBlock.findViewById<TextView>(R.id.text_view)
        imageView2.setImageResource(R.drawable.icon_notification_setting)
        textView2.setText(R.string.v2_hd_notification)

        val startupBlock = navigationView.findViewById<LinearLayout>(R.id.startup)
        val imageView5 = startupBlock.findViewById<ImageView>(R.id.icon_image_view)
        val textView5 = startupBlock.findViewById<TextView>(R.id.text_view)
        imageView5.setImageResource(R.drawable.icon_home_setting)
        textView5.setText(R.string.v2_hd_startup_page)

        val fingerprintBlock = navigationView.findViewById<LinearLayout>(R.id.fingerprint)
        fingerprintBlock.visibility = View.GONE
        // The fingerprint entry appears only when hardware is detected and the flavor allows it.
        if (mBIOmanager.isHardwareDetected && FlavorFactory.getFlavorInstance().isShowFingerprint) {
            fingerprintBlock.visibility = View.VISIBLE
            val imageView8 = fingerprintBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView8 = fingerprintBlock.findViewById<TextView>(R.id.text_view)
            imageView8.setImageResource(R.drawable.icon_fingerprint)
            textView8.setText(R.string.v2_setting_fingerprint)
            fingerprintBlock.setOnClickListener {
                // Both stored names are AES-decrypted, and a null result is treated as "". The
                // fingerprint screen opens when no user is bound yet or the bound user is the
                // current login. With no enrolled fingerprints, the warning is shown whatever the
                // binding.
                val FP_BIND_USER = SharedPreferencesHelper(context).getFingerprintBindingUser("")
                var strBindingUser = FP_BIND_USER.decryptedWithAES128()
                if (strBindingUser == null) {
                    strBindingUser = ""
                }
                val LOGIN_USER = SharedPreferencesHelper(context).getLastLoginUserName("")
                var strLoginUser = LOGIN_USER.decryptedWithAES128()
                if (strLoginUser == null) {
                    strLoginUser = ""
                }
                if (mBIOmanager.hasEnrolledFingerprints()) {
                    if (strBindingUser != strLoginUser && strBindingUser != "") {
                        val warningText = getString(R.string.v2_mg_bio_info_linked)
                        showWarningDialog(warningText)
                    } else {
                        val intent = FingerprintActivity.newIntent(context)
                        startNewActivity(false, intent)
                    }
                } else {
                    val warningText = getString(R.string.v2_mg_bio_info_not_registered)
                    showWarningDialog(warningText)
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
            // The icon update is posted so it runs after the view is laid out.
            mPanelIconImageView?.post(GspMainFragmentSetupDrawerInlinedLetLambda1(mPanelIconImageView!!, this))
            mPanelNameTextView = navigationView.findViewById(R.id.panel_name_text_view)

            val switchPanelImageView = navigationView.findViewById<ImageView>(R.id.switch_panel_image_view)
            switchPanelImageView.setOnClickListener(
                    View.OnClickListener { startNewActivity(false, PanelSelectionActivity.newIntent(context)) }
            )
            // The switch-panel icon is shown only in the multi-panel flavor; its click listener is
            // always set.
            if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
                switchPanelImageView.visibility = View.VISIBLE
            }
        }

        if (FlavorFactory.getFlavorInstance().isShowPanelManagement && GlobalInfo.sIsMasterUser) {
            val panelManagementBlock = navigationView.findViewById<LinearLayout>(R.id.panel_management)
            panelManagementBlock.visibility = View.VISIBLE
            val imageView9 = panelManagementBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView9 = panelManagementBlock.findViewById<TextView>(R.id.text_view)
            imageView9.setImageResource(R.drawable.icon_panel_list)
            textView9.text = requireActivity().resources.getString(R.string.v2_hd_panel_mgt)
            panelManagementBlock.setOnClickListener { startNewActivity(false, PanelManagementActivity.newIntent(context)) }
        }

        notificationBlock.setOnClickListener {
            val intent = NotificationActivity.newIntent(context)
            startNewActivity(false, intent)
        }

        // The code and bypass entries exist for the master user only. Each one first queries
        // PANEL_MODE and opens its screen only when the panel is disarmed.
        if (GlobalInfo.sIsMasterUser) {
            val codeBlock = navigationView.findViewById<LinearLayout>(R.id.code)
            codeBlock.setVisibility(View.VISIBLE)
            val imageView6 = codeBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView6 = codeBlock.findViewById<TextView>(R.id.text_view)
            imageView6.setImageResource(R.drawable.icon_pincode_setting)
            textView6.setText(R.string.v2_panel_code)

            val bypassBlock = navigationView.findViewById<LinearLayout>(R.id.device_bypass)
            bypassBlock.setVisibility(View.VISIBLE)
            val imageView7 = bypassBlock.findViewById<ImageView>(R.id.icon_image_view)
            val textView7 = bypassBlock.findViewById<TextView>(R.id.text_view)
            imageView7.setImageResource(R.drawable.icon_bypass_setting)
            textView7.setText(R.string.v2_setting_device_bypass)

            codeBlock.setOnClickListener {
                val commandStr = HomePortalCommands.PANEL_MODE
                val jobjCommandParams = JSONObject()
                val isShowProgressDialog = true
                sendRESTCommand(commandStr, GlobalInfo.sToken, jobjCommandParams, PanelModeResponseListener(this@GspMainFragment, SETTING_CODE_BLOCK), PanelModeErrorListener(this@GspMainFragment, SETTING_CODE_BLOCK, commandStr), isShowProgressDialog, null)
            }

            bypassBlock.setOnClickListener {
                val commandStr = HomePortalCommands.PANEL_MODE
                val jobjCommandParams = JSONObject()
                val isShowProgressDialog = true
                sendRESTCommand(commandStr, GlobalInfo.sToken, jobjCommandParams, PanelModeResponseListener(this@GspMainFragment, SETTING_BY_PASS_BLOCK), PanelModeErrorListener(this@GspMainFragment, SETTING_BY_PASS_BLOCK, commandStr), isShowProgressDialog, null)
            }
        }

        startupBlock.setOnClickListener {
            val intent = StartupActivity.newIntent(context)
            startNewActivity(false, intent)
        }

        aboutBlock.setOnClickListener {
            val intent = AboutActivity.newIntent(context)
            startNewActivity(false, intent)
        }
        // All three logout entry points share the same confirm-exit listener.
        logoutBlock.setOnClickListener(GspMainFragmentConfirmExitClickListener(this))

        val logoutImg = navigationView.findViewById<ImageView>(R.id.logout_img)
        logoutImg.setOnClickListener(GspMainFragmentConfirmExitClickListener(this))
    }

    /**
     * 0 and 4 equal the second argument given to the security and event TabIndex values; they are
     * not tab positions.
     */
    override fun getTabsForStartup(): ArrayList<Int> {
        val tabPositions = ArrayList<Int>()
        tabPositions.add(0) //Security
        tabPositions.add(4) //Event
        tabPositions.add(3)
        return tabPositions
    }

    /**
     * The selected tab gets its "_on" icon. While offline, the device tab always shows the offline
     * icon, selected or not.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        if(mTabList.contains(mTabSecurity)){
            if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabSecurity)) {
                tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))!!.setIcon(R.drawable.tab_security_on)
            } else {
                tabLayout.getTabAt(mTabList.indexOf(mTabSecurity))!!.setIcon(R.drawable.tab_security)
            }
        }

        if (PanelOnlineCenter.getInstace().isOnline) {
            if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabAllDevice)) {
                tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))!!.setIcon(R.drawable.tab_device_on)
            } else {
                tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))?.setIcon(R.drawable.tab_device)
            }
        } else {
            tabLayout.getTabAt(mTabList.indexOf(mTabAllDevice))?.setIcon(R.drawable.tab_device_offline)
        }


        if (tabLayout.selectedTabPosition == mTabList.indexOf(mTabEvent)) {
            tabLayout.getTabAt(mTabList.indexOf(mTabEvent))!!.setIcon(R.drawable.tab_event_on)
        } else {
            tabLayout.getTabAt(mTabList.indexOf(mTabEvent))!!.setIcon(R.drawable.tab_event)
        }

    }

    /**
     * Tabs are added in mTabList order, so a tab's position equals its list index.
     */
    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById<TabLayout>(R.id.tabs)
        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById(R.id.badge_textview)

        for (i in mTabList.indices) {
            tabLayout.addTab(tabLayout.newTab().setIcon(mTabList[i].icon))
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // While offline, selecting any tab other than 0 or the last does nothing here.
                if (PanelOnlineCenter.getInstace().isOnline || tab.position == 0 || tab.position == mTabList.size - 1) {

                    // While GlobalInfo.sArmLoading is set on the security tab, any switch is
                    // reverted to the security tab.
                    if (mCurrentTabPosition == 0 && GlobalInfo.sArmLoading) {
                        tabLayout.getTabAt(TAB_POSITION_HOME)!!.select()

                    } else {
                        if (!PanelOnlineCenter.getInstace().isOnline) {
                            if (tabLayout.selectedTabPosition == 0) {
                                mOfflineBlocker.visibility = View.VISIBLE
                            } else {
                                mOfflineBlocker.visibility = View.GONE
                            }
                        }

                        // mCurrentTabPosition still holds the previous tab here, so leaving the
                        // event tab marks all events read. This check must stay before the update
                        // below.
                        if (mCurrentTabPosition == mTabList.size - 1) {
                            doEventReadAll()
                        }

                        mCurrentTabPosition = tab.position

                        changeTabIcons(tabLayout)
                        if (tab.position == mTabList.indexOf(mTabSecurity)) {
                            updateToolbarTitle(R.string.v2_hd_security)

                            if (mMenuItemAddButton != null)
                                mMenuItemAddButton!!.isVisible = false

                            val fm = requireFragmentManager()
                            // Every fragment other than MainFragment is removed, each in its own
                            // transaction, before the new tab's fragment is added. This leaves one
                            // tab fragment in fragmentContainer.
                            fm.fragments.filterNot { it is MainFragment }
                                    .filterNotNull().forEach {
                                        fm.beginTransaction().remove(it).commit()
                                    }
                            fm.beginTransaction().add(R.id.fragmentContainer, mTabSecurity!!.fragment as Fragment).commit()
                            startPollingEventUnreadCenterPeriodically(null)
                        } else if (tab.position == mTabList.indexOf(mTabAllDevice)) {
                            updateToolbarTitle(R.string.v2_hd_all_device)


                            if (mMenuItemAddButton != null)
                                mMenuItemAddButton!!.isVisible = false

                            val fm = requireFragmentManager()
                            fm.fragments.filterNot { it is MainFragment }
                                    .filterNotNull().forEach {
                                        fm.beginTransaction().remove(it).commit()
                                    }

                            fm.beginTransaction().add(R.id.fragmentContainer, mTabAllDevice!!.fragment as Fragment).commit()

                            mHAFragment = null
                            startPollingEventUnreadCenterPeriodically(null)

                        } else if (tab.position == mTabList.indexOf(mTabEvent)) {
                            updateToolbarTitle(R.string.v2_hd_event)


                            if (mMenuItemAddButton != null)
                                mMenuItemAddButton!!.isVisible = false

                            val fm = requireFragmentManager()
                            fm.fragments.filterNot { it is MainFragment }
                                    .filterNotNull().forEach {
                                        fm.beginTransaction().remove(it).commit()
                                    }

                            fm.beginTransaction().add(R.id.fragmentContainer, mTabEvent!!.fragment as Fragment).commit()

                            mHAFragment = null
                            // On the event tab, unread polling stops and the badge is hidden.
                            // Switching to security or all device restarts the polling.
                            stopPollingEventUnreadCenterPeriodically()
                            mBadge!!.visibility = View.INVISIBLE
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // The security fragment is added directly as the first content; no selection event fires
        // for it.
        val fm = requireFragmentManager()
        fm.beginTransaction().add(R.id.fragmentContainer, mTabSecurity!!.fragment as Fragment).commit()
    }

    /**
     * The title follows the current tab; an unmatched position falls back to the security title.
     */
    override fun updatePanelNameUI() {
        mPanelNameTextView?.text = GlobalInfo.sPanelName

        val strRes = if (mCurrentTabPosition == mTabList.indexOf(mTabSecurity)) {
            R.string.v2_hd_security
        } else if (mCurrentTabPosition == mTabList.indexOf(mTabAllDevice)) {
            R.string.v2_hd_all_device
        } else if (mCurrentTabPosition == mTabList.indexOf(mTabEvent)) {
            R.string.v2_hd_event
        } else {
            R.string.v2_hd_security
        }
        updateToolbarTitle(strRes)
    }

    /**
     * Marks all events read ("type": "all") without a progress dialog.
     */
    internal override fun doEventReadAll() {
        val jobjParams = JSONObject()

        try {
            jobjParams.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL,
                GlobalInfo.sToken,
                jobjParams,
                EventReadAllResponseListener(this, false),
                EventReadAllErrorListener(this, false),
                false,
                null)
    }

    private fun doGetUserInfo() {
        val jobjParams = JSONObject()

        sendRESTCommand(HomePortalCommands.USER_INFO,
                GlobalInfo.sToken,
                jobjParams,
                UserInfoResponseListener(this, false),
                UserInfoErrorListener(this, false),
                false,
                null)
    }

    /**
     * Sends PANEL_READY with "reset_stun" = "1" and no progress dialog.
     */
    private fun doPanelReady() {
        val jobjParams = JSONObject()
        jobjParams.put("reset_stun", "1")

        sendRESTCommand(HomePortalCommands.PANEL_READY,
                GlobalInfo.sToken,
                jobjParams,
                PanelReadyResponseListener(this, false),
                PanelReadyErrorListener(this, false),
                false,
                null)
    }

    private fun updateUserInfoViews() {
        // The name field shows GlobalInfo.sUserID, not the joined first and last name stored in
        // sUserInfo.
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo.mMailAddress
    }

    /**
     * Uses a custom layout. Back cancels the dialog, but a touch outside does not.
     */
    private fun showWarningDialog(warningText: String) {
        var builder: AlertDialog.Builder? = null
        val dialogLayout: View
        builder = AlertDialog.Builder(context)
        dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder!!.setView(dialogLayout)

        val okBtn = dialogLayout.findViewById<Button>(R.id.ok_button)
        val message = dialogLayout.findViewById<TextView>(R.id.text2)
        message.text = warningText

        val dlg = builder!!.create()
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(false)

        okBtn.setOnClickListener(GspMainFragmentShowWarningDialogClosure(dlg))

        mDialogs.add(dlg)

        dlg.show()
    }


    /**
     * The intent starts only from onSuccess; a failure just toasts the message. codeCheckType
     * follows the master-code flavor flag.
     */
    private fun confirmPassword(password: String, intent: Intent) {
        var codeManager: CodeDialogManager? = null
        val codeCheckType = if (FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode) {
            0
        } else {
            2
        }

        codeManager = CodeDialogManager(this, password, codeCheckType, FlavorFactory.getFlavorInstance().pinCodeCheckType(),
                object : CodeDialogManager.OnConfirmPasswordListener {
                    override fun onSuccess() {
                        startNewActivity(false, intent)
                    }

                    override fun onFailure(message: String) {
                        UIHelper.showToast(message)
                    }
                })

        val dialog = codeManager!!.dialog
        mDialogs.add(dialog!!)
        dialog!!.show()
    }

    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Back is ignored during arm loading or while the activity is finishing. An open drawer is
     * closed first. Inside HA inner fragments, back goes up one level; otherwise the user is asked
     * to confirm quitting.
     */
    override fun onBackKeyPressed() {
        if (GlobalInfo.sArmLoading) return

        val parentActivity = activity as SingleFragmentActivity
        if (parentActivity.isFinishing) return

        if (parentActivity.mDrawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            parentActivity.mDrawerLayout!!.closeDrawer(GravityCompat.END)
        } else {
            val isInHAFragment = isShowHAInnerFragments()

            if (!isInHAFragment) {
                val alertDialog = AlertDialog.Builder(parentActivity)
                alertDialog.setTitle("")
                alertDialog.setMessage(R.string.v2_mg_confirm_quit)
                alertDialog.setPositiveButton(R.string.v2_yes, GspMainFragmentOnBackKeyPressedClosure(parentActivity))
                val dialog = alertDialog.create()
                parentActivity.mDialogs.add(dialog)
                dialog.show()
            } else {
                backOnToolBarPressed()
            }
        }
    }
}
