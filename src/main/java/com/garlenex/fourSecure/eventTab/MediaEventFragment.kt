/*
 * Shows a media event as a list of numbered image and video entries and opens the chosen one in
 * its own detail screen. The event's MediaEventOption comes from the arguments bundle. When it
 * already carries media the list is built at once; otherwise the first page of captures is
 * requested, and the matching ones are appended to the option's image and video lists before the
 * list is rebuilt. mItems is the adapter's backing list, so updateList refills it and then
 * notifies the adapter. List positions map to images first, then videos.
 */
package com.garlenex.fourSecure.eventTab

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Event

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

// Lists the pictures and clips of a media event; each opens in EventDetailActivity
class MediaEventFragment : CommandFragment() {
    private lateinit var mOption: MediaEventOption
    private lateinit var mDateTextView: TextView
    private lateinit var mListView: ListView
    private lateinit var mEmptyView: View
    /**
     * Backing list of mListAdapter; the adapter reads it directly, so it is changed in place and
     * never replaced.
     */
    private val mItems = ArrayList<String>()
    private lateinit var mListAdapter: ArrayAdapter<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Prefers the bundle copy, which survives the fragment being recreated, and falls back to
        // the field set by newInstance.
        mOption = arguments?.getSerializable("option") as? MediaEventOption ?: mOption
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.v2_hd_event)

        val v = inflater.inflate(R.layout.fragment_media_event, container, false)
        mDateTextView = v.findViewById(R.id.date_text_view) as TextView
        mListView = v.findViewById(R.id.media_list_view) as ListView
        mEmptyView = v.findViewById(R.id.list_empty)

        // A missing date leaves only the time shown. With a date, the text is the yyyy-MM-dd date,
        // a space and then mTime, formatted with Locale.US.
        val date = mOption.mDate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) + " " } ?: ""
        mDateTextView.text = date + mOption.mTime

        mListAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, mItems)
        mListView.adapter = mListAdapter
        // Each click builds an Event with a single file, whose time is the whole shown
        // date-and-time text. Positions below imgList.size pick an image and later ones pick a
        // video: with 2 images and 3 videos, position 3 maps to videoList[3 - 2] = videoList[1].
        mListView.setOnItemClickListener { _, _, position, _ ->
            val event = Event(mTime = mDateTextView.text.toString(), mDeviceType = mOption.mDeviceType)
            if (position < mOption.imgList.size) {
                event.mJpg_list = arrayOf(mOption.imgList[position])
            } else {
                event.mVideo_list = arrayOf(mOption.videoList[position - mOption.imgList.size])
            }
            startActivity(EventDetailActivity.newIntent(requireContext(), event))
        }

        // When the option already carries media it is listed at once; otherwise the captures are
        // fetched first and listed from the response.
        if (mOption.hasMedia()) {
            updateList()
        } else {
            doGetCaptures()
        }
        return v
    }

    /**
     * Rebuilds every row from the option's lists, images first and then videos, each labelled with
     * its resource word and a 1-based index, so row order matches the index arithmetic in the
     * click listener. The empty view shows only when both lists are empty.
     */
    internal fun updateList() {
        mItems.clear()
        for (i in mOption.imgList.indices) {
            mItems.add(UIHelper.getResString(R.string.v2_et_request_image) + " " + (i + 1))
        }
        for (i in mOption.videoList.indices) {
            mItems.add(UIHelper.getResString(R.string.v2_et_request_video) + " " + (i + 1))
        }
        mListAdapter.notifyDataSetChanged()
        mEmptyView.visibility = if (mItems.isEmpty()) View.VISIBLE else View.GONE
    }

    // Picks from the latest captures the ones of this device taken at the option's time
    internal fun parseCaptures(jsonResponse: JSONObject) {
        try {
            val data = jsonResponse.getJSONArray("data")
            for (i in 0 until data.length()) {
                val capture = data.getJSONObject(i)
                // Captures are matched as area_zone against mDeviceID, and an empty mDeviceID
                // accepts captures of any device. The capture's time only has to end with mTime.
                val deviceID = capture.optString("area") + "_" + capture.optString("zone")
                if ((mOption.mDeviceID.isNotEmpty() && deviceID != mOption.mDeviceID)
                    || !capture.optString("time").endsWith(mOption.mTime)) {
                    continue
                }
                // Every matching capture appends its files to the option's lists, so several
                // captures at the same time all contribute; a missing array adds nothing.
                capture.optJSONArray("jpg_list")?.let { list -> for (j in 0 until list.length()) mOption.imgList.add(list.getString(j)) }
                capture.optJSONArray("video_list")?.let { list -> for (j in 0 until list.length()) mOption.videoList.add(list.getString(j)) }
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // Runs on both paths, so after a parse error the files appended before it are still listed
        // and the empty view is updated.
        updateList()
    }

    private fun doGetCaptures() {
        val params = JSONObject()
        try {
            // Requests page_num 1 only; no later page is fetched here.
            params.put("page_num", 1)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(
            HomePortalCommands.EVENT_CAPTURE,
            GlobalInfo.sToken,
            params,
            CapturesResponseListener(this, true),
            CapturesErrorListener(this, true),
            true, null
        )
    }

    private class CapturesResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // A failed check still calls updateList, so the empty view reflects the current lists.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                (referencedFragment as MediaEventFragment).parseCaptures(responseJsonObject)
            } else {
                (referencedFragment as MediaEventFragment).updateList()
            }
        }
    }

    private class CapturesErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_CAPTURE) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        /**
         * Sets both the field and the arguments bundle: the field serves the first onCreateView
         * and the bundle serves any recreated instance.
         */
        fun newInstance(option: MediaEventOption): MediaEventFragment {
            val fragment = MediaEventFragment()
            fragment.mOption = option
            fragment.arguments = Bundle().apply { putSerializable("option", option) }
            return fragment
        }
    }
}
