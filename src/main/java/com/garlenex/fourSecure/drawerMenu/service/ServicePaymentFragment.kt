/*
 * Lists the service voucher levels, marks the one the account holds, and shows its expiry time for
 * levels 2 and 3. The list comes from the flavor instance when the view is built. On each resume a
 * VOUCHER_LEVEL_GET command is sent, and its response sets mCurrentVoucherLevel and calls updateUI
 * to redraw the rows and the expiry block. The adapter reads mCurrentVoucherLevel at bind time, so
 * that field is the state shared between the response handler and the rows, and tapping a row
 * opens the screen for its level.
 */
package com.garlenex.fourSecure.drawerMenu.service

import android.os.Bundle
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
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicActivity
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumActivity
import com.garlenex.fourSecure.drawerMenu.service.premiumPlus.ServicePremiumPlusActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class ServicePaymentFragment : CommandFragment() {

    private lateinit var mLevelRecyclerView: RecyclerView
    private lateinit var mExpireTimeBlock: View
    private lateinit var mDateTextView: TextView
    /**
     * Holds the level in the flavor's mapped numbering and is compared with each list item when
     * rows bind; it stays 1 until a response arrives.
     */
    var mCurrentVoucherLevel = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_service_payment, container, false)
        this.init(v)
        return v
    }

    /**
     * Called from onCreateView, so the lateinit views exist before onResume sends a request whose
     * response uses them.
     */
    private fun init(v: View) {
        //get voucher level data
        val voucherLevel = FlavorFactory.getFlavorInstance().voucherLevel

        //Set RecyclerView
        val viewManager = LinearLayoutManager(context)
        val viewAdapter = VoucherLevelAdapter(voucherLevel)

        mLevelRecyclerView = v.findViewById<RecyclerView>(R.id.voucher_level_recycler_view).apply {
            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        mExpireTimeBlock = v.findViewById(R.id.expire_time_block)
        mDateTextView = v.findViewById(R.id.date_textview)
    }

    /**
     * Sends the request again on every resume, so the check mark and expiry reflect the server
     * each time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        doGetVoucherLevel()
    }

    private fun doGetVoucherLevel() {
        val jsonObj = JSONObject()
        val showProgressDialog = true

        sendRESTCommand(HomePortalCommands.VOUCHER_LEVEL_GET, GlobalInfo.sToken, jsonObj,
                object : VolleyResponseListener(this, showProgressDialog) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // Only a response that passes this check is parsed; a failed check leaves
                        // the level and the UI unchanged.
                        val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        if (result) {
                            try {
                                val fragment = referencedFragment as ServicePaymentFragment
                                val data = responseJsonObject.getJSONObject("data")

                                // The level arrives as a string under data.level; it is parsed to
                                // an int and then mapped by the flavor into the numbering the list
                                // and updateUI use.
                                val userlevel = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(Integer.parseInt(data.getString("level")))
                                this@ServicePaymentFragment.mCurrentVoucherLevel = userlevel

                                val expiretime = data.getString("end_datetime")
                                this@ServicePaymentFragment.updateUI(expiretime)
                            } catch (e: JSONException) {
                                // A missing key lands here after any earlier assignments, e.g. a
                                // valid level with no end_datetime updates mCurrentVoucherLevel
                                // but never reaches updateUI, so the rows are not rebound.
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }
                },
                object : VolleyErrorListener(this@ServicePaymentFragment, showProgressDialog, HomePortalCommands.PANEL_PASS_CODE) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
                },
                showProgressDialog, null)
    }

    /**
     * Rebinds every row so the check mark follows mCurrentVoucherLevel, then sets the expiry
     * block; with the default empty expireTime, levels 2 and 3 leave the block as it was.
     */
    fun updateUI(expireTime: String = "") {
        mLevelRecyclerView.adapter?.notifyDataSetChanged()

        // A level other than 1, 2 or 3 leaves the block untouched, and for 2 or 3 an invalid time
        // also keeps its earlier visibility and text.
        when (mCurrentVoucherLevel) {
            1 -> {
                mExpireTimeBlock.visibility = View.GONE
            }
            2, 3 -> {
                if (expireTime.length>0 && isTimeValid(expireTime)) {
                    mExpireTimeBlock.visibility = View.VISIBLE
                    mDateTextView.text = getTimeFormat(expireTime)
                }
            }
        }
    }

    /**
     * Reformats a time that isTimeValid has already accepted. The input pattern is the server's,
     * and GlobalInfo.sUserInfo.mDateFormat picks the output order: 0 puts the year first, 1 the
     * day first, and anything else the month first, with two spaces before the time. The input
     * parser is lenient and parse throws on bad input, so the check must come first.
     */
    private fun getTimeFormat(time:String):String {
        val inputsdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        val format = when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> {
                SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.getDefault())
            }
            1 -> {
                SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault())
            }
            else -> {
                SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.getDefault())
            }
        }
        val date = inputsdf.parse(time)
        return format.format(date)
    }

    /**
     * Parses strictly, so out-of-range fields such as month 13 or hour 25 give false instead of
     * rolling over; trailing text after a valid time is still accepted by parse(String).
     */
    private fun isTimeValid(time:String):Boolean {
        var conversuccess = true

        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        try {
            format.isLenient = false
            format.parse(time)
        } catch (e: ParseException) {
            e.printStackTrace()
            conversuccess = false
        }
        return conversuccess
    }

    /**
     * Builds one row per level value in items; the rows read the fragment's mCurrentVoucherLevel,
     * so notifyDataSetChanged from updateUI is enough to move the check mark.
     */
    inner class VoucherLevelAdapter(private val items: ArrayList<Int>) :
            RecyclerView.Adapter<VoucherLevelAdapter.VoucherLevelViewHolder>() {

        // Gets the layout inflater from the fragment's context.
        private val mInflater: LayoutInflater by lazy { LayoutInflater.from(this@ServicePaymentFragment.context) }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoucherLevelAdapter.VoucherLevelViewHolder {
            val v = mInflater.inflate(R.layout.voucher_level_list_row, parent, false)
            return VoucherLevelViewHolder(v)
        }

        override fun onBindViewHolder( holder: VoucherLevelViewHolder, position: Int) {
            val voucher_level = items[position]
            // True when this row is the account's current level; the row stays clickable, and only
            // the check image changes.
            val voucher_level_disabled = (voucher_level == this@ServicePaymentFragment.mCurrentVoucherLevel)
            if (voucher_level_disabled) {
                holder.mCheckImageView.visibility = View.VISIBLE
            } else if (!voucher_level_disabled) {
                holder.mCheckImageView.visibility = View.GONE
            }

            // Values other than 1, 2 and 3 set neither the text nor the listener, so a recycled
            // holder keeps whatever an earlier position gave it.
            when (voucher_level) {
                1 -> {
                    val sb: String = "${UIHelper.getResString(R.string.v2_service_level_basic)}${getLevelPrice("v2_service_level_basic_price")}"
                    holder.mVoucherLevelTextView.text = sb
                    holder.mRootView.setOnClickListener {
                        startNewActivity(false, ServiceBasicActivity.newIntent(this@ServicePaymentFragment.requireContext()))
                    }
                }
                2 -> {
                    val sb: String = "${UIHelper.getResString(R.string.v2_service_level_premium)}${getLevelPrice("v2_service_level_premium_price")}"
                    holder.mVoucherLevelTextView.text = sb
                    holder.mRootView.setOnClickListener {
                        startNewActivity(false, ServicePremiumActivity.newIntent(this@ServicePaymentFragment.requireContext()))
                    }
                }
                3 -> {
                    val sb: String = "${UIHelper.getResString(R.string.v2_service_level_premium_plus)}${getLevelPrice("v2_service_level_premium_plus_price")}"
                    holder.mVoucherLevelTextView.text = sb
                    holder.mRootView.setOnClickListener {
                        startNewActivity(false, ServicePremiumPlusActivity.newIntent(this@ServicePaymentFragment.requireContext()))
                    }
                }
            }
        }

        override fun getItemCount() = items.size

        inner class VoucherLevelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var mRootView: ViewGroup = itemView.findViewById(R.id.root_view)
            var mCheckImageView: ImageView = itemView.findViewById(R.id.check_image_view)
            var mVoucherLevelTextView: TextView = itemView.findViewById(R.id.voucher_level_text_view)
        }

        /**
         * Looks up a string resource by name, where ${'$'} writes a literal dollar sign; a price
         * of 9.99 gives " - $9.99", and a missing resource gives an empty suffix.
         */
        private fun getLevelPrice(name:String):String{
            val price = UIHelper.getStringResourceByName(name)
            return price?.let { " - ${'$'}${price}" } ?: ""
        }
    }

    companion object {
        fun newInstance(): ServicePaymentFragment {
            return ServicePaymentFragment()
        }
    }
}
