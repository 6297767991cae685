/*
 * Shows the medical users for one device area and zone, marks the current one with a check image,
 * and lets up to four of their names be edited. Each resume sends a get-user REST command. Its
 * response listener refills mUserList in place and calls updateUserList, which refreshes the
 * adapter sharing that list and copies the names into four edit fields. Save posts all four names,
 * and its listener re-queries the list and switches back from the edit block to the select block.
 * onCreateView must run before any response arrives, because the listeners touch lateinit views.
 */
package com.garlenex.fourSecure.healthcareTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.MedicalUser

import org.json.JSONArray
import org.json.JSONObject

class HCUserSelectFragment : PollingCommandFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ListAdapter
    /**
     * The adapter is built on this same instance, and the response listener clears and refills it
     * in place, so assigning a new list here would leave the adapter showing the old one.
     */
    var mUserList: ArrayList<MedicalUser> = ArrayList()
    /**
     * Adapter position of the row that shows the check image. It comes from the "current_user"
     * argument and defaults to 0.
     */
    private var mCurrentUser: Int = 0
    /**
     * Area and zone are sent as "area" and "zone" in both the get and the post parameters.
     */
    private var mDeviceArea: String = ""
    private var mDeviceZone: String = ""

    private lateinit var mEditButton : ImageView
    private lateinit var mTitleTextView1 : TextView
    internal lateinit var mUserName1 : EditText
    private lateinit var mTitleTextView2 : TextView
    internal lateinit var mUserName2 : EditText
    private lateinit var mTitleTextView3 : TextView
    internal lateinit var mUserName3 : EditText
    private lateinit var mTitleTextView4 : TextView
    internal lateinit var mUserName4 : EditText
    private lateinit var mSaveButton : Button
    /**
     * Internal because the nested listener classes are not inner classes and reach these views
     * through the fragment reference they are given.
     */
    internal lateinit var mSelectBlock : View
    internal lateinit var mEditBlock : View
    private lateinit var mCancelButton : Button

    inner class ListRowViewHolder(mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mRoot: View
        var mNameTextView: TextView
        var mImageView: ImageView

        init {
            this.mRoot = mRoot
            mNameTextView = this.mRoot.findViewById(R.id.user_name_text) as TextView
            mImageView = this.mRoot.findViewById(R.id.checkbox) as ImageView
        }

    }
    /**
     * Handles the get-user reply. It casts the referenced fragment to this class, so it is only
     * usable with an HCUserSelectFragment.
     */
    private class userResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            var view : HCUserSelectFragment = referencedFragment as HCUserSelectFragment

            // The reply must hold a "data" array whose elements are JSON objects, because
            // getJSONArray and the cast on each element fail otherwise. Processing continues after
            // the server-error toast check.
            var jsonData: JSONArray = responseJsonObject.getJSONArray("data");
            // Clearing first keeps repeated queries from appending duplicates to the shared list.
            view.mUserList.clear()
            var i:Int = 0
            while (i < jsonData.length()) {
                val jsonUserObject : JSONObject = jsonData.get(i) as JSONObject

                val user : MedicalUser = MedicalUser(jsonUserObject)
                view.mUserList.add(user)

                i++
            }

            view.updateUserList()
        }
    }
    private class userErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Errors are silently ignored
        }
    }
    /**
     * Handles the save reply by fetching the list again so the rows and fields show the saved
     * names, then leaving edit mode.
     */
    private class userPostResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            var view : HCUserSelectFragment = referencedFragment as HCUserSelectFragment

            view.queryUserData()

            view.mSelectBlock.visibility = View.VISIBLE
            view.mEditBlock.visibility = View.GONE
        }
    }
    private class userPostErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Errors are silently ignored
        }
    }

    /**
     * Binds each MedicalUser to a row, and reads mCurrentUser from the enclosing fragment to
     * decide where the check image goes.
     */
    internal inner class ListAdapter(private val mUsers: ArrayList<MedicalUser>) : RecyclerView.Adapter<ListRowViewHolder>() {
        internal val fragment: HCUserSelectFragment get() = this@HCUserSelectFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val layoutInflater = LayoutInflater.from(activity);
            val view: View = layoutInflater.inflate(R.layout.medical_user_list, parent, false);

            return ListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            var size : Int = mUsers.size
            var user : MedicalUser = mUsers[position]

            holder.mNameTextView.text = user.getmName()

            // Both branches are needed because holders are recycled. With mCurrentUser = 2, only
            // the third row shows the image and every other row hides it, even if that holder
            // showed the image before.
            if (position == mCurrentUser) {
                holder.mImageView.visibility = View.VISIBLE
            } else {
                holder.mImageView.visibility = View.GONE
            }

            // The position is captured when the row is bound and handed, with the adapter, to the
            // click closure.
            holder.mRoot.setOnClickListener(HCUserSelectFragmentListAdapterOnBindViewHolderClosure(this, position))
        }

        override fun getItemCount(): Int {
            return mUsers.size
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The arguments bundle is read again here so area, zone and current user survive
        // re-creation of the fragment, when the fields set in newInstance would be back at their
        // defaults. A missing key keeps the current field value.
        mCurrentUser = arguments?.getInt("current_user", mCurrentUser) ?: mCurrentUser
        mDeviceArea = arguments?.getString("device_area") ?: mDeviceArea
        mDeviceZone = arguments?.getString("device_zone") ?: mDeviceZone
        val v = inflater.inflate(R.layout.fragment_medical_user_select, container, false)

        mSelectBlock = v.findViewById(R.id.select_block)
        mEditBlock = v.findViewById(R.id.edit_block)

        mAdapter = ListAdapter(mUserList)
        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view) as RecyclerView
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        mEditButton = v.findViewById(R.id.edit_button) as ImageView
        mEditButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                mSelectBlock.visibility = View.GONE
                mEditBlock.visibility = View.VISIBLE
            }
        })

        mTitleTextView1 = v.findViewById(R.id.title1_text) as TextView
        mUserName1 = v.findViewById(R.id.user1_name_edit) as EditText
        mTitleTextView2 = v.findViewById(R.id.title2_text) as TextView
        mUserName2 = v.findViewById(R.id.user2_name_edit) as EditText
        mTitleTextView3 = v.findViewById(R.id.title3_text) as TextView
        mUserName3 = v.findViewById(R.id.user3_name_edit) as EditText
        mTitleTextView4 = v.findViewById(R.id.title4_text) as TextView
        mUserName4 = v.findViewById(R.id.user4_name_edit) as EditText

        // Each title is the user label plus its slot number, so the third reads as the label
        // followed by " 3".
        mTitleTextView1.text = context!!.resources.getString(R.string.v2_user) + " 1"
        mTitleTextView2.text = context!!.resources.getString(R.string.v2_user) + " 2"
        mTitleTextView3.text = context!!.resources.getString(R.string.v2_user) + " 3"
        mTitleTextView4.text = context!!.resources.getString(R.string.v2_user) + " 4"

        mSaveButton = v.findViewById(R.id.save_button)
        mSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Every save sends all four fields, changed or not, along with the area and zone
                // of this device.
                val params = JSONObject()
                params.put("area", mDeviceArea)
                params.put("zone", mDeviceZone)
                params.put("user_name1", mUserName1.text)
                params.put("user_name2", mUserName2.text)
                params.put("user_name3", mUserName3.text)
                params.put("user_name4", mUserName4.text)
                sendRESTCommand(HomePortalCommands.MEDICAL_POST_USER_NAME,
                        GlobalInfo.sToken,
                        params,
                        userPostResponseListener(this@HCUserSelectFragment, true),
                        userPostErrorListener(this@HCUserSelectFragment, true,  HomePortalCommands.MEDICAL_POST_USER_NAME), true, null)
            }
        })
        mCancelButton = v.findViewById(com.garlenex.homeportal.us.R.id.cancel_button)
        mCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                mSelectBlock.visibility = View.VISIBLE
                mEditBlock.visibility = View.GONE
            }
        })

        // The screen always opens in select mode, with the edit block hidden.
        mSelectBlock.visibility = View.VISIBLE
        mEditBlock.visibility = View.GONE

        return v
    }

    /**
     * Querying on each resume refreshes the list whenever the screen comes back into view, not
     * only on the first display.
     */
    override fun onResume() {
        super.onResume()

        queryUserData()
    }

    /**
     * Must run on the main thread after onCreateView. It notifies the adapter first, then fills
     * the edit field for each of the first four users. A null or empty name is replaced by the
     * default label. For example, with two users whose second name is "", field 2 gets the label
     * plus " 2", while fields 3 and 4 keep whatever text they already had. Users beyond the fourth
     * do not reach any field.
     */
    fun updateUserList() {
        mAdapter!!.notifyDataSetChanged()

        var i : Int = 0
        while (i < mUserList.size) {
            var user = mUserList[i];
            var user_name : String? = user.getmName()

            when(i) {
                0 -> {
                    if (user_name.isNullOrEmpty()) {
                        mUserName1.setText(context!!.resources.getString(R.string.v2_user) + " 1")
                    } else {
                        mUserName1.setText(user_name)
                    }
                }
                1 -> {
                    if (user_name.isNullOrEmpty()) {
                        mUserName2.setText(context!!.resources.getString(R.string.v2_user) + " 2")
                    } else {
                        mUserName2.setText(user_name)
                    }
                }
                2 -> {
                    if (user_name.isNullOrEmpty()) {
                        mUserName3.setText(context!!.resources.getString(R.string.v2_user) + " 3")
                    } else {
                        mUserName3.setText(user_name)
                    }
                }
                3 -> {
                    if (user_name.isNullOrEmpty()) {
                        mUserName4.setText(context!!.resources.getString(R.string.v2_user) + " 4")
                    } else {
                        mUserName4.setText(user_name)
                    }
                }
            }

            i++
        }
    }

    /**
     * Sends the area and zone with the global token. The reply goes to userResponseListener, and
     * failures go to userErrorListener, which does nothing.
     */
    private fun queryUserData() {
        val params = JSONObject()
        params.put("area", mDeviceArea)
        params.put("zone", mDeviceZone)
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_USER,
                GlobalInfo.sToken,
                params,
                userResponseListener(this, true),
                userErrorListener(this, true, HomePortalCommands.MEDICAL_GET_USER), true, null)

    }
    companion object {

        /**
         * Sets the fields directly and also stores the same values in the arguments bundle that
         * onCreateView reads back.
         */
        fun newInstance(currentUser: Int, area:String, zone: String): HCUserSelectFragment {
            return HCUserSelectFragment().apply {
                mCurrentUser = currentUser
                mDeviceArea = area
                mDeviceZone = zone
                arguments = Bundle().apply { putInt("current_user", currentUser); putString("device_area", area); putString("device_zone", zone) }
            }
        }
    }

}
