package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.view.GravityCompat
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
import com.garlenex.fourSecure.drawerMenu.ChimeActivity
import com.garlenex.fourSecure.drawerMenu.VideoAdjustmentActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.squareup.picasso.Picasso

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class FourDoorSecomMainFragment : MainFragment() {

    private val TAB_POSITION_EVENTS = 1
    private val TAB_POSITION_ANNOUNCEMENTS = 2
    private val TAB_INDICATOR_HEIGHT = 3
    private var TAB_POSITION_HOME = 0
    internal override var mCurrentTabPosition = 0
    private var mBadge: View? = null
    private var mBadgeText: TextView? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mEmailTextView: TextView? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mRoot: View? = null
    private var mUserAvatarImageView: ImageView? = null
    private var mAnnouncementBadge: ImageView? = null
    private var mBadgeCount: Int = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main_vdp, container, false)

        val tabLayout = mRoot!!.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        init()

        return mRoot
    }

    override fun onResume() {
        super.onResume()
        addUniqueTokenExpirationListener(this)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handle = true

        when (item.itemId) {
            R.id.open_drawer -> {
                mDrawerLayout!!.openDrawer(Gravity.END)
            }
            else -> {
                handle = super.onOptionsItemSelected(item)
            }
        }

        return handle
    }

    private fun init() {
        setupTabLayout(mRoot!!)

        changeTabIcons(mRoot!!.findViewById<TabLayout>(R.id.tabs))

        updateToolbarTitle(R.string.v2_de_type_video_door_phone)

        setupDrawer()

        doGetUserInfo()

        doPanelReady()

        setHasOptionsMenu(true)

        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {

                val unreadCount = EventUnreadCenter.instace.mUnreadCount
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = ${unreadCount!!}")

                var unreadint = 0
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

        // Request at first time
        EventUnreadCenter.instace.requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
        startPollingEventUnreadCenterPeriodically(null)
    }

    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nav_right_view)

        mUserAvatarImageView = navigationView.findViewById<ImageView>(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById<TextView>(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById<TextView>(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById<TextView>(R.id.email_text_view)
        FingerprintManagerCompat.from(context)
        var groupLl: LinearLayout = navigationView.findViewById(R.id.private_group)
        groupLl.visibility = View.GONE

        groupLl = navigationView.findViewById(R.id.private_setting)
        groupLl.visibility = View.GONE

        groupLl = navigationView.findViewById(R.id.code)
        groupLl.visibility = View.GONE

        groupLl = navigationView.findViewById(R.id.startup)
        groupLl.visibility = View.GONE

        val logoutImgView = navigationView.findViewById<ImageView>(R.id.logout_img)
        logoutImgView.visibility = View.GONE

        var userinfoBlock = navigationView.findViewById<LinearLayout>(R.id.user_info)
        val userInfoImgIconImageView = userinfoBlock.findViewById<ImageView>(R.id.icon_image_view)
        val userInfoTextView = userinfoBlock.findViewById<TextView>(R.id.text_view)
        userInfoImgIconImageView.setImageResource(R.drawable.icon_user_info)
        userInfoTextView.setText(R.string.v2_info_user)

        var notificationBlock = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
        val notificationSettingImgIconImageView = notificationBlock.findViewById<ImageView>(R.id.icon_image_view)
        val notificationSettingTextView = notificationBlock.findViewById<TextView>(R.id.text_view)
        notificationSettingImgIconImageView.setImageResource(R.drawable.icon_notification_setting)
        notificationSettingTextView.setText(R.string.v2_hd_notification)
        notificationBlock.visibility = View.GONE

        val videoAdjustmentBlock = navigationView.findViewById<LinearLayout>(R.id.video_setting)
        val videoAdjustmentImgIconImageView = videoAdjustmentBlock.findViewById<ImageView>(R.id.icon_image_view)
        val videoAdjustmentTextView = videoAdjustmentBlock.findViewById<TextView>(R.id.text_view)
        videoAdjustmentImgIconImageView.setImageResource(R.drawable.icon_video_adjustment)
        videoAdjustmentTextView.setText(R.string.v2_cm_hd_video_adjustment)
        videoAdjustmentBlock.visibility = View.GONE

        val chimeBlock = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
        val chimeImgIconImageView = chimeBlock.findViewById<ImageView>(R.id.icon_image_view)
        val chimeTextView = chimeBlock.findViewById<TextView>(R.id.text_view)
        chimeImgIconImageView.setImageResource(R.drawable.icon_chime_setting)
        chimeTextView.setText(R.string.v2_hd_chime_volume)
        chimeBlock.visibility = View.GONE

        val fingerprintBlock = navigationView.findViewById<LinearLayout>(R.id.fingerprint)
        fingerprintBlock.visibility = View.GONE

        var aboutBlock = navigationView.findViewById<LinearLayout>(R.id.about)
        val aboutTextImageView = aboutBlock.findViewById<ImageView>(R.id.icon_image_view)
        val aboutTextView = aboutBlock.findViewById<TextView>(R.id.text_view)
        aboutTextImageView.setImageResource(R.drawable.icon_about)
        aboutTextView.setText(R.string.v2_about)


        val logoutBlock = navigationView.findViewById<LinearLayout>(R.id.logout)
        val logoutImgIconImageView = logoutBlock.findViewById<ImageView>(R.id.icon_image_view)
        val logoutTextView = logoutBlock.findViewById<TextView>(R.id.text_view)
        logoutImgIconImageView.setImageResource(R.drawable.icon_logout)
        logoutTextView.setText(R.string.v2_logout)


        userinfoBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                startNewActivity(false, UserInfoActivity.newIntent(context))
            }
        })
        aboutBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                startNewActivity(false, AboutActivity.newIntent(context))
            }
        })
        videoAdjustmentBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                startNewActivity(false, VideoAdjustmentActivity.newIntent(context, ""))
            }
        })
        chimeBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                startNewActivity(false, ChimeActivity.newIntent(context, ""))
            }
        })

        logoutBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })


        notificationBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                startNewActivity(false, NotificationActivity.newIntent(context))
            }
        })
    }

    private fun changeTabIcons(tabLayout: TabLayout) {
        var icon: ImageView?
        if (tabLayout.selectedTabPosition == TAB_POSITION_HOME) {
            tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_cam_on)
        } else {
            tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_cam)
        }


        if (tabLayout.selectedTabPosition == TAB_POSITION_EVENTS) {
            icon = tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.customView?.findViewById<ImageView>(R.id.tab_events_image_view)
            icon?.setImageResource(R.drawable.tab_event_on)
        } else {
            icon = tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.customView?.findViewById<ImageView>(R.id.tab_events_image_view)
            icon?.setImageResource(R.drawable.tab_event)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_ANNOUNCEMENTS) {
            icon = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)!!.customView?.findViewById<ImageView>(R.id.tab_announce_image_view)
            icon?.setImageResource(R.drawable.tab_announce_on)
        } else {
            icon = tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)!!.customView?.findViewById<ImageView>(R.id.tab_announce_image_view)
            icon?.setImageResource(R.drawable.tab_announce)
        }
    }

    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById<TabLayout>(R.id.tabs)
        // the Secom flavor's layout held its three tabs; the shared R.layout.fragment_main_vdp holds none
        while (tabLayout.tabCount <= TAB_POSITION_ANNOUNCEMENTS) tabLayout.addTab(tabLayout.newTab())

        initCustomTab(tabLayout, TAB_POSITION_EVENTS)

        val isShowAnnouncement = FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom

        if (isShowAnnouncement) {
            initCustomTab(tabLayout, TAB_POSITION_ANNOUNCEMENTS)
        } else if (!isShowAnnouncement) {
            tabLayout.removeTabAt(TAB_POSITION_ANNOUNCEMENTS)
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    doEventReadAll()
                }
                mCurrentTabPosition = tab.position
                changeTabIcons(tabLayout)

                if (tab.position == TAB_POSITION_HOME) {
                    val fragment = IPCamDeviceFragment.newInstance()
                    updateToolbarTitle(R.string.v2_de_type_video_door_phone)

                    val fm = requireFragmentManager()
                    val fragments = fm.fragments

                    for (f in fragments) {
                        if (f !is FourDoorSecomMainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }

                    fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()

                    startPollingEventUnreadCenterPeriodically(null)

                } else if (tab.position == TAB_POSITION_EVENTS) {
                    val fragment = EventsFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_event)

                    val fm = requireFragmentManager()
                    val fragments = fm.fragments

                    for (f in fragments) {
                        if (f !is FourDoorSecomMainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }

                    fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()

                    stopPollingEventUnreadCenterPeriodically()
                    mBadge!!.visibility = View.INVISIBLE
                } else if (tab.position == TAB_POSITION_ANNOUNCEMENTS) {
                    val fragment = AnnouncementFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_accouncement)

                    val fm = requireFragmentManager()
                    val fragments = fm.fragments

                    for (f in fragments) {
                        if (f !is FourDoorSecomMainFragment && f != null) {
                            fm.beginTransaction().remove(f).commit()
                        }
                    }

                    fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    startPollingEventUnreadCenterPeriodically(null)
                    mAnnouncementBadge!!.visibility = View.INVISIBLE
                }
            }
        })

        val fm = requireFragmentManager()
        val fragment = IPCamDeviceFragment.newInstance()
        fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
    }

    private fun initCustomTab(tabLayout: TabLayout, index: Int) {
        val tab = tabLayout.getTabAt(index)
        var view: View
        if (index == TAB_POSITION_EVENTS) {
            view = LayoutInflater.from(context).inflate(R.layout.tab_item_events, null, false)
            tab!!.customView = view
            mBadge = view.findViewById(R.id.badge)
            mBadgeText = view.findViewById(R.id.badge_textview)
        } else if (index == TAB_POSITION_ANNOUNCEMENTS) {
            view = LayoutInflater.from(context).inflate(R.layout.tab_item_announcements, null, false)
            tab!!.customView = view
            mAnnouncementBadge = view.findViewById<ImageView>(R.id.tab_announcement_unread_image_view)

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

    override fun updateToolbarTitle(titleResID: Int) {
        val activity = (activity as AppCompatActivity)

        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.setTitle(titleResID)
        }
    }

    override fun onBackKeyPressed() {
        if (mDrawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.END)
        } else {
            val parentActivity = activity as SingleFragmentActivity
            if (parentActivity != null && !parentActivity.isFinishing) {

                val builder = AlertDialog.Builder(parentActivity)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_confirm_quit)
                builder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        val parentActivity = activity as SingleFragmentActivity
                        if (parentActivity != null && !parentActivity.isFinishing) {
                            UIHelper.logout(parentActivity, null)
                        }
                    }
                })

                val dialog = builder.create()
                parentActivity.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    internal override fun doEventReadAll() {
        val params = JSONObject()

        try {
            params.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken, params, EventReadAllResponseListener(this, false), EventReadAllErrorListener(this, false), false, null)
    }

    private class EventReadAllResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllErrorListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(fragment, showProgressDialog, HomePortalCommands.EVENT_READ_ALL) {

        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private fun doGetUserInfo() {
        val params = JSONObject()

        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, params, UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    private fun doPanelReady() {
        val params = JSONObject()

        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken, params, PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false), false, null)
    }


    private class UserInfoResponseListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {

            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(response)
            val mainFragment = referencedFragment as FourDoorSecomMainFragment
            if (result) {
                var avatarURL = ""

                try {
                    val data = response.getJSONObject("data")
                    GlobalInfo.sUserInfo = UserInfo(data.getString("id"), data.getString("dealer_id"),
                            data.getString("mail_address"), data.getString("mobile_phone"), data.getString("first_name") + " " + data.getString("last_name"),
                            data.getInt("date_format"))

                    avatarURL = data.getString("avatar")

                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                mainFragment.updateUserInfoViews()

                val target = CircleTransform()

                val picasso = Picasso.with(mainFragment.context)
                picasso.load(avatarURL.takeIf { it.isNotBlank() })
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(target)
                        .resize(60, 60)
                        .into(mainFragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(fragment, showProgressDialog, HomePortalCommands.USER_INFO) {

        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyResponseListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(fragment, showProgressDialog) {

        override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyErrorListener(fragment: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(fragment, showProgressDialog, HomePortalCommands.PANEL_READY) {

        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo.mMailAddress
    }

    private fun showWarningDialog(message: String) {
        val builder = AlertDialog.Builder(context)

        val viewInflated = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(viewInflated)

        val buttonOK = viewInflated.findViewById<Button>(R.id.ok_button)
        val textMessage = viewInflated.findViewById<TextView>(R.id.text2)
        textMessage.text = message

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        buttonOK.setOnClickListener(FourDoorSecomMainFragmentShowWarningDialogClosure(dialog))
        mDialogs.add(dialog)
        dialog.show()
    }

    public override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    companion object {
        fun newInstance(): FourDoorSecomMainFragment {

            return FourDoorSecomMainFragment()
        }
    }
}
