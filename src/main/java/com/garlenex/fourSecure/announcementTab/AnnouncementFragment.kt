/*
 * Lists announcements with an unread marker and opens the detail screen when a row is tapped. The
 * adapter starts from the list AnnouncementsManager restores, while onCreateView shows the
 * command-sent dialog and asks the manager for an update. When the listener reports shouldUpdate,
 * the new list replaces the adapter's, and the dialog is cleared either way. Tapping a row marks
 * it read, restyles it and launches AnnouncementDetailActivity. In onDestroyView every held
 * announcement is marked read and saved back through the manager, so the next restore shows them
 * all as read.
 */
package com.garlenex.fourSecure.announcementTab

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class AnnouncementFragment : CommandFragment() {

    /**
     * Lazy because requireContext throws until the fragment is attached to a context.
     */
    private val mAnnouncementsManager
            by lazy { AnnouncementsManager.instance(requireContext()) }

    private var mRecyclerView: RecyclerView? = null
    /**
     * lateinit, assigned in onCreateView; onDestroyView and the update callback both depend on
     * that having run.
     */
    private lateinit var mAdapter: AnnouncementsAdapter

    companion object {
        fun newInstance() = AnnouncementFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_announcements, container, false)

        val recycler = v.findViewById<RecyclerView>(R.id.announcement_list)
        mAdapter = AnnouncementsAdapter()
        recycler.adapter = mAdapter
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        mRecyclerView = recycler

        showCommandSentDialog()
        mAnnouncementsManager.requestUpdate(object : AnnouncementsManager.OnUpdateListener {
            override fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>) {
                if (shouldUpdate) mAdapter.setData(newData)
                clearCommandSentDialog()
            }

        })

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mAdapter.saveData()
    }

    private inner class AnnouncementsAdapter : RecyclerView.Adapter<AnnouncementsAdapter.ViewHolder>() {

        private val mInflater: LayoutInflater by lazy { LayoutInflater.from(context) }
        /**
         * The initial value from the manager may be null, which getItemCount treats as zero rows.
         * Only later assignments through setData go through the setter and refresh every row.
         */
        private var mAnnouncements = mAnnouncementsManager.restoreAnnouncements()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mUnReadImageView: ImageView = itemView.findViewById(R.id.announcement_unread_image_view)
            val mDataTimeTextView: TextView = itemView.findViewById(R.id.announcement_data_time_text_view)
            val mTitleTextView: TextView = itemView.findViewById(R.id.announcement_title_text_view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = mInflater.inflate(R.layout.announcement_list_row, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The click listener is rebound on each bind and captures the announcement at this
            // position.
            mAnnouncements?.run {
                val announcement = this[position]
                updateUI(holder, announcement)
                holder.itemView.setOnClickListener {
                    // Mutates the object held in the list, so the read state survives rebinding
                    // and is persisted by saveData.
                    announcement.hasRead = true
                    updateUI(holder, announcement)
                    startNewActivity(false, AnnouncementDetailActivity.newIntent(requireContext(), announcement))
                }
            }
        }

        override fun getItemCount(): Int = if (mAnnouncements == null) 0 else mAnnouncements!!.size

        fun updateUI(holder: ViewHolder, announcement: Announcement) {
            val style: Int
            // Read rows hide the marker but keep its space (INVISIBLE, not GONE) and use normal
            // weight. Unread rows show the marker and use bold.
            when (announcement.hasRead) {
                true -> {
                    holder.mUnReadImageView.visibility = View.INVISIBLE
                    style = Typeface.NORMAL
                }
                false -> {
                    holder.mUnReadImageView.visibility = View.VISIBLE
                    style = Typeface.BOLD
                }
            }
            // Passing null applies the style to the default typeface.
            holder.mDataTimeTextView.setTypeface(null, style)
            holder.mDataTimeTextView.text = announcement.dataTime
            holder.mTitleTextView.setTypeface(null, style)
            holder.mTitleTextView.text = announcement.title
        }

        fun setData(announcements: ArrayList<Announcement>) {
            mAnnouncements = announcements
        }

        // Marks every shown announcement as read and persists the list.
        fun saveData() {
            if(mAnnouncements != null){
                for (announcement in mAnnouncements!!) {
                    announcement.hasRead = true
                }
                mAnnouncementsManager.saveAnnouncements(mAnnouncements!!)
            }
        }
    }
}
