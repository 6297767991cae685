/*
 * Shows the user's push-report level and, when the flavor enables push management, the mobile
 * devices registered for push. onCreateView wires the views, builds the adapter and subscribes to
 * two LiveData holders with the view lifecycle. onResume fetches the report setting, and the
 * device list when enabled, through ApiCommandSender each time the screen comes back. Listener
 * callbacks parse the responses into mPushStatus and mItems, whose observers update the text, the
 * empty hint and the adapter. Tapping the status block opens a choice dialog; Apply posts the
 * level and, on success, reads the setting again.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.notification.toReportSettingLevel
import com.garlenex.fourSecure.drawerMenu.notification.toReportSettingTitle
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class PushSettingFragment : CommandFragment() {
    private lateinit var mApiCommandSender: ApiCommandSender
    private lateinit var mPushStatusBlock: View
    private lateinit var mPushStatusTextView: TextView
    private lateinit var mMobileDeviceManagementBlock: View
    private lateinit var mDeleteMobileImageView: ImageView
    private lateinit var mEmptyHintTextView: TextView
    private lateinit var mMobileRecyclerView: RecyclerView
    private lateinit var mMobileInfoAdapter: MobileInfoAdapter

    /**
     * Holds the display title produced by toReportSettingTitle, not the raw server level; the
     * dialog matches this text against its labels to find the preselected item.
     */
    private val mPushStatus = MutableLiveData<String>()
    /**
     * The device list shown in the RecyclerView; replacing its value is what refreshes the adapter
     * and the empty hint.
     */
    private val mItems = MutableLiveData<ArrayList<MobileInfoAdapter.MobileInfo>>()

    companion object {
        fun newInstance(): PushSettingFragment {
            return PushSettingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val pushSettingFragment = inflater.inflate(R.layout.fragment_push_setting, container, false)

        this.mApiCommandSender = ApiCommandSender(this)

        this.mPushStatusBlock = pushSettingFragment.findViewById(R.id.push_status_block)
        this.mPushStatusBlock.setOnClickListener { this.showPushSettingsAlertDialog() }
        this.mPushStatusTextView = pushSettingFragment.findViewById(R.id.push_status_text_view)

        this.mMobileDeviceManagementBlock = pushSettingFragment.findViewById(R.id.mobile_device_management_block)
        // The same flavor flag is checked again in onResume and observeData, so the list is
        // neither fetched nor observed while the block is hidden.
        val enablePushManagement = FlavorFactory.getFlavorInstance().isEnablePushManagement()
        if (enablePushManagement){
            this.mMobileDeviceManagementBlock.visibility = View.VISIBLE
        } else {
            this.mMobileDeviceManagementBlock.visibility = View.GONE
        }

        // 首先取得畫面用到的元件
        this.mDeleteMobileImageView = pushSettingFragment.findViewById(R.id.delete_mobile_device_image_view)
        // 之後設定元件要做的工作
        this.mDeleteMobileImageView.setOnClickListener {
            // When this fragment resumes after that screen, onResume fetches the device list
            // again, so any changes made there show up here.
            startNewActivity(false, MobileDeviceManagementActivity.newIntent(context))
        }

        // 初始化 RecyclerView
        this.initRecyclerView(pushSettingFragment)

        this.mEmptyHintTextView = pushSettingFragment.findViewById(R.id.empty_hint_text_view)

        // The observers use the adapter and mEmptyHintTextView, so both must be assigned above
        // before this call.
        this.observeData()

        return pushSettingFragment
    }

    override fun onResume() {
        super.onResume()

        this.doGetUserReportSettings()

        // 取得使用者裝置清單資料
        if (FlavorFactory.getFlavorInstance().isEnablePushManagement()){
            this.doGetReportPushToken()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 離開清除 observe
        this.mPushStatus.removeObservers(viewLifecycleOwner)
        // Each onCreateView registers new observers, so removing them here stops updates from
        // reaching views of a layout that is gone.
        this.mItems.removeObservers(viewLifecycleOwner)
    }

    private fun initRecyclerView(view: View) {
        this.mMobileRecyclerView = view.findViewById(R.id.mobile_device_info_recycler_view)

        // Tells the RecyclerView that item changes do not alter its own size, so it can skip a
        // full relayout on updates.
        this.mMobileRecyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(context)
        this.mMobileRecyclerView.layoutManager = layoutManager

        // 設置 RecyclerView 要顯示的資料（同一份清單同時指定給 LiveData 與 adapter）
        this.mMobileInfoAdapter = MobileInfoAdapter(WeakReference<Context>(context)).apply {
            // The master flag is read once, when the adapter is built, and is not refreshed if
            // GlobalInfo changes later.
            mConfiguration = MobileInfoAdapter.Configuration(isDeleteMode = false, isMaster = GlobalInfo.sIsMasterUser)
            val initialItems = arrayListOf<MobileInfoAdapter.MobileInfo>()
            // Seeding mItems with an empty list means the observer fires once the view starts,
            // showing the empty hint until the server list arrives.
            this@PushSettingFragment.mItems.value = initialItems
            setItems(initialItems)
        }
        this.mMobileRecyclerView.adapter = mMobileInfoAdapter
    }

    private fun observeData() {
        this.mPushStatus.observe(viewLifecycleOwner, Observer { pushStatus ->
            this.mPushStatusTextView.text = pushStatus
        })

        if (FlavorFactory.getFlavorInstance().isEnablePushManagement()){
            this.mItems.observe(viewLifecycleOwner, Observer { items ->
                if (items != null) {
                    // An empty list, such as zero devices returned, shows the hint; any item hides
                    // it.
                    this.mEmptyHintTextView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    this.mMobileInfoAdapter.setItems(items)
                }
            })
        }
    }

    private fun showPushSettingsAlertDialog() {
        val dialogBuilder = AlertDialog.Builder(context)

        // 首先取得顯示項目
        val items = when (GlobalInfo.sXML_Version) {
            // Version 6 offers only all and none; every other version also offers the burglar
            // level.
            6 -> arrayListOf(getString(R.string.v2_all),
                getString(R.string.v2_none))
            else -> arrayListOf(getString(R.string.v2_all),
                getString(R.string.v2_burglar),
                getString(R.string.v2_none))
        }

        // 取得預設選取項目
        val checkedItem = items.indexOf(this.mPushStatus.value)

        // getOrNull(-1) gives null, so without a preselection Apply sends nothing until the user
        // picks an item.
        var pushStatusRawValue = items.getOrNull(checkedItem)?.toReportSettingLevel()

        // 再來設定一般性內容
        dialogBuilder.setSingleChoiceItems(items.toTypedArray(), checkedItem) { _, which ->
            pushStatusRawValue = items[which].toReportSettingLevel()
        }

        dialogBuilder.setPositiveButton(R.string.v2_apply) { dialog, _ ->
            dialog.dismiss()
            // Only a non-null level is posted, so an unmatched status with no pick closes the
            // dialog without a request.
            pushStatusRawValue?.let { this.doPostUserPushed(it) }
        }

        val resultDialog = dialogBuilder.create()
        resultDialog.setCancelable(true)
        resultDialog.setCanceledOnTouchOutside(true)
        this.mDialogs.add(resultDialog)
        resultDialog.show()
    }

    private fun doGetUserReportSettings() {
        // 首先設定取得推播狀態的指令
        this.mApiCommandSender.doGetUserReportSettings(true, object : ApiCommandSender.OnSendCommandListener{
            override fun onPreExecute() {
                // Nothing to do.
            }

            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // When the check fails the title is left as it was.
                val checkResult = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                if (checkResult) {
                    try {
                        val data = responseJsonObject.getJSONObject("data")

                        if (data != null) {
                            // A missing key throws JSONException, which is caught below and
                            // logged, so the previous title stays.
                            val rawValue = data.getJSONObject("pn_report_settings")
                                .getString("send_pn_report")

                            // 最終要更新推播狀態標題文字
                            val pushStatus = rawValue.toReportSettingTitle()

                            // 顯示結果
                            mPushStatus.value = pushStatus
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
            }

            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment) {
                // Nothing to do.
            }
        })
    }

    /**
     * Posts the chosen raw level; success is confirmed by reading the setting back rather than
     * trusting the local choice.
     */
    internal fun doPostUserPushed(pushLevel: String) {
        // 首先設定上傳推播狀態的指令
        this.mApiCommandSender.doPostUserPushed(pushLevel, true, object : ApiCommandSender.OnSendCommandListener{
            override fun onPreExecute() {

            }

            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val checkResult = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                if (checkResult) {
                    // Re-reading updates mPushStatus with what the server stored.
                    doGetUserReportSettings()
                }
            }

            // On a network error nothing is re-read, so the title keeps showing the previous
            // level.
            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment) {
                // Nothing to do.
            }

        })
    }

    private fun doGetReportPushToken() {
        // 首先設定取得推播裝置清單的指令
        this.mApiCommandSender.doGetReportPushToken(true, object: ApiCommandSender.OnSendCommandListener{
            override fun onPreExecute() {

            }

            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val checkResult = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                if (checkResult) {
                    val data = responseJsonObject.getJSONArray("data")

                    val items = arrayListOf<MobileInfoAdapter.MobileInfo>()
                    // Each array element becomes one MobileInfo; any missing field becomes an
                    // empty string through optString's default.
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)

                        items.add(MobileInfoAdapter.MobileInfo(
                            item.optString("id", ""),
                            item.optString("token", ""),
                            item.optString("entry", ""),
                            item.optString("account", ""),
                            item.optString("user_id", ""),
                            item.optString("last_login_time", ""),
                            item.optString("phone_model", ""),
                            item.optString("phone_name", ""),
                            item.optString("type", "")))
                    }

                    // 顯示結果
                    mItems.value = items
                }
            }

            // On error the previously shown list is kept unchanged.
            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment) {
                // Nothing to do.
            }
        })
    }
}
