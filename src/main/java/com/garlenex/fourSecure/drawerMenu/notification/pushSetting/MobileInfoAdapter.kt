/*
 * Shows a list of device login records in a RecyclerView, with optional checkboxes for picking
 * records to delete. Callers load records through setItems and change the display mode by
 * assigning mConfiguration; either call rebinds every row. In delete mode, checkbox toggles edit
 * one shared selection list and pass it to the registered listener. Master mode shows the account
 * above "model / name", and the other mode shows the model above the name.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.garlenex.fourSecure.R

import java.lang.ref.WeakReference

class MobileInfoAdapter(contextWeakRef: WeakReference<Context>): RecyclerView.Adapter<MobileInfoAdapter.MobileViewHolder>() {
    /**
     * Built lazily, on first view creation, from the weakly referenced context.
     */
    private val mLayoutInflater by lazy {
        LayoutInflater.from(contextWeakRef.get())
    }
    private var mOnCheckedListener: OnCheckedListener? = null

    private var mItems: ArrayList<MobileInfo> = arrayListOf()
    /**
     * Null until delete mode is first enabled; while null, checkbox changes still reach the
     * listener, but with null.
     */
    private var mSelection: ArrayList<MobileInfo>? = null
    var mConfiguration: Configuration = Configuration(false, false)
    set(value) {
        field = value
        if (value.isDeleteMode) {
            mSelection = arrayListOf()
        }
        notifyDataSetChanged()
    }

    interface OnCheckedListener {
        /**
         * Gets the adapter's own list instance, which later toggles keep changing.
         */
        fun onChecked(selection: ArrayList<MobileInfo>?)
    }

    /**
     * Data class, so selection contains and remove compare all fields, and records with equal
     * fields count as one.
     */
    data class MobileInfo (
        // id
            val tableId: String,
        // device token
            val token: String,
            val loginEntry: String,
            val account: String,
        // user id
            val userId: String,
        // date and time separated by a space
            val lastLoginTime: String,
            val phoneModel: String,
            val phoneName: String,
            val tableType: String
    )

    data class Configuration (
            val isDeleteMode: Boolean = false,
            val isMaster: Boolean = false
    )


    class MobileViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val mCheckBox: CheckBox = itemView.findViewById(R.id.delete_select_check_box)
        val mTopTextView: TextView = itemView.findViewById(R.id.top_text_view)
        val mBottomTextView: TextView = itemView.findViewById(R.id.bottom_text_view)
        val mLastLoginDateTextView: TextView = itemView.findViewById(R.id.last_login_date_text_view)
        val mLastLoginTimeTextView: TextView = itemView.findViewById(R.id.last_login_time_text_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MobileViewHolder {
        val view = mLayoutInflater.inflate(R.layout.mobile_info_item, parent, false)
        return MobileViewHolder(view)
    }

    override fun onBindViewHolder(holder: MobileViewHolder, position: Int) {
        val mobileInfo = mItems[position]
        val checkBox = holder.mCheckBox
        checkBox.visibility = if (mConfiguration.isDeleteMode) View.VISIBLE else View.GONE
        // Replaced on every bind so a recycled checkbox acts on this row's record rather than an
        // earlier one.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            run {
                mSelection?.run {
                    // The contains checks keep the selection free of duplicates and make repeated
                    // events harmless.
                    if (isChecked && !this.contains(mobileInfo)) {
                        this.add(mobileInfo)
                    } else if (!isChecked && this.contains(mobileInfo)) {
                        this.remove(mobileInfo)
                    }
                }
                mOnCheckedListener?.run {
                    this.onChecked(mSelection)
                }
            }
        }
        // Runs after the new listener is attached, so a state change here calls it; membership
        // already matches, so only the callback has an effect.
        checkBox.isChecked = mSelection?.contains(mobileInfo) ?: false

        val model = if (mobileInfo.phoneModel.isNotEmpty()) {
            mobileInfo.phoneModel
        } else {
            "unknown"
        }
        val name = if (mobileInfo.phoneName.isNotEmpty()) {
            mobileInfo.phoneName
        } else {
            "unknown"
        }

        // Example: in master mode the top line shows the account and the bottom line shows "Pixel
        // / Home"; otherwise they show "Pixel" and "Home".
        holder.mTopTextView.text = when (mConfiguration.isMaster) {
            true -> mobileInfo.account
            false -> model
        }
        holder.mBottomTextView.text = when (mConfiguration.isMaster) {
            true -> "%s / %s".format(model, name)
            false -> name
        }
        // Cleared first so a recycled row never keeps the previous record's date or time.
        holder.mLastLoginDateTextView.text = ""
        holder.mLastLoginTimeTextView.text = ""
        // Example: "A B" puts "A" in the date view and "B" in the time view; any text after a
        // second space is dropped.
        if (mobileInfo.lastLoginTime.isNotEmpty() && mobileInfo.lastLoginTime.contains(" ")) {
            val dateTimeList = mobileInfo.lastLoginTime.split(" ")
            holder.mLastLoginDateTextView.text = dateTimeList[0]
            holder.mLastLoginTimeTextView.text = dateTimeList[1]
        }


    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Copies the given records into the adapter's own list.
     */
    fun setItems(items: ArrayList<MobileInfo>) {
        mItems.clear()
        mItems.addAll(items)
        notifyDataSetChanged()
    }

    fun setOnCheckedListener(listener: OnCheckedListener) {
        mOnCheckedListener = listener
    }

}
