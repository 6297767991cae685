/*
 * Runs the main screen: a tab bar of up to five positions (security home, automation, cameras,
 * events, announcements) whose selection swaps one child fragment into R.id.fragmentContainer,
 * plus a right-hand navigation drawer whose entries are shown or hidden from the user level and
 * panel identifiers in GlobalInfo. onCreateView calls init, which builds the tabs and drawer,
 * fires REST commands and registers weakly referenced listeners with PanelOnlineCenter and
 * EventUnreadCenter before starting their polling. Replies from those listeners and the nested
 * response classes write into GlobalInfo and back into this fragment's fields, which
 * updateToolbarTitle and the drawer views then read. mRoot must be inflated before init, and
 * setupTabLayout must run before anything that reads mTabLayout, the badge views or the tab
 * listener.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SecomZ1HomeFragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.announcementTab.Announcement
import com.garlenex.fourSecure.announcementTab.AnnouncementFragment
import com.garlenex.fourSecure.announcementTab.AnnouncementsManager
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.privateGroup.PrivateGroupActivity
import com.garlenex.fourSecure.drawerMenu.privateSetting.PrivateSettingActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The mMenuItemAddButton and mCurrentTabPosition properties override members of MainFragment.
 * Every nested listener class reaches back into this class through a reference to the fragment
 * instead of capturing it, and casts that reference to this type before touching its private
 * members.
 */
class Secom4SecureMainFragment : MainFragment() {

    /**
     * This value is passed to setSelectedTabIndicatorHeight, which takes pixels.
     * handlePanelOnlineStatus sets the height to 0 while the panel is offline, which hides the
     * indicator, and sets it back to the literal 5 when the panel comes back online.
     */
    private val TAB_INDICATOR_HEIGHT = 5

    /**
     * Request code for PrivateGroupActivity. onActivityResult only reacts when this code comes
     * back together with CHANGE_PANEL_SUCCESS. That result is 200, not Activity.RESULT_OK (-1), so
     * the launched screen has to return exactly this number.
     */
    private val CHANGE_PANEL_REQUEST = 201
    private val CHANGE_PANEL_SUCCESS = 200
    private var mRoot: View? = null
    /**
     * Tab indices used with getTabAt. When the announcement tab is removed in setupTabLayout,
     * position 4 no longer exists and getTabAt(4) returns null.
     */
    private var TAB_POSITION_HOME = 0
    internal lateinit var mTabLayout: TabLayout
    internal var mUserAvatarImageView: ImageView? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null
    internal var mOfflineBlocker: View? = null
    private var mDrawerLayout: DrawerLayout? = null
    internal override var mMenuItemAddButton: MenuItem? = null
    /**
     * Holds the last tab that the selection listener accepted, or the tab set by
     * switchToSecurityPage. handlePanelOnlineStatus reads it to decide which icons to replace and
     * whether to show the offline blocker. The listener skips the update for offline automation or
     * camera picks and for users below Manager level.
     */
    internal override var mCurrentTabPosition: Int = 0
    /**
     * Created in onCreateView and reused the next time the automation tab is chosen. Every other
     * tab branch sets it to null, so returning to automation builds a fresh instance.
     * isShowHAInnerFragments and backOnToolBarPressed read its inner-screen flag.
     */
    private var mHAFragment: HAFragment? = null
    private val TAB_POSITION_HA = 1
    private val TAB_POSITION_CAMS = 2
    private val TAB_POSITION_EVENTS = 3
    private val TAB_POSITION_ANNOUNCEMENTS = 4
    /**
     * The events badge container, its count text and the announcement dot all come from the custom
     * tab views inflated in initCustomTab. They stay null until setupTabLayout has run.
     */
    internal var mBadge: View? = null
    /**
     * Parsed unread count from EventUnreadCenter. It is set to 0 when the value cannot be parsed.
     */
    private var mBadgeCount: Int = 0
    internal var mBadgeText: TextView? = null
    internal var mAnnouncementBadge: ImageView? = null
    /**
     * Gateway name whose mac matches GlobalInfo.sMacID. GetPanelNameResponseListener uses it only
     * to decide whether to redraw the toolbar title.
     */
    private var mPanelName = ""
    /**
     * The "gatewayList" array from the private-group reply. Each entry gets an "isCurrent"
     * boolean, and updateToolbarTitle scans the array by "mac" to build the title suffix. It stays
     * null until that reply arrives.
     */
    private var mPanelList: JSONArray? = null
    /**
     * String resource of the title for the current tab. It is kept so that a panel-list reply
     * arriving later can redraw the same title with the gateway suffix.
     */
    private var mCurrentTabStringID: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // mRoot has to be assigned before init, because setupTabLayout and handlePanelOnlineStatus
        // dereference it with !!.
        mRoot = inflater.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot!!.findViewById(R.id.offline_blocker)
        val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        // Registers this fragment so that an expired token reaches onTokenExpired, which logs the
        // user out.
        CommandFragment.addUniqueTokenExpirationListener(this)

        init(false)

        // The instance is created after init but before switchToStartupPage. Selecting the
        // automation tab there sets a flag on this exact object, and the listener's automation
        // branch then adds this same instance to the container.
        mHAFragment = HAFragment.newInstance()

        // check the setting if there is a setting for default startup page
        switchToStartupPage(tabLayout)
        // This is the same TabLayout that setupTabLayout already stored from mRoot.
        mTabLayout = tabLayout

        // Fetches the shared websocket receiver and initialises it on every call to onCreateView.
        val websocketReceiver = WebsocketReceiver.getInstance()
        websocketReceiver.init()
        return mRoot
    }

    /**
     * Maps the stored startup index (default 0) to a tab and selects it. The selection listener
     * does the actual fragment swap, and only for Manager-level users. The first tab added is
     * already selected, so picking home again fires only the empty onTabReselected; the home
     * fragment then comes from the direct add at the end of setupTabLayout. An index matching no
     * StartupPage value selects nothing. For example, AUTO_ROOM sets the automation flag and
     * selects tab 1.
     */
    private fun switchToStartupPage(tabLayout: TabLayout) {
        val startupIndex = SharedPreferencesHelper(context).getStartupIndex(0)
        var selectedTab = tabLayout.getTabAt(TAB_POSITION_HOME)
        if (startupIndex == StartupFragment.StartupPage.SECURITY.index) {
            selectedTab = tabLayout.getTabAt(TAB_POSITION_HOME)
            selectedTab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.AUTOMATION.index || startupIndex == StartupFragment.StartupPage.AUTO_SCENE.index
                || startupIndex == StartupFragment.StartupPage.AUTO_ROOM.index
                || startupIndex == StartupFragment.StartupPage.AUTO_GROUP.index
                || startupIndex == StartupFragment.StartupPage.AUTO_DEVICE.index
                || startupIndex == StartupFragment.StartupPage.AUTO_RULE.index) {
            // The flag is set before select() so that the listener, which runs inside select(),
            // adds an already flagged fragment.
            mHAFragment?.setFromStartupFlag(true)
            selectedTab = tabLayout.getTabAt(TAB_POSITION_HA)
            selectedTab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.CAM.index) {
            selectedTab = tabLayout.getTabAt(TAB_POSITION_CAMS)
            selectedTab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.EVENT.index) {
            selectedTab = tabLayout.getTabAt(TAB_POSITION_EVENTS)
            selectedTab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.ANNOUNCEMENT.index) {
            selectedTab = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)
            selectedTab!!.select()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * mMenuItemAddButton stays null until the menu is built here. The tab listener and
     * switchToSecurityPage check for null before hiding it. backOnToolBarPressed, however,
     * requires the item to exist.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)

    }

    /**
     * mDrawerLayout is looked up in setupDrawer from the host activity, so this call requires
     * setupDrawer to have run.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            mDrawerLayout!!.openDrawer(Gravity.END)
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Pops one entry from the host activity's fragment back stack and does nothing when the stack
     * is empty. After the pop it clears the automation fragment's inner-screen flag, hides the add
     * button and resets the title to the automation heading. onBackKeyPressed calls this only when
     * isShowHAInnerFragments is true.
     */
    fun backOnToolBarPressed() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            if (mHAFragment != null) {
                mHAFragment!!.mIsVisitingInnerFragments = false
            }
            mMenuItemAddButton!!.isVisible = false
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    /**
     * Order of checks: an open END drawer is closed first. Otherwise, outside the automation inner
     * screens, a quit confirmation appears whose Yes button logs out. Inside those screens, one
     * back-stack level is popped instead. Nothing happens while the host is finishing.
     */
    override fun onBackKeyPressed() {
        val parentActivity = activity as SingleFragmentActivity
        if (!parentActivity.isFinishing) {
            if (parentActivity.mDrawerLayout.isDrawerOpen(Gravity.END)) {
                parentActivity.mDrawerLayout.closeDrawer(Gravity.END)
            } else {
                val isInHAFragment = isShowHAInnerFragments()
                if (!isInHAFragment) {
                    val builder = AlertDialog.Builder(parentActivity)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_confirm_quit)
                    builder.setPositiveButton(R.string.v2_yes) { dialogInterface, i ->
                        val parentActivity = activity as SingleFragmentActivity
                        if (!parentActivity.isFinishing) {
                            UIHelper.logout(parentActivity, null)
                        }
                    }

                    val dialog = builder.create()
                    // The dialog is added to the host activity's mDialogs list before it is shown.
                    parentActivity.mDialogs.add(dialog)
                    dialog.show()
                } else {
                    backOnToolBarPressed()
                }
            }
        }
    }

    /**
     * setupDrawer runs before doGetUserInfo because the user-info reply writes into the drawer
     * text views with !!. The listeners are created before the first requestDataUpdate calls,
     * which need them non-null. Each data center then gets one immediate request for this
     * fragment, followed by periodic polling.
     */
    private fun init(shouldLoadVDPDirectly: Boolean) {
        setupTabLayout(mRoot!!, shouldLoadVDPDirectly)
        doGetPanelName()
        updateToolbarTitle(R.string.v2_hd_security)
        // Recorded together with the title so that a later panel-name reply can redraw the
        // security heading with the gateway name added.
        mCurrentTabStringID = R.string.v2_hd_security
        setupDrawer()
        doGetUserInfo()
        doGetServicePlanInfo()
        doPanelReady()
        setHasOptionsMenu(true)

        // Both listeners hold only a WeakReference to this fragment, so the data centers do not
        // keep it reachable. Each callback checks for null and isAdded before touching views.
        mPanelOnlineListener = PanelOnlineListener(this)
        mEventUreadOnlineListener = EventUnreadListener(this)
        val dataCenter = PanelOnlineCenter.getInstace()
        dataCenter.requestDataUpdate(null, this, mPanelOnlineListener!!, true)
        startPollingPanelOnlineCenterPeriodically(null)
        val eventDataCenter = EventUnreadCenter.getInstace()
        eventDataCenter.requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
        startPollingEventUnreadCenterPeriodically(null)
    }

    /**
     * When the panel is online, the normal automation and camera icons are restored except on the
     * current tab, whose highlighted icon from changeTabIcons stays. The blocker is hidden and the
     * indicator is shown. When offline, the indicator is hidden, both icons turn grey and the
     * blocker covers the home tab. A user on the automation or camera tab is sent back to home.
     * For example, offline on cameras (2): 2 is not 0, 3 or 4, so home is selected and the blocker
     * shown.
     */
    private fun handlePanelOnlineStatus() {
        if (PanelOnlineCenter.getInstace().isOnline) {
            val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
            var tabView: TabLayout.Tab? = null
            // Skipping the current tab keeps its highlighted icon when the panel comes back
            // online.
            if (mCurrentTabPosition != TAB_POSITION_HA) {
                tabView = tabLayout.getTabAt(TAB_POSITION_HA)
                tabView!!.setIcon(R.drawable.tab_automation)
            }

            if (mCurrentTabPosition != TAB_POSITION_CAMS) {
                tabView = tabLayout.getTabAt(TAB_POSITION_CAMS)
                tabView!!.setIcon(R.drawable.tab_cam)
            }
            mOfflineBlocker!!.visibility = View.GONE
            tabLayout.setSelectedTabIndicatorHeight(5)
        } else {
            val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
            tabLayout.setSelectedTabIndicatorHeight(0)
            // Events and announcements stay usable while offline, and only the home tab is covered
            // by the blocker.
            if (mCurrentTabPosition == TAB_POSITION_HOME) {
                mOfflineBlocker!!.visibility = View.VISIBLE
            }
            if (mCurrentTabPosition != TAB_POSITION_HOME && mCurrentTabPosition != TAB_POSITION_EVENTS
                && mCurrentTabPosition != TAB_POSITION_ANNOUNCEMENTS) {
                var tabView = tabLayout.getTabAt(TAB_POSITION_HOME)
                tabView!!.select()
                mOfflineBlocker!!.visibility = View.VISIBLE
            }

            // Grey icons are applied on every offline call, even to the selected tab, just as
            // changeTabIcons does while offline.
            var tabView: TabLayout.Tab? = tabLayout.getTabAt(TAB_POSITION_HA)
            tabView!!.setIcon(R.drawable.tab_automation_offline)
            tabView = tabLayout.getTabAt(TAB_POSITION_CAMS)
            tabView!!.setIcon(R.drawable.tab_cam_offline)

            // 顯示切換為Local App的訊息
            if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                // This prompt is built on each offline call that reaches here, whenever the flavor
                // returns true from shouldShowLanScanFragment. OK opens LanScanActivity through
                // startNewActivity.
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_logged_in)
                builder.setPositiveButton(R.string.v2_ok,
                    DialogInterface.OnClickListener { dialog, which -> startNewActivity(false, LanScanActivity.newIntent(context)) })
                builder.setNegativeButton(R.string.v2_cancel, Secom4SecureMainFragmentHandlePanelOnlineStatusClosure2)

                val dialog = builder.create()
                // The dialog cannot be dismissed with back, so the user has to pick one of the two
                // buttons.
                dialog.setCancelable(false)
                mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /**
     * All views are looked up in the host activity's NavigationView, not in mRoot, so the host
     * layout must contain drawer_layout and nav_right_view. onActivityResult calls this again
     * after a panel change. setOnClickListener replaces the earlier handlers, and the level checks
     * at the end run again with the new GlobalInfo values.
     */
    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)
        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)
        val avatarImageView = navigationView.findViewById<ImageView>(R.id.avatar_imageView)
        mUserAvatarImageView = avatarImageView
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        // Used to check for fingerprint hardware now and for enrolled fingerprints when the entry
        // is tapped.
        val mFingerprintManagerCompat = FingerprintManagerCompat.from(context)

        // video adjustment
        val videoAdjustmentBlock = navigationView.findViewById<LinearLayout>(R.id.video_setting)
        // Video, chime and bypass entries are always hidden here.
        videoAdjustmentBlock.visibility = View.GONE

        // chime
        val chimeBlock = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
        chimeBlock.visibility = View.GONE
        // bypass
        val bypassBlock = navigationView.findViewById<LinearLayout>(R.id.device_bypass)
        bypassBlock.visibility = View.GONE
        // user info
        val userInfoBlock = navigationView.findViewById<LinearLayout>(R.id.user_info)
        val userInfoIconImageView = userInfoBlock.findViewById<ImageView>(R.id.icon_image_view)
        val userInfoTextView = userInfoBlock.findViewById<TextView>(R.id.text_view)
        userInfoIconImageView.setImageResource(R.drawable.icon_user_info)
        userInfoTextView.setText(R.string.v2_info_user)

        //notification
        val notificationBlock = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
        notificationBlock.visibility = View.GONE
        val notificationIconImageView = notificationBlock.findViewById<ImageView>(R.id.icon_image_view)
        val notificationTextView = notificationBlock.findViewById<TextView>(R.id.text_view)
        notificationIconImageView.setImageResource(R.drawable.icon_notification_setting)
        notificationTextView.setText(R.string.v2_hd_notification)

        // geo-fence
        val smartalertBlock = navigationView.findViewById<LinearLayout>(R.id.smartalert_setting)
        smartalertBlock.visibility = View.GONE
        val smartalertIconImageView = smartalertBlock.findViewById<ImageView>(R.id.icon_image_view)
        val smartalertTextView = smartalertBlock.findViewById<TextView>(R.id.text_view)
        smartalertIconImageView.setImageResource(R.drawable.icon_geo_fance)
        smartalertTextView.setText(R.string.v2_hd_smart_alert)

        // about
        val aboutBlock = navigationView.findViewById<LinearLayout>(R.id.about)
        val aboutIconImageView = aboutBlock.findViewById<ImageView>(R.id.icon_image_view)
        val aboutTextView = aboutBlock.findViewById<TextView>(R.id.text_view)
        aboutIconImageView.setImageResource(R.drawable.icon_about)
        aboutTextView.setText(R.string.v2_about)

        // logout
        val logoutBlock = navigationView.findViewById<LinearLayout>(R.id.logout)
        // The logout entry is hidden, but its click handler below is still attached.
        logoutBlock.visibility = View.GONE
        val logoutIconImageView = logoutBlock.findViewById<ImageView>(R.id.icon_image_view)
        val logoutTextView = logoutBlock.findViewById<TextView>(R.id.text_view)
        logoutIconImageView.setImageResource(R.drawable.icon_logout)
        logoutTextView.setText(R.string.v2_logout)

        val startupBlock = navigationView.findViewById<LinearLayout>(R.id.startup)
        val startupIconImageView = startupBlock.findViewById<ImageView>(R.id.icon_image_view)
        val startupTextView = startupBlock.findViewById<TextView>(R.id.text_view)
        startupIconImageView.setImageResource(R.drawable.icon_home_setting)
        startupTextView.setText(R.string.v2_hd_startup_page)

        // private setting
        val privateSetting = navigationView.findViewById<LinearLayout>(R.id.private_setting)
        val privateSettingImageView = privateSetting.findViewById<ImageView>(R.id.icon_image_view)
        val privateSettingTextView = privateSetting.findViewById<TextView>(R.id.text_view)
        privateSettingImageView.setImageResource(R.drawable.icon_private_setting)
        privateSettingTextView.setText(R.string.v2_setting_private)



        // private group
        val privateGroup = navigationView.findViewById<LinearLayout>(R.id.private_group)
        val privateGroupImageView = privateGroup.findViewById<ImageView>(R.id.icon_image_view)
        val privateGroupTextView = privateGroup.findViewById<TextView>(R.id.text_view)
        privateGroupImageView.setImageResource(R.drawable.icon_private_group)
        privateGroupTextView.setText(R.string.v2_setting_private_group)

        //Bio additions
        val fingerprintBlock = navigationView.findViewById<LinearLayout>(R.id.fingerprint)
        fingerprintBlock.visibility = View.GONE
        // The entry is shown only when fingerprint hardware exists and the flavor allows it. The
        // check below can hide it again.
        if (mFingerprintManagerCompat.isHardwareDetected && FlavorFactory.getFlavorInstance().isShowFingerprint()) {
            fingerprintBlock.visibility = View.VISIBLE
            // Each stored value goes through decryptedWithAES128 and falls back to an empty string
            // when that call yields null. currentMacID holds the last login user name, and
            // savedMacID is the panel mac stored for that user.
            val currentBioUser = SharedPreferencesHelper(context).getFingerprintBindingUser("").decryptedWithAES128()
                    ?: ""
            val currentMacID = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128()
                    ?: ""
            val savedMacID = SharedPreferencesHelper(context).getPanelMacByUserID(currentMacID, "").decryptedWithAES128()
                    ?: ""
            // get login type to check if bio is activated
            val isOpenBio = SharedPreferencesHelper(context).getLoginType(0)
            val isLoginActive = SharedPreferencesHelper(context).getIsBioLoginActived(false)
            // The entry is hidden when the active panel differs from the one saved for the last
            // user and the login type is 0. For example, with login type 1 the entry stays visible
            // whatever the panel.
            if (GlobalInfo.sMacID != savedMacID && isOpenBio == 0) {
                fingerprintBlock.visibility = View.GONE
            }

            val fingerprintIconImageView = fingerprintBlock.findViewById<ImageView>(R.id.icon_image_view)
            val fingerprintTextView = fingerprintBlock.findViewById<TextView>(R.id.text_view)
            fingerprintIconImageView.setImageResource(R.drawable.icon_fingerprint)
            fingerprintTextView.setText(R.string.v2_setting_fingerprint)


            // These values are captured when setupDrawer runs, so changes made afterwards only
            // take effect after setupDrawer runs again. Without enrolled fingerprints a warning
            // appears. With bio login active for a different bound user, a different warning
            // appears. Otherwise FingerprintActivity opens.
            fingerprintBlock.setOnClickListener {
                if (mFingerprintManagerCompat.hasEnrolledFingerprints()) {
                    if (isLoginActive && currentMacID != currentBioUser) {
                        showWarningDialog(getString(R.string.v2_mg_bio_info_linked))
                    } else {
                        startNewActivity(false, FingerprintActivity.newIntent(context))
                    }
                } else {
                    showWarningDialog(getString(R.string.v2_mg_bio_info_not_registered))
                }
            }
        }
        // code
        navigationView.findViewById<LinearLayout>(R.id.code).visibility = View.GONE

        userInfoBlock.setOnClickListener {
            startNewActivity(false, UserInfoActivity.newIntent(context))
        }

        aboutBlock.setOnClickListener {
            startNewActivity(false, AboutActivity.newIntent(context))
        }

        // When the user leaves from the events tab, a read-all command is sent first. Its reply is
        // ignored, and logout does not wait for it.
        logoutBlock.setOnClickListener {
            if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                doEventReadAll()
            }
            val activity = getActivity() as SingleFragmentActivity
            UIHelper.logout(activity, null)
        }

        notificationBlock.setOnClickListener {
            startNewActivity(false, NotificationActivity.newIntent(context))
        }

        // The list from getTabsForStartup is passed under the extra key "tabs". ArrayList
        // implements Serializable, so the cast succeeds.
        startupBlock.setOnClickListener {
            val intent = StartupActivity.newIntent(context)
            intent.putExtra("tabs", getTabsForStartup() as Serializable)
            startNewActivity(false, intent)
        }
        //navigate to private setting
        privateSetting.setOnClickListener {
            startNewActivity(false, PrivateSettingActivity.newIntent(context))
        }
        //navigate to private group
        privateGroup.setOnClickListener {
            val newintent = PrivateGroupActivity.newIntent(context)
            // Started for a result so that onActivityResult can rebuild the drawer and return to
            // home after the panel changes.
            startActivityForResult(newintent, CHANGE_PANEL_REQUEST)
        }

        val logoutImg = navigationView.findViewById<ImageView>(R.id.logout_img)
        logoutImg.visibility = View.GONE
        // Normal users lose group, private setting and startup, and their user-info entry keeps
        // whatever visibility it had before. ManagerFromOther keeps only group and also loses user
        // info. Any other level gets all entries, but when sMasterMacID differs from sMacID it
        // loses private setting, user info and startup.
        when(GlobalInfo.sSecomUserLevel){
            LevelType.Normal -> {
                privateGroup.visibility = View.GONE
                privateSetting.visibility = View.GONE
                startupBlock.visibility = View.GONE
            }
            LevelType.ManagerFromOther -> {
                privateGroup.visibility = View.VISIBLE
                privateSetting.visibility = View.GONE
                startupBlock.visibility = View.GONE
                userInfoBlock.visibility = View.GONE
            }
            else -> {
                privateGroup.visibility = View.VISIBLE
                privateSetting.visibility = View.VISIBLE
                startupBlock.visibility = View.VISIBLE
                if(GlobalInfo.sMasterMacID != GlobalInfo.sMacID){
                    privateSetting.visibility = View.GONE
                    userInfoBlock.visibility = View.GONE
                    startupBlock.visibility = View.GONE
                }
                else {
                    privateSetting.visibility = View.VISIBLE
                    userInfoBlock.visibility = View.VISIBLE
                    startupBlock.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds the list [0, 1, 2, 3, 6] and drops 6 when the flavor hides announcements. On a
     * MutableList<Int>, Kotlin's remove(6) removes the element 6, not the element at index 6, so
     * the result is [0, 1, 2, 3].
     */
    override fun getTabsForStartup(): ArrayList<Int> {
        val tabs = arrayListOf(0, 1, 2, 3, 6)
        val showAnnouncementTab = FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom()
        if(!showAnnouncementTab){
            tabs.remove(6)
        }
        return tabs
    }

    /**
     * Returns true only when the automation tab is current, its fragment exists and that fragment
     * reports it is showing an inner screen.
     */
    override fun isShowHAInnerFragments(): Boolean {
        var isInHAFragment = false
        if (mCurrentTabPosition == TAB_POSITION_HA && mHAFragment != null) {
            if (mHAFragment!!.mIsVisitingInnerFragments) {
                isInHAFragment = true
            }
        }
        return isInHAFragment
    }

    /**
     * The selected tab gets its "on" icon and the other tabs get their plain icon. While the panel
     * is offline, the automation and camera tabs get grey icons whatever is selected. Events and
     * announcements draw their icons inside custom views, so those views' ImageViews are updated.
     * The announcement lookup uses ?. because that tab may have been removed.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        var tabView: TabLayout.Tab?
        if (tabLayout.selectedTabPosition == TAB_POSITION_HOME) {
            tabView = tabLayout.getTabAt(TAB_POSITION_HOME)
            tabView!!.setIcon(R.drawable.tab_security_on)
        } else {
            tabView = tabLayout.getTabAt(TAB_POSITION_HOME)
            tabView!!.setIcon(R.drawable.tab_security)
        }

        if (PanelOnlineCenter.getInstace().isOnline) {
            if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
                tabView = tabLayout.getTabAt(TAB_POSITION_HA)
                tabView!!.setIcon(R.drawable.tab_automation_on)
            } else {
                tabView = tabLayout.getTabAt(TAB_POSITION_HA)
                tabView!!.setIcon(R.drawable.tab_automation)
            }

            if (tabLayout.selectedTabPosition == TAB_POSITION_CAMS) {
                tabView = tabLayout.getTabAt(TAB_POSITION_CAMS)
                tabView!!.setIcon(R.drawable.tab_cam_on)
            } else {
                tabView = tabLayout.getTabAt(TAB_POSITION_CAMS)
                tabView!!.setIcon(R.drawable.tab_cam)
            }
        } else {
            tabView = tabLayout.getTabAt(TAB_POSITION_HA)
            tabView!!.setIcon(R.drawable.tab_automation_offline)
            tabView = tabLayout.getTabAt(TAB_POSITION_CAMS)
            tabView!!.setIcon(R.drawable.tab_cam_offline)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_EVENTS) {
            tabView = tabLayout.getTabAt(TAB_POSITION_EVENTS)
            val icon = tabView!!.customView?.findViewById<ImageView>(R.id.tab_events_image_view)
            icon?.setImageResource(R.drawable.tab_event_on)
        } else {
            tabView = tabLayout.getTabAt(TAB_POSITION_EVENTS)
            val icon = tabView!!.customView?.findViewById<ImageView>(R.id.tab_events_image_view)
            icon?.setImageResource(R.drawable.tab_event)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_ANNOUNCEMENTS) {
            tabView = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)
            val icon = tabView?.customView?.findViewById<ImageView>(R.id.tab_announce_image_view)
            icon?.setImageResource(R.drawable.tab_announce_on)
        } else {
            tabView = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)
            val icon = tabView?.customView?.findViewById<ImageView>(R.id.tab_announce_image_view)
            icon?.setImageResource(R.drawable.tab_announce)
        }
    }

    /**
     * Pads the TabLayout to five tabs (positions 0–4), then gives events its custom badge view and
     * either sets up or removes announcements, which leaves four tabs in that case. Tabs are
     * disabled for users below Manager level. The selection listener is attached only after the
     * tabs are added, so the automatic selection of the first added tab does not fire it. The home
     * fragment is therefore added directly at the end.
     */
    private fun setupTabLayout(v: View, shouldLoadVDPDirectly: Boolean) {
        mTabLayout = v.findViewById(R.id.tabs)
        // the Secom flavor's layout held its five tabs; the shared R.layout.fragment_main holds none
        while (mTabLayout.tabCount <= TAB_POSITION_ANNOUNCEMENTS) mTabLayout.addTab(mTabLayout.newTab())

        // Custom views must be in place before the listener runs, because the events branch
        // dereferences mBadge with !!.
        initCustomTab(mTabLayout, TAB_POSITION_EVENTS)

        val showAnnouncementTabFromFlavor = FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom()
        if (showAnnouncementTabFromFlavor) {
            initCustomTab(mTabLayout, TAB_POSITION_ANNOUNCEMENTS)
        } else {
            mTabLayout.removeTabAt(TAB_POSITION_ANNOUNCEMENTS)
        }

        // Disabled tabs ignore taps. Programmatic select() calls still run the listener, which
        // then stops at the level check.
        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            disableTablayout()
        }
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // While offline, picking automation or cameras returns here. The tab still appears
                // selected, but mCurrentTabPosition, the icons and the fragment do not change.
                if (!PanelOnlineCenter.getInstace().isOnline) {
                    if (tab.position != TAB_POSITION_HOME &&
                        tab.position != TAB_POSITION_EVENTS &&
                        tab.position != TAB_POSITION_ANNOUNCEMENTS) {
                        return
                    }
                }

                // The offline blocker covers only the home tab. Leaving home for events or
                // announcements hides it.
                if (!PanelOnlineCenter.getInstace().isOnline) {
                    if (mTabLayout.selectedTabPosition == TAB_POSITION_HOME) {
                        mOfflineBlocker!!.visibility = View.VISIBLE
                    } else {
                        mOfflineBlocker!!.visibility = View.GONE
                    }
                }

                // Users below Manager level stop here. setToHomePage therefore relies on
                // switchToSecurityPage to do the home swap itself.
                if (GlobalInfo.sSecomUserLevel != LevelType.Manager) return
                // Leaving the events tab, or reselecting it through this path, marks all events
                // read before the position changes.
                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    doEventReadAll()
                }
                // The position is updated before changeTabIcons and before any later online-status
                // check reads it.
                mCurrentTabPosition = tab.position
                changeTabIcons(mTabLayout)

                if (tab.position == TAB_POSITION_HOME) {
                    val fragment = SecomZ1HomeFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_security
                    updateToolbarTitle(R.string.v2_hd_security)
                    if(mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    // Every fragment in this manager that is not a MainFragment is removed, each
                    // in its own transaction, and then the new page is added. This leaves one tab
                    // page in the container at a time.
                    val fm = requireFragmentManager()
                    val fragmentList = fm.fragments
                    for (f in fragmentList) {
                        // 若 fragment 不是 MainFragment, remove 掉!
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction()
                        .add(R.id.fragmentContainer, fragment)
                        .commit()
                    // Clearing the field means the next visit to the automation tab creates a new
                    // HAFragment.
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_HA) {
                    // Reuses the instance created in onCreateView, or flagged by
                    // switchToStartupPage, if one exists.
                    if (mHAFragment == null) mHAFragment = HAFragment.newInstance()
                    // Hands the toolbar add item to the automation fragment, which can then show
                    // it.
                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton
                    mCurrentTabStringID = R.string.v2_hd_automation
                    updateToolbarTitle(R.string.v2_hd_automation)
                    if(mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = requireFragmentManager()
                    val fragmentList = fm.fragments
                    for (f in fragmentList) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    if (mHAFragment != null) {
                        fm.beginTransaction()
                            .add(R.id.fragmentContainer, mHAFragment!!)
                            .commit()
                        startPollingEventUnreadCenterPeriodically(null)
                    }
                } else if (tab.position == TAB_POSITION_CAMS) {
                    val fragment = IPCamDeviceFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_cam
                    updateToolbarTitle(R.string.v2_hd_cam)
                    if(mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = requireFragmentManager()
                    val fragmentList = fm.fragments
                    for (f in fragmentList) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction()
                            .add(R.id.fragmentContainer, fragment)
                            .commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_EVENTS) {
                    val fragment = EventsFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_event
                    updateToolbarTitle(R.string.v2_hd_event)
                    if(mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = requireFragmentManager()
                    val fragmentList = fm.fragments
                    for (f in fragmentList) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction()
                            .add(R.id.fragmentContainer, fragment)
                            .commit()
                    mHAFragment = null
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge!!.visibility = View.INVISIBLE
                } else if (tab.position == TAB_POSITION_ANNOUNCEMENTS) {
                    val fragment = AnnouncementFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_accouncement
                    updateToolbarTitle(R.string.v2_hd_accouncement)
                    if(mMenuItemAddButton != null) {
                        mMenuItemAddButton!!.isVisible = false
                    }
                    val fm = requireFragmentManager()
                    val fragmentList = fm.fragments
                    for (f in fragmentList) {
                        if (f !is MainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }
                    fm.beginTransaction()
                            .add(R.id.fragmentContainer, fragment)
                            .commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                    // Opening announcements hides the unread dot. AnnouncementsManager can set it
                    // again on a later update.
                    mAnnouncementBadge!!.visibility = View.INVISIBLE
                }
            }

            // Reselection and unselection do nothing, so selecting the already selected tab never
            // swaps fragments.
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // Shows the home page at startup without going through the listener, because the first
        // added tab was selected before the listener existed.
        val fm = requireFragmentManager()
        val firstFragment = SecomZ1HomeFragment.newInstance()
        fm.beginTransaction()
                .add(R.id.fragmentContainer, firstFragment)
                .commit()
    }

    /**
     * Handles only the events and announcement positions, and any other index does nothing. The
     * views are inflated without a parent and set as the tab's custom view, and the badge views
     * are saved into fields.
     */
    private fun initCustomTab(tabLayout: TabLayout, index: Int) {
        val tab = tabLayout.getTabAt(index)
        if (index == TAB_POSITION_EVENTS) {
            val view = LayoutInflater.from(context).inflate(R.layout.tab_item_events, null, false)
            tab!!.customView = view

            mBadge = view.findViewById(R.id.badge)
            mBadgeText = view.findViewById(R.id.badge_textview)
        } else if (index == TAB_POSITION_ANNOUNCEMENTS) {
            val view = LayoutInflater.from(context).inflate(R.layout.tab_item_announcements, null, false)
            tab!!.customView = view

            mAnnouncementBadge = view.findViewById(R.id.tab_announcement_unread_image_view)
            // The update callback may run later and reads mAnnouncementBadge at that time. It
            // shows the dot when shouldUpdate is true and hides it otherwise.
            AnnouncementsManager.instance(context).requestUpdate(object : AnnouncementsManager.OnUpdateListener {
                override fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>) {
                    if (shouldUpdate) {
                        mAnnouncementBadge!!.visibility = View.VISIBLE
                    } else {
                        mAnnouncementBadge!!.visibility = View.INVISIBLE
                    }
                }
            })
        }
    }

    /**
     * Uses the resource text as the title. When mPanelList holds an entry whose "mac" equals
     * GlobalInfo.sMacID, " - " and that entry's "gatewayName" are appended. If several entries
     * match, the last one wins. For example, a resource text "Security" and a matching gateway
     * named "Home" give "Security - Home". Before the panel list arrives, the title is the plain
     * text.
     */
    override fun updateToolbarTitle(titleResID: Int) {
        val activity = activity as AppCompatActivity
        var title = getString(titleResID)
        mPanelList?.let {
            for (i in 0..mPanelList!!.length()-1) {
                if (GlobalInfo.sMacID == mPanelList!!.getJSONObject(i).getString("mac")) {
                    title = "${getString(titleResID)} - ${mPanelList!!.getJSONObject(i).getString("gatewayName")}"
                }
            }
        }

        activity.supportActionBar?.setTitle(title)
    }

    /**
     * Sends EVENT_READ_ALL with body {"type":"all"}, passing false as mShowProgressDialog to both
     * listeners. Both listeners ignore the outcome.
     */
    internal override fun doEventReadAll() {
        val baseCommandInfo = HomePortalCommands.EVENT_READ_ALL
        val token = GlobalInfo.sToken
        val params = JSONObject()
        try {
            params.put("type", "all")
        } catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
        }

        sendRESTCommand(baseCommandInfo, token, params,
                Secom4SecureMainFragment.EventReadAllResponseListener(this@Secom4SecureMainFragment, false),
                Secom4SecureMainFragment.EventReadAllErrorListener(this@Secom4SecureMainFragment, false),
                false, null)
    }

    /**
     * Requests the current user with an empty body. The reply fills GlobalInfo.sUserInfo, the
     * drawer texts and the avatar.
     */
    private fun doGetUserInfo() {
        val baseCommandInfo = HomePortalCommands.USER_INFO
        val token = GlobalInfo.sToken
        val params = JSONObject()

        sendRESTCommand(baseCommandInfo, token, params,
                Secom4SecureMainFragment.UserInfoResponseListener(this@Secom4SecureMainFragment, false),
                Secom4SecureMainFragment.UserInfoErrorListener(this@Secom4SecureMainFragment, false),
                false, null)
    }

    /**
     * The reply stores the "level" string in GlobalInfo.sServicePlanLevel. An error leaves the
     * previous value.
     */
    private fun doGetServicePlanInfo() {
        val baseCommandInfo = HomePortalCommands.VOUCHER_LEVEL
        val token = GlobalInfo.sToken
        val params = JSONObject()

        sendRESTCommand(baseCommandInfo, token, params,
                Secom4SecureMainFragment.ServicePlanInfoResponseListener(this@Secom4SecureMainFragment, false),
                Secom4SecureMainFragment.ServicePlanInfoErrorListener(this@Secom4SecureMainFragment, false),
                false, null)
    }

    /**
     * Sends PANEL_READY with an empty body. Both listeners ignore the reply.
     */
    private fun doPanelReady() {
        val baseCommandInfo = HomePortalCommands.PANEL_READY
        val token = GlobalInfo.sToken
        val params = JSONObject()

        sendRESTCommand(baseCommandInfo, token, params,
                Secom4SecureMainFragment.PanelReadyResponseListener(this@Secom4SecureMainFragment, false),
                Secom4SecureMainFragment.PanelReadyErrorListener(this@Secom4SecureMainFragment, false),
                false, null)
    }

    /**
     * Fetches the gateway list that supplies mPanelList and the title suffix.
     */
    private fun doGetPanelName() {
        val baseCommandInfo = HomePortalCommands.PANEL_PRIVATE_GROUP
        val token = GlobalInfo.sToken
        val params = JSONObject()

        sendRESTCommand(baseCommandInfo, token, params,
                Secom4SecureMainFragment.GetPanelNameResponseListener(this@Secom4SecureMainFragment, false),
                Secom4SecureMainFragment.GetPanelNameErrorListener(this@Secom4SecureMainFragment, false),
                false, null)
    }

    /**
     * Requires setupDrawer to have assigned the three views. The name line shows
     * GlobalInfo.sUserID, not the first and last name stored in UserInfo.
     */
    private fun updateUserInfoViews() {
        //update user name
        mNameTextView!!.setText(GlobalInfo.sUserID)
        //update phone number
        mPhoneTextView!!.setText(GlobalInfo.sUserInfo.mMobilePhone)
        //update email
        mEmailTextView!!.setText(GlobalInfo.sUserInfo.mMailAddress)
    }

 /**
  * Shows the message in the dialog_warning_message layout, registers the dialog in mDialogs and
  * attaches the OK handler, which receives the dialog.
  */
 private fun showWarningDialog(message: String) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)
        val buttonOK = dialogView.findViewById<Button>(R.id.ok_button)
        val textMessage = dialogView.findViewById<TextView>(R.id.text2)
        textMessage.setText(message)
        val dialog = builder.create()
        dialog.setCancelable(true)
        // Back can dismiss the dialog, but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false)
        buttonOK.setOnClickListener(Secom4SecureMainFragmentShowWarningDialogClosure(dialog))
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Both branches go home and restart unread polling. Normal and ManagerFromOther users get
     * disabled tabs, and any other level gets enabled tabs.
     */
    private fun setToHomePage(tabLayout: TabLayout) {
        when(GlobalInfo.sSecomUserLevel){
            LevelType.Normal, LevelType.ManagerFromOther -> {
                disableTablayout()
                switchToSecurityPage(tabLayout)
                startPollingEventUnreadCenterPeriodically(null)
            }
            else -> {
                enableTablayout()
                switchToSecurityPage(tabLayout)
                startPollingEventUnreadCenterPeriodically(null)
            }
        }
    }

    /**
     * Does directly what the listener's home branch does. Calling select() on a tab that is
     * already selected only fires the empty onTabReselected, and the listener stops early for
     * users below Manager level, so the swap has to happen here.
     */
    private fun switchToSecurityPage(tabLayout: TabLayout){
        val securityTab = tabLayout.getTabAt(TAB_POSITION_HOME)
        securityTab!!.select()
        mCurrentTabPosition = securityTab.position
        changeTabIcons(tabLayout)

        val fragment = SecomZ1HomeFragment.newInstance()
        updateToolbarTitle(R.string.v2_hd_security)
        if(mMenuItemAddButton != null) {
            mMenuItemAddButton!!.isVisible = false
        }
        // Removes every fragment that is not a MainFragment from this manager and then adds a
        // fresh home page, just as the listener does.
        val fm = requireFragmentManager()
        val fragmentList = fm.fragments
        for (f in fragmentList) {
            // 若 fragment 不是 MainFragment, remove 掉!
            if (f !is MainFragment && f != null) {
                fm.beginTransaction().remove(f).commit()
            }
        }
        fm.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()
        mHAFragment = null
    }

    /**
     * Assumes the TabLayout's first child is the LinearLayout strip that holds one view per tab. A
     * cast failure here means that layout assumption no longer holds.
     */
    private fun disableTablayout() {
        // Get tablayout strip and disable its children
        val tabStrip = mTabLayout.getChildAt(0) as LinearLayout
        tabStrip.isEnabled = false
        for( i in 0 until tabStrip.childCount){
            tabStrip.getChildAt(i).isEnabled = false
        }
    }

    /**
     * Turns every tab view back on so that taps reach the selection listener again.
     */
    private fun enableTablayout() {
        // Get tablayout strip and enable its children
        val tabStrip = mTabLayout.getChildAt(0) as LinearLayout
        tabStrip.isEnabled = false
        for( i in 0 until tabStrip.childCount){
            tabStrip.getChildAt(i).isEnabled = true
        }
    }

    /**
     * Reacts only to a successful panel change from PrivateGroupActivity. It redraws the title,
     * rebuilds the drawer so the level checks run against the new GlobalInfo values, and returns
     * to home.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode,resultCode,data)
        if (resultCode == CHANGE_PANEL_SUCCESS && requestCode == CHANGE_PANEL_REQUEST) {
            val parentActivity = activity as SingleFragmentActivity
            updateToolbarTitle(R.string.v2_hd_security)
            if (!parentActivity.isFinishing) {
                setupDrawer()
                setToHomePage(mTabLayout)
                if (parentActivity.mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    // If the drawer is still open, Secom4SecureMainFragmentOnActivityResultClosure
                    // receives the host and runs 500 ms later on this thread's looper.
                    Handler().postDelayed(Secom4SecureMainFragmentOnActivityResultClosure(parentActivity), 500L)
                }
            }
        }
    }

    /**
     * Invoked through the registration made in onCreateView, and logs out through UIHelper.
     */
    override fun onTokenExpired() {
        val activity = getActivity() as SingleFragmentActivity
        UIHelper.logout(activity, null)
    }

    /**
     * Forwards panel-online results to handlePanelOnlineStatus only while the fragment is still
     * reachable and added. The control variant of the callback is ignored.
     */
    private class PanelOnlineListener(fragment: MainFragment) : DataCenter.OnDataCenterUpdatedListener {
        internal var mMainFragmentWeakReference: WeakReference<MainFragment> = WeakReference(fragment)

        override fun onDataUpdatedSuccessful() {
            val fragment = mMainFragmentWeakReference.get() as Secom4SecureMainFragment?
            if (fragment != null && fragment.isAdded) {
                fragment.handlePanelOnlineStatus()
            }
        }

        override fun onDataUpdatedSuccessfulForControl() {
        }

        /**
         * A failed update is treated like a successful one only when the base_url resource
         * contains "v2". handlePanelOnlineStatus then reads whatever isOnline value
         * PanelOnlineCenter holds.
         */
        override fun onDataUpdatedFailed() {
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val fragment = mMainFragmentWeakReference.get() as Secom4SecureMainFragment?
                if (fragment != null && fragment.isAdded) {
                    fragment.handlePanelOnlineStatus()
                }
            }
        }
    }

    /**
     * Converts the unread count into the events badge. For example, "150" shows "99+", "7" shows
     * "7", and "0" or a negative number hides the badge.
     */
    private class EventUnreadListener(fragment: MainFragment) : DataCenter.OnDataCenterUpdatedListener {
        internal var mMainFragmentWeakReference: WeakReference<MainFragment> = WeakReference(fragment)

        override fun onDataUpdatedSuccessful() {
            val fragment = mMainFragmentWeakReference.get() as Secom4SecureMainFragment?
            if (fragment != null && fragment.isAdded) {
                // The value is logged with !!, so a null count throws before it is parsed.
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                LogUtils.d("acme.home", "[MainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)
                // a count that is not a number hides the badge
                val unreadint: Int = try {
                    Integer.valueOf(unreadCount)
                } catch (e: Exception) {
                    fragment.mBadge!!.visibility = View.INVISIBLE
                    fragment.mBadgeCount = 0
                    return
                }
                fragment.mBadgeCount = unreadint
                if (fragment.mBadgeCount > 99) {
                    fragment.mBadgeText!!.setText("99+")
                    fragment.mBadge!!.visibility = View.VISIBLE
                } else if (fragment.mBadgeCount <= 99 && unreadint > 0) {
                    fragment.mBadgeText!!.setText(unreadCount.toString())
                    fragment.mBadge!!.visibility = View.VISIBLE
                } else {
                    fragment.mBadge!!.visibility = View.INVISIBLE
                }
            }
        }

        override fun onDataUpdatedSuccessfulForControl() {
        }

        override fun onDataUpdatedFailed() {
        }
    }

    /**
     * Read-all results are ignored, and the base classes get no progress dialog.
     */
    private class EventReadAllResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class EventReadAllErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.EVENT_READ_ALL) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }


    /**
     * Acts only when checkCommandResponseAndShowServerErrorToast accepts the reply. "date_format"
     * is optional and defaults to 0, while the other fields are required. A missing field throws,
     * the exception is logged, and whatever was already assigned stays in place. The drawer texts
     * are refreshed even after such a failure.
     */
    private class UserInfoResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val pSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val mainFragment = referencedFragment as Secom4SecureMainFragment
            if (pSuccess) {
                var dataObject: JSONObject
                var avatarURL = ""
                try {
                    dataObject = responseJsonObject.getJSONObject("data")
                    var dateFormat = 0
                    if (dataObject.has("date_format")) {
                        dateFormat = dataObject.getInt("date_format")
                    }
                    // The full name is built as first name, one space, then last name.
                    GlobalInfo.sUserInfo = UserInfo(
                            dataObject.getString("id"),
                            dataObject.getString("dealer_id"),
                            dataObject.getString("mail_address"),
                            dataObject.getString("mobile_phone"),
                            dataObject.getString("first_name") + " " + dataObject.getString("last_name"),
                            dateFormat)

                    avatarURL = dataObject.getString("avatar")

                } catch (ex: JSONException) {
                    Helper.logExecptionStackTrace(ex)
                }

                mainFragment.updateUserInfoViews()

                // An empty avatar URL becomes null through takeIf. Picasso then makes no request
                // and shows the placeholder. Loaded images are resized to 60 by 60 and cropped to
                // a circle.
                Picasso.with(mainFragment.context)
                        .load(avatarURL.takeIf { it.isNotEmpty() })
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(mainFragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }


    /**
     * Stores the plan level only when the reply is accepted. A parse failure is logged and leaves
     * the previous level.
     */
    private class ServicePlanInfoResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val pSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (pSuccess) {
                var dataObject: JSONObject
                try {
                    dataObject = responseJsonObject.getJSONObject("data")
                    GlobalInfo.sServicePlanLevel = dataObject.getString("level")
                } catch (ex: JSONException) {
                    Helper.logExecptionStackTrace(ex)
                }
            }
        }
    }

    private class ServicePlanInfoErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.VOUCHER_LEVEL) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }


    /**
     * Panel-ready replies and errors are both ignored.
     */
    private class PanelReadyResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Stores the gateway list and marks each entry's "isCurrent" by comparing its "mac" with
     * GlobalInfo.sMacID. For example, with two gateways where the second matches, the flags become
     * false and true, mPanelName takes the second name, and the title is redrawn for the tab in
     * mCurrentTabStringID. If an entry lacks a field, the loop stops and only earlier entries are
     * marked.
     */
    private class GetPanelNameResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val pSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val mainFragment = referencedFragment as Secom4SecureMainFragment
            if (pSuccess) {
                try {
                    mainFragment.mPanelList = responseJsonObject.getJSONObject("data").getJSONArray("gatewayList")

                    for (i in 0.. mainFragment.mPanelList!!.length()-1) {
                        if (GlobalInfo.sMacID == mainFragment.mPanelList!!.getJSONObject(i).getString("mac")) {
                            mainFragment.mPanelList!!.getJSONObject(i).put("isCurrent", true)
                            mainFragment.mPanelName = mainFragment.mPanelList!!.getJSONObject(i).getString("gatewayName")
                        } else {
                            mainFragment.mPanelList!!.getJSONObject(i).put("isCurrent", false)
                        }
                    }

                } catch (ex: JSONException) {
                    Helper.logExecptionStackTrace(ex)
                }

                if (mainFragment.mPanelName.isNotEmpty() && mainFragment.mPanelName != "") {
                    mainFragment.updateToolbarTitle(mainFragment.mCurrentTabStringID)
                }
            }
        }
    }

    /**
     * Errors from the panel-list request are ignored, so the title keeps no gateway suffix.
     */
    private class GetPanelNameErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }


    /**
     * Factory returning the fragment typed as MainFragment.
     */
    companion object {
        fun newInstance(): MainFragment {
            return Secom4SecureMainFragment()
        }
    }
}
