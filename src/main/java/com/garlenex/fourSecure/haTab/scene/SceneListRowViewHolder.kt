/*
 * Holds the views of one scene row, found once in init from the inflated row layout. The app type
 * decides whether the row shows the favorite checkbox or a spacer in its place.
 */
package com.garlenex.fourSecure.haTab.scene

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.AppType

class SceneListRowViewHolder
/**
 * ViewHolder container for a scene list row.
 *
 * @param mRoot      Root view of the row.
 */
(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {

    // These fields are set in init before any bind. They assume the row layout contains each of
    // these ids.
    var mNameTextView: TextView
    var mApplyButton: View
    var mFavoriteIcon: CheckBox
    var mIcon: ImageView
    var mSpaceHolder: View


    init {

        mNameTextView = mRoot.findViewById(R.id.name_text_view)
        mApplyButton = mRoot.findViewById(R.id.toggle)
        mFavoriteIcon = mRoot.findViewById(R.id.favorite_checkbox)
        mIcon = mRoot.findViewById(R.id.icon_image_view)
        mSpaceHolder = mRoot.findViewById(R.id.spaceholder)


        // The app type is read once per holder, when it is created.
        setHasFavorite(AppType.current == AppType._4Control)

    }

    /**
     * set whether or not need favorite icon
     */
    private fun setHasFavorite(hasFavorite: Boolean) {
        // Exactly one of the checkbox and the spacer is visible at a time, so the row keeps the
        // same width either way.
        if (!hasFavorite) {
            mFavoriteIcon.visibility = View.GONE
            mSpaceHolder.visibility = View.VISIBLE
        } else {
            mFavoriteIcon.visibility = View.VISIBLE
            mSpaceHolder.visibility = View.GONE
        }

    }

}
