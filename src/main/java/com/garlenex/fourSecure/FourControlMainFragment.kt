/*
 * Hosts the main control screen: a two-tab layout that swaps an HAFragment or a FavoritesFragment
 * into R.id.fragmentContainer, plus the activity's right-hand drawer with the user's details and
 * links to notifications, about and logout. Creating the view runs init, which wires the tabs, the
 * drawer and the toolbar title, then sends the USER_INFO and PANEL_READY REST commands and starts
 * polling PanelOnlineCenter. Each online-status result toggles an offline blocker over the
 * content, and tab taps are ignored while the panel is offline. The back key closes the drawer,
 * pops an HA inner screen, or asks before quitting, and an expired token logs the user out.
 */
package com.garlenex.fourSecure

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.favoritesTab.FavoritesFragment
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.squareup.picasso.Picasso

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class FourControlMainFragment : MainFragment() {
    private val TAB_POSITION_FAVORITE = 1
    private var TAB_POSITION_HA = 0
    /**
     * Height in pixels passed to setSelectedTabIndicatorHeight while online; offline it drops to 0
     * so no tab looks selected.
     */
    private val TAB_INDICATOR_HEIGHT = 5

    private lateinit var mRoot: View

    /**
     * Compared with TabLayout.Tab.position; it starts at 0, matching TAB_POSITION_HA, so the HA
     * tab counts as current before any selection, and it is updated only when a tab is selected
     * while the panel is online.
     */
    internal override var mCurrentTabPosition: Int = 0
    /**
     * Set whenever the HA tab is shown and nulled when Favorites replaces it, so
     * isShowHAInnerFragments and backOnToolBarPressed see null outside the HA tab.
     */
    private var mHAFragment: HAFragment? = null

    /**
     * Toolbar add button taken in onCreateOptionsMenu; it is null until the menu is built, hence
     * the safe calls wherever it is hidden.
     */
    internal override var mMenuItemAddButton: MenuItem? = null

    /**
     * View inside mRoot shown over the content while PanelOnlineCenter reports the panel offline.
     */
    private lateinit var mOfflineBlocker: View

    /**
     * The drawer and its user-detail views belong to the activity layout, not to mRoot;
     * setupDrawer binds them and must run before a USER_INFO reply reaches updateUserInfoViews.
     */
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView

    private class UserInfoResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Runs when the USER_INFO call returns. A failed check (with its toast) leaves the drawer
         * untouched. On success, a JSONException partway through is only logged, so
         * GlobalInfo.sUserInfo may keep its previous value and avatarURL stays empty, yet the
         * views are still refreshed and the placeholder shown.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // The cast holds because doGetUserInfo is the only place that builds this listener,
            // always passing this fragment.
            val mainFragment = referencedFragment as FourControlMainFragment
            if (result) {
                var avatarURL = ""

                try {
                    val userInfoJSONObj = responseJsonObject.getJSONObject("data")
                    // The display name joins first_name and last_name with one space, e.g. "A" and
                    // "B" give "A B"; any missing key throws here, before the avatar is read.
                    GlobalInfo.sUserInfo = UserInfo(userInfoJSONObj.getString("id"), userInfoJSONObj.getString("dealer_id"), userInfoJSONObj.getString("mail_address"), userInfoJSONObj.getString("mobile_phone"), userInfoJSONObj.getString("first_name") + " " + userInfoJSONObj.getString("last_name"), userInfoJSONObj.getInt("date_format"))
                    avatarURL = userInfoJSONObj.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // Runs even after a parse failure, showing whatever GlobalInfo holds now.
                mainFragment.updateUserInfoViews()
                // Picasso rejects an empty path; a null path shows the placeholder instead
                Picasso.with(mainFragment.context).load(if (avatarURL.isBlank()) null else avatarURL).placeholder(R.drawable.icon_group_no_pic).error(R.drawable.icon_group_no_pic).transform(CircleTransform()).resize(60, 60).into(mainFragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {
        /**
         * The body is empty, so a USER_INFO error leaves the drawer as it was.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    private class PanelReadyResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * The PANEL_READY reply is not read by this fragment, and its error hook below is likewise
         * empty.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {}
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    companion object {
        /**
         * Plain factory; it takes no arguments and sets no bundle.
         */
        fun newInstance(): FourControlMainFragment {
            return FourControlMainFragment()
        }
    }

    /**
     * mRoot must be assigned before init, since setupTabLayout and handlePanelOnlineStatus look up
     * views in it. Registering as a token-expiration listener routes expiry to onTokenExpired.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.mRoot = inflater.inflate(R.layout.fragment_main_control, container, false)

        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)
        val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        CommandFragment.addUniqueTokenExpirationListener(this as CommandFragment.TokenExpirationListener)
        init()
        return mRoot
    }

    // Initialize the contents of the activity's standard options menu.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Called because init sets setHasOptionsMenu(true); keeping the add button lets the tab
        // handler and backOnToolBarPressed hide it.
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.open_drawer) {
            // The drawer opens from the end edge, the same edge onBackKeyPressed checks and
            // closes.
            mDrawerLayout.openDrawer(Gravity.END)
            // Return true to consume this click and prevent others from executing.
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Undoes one step of HA inner navigation: pops the newest back-stack entry, clears the HA
     * fragment's inner-visit flag so the next back press asks to quit, hides the add button and
     * restores the automation title. With an empty back stack it does nothing.
     */
    private fun backOnToolBarPressed() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()

            mHAFragment?.let {
                it.mIsVisitingInnerFragments = false
            }

            mMenuItemAddButton?.isVisible = false

            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    // initialization
    private fun init() {
        // Order matters: the tabs and drawer views are bound before the REST replies can arrive,
        // and the listener is created before the first data request that uses it.
        setupTabLayout(mRoot)

        updateToolbarTitle(R.string.v2_hd_security)

        setupDrawer()

        doGetUserInfo()

        doPanelReady()

        setHasOptionsMenu(true)

        // Stored in the shared field; a success always re-evaluates the blocker, while a failure
        // does so only when the base_url resource contains "v2" (case-sensitive), otherwise the
        // blocker keeps its last state.
        mPanelOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                handlePanelOnlineStatus()
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {
                if (UIHelper.getResString(R.string.base_url).contains("v2", ignoreCase = false)) {
                    handlePanelOnlineStatus()
                }
            }
        }

        // The field was just assigned, so this branch runs every time: one immediate update
        // request, then periodic polling.
        if (mPanelOnlineListener != null) {
            PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
            startPollingPanelOnlineCenterPeriodically(null)
        }
    }

    // show or hide the offline blocker according to the panel status
    private fun handlePanelOnlineStatus() {
        // Only the blocker and the indicator change here; tab icons are redrawn only on tab
        // selection.
        if (PanelOnlineCenter.getInstace().isOnline) {
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
            mOfflineBlocker.visibility = View.GONE
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            val tabLayout = mRoot.findViewById<TabLayout>(R.id.tabs)
            tabLayout.setSelectedTabIndicatorHeight(0)
            mOfflineBlocker.visibility = View.VISIBLE
        }
    }

    private fun setupDrawer() {
        // requireActivity throws if the fragment is detached; the drawer lives in the hosting
        // activity's layout.
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)
        val navRightView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)

        mUserAvatarImageView = navRightView.findViewById(R.id.avatar_imageView)
        mNameTextView = navRightView.findViewById(R.id.name_text_view)
        mPhoneTextView = navRightView.findViewById(R.id.phone_text_view)
        mEmailTextView = navRightView.findViewById(R.id.email_text_view)

        // to hide some block(hard code)
        val videoAdjustmentBlock = navRightView.findViewById<LinearLayout>(R.id.video_setting)
        // These seven rows stay hidden on this screen; only notification, about and logout are
        // filled in and given click handlers below.
        videoAdjustmentBlock.visibility = View.GONE
        val chimeBlock = navRightView.findViewById<LinearLayout>(R.id.chime_setting)
        chimeBlock.visibility = View.GONE
        val privateGroup = navRightView.findViewById<LinearLayout>(R.id.private_group)
        privateGroup.visibility = View.GONE
        val privateSetting = navRightView.findViewById<LinearLayout>(R.id.private_setting)
        privateSetting.visibility = View.GONE
        val code = navRightView.findViewById<LinearLayout>(R.id.code)
        code.visibility = View.GONE
        val startUp = navRightView.findViewById<LinearLayout>(R.id.startup)
        startUp.visibility = View.GONE
        val userinfoBlock = navRightView.findViewById<LinearLayout>(R.id.user_info)
        userinfoBlock.visibility = View.GONE

        // notification
        val notificationBlock = navRightView.findViewById<LinearLayout>(R.id.notification_setting)
        // Each row reuses the same child ids, so icon and text are looked up inside their own
        // block rather than in navRightView.
        val notificationImageView = notificationBlock.findViewById<ImageView>(R.id.icon_image_view)
        val notificationTextView = notificationBlock.findViewById<TextView>(R.id.text_view)
        notificationImageView.setImageResource(R.drawable.icon_about_2)
        notificationTextView.setText(R.string.v2_hd_notification)

        val about = navRightView.findViewById<LinearLayout>(R.id.about)
        val aboutImageView = about.findViewById<ImageView>(R.id.icon_image_view)
        val aboutTextView = about.findViewById<TextView>(R.id.text_view)
        aboutImageView.setImageResource(R.drawable.icon_about)
        aboutTextView.setText(R.string.v2_about)

        val logout = navRightView.findViewById<LinearLayout>(R.id.logout)
        val logoutImageView = logout.findViewById<ImageView>(R.id.icon_image_view)
        val logoutTextView = logout.findViewById<TextView>(R.id.text_view)
        logoutImageView.setImageResource(R.drawable.icon_logout)
        logoutTextView.setText(R.string.v2_logout)

        //setting event listeners
        about.setOnClickListener {
            startNewActivity(false, AboutActivity.newIntent(context))
        }

        // Logout goes through the same UIHelper.logout path as onTokenExpired.
        logout.setOnClickListener {
            UIHelper.logout(activity as SingleFragmentActivity, null)
        }

        notificationBlock.setOnClickListener {
            startNewActivity(false, NotificationActivity.newIntent(context))
        }
    }

    /**
     * True only while the HA tab is current, its fragment exists and it reports an inner screen;
     * onBackKeyPressed uses this to choose between popping and asking to quit.
     */
    override fun isShowHAInnerFragments(): Boolean {
        if (mCurrentTabPosition == TAB_POSITION_HA && mHAFragment != null) {
            if (mHAFragment!!.mIsVisitingInnerFragments) {
                return true
            }
        }

        return false
    }

    /**
     * While online the selected tab gets its _on icon and the other its plain icon; offline, both
     * get their offline icons whatever is selected. Both tab indices must exist, since getTabAt
     * results are forced non-null.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        // meanwhile changing the icon accordingly
        if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)

        } else {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
        }

        if (PanelOnlineCenter.getInstace().isOnline) {
            // meanwhile changing the icon accordingly
            if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)

            } else {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            }

            if (tabLayout.selectedTabPosition == TAB_POSITION_FAVORITE) {
                tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite_on)

            } else {
                tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite)
            }
        } else {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_offline)
            tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite_offline)
        }
    }

    // initialization
    private fun setupTabLayout(v: View) {
        // The listener captures this same TabLayout for changeTabIcons.
        val tabLayout = v.findViewById<TabLayout>(R.id.tabs)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // While offline a tap is ignored: the TabLayout has already moved its selection,
                // but mCurrentTabPosition, icons and content stay unchanged.
                if (PanelOnlineCenter.getInstace().isOnline) {
                    mCurrentTabPosition = tab.position
                    changeTabIcons(tabLayout)

                    if (tab.position == TAB_POSITION_HA) {
                        // A fresh HAFragment is built on every switch to this tab and handed the
                        // current add button, which is null if the menu is not built yet.
                        mHAFragment = HAFragment.newInstance()
                        mHAFragment!!.mRoomMenuItem = mMenuItemAddButton
                        updateToolbarTitle(R.string.v2_hd_automation)
                        mMenuItemAddButton?.isVisible = false

                        // reset the fragment pool, and display only the 'MainFragment'
                        val fragmentManager: FragmentManager = requireFragmentManager()
                        // Snapshot every attached fragment except this host, skipping null slots,
                        // then remove each in its own commit; commits run in the order queued, so
                        // these removals run before the add below.
                        fragmentManager.fragments.filterTo(ArrayList<Fragment>()) { it != null && it !is FourControlMainFragment }.forEach {
                            fragmentManager.beginTransaction().remove(it).commit()
                        }

                        fragmentManager.beginTransaction().apply {
                            mHAFragment?.let { add(R.id.fragmentContainer, it).commit() }
                        }

                    } else if (tab.position == TAB_POSITION_FAVORITE) {
                        // Favorites is likewise rebuilt on each selection, after the same clearing
                        // of the container.
                        val favoriteFragment = FavoritesFragment.newInstance()
                        updateToolbarTitle(R.string.v2_hd_favorite)
                        mMenuItemAddButton?.isVisible = false

                        // reset the fragment pool, and display only the 'MainFragment'
                        val fragmentManager = requireFragmentManager()
                        fragmentManager.fragments.filterTo(ArrayList<Fragment>()) { it != null && it !is FourControlMainFragment }.forEach {
                            fragmentManager.beginTransaction().remove(it).commit()
                        }
                        fragmentManager.beginTransaction().add(R.id.fragmentContainer, favoriteFragment).commit()

                        // Clearing the HA reference makes isShowHAInnerFragments false while
                        // Favorites is shown.
                        mHAFragment = null

                    }

                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Reselecting the current tab does nothing, so its content is not rebuilt.
            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // Initial content before any tab selection: an HA fragment is added directly.
        // fragmentManager is null when the fragment is not attached, in which case nothing is
        // added.
        mHAFragment = HAFragment.newInstance()
        if (fragmentManager != null) {
            fragmentManager!!.beginTransaction().apply {
                mHAFragment?.let { add(R.id.fragmentContainer, it).commit() }
            }
        }
    }

    /**
     * Casts the host to AppCompatActivity; without a support action bar the call does nothing.
     */
    override fun updateToolbarTitle(titleResID: Int) {
        val activity = activity as AppCompatActivity
        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.setTitle(titleResID)
        }
    }

    /**
     * Empty request body sent with GlobalInfo.sToken; the reply goes to UserInfoResponseListener,
     * and false is passed as the listeners' progress-dialog flag.
     */
    private fun doGetUserInfo() {
        val requestJsonObj = JSONObject()

        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, requestJsonObj, UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    /**
     * Sends PANEL_READY with an empty body; neither of its listeners acts on the outcome.
     */
    private fun doPanelReady() {
        val requestJsonObj = JSONObject()

        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken, requestJsonObj, PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false), false, null)
    }

    /**
     * The name row takes GlobalInfo.sUserID; phone and e-mail come from GlobalInfo.sUserInfo as
     * last parsed.
     */
    private fun updateUserInfoViews() {
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo.mMailAddress
    }

    /**
     * Reached through the listener registered in onCreateView; logs out through the host
     * SingleFragmentActivity.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Back handling in priority order: an open end drawer is closed; else an HA inner screen is
     * popped via backOnToolBarPressed; else a quit confirmation appears. Nothing happens while the
     * activity is finishing.
     */
    override fun onBackKeyPressed() {
        val activity = activity as SingleFragmentActivity
        if (!activity.isFinishing()) {
            if (activity.mDrawerLayout.isDrawerOpen(Gravity.END)) {
                activity.mDrawerLayout.closeDrawer(Gravity.END)
            } else {
                val isInHAFragment = isShowHAInnerFragments()

                if (!isInHAFragment) {
                    // display message-box to ask quit
                    val alertDialogBuilder = AlertDialog.Builder(activity).apply {
                        setTitle("")
                        setMessage(R.string.v2_mg_confirm_quit)
                        setPositiveButton(R.string.v2_yes, FourControlMainFragmentOnBackKeyPressedClosure(activity))
                    }

                    val alertDialog = alertDialogBuilder.create()
                    // The dialog is added to the activity's mDialogs before showing; only a
                    // positive button is set, and its action is left to
                    // FourControlMainFragmentOnBackKeyPressedClosure.
                    activity.mDialogs.add(alertDialog)
                    alertDialog.show()

                } else {
                    backOnToolBarPressed()
                }
            }
        }
    }
}
