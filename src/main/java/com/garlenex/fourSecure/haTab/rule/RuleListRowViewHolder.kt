/*
 * Holds one rule-list row's root view, its name label and its toggle switch, looked up once when
 * the holder is created.
 */
package com.garlenex.fourSecure.haTab.rule

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView

import com.garlenex.fourSecure.R

class RuleListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    val mNameTextView: TextView = mRoot.findViewById(R.id.name_text_view)
    val mToggle: SwitchCompat = mRoot.findViewById(R.id.toggle)

}
