/*
 * Holds the views of one ircam_list_row so binding code can reach them without repeating
 * findViewById lookups.
 */
package com.garlenex.fourSecure.camTab;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.R;

class IRCamListRowViewHolder extends RecyclerView.ViewHolder {
    public final TextView mEventDateTextView;
    public final TextView mEventTitleTextView;
    public final TextView mDeviceNameTextView;
    public final ImageView mEventIconImageView;
    public final ImageView mEventIconBackground;
    /**
     * The whole row view, kept as the target for row click handling.
     */
    public final View mClickableView;

    public IRCamListRowViewHolder(@NonNull View itemView) {
        super(itemView);
        mClickableView = itemView;
        // Each cast assumes the layout id refers to a view of that type; a mismatch throws
        // ClassCastException when the holder is built.
        mEventDateTextView = (TextView) itemView.findViewById(R.id.event_time_text_view);
        mEventTitleTextView = (TextView) itemView.findViewById(R.id.event_description_text_view);
        mDeviceNameTextView = (TextView) itemView.findViewById(R.id.device_name_text_view);
        mEventIconImageView = (ImageView) itemView.findViewById(R.id.event_icon_image_view);
        mEventIconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
    }
}
