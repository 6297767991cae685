/*
 * Runs the app's main screen: a five-tab bar whose selection swaps one child fragment in the
 * container, and a right-side navigation drawer whose rows open other activities. onCreateView
 * inflates the layout and runs init, which wires the tabs, fills the drawer, sends the user-info
 * and panel-ready REST calls, and starts polling for panel-online status and the unread-event
 * count. It then selects the stored startup tab. mCurrentTabPosition is the shared state behind
 * tab icons, the offline blocker, the toolbar title and back-key handling. Two drawer rows are
 * gated by a password dialog, and a set of Bluetooth LE members reacts to GATT broadcasts.
 */
package com.garlenex.fourSecure.mainfragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.accountList.AccountListActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.drawerMenu.brpd.SampleGattAttributes
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.healthcareTab.HealthCareFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Fills in MainFragment's hooks (startup tabs, panel name refresh, event read-all, HA
 * inner-fragment check, back key, token expiry) for this five-tab layout.
 */
class GXMainFragment : MainFragment() {

    /**
     * Indices passed to getTabAt. The tab listener and changeTabIcons use the raw numbers 0 to 4
     * instead, so these constants must stay equal to those literals and to the tab order in the
     * layout.
     */
    private val TAB_POSTION_ALLDEVICE = 0
    private val TAB_POSITION_HA = 1
    private val TAB_POSITION_HEALTHCARE = 2
    private val TAB_POSITION_CAMS = 3
    internal val TAB_POSITION_EVENTS = 4
    /**
     * Position of the tab last handled by onTabSelected, starting at 0. The listener reads the old
     * value before overwriting it, so it can tell when the user leaves the events tab.
     * handlePanelOnlineStatus, updatePanelNameUI and isShowHAInnerFragments also read it.
     */
    internal override var mCurrentTabPosition: Int = 0

    /**
     * EditText of the password dialog opened most recently. Each code or bypass dialog reassigns
     * it, so the key and button listeners always read the latest dialog's field. It is also the
     * view handed to onChecked.onClick.
     */
    internal var mCheckPassword: EditText? = null
    // events unread
    private var mBadgeCount: Int = 0
    /**
     * Badge view and its text over the events tab. setupTabLayout assigns them inside init, before
     * either data-center listener can run.
     */
    private lateinit var mBadge: View
    private lateinit var mBadgeText: TextView
    /**
     * The "add" item from the options menu. It stays null until onCreateOptionsMenu runs, which is
     * why every use goes through ?. It is shown only on the cams tab and is handed to HAFragment
     * as mRoomMenuItem.
     */
    internal override var mMenuItemAddButton: MenuItem? = null

    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView

    /**
     * Fragment for the automation tab. onCreateView creates it, selecting any other tab clears it
     * to null, and selecting tab 1 recreates it. Every use therefore checks it for null first.
     */
    private var mHAFragment: HAFragment? = null

    /**
     * Cover view shown while the panel is offline, on every tab except events.
     */
    private lateinit var mOfflineBlocker: View

    /**
     * Assigned only when the flavor shows the panel name in settings, so it stays null otherwise.
     */
    private var mPanelIconImageView: ImageView? = null
    private var mPanelNameTextView: TextView? = null

    /**
     * Root of fragment_main. It must be assigned before init, because setupTabLayout and
     * handlePanelOnlineStatus find the TabLayout through it.
     */
    private lateinit var mRoot: View

    /**
     * Passed unchanged as the "tabs" extra to StartupActivity when the drawer's startup row is
     * clicked.
     */
    protected override fun getTabsForStartup(): ArrayList<Int>
        = arrayListOf(4, 1, 5, 2, 3)

    private val Z1_FW_PREFIX = "Z1 "

    // height of the selected tab indicator
    private val TAB_INDICATOR_HEIGHT = 5

    /**
     * Bluetooth LE state. mBlueDevice must be non-null before the service connects or a
     * GATT-disconnected broadcast arrives, since both paths dereference it with !!.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeService: BluetoothLeService? = null
    private var mBlueDevice: BluetoothDevice? = null

    /**
     * Characteristics grouped per discovered service, in discovery order. displayGattServices
     * rebuilds it on every call.
     */
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    /**
     * Map keys for the name and UUID entries that displayGattServices builds.
     */
    private val PERMISSION_REQUEST_COARSE_LOCATION = 1
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"

    val SHARED_PREFERENCES = "brpdsharedpreferences"
    val SAVEUSERINFO = "save_user_id"

    /**
     * Walks the discovered services and their characteristics and builds name/UUID maps, using
     * SampleGattAttributes.lookup with the "unknown" strings as fallback. Only
     * mGattCharacteristics outlives the call; the two data lists are local. A null list returns
     * before anything is reset. Example: two services with 3 and 1 characteristics leave
     * mGattCharacteristics holding two lists of sizes 3 and 1.
     */
    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        if (gattServices == null) return
        var uuid: String?
        val unknownServiceString = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        // Replaced rather than appended to, so a repeated discovery does not stack up stale
        // groups.
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.uuid.toString()
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData.add(currentServiceData)

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()
            val gattCharacteristics = gattService.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                charas.add(gattCharacteristic)
                val currentCharaData = HashMap<String, String>()
                uuid = gattCharacteristic.uuid.toString()
                currentCharaData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownCharaString)
                currentCharaData[LIST_UUID] = uuid
                gattCharacteristicGroupData.add(currentCharaData)
                // Exact string match against UUID.toString(), which produces lowercase hex.
                // Notification is enabled on the bound service, so mBluetoothLeService must be
                // non-null here or !! throws.
                if (uuid == "0000fff2-0000-1000-8000-00805f9b34fb") {
                    mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                }
            }
            mGattCharacteristics.add(charas)
            gattCharacteristicData.add(gattCharacteristicGroupData)
        }
    }

    // Binds to BluetoothLeService and connects to the selected device.
    private val mServiceConnection = object : ServiceConnection {
        // Takes the service from its LocalBinder and connects to mBlueDevice's address, but only
        // if initialize() returns true.
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            if (mBluetoothLeService!!.initialize()) {
                mBluetoothLeService!!.connect(mBlueDevice!!.address)
            }
        }

        // Clears the reference so later code sees that the service is gone. The receiver and
        // displayGattServices both use it with !!.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // This can be a result of read or notification operations.
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        // Only the disconnected and services-discovered actions do any work; connected and
        // data-available are matched and ignored. A disconnect starts bonding with mBlueDevice. A
        // discovery passes the service's GATT list to displayGattServices.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                mBlueDevice!!.createBond()
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
                // Show all the supported services and characteristics on the
                // user interface.
                displayGattServices(mBluetoothLeService!!.supportedGattServices)
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            }
        }
    }

    /**
     * Lists the same four action strings the receiver compares. An action added to the receiver
     * must also be added here, or it is never delivered to a receiver registered with this filter.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")

        return intentFilter
    }


    /**
     * Order matters here. mRoot and mOfflineBlocker are assigned before init, because init's
     * listeners and setupTabLayout touch them. mHAFragment is created after init and before
     * switchToStartupPage, so the startup flag can be set on the instance that the tab listener
     * will reuse.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mRoot = inflater.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)

        val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        // Registers this fragment for token-expiration callbacks, which end in onTokenExpired.
        addUniqueTokenExpirationListener(this)
        init()
        mHAFragment = HAFragment.newInstance()
        // Selecting a different tab fires onTabSelected, which replaces the fragment that
        // setupTabLayout added.
        switchToStartupPage(tabLayout)

        WebsocketReceiver.getInstance().init()
        return mRoot
    }

    /**
     * Refreshes the panel name and toolbar title on every resume, so changes to
     * GlobalInfo.sPanelName made while another activity was in front show up on return.
     */
    override fun onResume() {
        super.onResume()
        updatePanelNameUI()
    }

    /**
     * Reads the stored startup index, defaulting to ALL_DEVICE, and selects the matching tab. All
     * six automation pages map to tab 1, with the startup flag set on HAFragment first. Example:
     * AUTO_ROOM selects tab 1 after setFromStartupFlag(true). An index that matches no branch
     * selects nothing and leaves the fragment added by setupTabLayout.
     */
    private fun switchToStartupPage(tabLayout: TabLayout) {
        val spHelper = SharedPreferencesHelper(context)
        val startupIndex = spHelper.getStartupIndex(StartupFragment.StartupPage.ALL_DEVICE.index)

        // set startup page
        if (startupIndex == StartupFragment.StartupPage.ALL_DEVICE.index) {
            val tab = tabLayout.getTabAt(TAB_POSTION_ALLDEVICE)
            // If tab 0 is already selected, select() is reported as a reselection, which the
            // listener ignores. The icons are therefore refreshed explicitly here.
            tab!!.select()
            changeTabIcons(tabLayout)
        } else if (startupIndex == StartupFragment.StartupPage.AUTOMATION.index
                || startupIndex == StartupFragment.StartupPage.AUTO_SCENE.index
                || startupIndex == StartupFragment.StartupPage.AUTO_ROOM.index
                || startupIndex == StartupFragment.StartupPage.AUTO_GROUP.index
                || startupIndex == StartupFragment.StartupPage.AUTO_DEVICE.index
                || startupIndex == StartupFragment.StartupPage.AUTO_RULE.index) {
            // The flag is set before selection. The listener keeps an existing mHAFragment rather
            // than creating a new one, so this flagged instance is the one added.
            if (mHAFragment != null) {
                mHAFragment!!.setFromStartupFlag(true)
            }
            val tab = tabLayout.getTabAt(TAB_POSITION_HA)
            tab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.HEALTH_CARE.index) {
            val tab = tabLayout.getTabAt(TAB_POSITION_HEALTHCARE)
            tab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.CAM.index) {
            val tab = tabLayout.getTabAt(TAB_POSITION_CAMS)
            tab!!.select()
        } else if (startupIndex == StartupFragment.StartupPage.EVENT.index) {
            val tab = tabLayout.getTabAt(TAB_POSITION_EVENTS)
            tab!!.select()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        // Keeps the add item so the tab listener can show or hide it later.
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    /**
     * The open_drawer item opens the drawer on the END side and consumes the event; every other
     * item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            mDrawerLayout.openDrawer(GravityCompat.END)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pops one entry from the activity's fragment back stack, but only if one exists. It then
     * clears HAFragment's inner-page flag, hides the add item and restores the automation title.
     * onBackKeyPressed calls it only when isShowHAInnerFragments is true.
     */
    private fun backOnToolBarPressed() {
        val fm = requireActivity().getSupportFragmentManager()
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            if (mHAFragment != null) {
                mHAFragment!!.mIsVisitingInnerFragments = false
            }
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton!!.isVisible = false
            }
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    /**
     * setupTabLayout runs first because it needs mRoot and the badge views. setupDrawer needs the
     * host activity's views. The user-info and panel-ready calls are sent without a progress
     * dialog. The two listeners are built before the data centers are first asked for data.
     */
    private fun init() {
        setupTabLayout(mRoot)
        updateToolbarTitle(R.string.v2_hd_all_device)
        setupDrawer()
        doGetUserInfo()
        doPanelReady()
        setHasOptionsMenu(true)

        // Panel-online results. A successful update redraws the online or offline state.
        mPanelOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                handlePanelOnlineStatus()
            }

            override fun onDataUpdatedSuccessfulForControl() {
                TODO("not implemented")
            }

            // After a failed update, the state is redrawn only when the base_url string contains
            // "v2"; otherwise the last shown state stays as it is.
            override fun onDataUpdatedFailed() {
                val baseUrl = UIHelper.getResString(R.string.base_url)
                if (baseUrl.contains("v2")) {
                    handlePanelOnlineStatus()
                }
            }
        }

        // Parses EventUnreadCenter's count string to drive the badge. Counts above 99 show "99+",
        // 1 to 99 show the count, and 0 or less hide the badge. Example: "150" shows "99+", "7"
        // shows "7", and "abc" hides the badge and resets mBadgeCount to 0. mUnreadCount must be
        // non-null, because the !! in the log line throws before the try.
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)
                var unreadint: Int = 0
                try {
                    unreadint = Integer.valueOf(unreadCount)
                } catch (e: Exception) {
                    mBadge.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }

                mBadgeCount = unreadint
                if (mBadgeCount > 99) {
                    mBadgeText.text = "99+"
                    mBadge.visibility = View.VISIBLE
                } else if (mBadgeCount > 0 && mBadgeCount <= 99) {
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

        // Each data center gets one immediate update with this fragment, then periodic polling
        // starts. Every result goes to the listeners above.
        if (mPanelOnlineListener != null) {
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }

        if (mEventUreadOnlineListener != null) {
            EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
            startPollingEventUnreadCenterPeriodically(null)
        }
    }

    // the account password typed in the drawer's password dialog must match the one this user logged in with; then the block's page opens
    private fun doCheckPassword(password: String, onChecked: View.OnClickListener) {
        // Compares the typed text with the password stored by SharedPreferencesHelper. A mismatch
        // only shows a toast. A match calls onChecked with mCheckPassword as the clicked view,
        // which opens the target page.
        if (password != SharedPreferencesHelper(context).getPassword("")) {
            UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_pw_wrong))
        } else {
            onChecked.onClick(mCheckPassword)
        }
    }

    /**
     * Online: tabs 0 to 3 get their "off" icon, except the selected one, which keeps the icon
     * changeTabIcons gave it, and the blocker is hidden. Offline: the blocker is hidden on the
     * events tab and shown on any other tab, whose unselected icons are reset first. The events
     * tab icon is never changed here.
     */
    private fun handlePanelOnlineStatus() {
        val isOnline = PanelOnlineCenter.getInstace().isOnline
        if (isOnline) {
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)

            if (mCurrentTabPosition != 0) tabLayout.getTabAt(0)!!.setIcon(R.drawable.tab_device)
            if (mCurrentTabPosition != 1) tabLayout.getTabAt(1)!!.setIcon(R.drawable.tab_automation)
            if (mCurrentTabPosition != 2) tabLayout.getTabAt(2)!!.setIcon(R.drawable.tab_healthcare)
            if (mCurrentTabPosition != 3) tabLayout.getTabAt(3)!!.setIcon(R.drawable.tab_cam)
            mOfflineBlocker.visibility = View.GONE

            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)

            // The height drops to 0 here and is set back to TAB_INDICATOR_HEIGHT at the end of
            // this branch.
            tabLayout.setSelectedTabIndicatorHeight(0)
            if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                mOfflineBlocker.visibility = View.GONE
            } else {

                if (mCurrentTabPosition != 0) tabLayout.getTabAt(0)!!.setIcon(R.drawable.tab_device)
                if (mCurrentTabPosition != 1) tabLayout.getTabAt(1)!!.setIcon(R.drawable.tab_automation)
                if (mCurrentTabPosition != 2) tabLayout.getTabAt(2)!!.setIcon(R.drawable.tab_healthcare)
                if (mCurrentTabPosition != 3) tabLayout.getTabAt(3)!!.setIcon(R.drawable.tab_cam)

                mOfflineBlocker.visibility = View.VISIBLE
            }

            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        }
    }

    /**
     * Looks up drawer_layout and nav_right_view in the host activity, so the fragment must be
     * attached to an activity whose layout has those ids. Each menu row reuses a layout with
     * icon_image_view and text_view, which this method fills in. Flavor flags and
     * GlobalInfo.sIsMasterUser decide which rows and which header appear.
     */
    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById<View>(R.id.drawer_layout) as DrawerLayout
        val navigationView = requireActivity().findViewById<View>(R.id.nav_right_view) as NavigationView
        // header
        mUserAvatarImageView = navigationView.findViewById<View>(R.id.avatar_imageView) as ImageView
        mNameTextView = navigationView.findViewById<View>(R.id.name_text_view) as TextView
        mPhoneTextView = navigationView.findViewById<View>(R.id.phone_text_view) as TextView
        mEmailTextView = navigationView.findViewById<View>(R.id.email_text_view) as TextView
        // 1. remove private home related settings
        navigationView.findViewById<View>(R.id.private_group).visibility = View.GONE
        navigationView.findViewById<View>(R.id.private_setting).visibility = View.GONE
        navigationView.findViewById<View>(R.id.video_setting).visibility = View.GONE
        navigationView.findViewById<View>(R.id.chime_setting).visibility = View.GONE

        // Multi-panel mode hides the user header and shows a bottom logout block. The account-list
        // row becomes visible only for the master user, although its click listener is attached
        // either way.
        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
            // 1. header
            val userHeader = navigationView.findViewById<View>(R.id.header)
            userHeader.visibility = View.GONE
            navigationView.findViewById<View>(R.id.header_separator).visibility = View.GONE
            val logoutBottomBlock = navigationView.findViewById<View>(R.id.logout_bottom_block)
            logoutBottomBlock.visibility = View.VISIBLE
            logoutBottomBlock.setOnClickListener(ConfirmExitClickListener(this))
            val accountListBlock = navigationView.findViewById<View>(R.id.account_list)
            if (GlobalInfo.sIsMasterUser) {
                accountListBlock.visibility = View.VISIBLE
            }
            accountListBlock.setOnClickListener{
                val intent = AccountListActivity.newIntent(context)
                startNewActivity(false, intent)
            }
            val accountListImageView = accountListBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            accountListImageView.setImageResource(R.drawable.icon_user_info)
            val accountListTextView = accountListBlock.findViewById<View>(R.id.text_view) as TextView
            accountListTextView.text = getString(R.string.v2_account_list)
        } else {
            // Single-panel mode shows a user-info row that opens UserInfoActivity.
            val userInfoBlock = navigationView.findViewById<View>(R.id.user_info)
            userInfoBlock.visibility = View.VISIBLE
            val imageView0 = userInfoBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val textView0 = userInfoBlock.findViewById<View>(R.id.text_view) as TextView
            imageView0.setImageResource(R.drawable.icon_user_info)
            textView0.setText(R.string.v2_info_user)
            userInfoBlock.setOnClickListener {
                val intent = UserInfoActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        }

        // 2. middle items
        val notificationBlock = navigationView.findViewById<View>(R.id.notification_setting) as LinearLayout
        val imageView2 = notificationBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val textView2 = notificationBlock.findViewById<View>(R.id.text_view) as TextView
        imageView2.setImageResource(R.drawable.icon_about_2)
        textView2.setText(R.string.v2_hd_notification)

        val smartalertBlock = navigationView.findViewById<View>(R.id.smartalert_setting) as LinearLayout
        val imageView11 = smartalertBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val textView11 = smartalertBlock.findViewById<View>(R.id.text_view) as TextView
        imageView11.setImageResource(R.drawable.icon_geo_fance)
        textView11.setText(R.string.v2_hd_smart_alert)
        // Visibility is only ever raised to VISIBLE here; without geofencing support the row keeps
        // its layout visibility.
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            smartalertBlock.visibility = View.VISIBLE
        }

        val startupBlock = navigationView.findViewById<View>(R.id.startup) as LinearLayout
        val imageView5 = startupBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val textView5 = startupBlock.findViewById<View>(R.id.text_view) as TextView
        imageView5.setImageResource(R.drawable.icon_home_setting)
        textView5.setText(R.string.v2_hd_startup_page)


        val aboutBlock = navigationView.findViewById<View>(R.id.about) as LinearLayout
        val imageView4 = aboutBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val textView4 = aboutBlock.findViewById<View>(R.id.text_view) as TextView
        imageView4.setImageResource(R.drawable.icon_about)
        textView4.setText(R.string.v2_about)

        val logoutBlock = navigationView.findViewById<View>(R.id.logout) as LinearLayout
        val imageView3 = logoutBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val textView3 = logoutBlock.findViewById<View>(R.id.text_view) as TextView
        imageView3.setImageResource(R.drawable.icon_logout)
        textView3.setText(R.string.v2_logout)

        // Shows the panel header with its icon and name. Two runnables are posted to the icon
        // view: PanelIconLoader first, then one that sets alpha 100 (out of 255) on a mutated copy
        // of whatever drawable is set when it runs. Mutating keeps the alpha change from reaching
        // other users of the same drawable.
        if (FlavorFactory.getFlavorInstance().isShowPanelNameAtSettings()) {
            val panelManagementBlock = navigationView.findViewById<View>(R.id.header_panel_management)
            panelManagementBlock.visibility = View.VISIBLE
            mPanelIconImageView = navigationView.findViewById<View>(R.id.panel_icon_image_view) as ImageView
            mPanelIconImageView?.let { it.post(PanelIconLoader(it, this)) }
            mPanelIconImageView?.post {
                mPanelIconImageView?.drawable?.mutate()?.alpha = 100
            }
            mPanelNameTextView = navigationView.findViewById<View>(R.id.panel_name_text_view) as TextView
            val switchPanelImageView = navigationView.findViewById<View>(R.id.switch_panel_image_view) as ImageView
            switchPanelImageView.setOnClickListener {
                startNewActivity(false, PanelSelectionActivity.newIntent(context))
            }
            // The switch-panel icon opens PanelSelectionActivity, but it is made visible only in
            // multi-panel mode.
            if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels) {
                switchPanelImageView.visibility = View.VISIBLE
            }
        }

        notificationBlock.setOnClickListener {
            val intent = NotificationActivity.newIntent(context)
            startNewActivity(false, intent)
        }

        smartalertBlock.setOnClickListener {
            val intent = SmartAlertActivity.newIntent(context)
            startNewActivity(false, intent)
        }

        // Master user only: both rows get their icon and text and are set GONE, with their
        // password-gated click listeners attached as well.
        if (GlobalInfo.sIsMasterUser) {

            val codeBlock = navigationView.findViewById<View>(R.id.code) as LinearLayout
            codeBlock.visibility = View.GONE
            val imageView6 = codeBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val textView6 = codeBlock.findViewById<View>(R.id.text_view) as TextView
            imageView6.setImageResource(R.drawable.icon_pincode_setting)
            textView6.setText(R.string.v2_panel_code)

            val bypassBlock = navigationView.findViewById<View>(R.id.device_bypass) as LinearLayout
            bypassBlock.visibility = View.GONE
            val imageView7 = bypassBlock.findViewById<View>(R.id.icon_image_view) as ImageView
            val textView7 = bypassBlock.findViewById<View>(R.id.text_view) as TextView
            imageView7.setImageResource(R.drawable.icon_bypass_setting)
            textView7.setText(R.string.v2_setting_device_bypass)


            // Builds a password dialog from custom_checkpassword_dialog. Its help icon opens a
            // second dialog containing the help text. Both the Enter key and the positive button
            // reject empty input with a field error. Otherwise they check the password and dismiss
            // the dialog, whether or not it matched, so a wrong entry means tapping the row again.
            codeBlock.setOnClickListener {
                val inflater = layoutInflater
                val dialoglayout = inflater.inflate(R.layout.custom_checkpassword_dialog, null)
                var mCheckHelpIcon: ImageView?
                val builder = AlertDialog.Builder(activity!!)
                val dialog = builder.setView(dialoglayout).create()
                mCheckHelpIcon = dialoglayout.findViewById(R.id.custom_help_img)
                mCheckHelpIcon.setOnClickListener{
                        val dialoglayout = inflater.inflate(R.layout.dialog_notification, null)
                        val builder = AlertDialog.Builder(activity!!)
                        val expirationMessageTextView = dialoglayout.findViewById<TextView>(R.id.expiration_message)
                        expirationMessageTextView.setText(R.string.v2_password_help)

                        // The dialog shown is the one from the later create() call, which includes
                        // the OK button set in between.
                        builder.setView(dialoglayout).create()
                        builder.setPositiveButton("OK") { _, _ -> }
                        val dialog = builder.create()
                        dialog.show()
                    }

                mCheckPassword = dialoglayout.findViewById<View>(R.id.custom_password_text) as EditText
                mCheckPassword!!.setOnKeyListener { view, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (UIHelper.isEmpty(mCheckPassword!!.text)) {
                            mCheckPassword!!.error = getString(R.string.common_field_empty)
                            // Returning false on empty input leaves the key event unconsumed, so
                            // the field keeps default key handling.
                            false
                        } else {
                            doCheckPassword(mCheckPassword!!.text.toString(), CodeActivityClickListener(this@GXMainFragment))
                            dialog.dismiss()
                            true
                        }
                    } else {
                        false
                    }
                }
                // getButton is called after show(), because AlertDialog creates its buttons only
                // when it is shown.
                with(dialog) {
                    setTitle(R.string.c6_if_title_check_password)
                    show()
                    getButton(AlertDialog.BUTTON_POSITIVE)!!.setOnClickListener {
                        if (UIHelper.isEmpty(mCheckPassword!!.text)) {
                            mCheckPassword!!.error = getString(R.string.common_field_empty)
                        } else {
                            doCheckPassword(mCheckPassword!!.text.toString(), CodeActivityClickListener(this@GXMainFragment))
                            dialog.dismiss()
                        }
                    }
                }
            }

            // Same flow as the code row, except that a matching password runs
            // ByPassActivityClickListener.
            bypassBlock.setOnClickListener {
                val inflater = layoutInflater
                val dialoglayout = inflater.inflate(R.layout.custom_checkpassword_dialog, null)

                val builder = AlertDialog.Builder(activity!!)
                val dialog = builder.setView(dialoglayout).create()
                var mCheckHelpIcon: ImageView

                mCheckHelpIcon = dialoglayout.findViewById(R.id.custom_help_img)
                mCheckHelpIcon.setOnClickListener{
                        val dialoglayout = inflater.inflate(R.layout.dialog_notification, null)
                        val builder = AlertDialog.Builder(activity!!)
                        val expirationMessageTextView = dialoglayout.findViewById<TextView>(R.id.expiration_message)
                        expirationMessageTextView.setText(R.string.v2_password_help)

                        builder.setView(dialoglayout).create()
                        builder.setPositiveButton("OK") { _, _ -> }
                        val dialog = builder.create()
                        dialog.show()
                    }

                mCheckPassword = dialoglayout.findViewById<View>(R.id.custom_password_text) as EditText
                mCheckPassword!!.setOnKeyListener { view, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (UIHelper.isEmpty(mCheckPassword!!.text)) {
                            mCheckPassword!!.error = getString(R.string.common_field_empty)
                            false
                        } else {
                            doCheckPassword(mCheckPassword!!.text.toString(), ByPassActivityClickListener(this@GXMainFragment))
                            dialog.dismiss()
                            true
                        }
                    } else {
                        false
                    }
                }
                with(dialog) {
                    setTitle(R.string.c6_if_title_check_password)
                    show()
                    getButton(AlertDialog.BUTTON_POSITIVE)!!.setOnClickListener {
                        if (UIHelper.isEmpty(mCheckPassword!!.text)) {
                            mCheckPassword!!.error = getString(R.string.common_field_empty)
                        } else {
                            doCheckPassword(mCheckPassword!!.text.toString(), ByPassActivityClickListener(this@GXMainFragment))
                            dialog.dismiss()
                        }
                    }
                }
            }
        }

        // Sends the startup tab list along, so StartupActivity receives this fragment's tab set.
        startupBlock.setOnClickListener {
            val intent = StartupActivity.newIntent(context)
            intent.putExtra("tabs", getTabsForStartup())
            startNewActivity(false, intent)
        }

        val BRPDBlock = navigationView.findViewById<View>(R.id.brpd) as LinearLayout
        val imageView6 = BRPDBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val textView6 = BRPDBlock.findViewById<View>(R.id.text_view) as TextView
        imageView6.setImageResource(R.drawable.icon_bluetooth)
        textView6.text = getString(R.string.v2_de_type_brpd)
        // Set in both branches, so the layout's own visibility never decides this row.
        if (FlavorFactory.getFlavorInstance().isShowBRPDsetting) {
            BRPDBlock.visibility = View.VISIBLE
        } else {
            BRPDBlock.visibility = View.GONE
        }

        BRPDBlock.setOnClickListener {
            startNewActivity(false, BRPDActivity.newIntent(context))
        }

        val ReportingBlock = navigationView.findViewById<View>(R.id.reporting)
        val imageView7 = ReportingBlock.findViewById<View>(R.id.icon_image_view) as ImageView
        val textView7 = ReportingBlock.findViewById<View>(R.id.text_view) as TextView
        imageView7.setImageResource(R.drawable.icon_reporting)
        textView7.text = getString(R.string.v2_setting_reporting)
        if (FlavorFactory.getFlavorInstance().isShowReportingSetting) {
            ReportingBlock.visibility = View.VISIBLE
        } else {
            ReportingBlock.visibility = View.GONE
        }

        ReportingBlock.setOnClickListener {
            startNewActivity(false, ReportingActivity.newIntent(context))
        }

        aboutBlock.setOnClickListener {
            val intent = AboutActivity.newIntent(context)
            startNewActivity(false, intent)
        }

        // The logout row, the logout image and the multi-panel bottom block all use
        // ConfirmExitClickListener.
        logoutBlock.setOnClickListener(ConfirmExitClickListener(this))
        val logoutImg = navigationView.findViewById<View>(R.id.logout_img) as ImageView
        logoutImg.setOnClickListener(ConfirmExitClickListener(this))
    }

    /**
     * True only when the automation tab is current, its fragment exists, and the fragment reports
     * an open inner page. onBackKeyPressed uses it to choose between popping the back stack and
     * asking to quit.
     */
    public override fun isShowHAInnerFragments(): Boolean{
        if (mCurrentTabPosition == TAB_POSITION_HA) {
            if (mHAFragment != null) {
                if (mHAFragment!!.mIsVisitingInnerFragments) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Gives the selected tab its "_on" icon and every other tab its plain icon, for positions 0 to
     * 4. The layout must have five tabs, or getTabAt returns null and !! throws.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        if (tabLayout.selectedTabPosition == 0) {
            tabLayout.getTabAt(0)!!.setIcon(R.drawable.tab_device_on)
        } else {
            tabLayout.getTabAt(0)!!.setIcon(R.drawable.tab_device)
        }
        if (tabLayout.selectedTabPosition == 1) {
            tabLayout.getTabAt(1)!!.setIcon(R.drawable.tab_automation_on)
        } else {
            tabLayout.getTabAt(1)!!.setIcon(R.drawable.tab_automation)
        }
        if (tabLayout.selectedTabPosition == 2) {
            tabLayout.getTabAt(2)!!.setIcon(R.drawable.tab_healthcare_on)
        } else {
            tabLayout.getTabAt(2)!!.setIcon(R.drawable.tab_healthcare)
        }
        if (tabLayout.selectedTabPosition == 3) {
            tabLayout.getTabAt(3)!!.setIcon(R.drawable.tab_cam_on)
        } else {
            tabLayout.getTabAt(3)!!.setIcon(R.drawable.tab_cam)
        }

        if (tabLayout.selectedTabPosition == 4) {
            tabLayout.getTabAt(4)!!.setIcon(R.drawable.tab_event_on)
        } else {
            tabLayout.getTabAt(4)!!.setIcon(R.drawable.tab_event)
        }
    }

    /**
     * Finds the badge views, registers the selection listener, and adds the first child fragment.
     * That fragment is HealthCareFragment when the stored startup page is HEALTH_CARE, and
     * AllDevicesFragment otherwise. For the other startup pages, switchToStartupPage then replaces
     * it through the listener.
     */
    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById<View>(R.id.tabs) as TabLayout
        mBadge = v.findViewById(R.id.badge)
        mBadgeText = v.findViewById<View>(R.id.badge_textview) as TextView

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Handles a tab change in order: updates the offline blocker, marks events read if the
            // user is leaving tab 4, records the new position, redraws the icons, then replaces
            // the child fragment. Example: going from events (4) to cams (3) sends doEventReadAll,
            // sets the position to 3, shows the add item, adds IPCamDeviceFragment and restarts
            // unread polling.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val isOnline = PanelOnlineCenter.getInstace().isOnline
                if (!isOnline) {
                    if (tabLayout.selectedTabPosition == 4) {
                        mOfflineBlocker.visibility = View.GONE
                    } else {
                        mOfflineBlocker.visibility = View.VISIBLE
                    }
                }

                if (mCurrentTabPosition == 4) {
                    //add the call to update event api
                    doEventReadAll()
                }

                mCurrentTabPosition = tab.position
                changeTabIcons(tabLayout)
                val fm: FragmentManager
                if (tab.position == 0) {
                    val allDevicesFragment = AllDevicesFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_all_device)
                    mMenuItemAddButton?.isVisible = false

                    // Every fragment that is not a MainFragment is removed, each in its own
                    // commit, before the new one is added. The fragment manager runs pending
                    // commits in order, so the removals happen before the add.
                    fm = requireFragmentManager()
                    val currentFragments = fm.fragments
                    currentFragments.filter { it != null && it !is MainFragment }
                            .forEach { fm.beginTransaction().remove(it).commit() }

                    fm.beginTransaction().add(R.id.fragmentContainer, allDevicesFragment).commit()
                    // Clearing it makes the next visit to tab 1 build a fresh HAFragment.
                    mHAFragment = null

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == 1) {
                    // Reuses an existing instance, such as the one created in onCreateView and
                    // flagged by switchToStartupPage.
                    if (mHAFragment == null) {
                        mHAFragment = HAFragment.newInstance()
                    }
                    // Hands the add item to the automation fragment; the item is hidden at this
                    // point.
                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton


                    updateToolbarTitle(R.string.v2_hd_automation)
                    mMenuItemAddButton?.isVisible = false
                    fm = requireFragmentManager()
                    val currentFragments = fm.fragments
                    currentFragments.filter { it != null && it !is MainFragment }
                            .forEach { fm.beginTransaction().remove(it).commit() }
                    val ft = fm.beginTransaction()
                    if (mHAFragment != null) {
                        ft.add(R.id.fragmentContainer, mHAFragment!!).commit()
                        startPollingEventUnreadCenterPeriodically(null)
                    }

                } else if (tab.position == 2) {
                    val healthCareFragment = HealthCareFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_healthcare)
                    mMenuItemAddButton?.isVisible = false

                    fm = requireFragmentManager()
                    val currentFragments = fm.fragments
                    currentFragments.filter { it != null && it !is MainFragment }
                            .forEach { fm.beginTransaction().remove(it).commit() }

                    fm.beginTransaction().add(R.id.fragmentContainer, healthCareFragment).commit()
                    mHAFragment = null

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == 3) {
                    val iPCamDeviceFragment = IPCamDeviceFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_cam)
                    mMenuItemAddButton?.isVisible = true

                    fm = requireFragmentManager()
                    val currentFragments = fm.fragments
                    currentFragments.filter { it != null && it !is MainFragment }
                            .forEach { fm.beginTransaction().remove(it).commit() }

                    fm.beginTransaction().add(R.id.fragmentContainer, iPCamDeviceFragment).commit()
                    mHAFragment = null

                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == 4) {
                    val eventFragment = EventsFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_event)
                    mMenuItemAddButton?.isVisible = false

                    fm = requireFragmentManager()
                    val currentFragments = fm.fragments
                    currentFragments.filter { it != null && it !is MainFragment }
                            .forEach { fm.beginTransaction().remove(it).commit() }

                    fm.beginTransaction().add(R.id.fragmentContainer, eventFragment).commit()
                    mHAFragment = null

                    // The events tab stops unread polling and hides the badge. Every other tab
                    // restarts polling.
                    stopPollingEventUnreadCenterPeriodically()
                    mBadge.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        val fm = requireFragmentManager()
        val spHelper = SharedPreferencesHelper(context)
        val startupIndex = spHelper.getStartupIndex(StartupFragment.StartupPage.ALL_DEVICE.index)

        // add the fragment to the main container
        val startupFragment: CommandFragment
        // Chooses the first child fragment from the same stored startup index that
        // switchToStartupPage reads.
        if (startupIndex == StartupFragment.StartupPage.HEALTH_CARE.index) {
            startupFragment = HealthCareFragment.newInstance()
        } else {
            startupFragment = AllDevicesFragment.newInstance()
        }
        fm.beginTransaction().add(R.id.fragmentContainer, startupFragment).commit()

    }

    /**
     * Sets the drawer's panel name when that view exists, then sets the toolbar title from
     * mCurrentTabPosition. Any unknown position falls back to the all-device title.
     */
    override fun updatePanelNameUI() {
        mPanelNameTextView?.text = GlobalInfo.sPanelName

        val resId: Int
        if (mCurrentTabPosition == TAB_POSTION_ALLDEVICE) {
            resId = R.string.v2_hd_all_device
        } else if (mCurrentTabPosition == TAB_POSITION_HA) {
            resId = R.string.v2_hd_automation
        } else if (mCurrentTabPosition == TAB_POSITION_HEALTHCARE) {
            resId = R.string.v2_hd_healthcare
        } else if (mCurrentTabPosition == TAB_POSITION_CAMS) {
            resId = R.string.v2_hd_cam
        } else if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
            resId = R.string.v2_hd_event
        } else {
            resId = R.string.v2_hd_all_device
        }
        updateToolbarTitle(resId)
    }

    /**
     * Ignores the read-all response; the request is sent only for its effect on the server. As a
     * nested, non-inner class it gets the fragment only as a parameter.
     */
    private class EventReadAllResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Ignores read-all errors, apart from whatever the base VolleyErrorListener does for
     * EVENT_READ_ALL.
     */
    private class EventReadAllErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ_ALL) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Sends EVENT_READ_ALL with the body {"type":"all"} and the current token, without a progress
     * dialog. It runs when the user leaves the events tab.
     */
    internal override fun doEventReadAll() {
        val params = JSONObject()
        try {
            params.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL,
                GlobalInfo.sToken,
                params,
                EventReadAllResponseListener(this, false),
                EventReadAllErrorListener(this, false),
                false, null)
    }


    /**
     * On a successful result, builds GlobalInfo.sUserInfo from the "data" object, with the name
     * formed as first + " " + last, and reads the avatar URL. If a field is missing, the
     * JSONException is logged and the previous sUserInfo stays. updateUserInfoViews then needs it
     * to be non-null. takeIf turns a blank URL into null, so Picasso shows the placeholder instead
     * of loading. The avatar is cropped to a circle at 60×60 pixels.
     */
    private class UserInfoResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val mainFragment = referencedFragment as GXMainFragment
            if (result) {
                var imageUrl = ""
                try {
                    val dataJson = responseJsonObject.getJSONObject("data")
                    GlobalInfo.sUserInfo = UserInfo(dataJson.getString("id"),
                            dataJson.getString("dealer_id"),
                            dataJson.getString("mail_address"),
                            dataJson.getString("mobile_phone"),
                            dataJson.getString("first_name") + " " + dataJson.getString("last_name"),
                            dataJson.getInt("date_format")
                    )

                    imageUrl = dataJson.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                mainFragment.updateUserInfoViews()
                Picasso.with(mainFragment.context)
                        .load(imageUrl.takeIf { it.isNotBlank() })
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(mainFragment.mUserAvatarImageView)
            }
        }
    }

    /**
     * Ignores user-info errors, apart from whatever the base listener does for USER_INFO.
     */
    private class UserInfoErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }

    }

    /**
     * Requests USER_INFO with an empty body; UserInfoResponseListener fills the drawer header.
     */
    private fun doGetUserInfo() {
        val params = JSONObject()

        sendRESTCommand(HomePortalCommands.USER_INFO,
                GlobalInfo.sToken,
                params,
                UserInfoResponseListener(this, false),
                UserInfoErrorListener(this, false),
                false, null)
    }

    /**
     * Both panel-ready listeners ignore their result.
     */
    private class PanelReadyResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Sends PANEL_READY, adding "reset_stun" with "2" only when the flavor replaces IP with
     * domain.
     */
    private fun doPanelReady() {
        val params = JSONObject()
        if (FlavorFactory.getFlavorInstance().isReplaceIPtoDomain) {
            params.put("reset_stun", "2")
        }
        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken, params, PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false), false, null)
    }

    /**
     * The name view shows GlobalInfo.sUserID, not the composed name. sUserInfo must be non-null,
     * because !! throws otherwise.
     */
    private fun updateUserInfoViews() {
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView.text = GlobalInfo.sUserInfo!!.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo!!.mMailAddress
    }

    /**
     * Logs out through UIHelper. The host activity must be a SingleFragmentActivity, or the cast
     * throws.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it closes the right drawer first. If
     * the drawer is closed, it either pops an inner automation page or asks whether to quit. The
     * quit dialog is added to parent.mDialogs, and Yes finishes the activity.
     */
    override fun onBackKeyPressed() {
        val parent = activity as SingleFragmentActivity
        if (parent.isFinishing()) {
            return
        }
        val drawerLayout = parent.mDrawerLayout
        // close right side drawer first
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {

            val isInHAFragment = isShowHAInnerFragments()
            if (!isInHAFragment) {
                // show alert dialog to confirm quit or not
                val builder = AlertDialog.Builder(parent)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_confirm_quit)

                builder.setPositiveButton(R.string.v2_yes) { dialog, which ->
                    parent.finish()
                }

                val dialog = builder.create()
                parent.mDialogs.add(dialog)
                dialog.show()
            } else {
                backOnToolBarPressed()
            }

        }
    }

    /**
     * Returns the base MainFragment type, so callers depend only on that type.
     */
    companion object {
        // newInstance constructor for creating fragment with arguments
        fun newInstance(): MainFragment {
            return GXMainFragment()

        }
    }
}
