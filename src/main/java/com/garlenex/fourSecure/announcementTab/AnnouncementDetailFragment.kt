/*
 * Shows one announcement's date-time, title and content. The announcement is read from the hosting
 * activity's Intent extras rather than from fragment arguments, so this fragment works only inside
 * an activity started with AnnouncementDetailActivity.newIntent.
 */
package com.garlenex.fourSecure.announcementTab

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class AnnouncementDetailFragment : CommandFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! on extras and the cast both throw if the Intent lacks the extra or holds another
        // type, so view creation fails without it.
        val announcement = requireActivity().intent.extras!!.getSerializable(AnnouncementDetailActivity.EXTRA_ANNOUNCEMENT) as Announcement
        val v = inflater.inflate(R.layout.fragment_announcement_detail, container, false)
        val dataTimeTextView = v.findViewById<TextView>(R.id.data_time_text_view)
        val titleTextView = v.findViewById<TextView>(R.id.title_text_view)
        val contentTextView = v.findViewById<TextView>(R.id.content_text_view)

        // Lets the content view scroll its own text when the text is taller than the view.
        contentTextView.movementMethod = ScrollingMovementMethod()

        dataTimeTextView.text = announcement.dataTime
        titleTextView.text = announcement.title

        val content = StringBuilder(announcement.content)
        contentTextView.text = content.toString()
        return v
    }

    companion object {
        fun newInstance(): AnnouncementDetailFragment = AnnouncementDetailFragment()
    }
}
