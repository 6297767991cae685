/*
 * Shows a fixed hint view in place of one item and hides that item's row in the drop-down list,
 * while ArrayAdapter draws every other row from simple_list_item_1.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

abstract class HintBaseAdapter<T>(context: Context, private val defaultView: View, objects: List<T>) : ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, objects)
{
    /**
     * Starts at 0. Negative values are ignored, and each accepted change redraws the list.
     */
    var hiddenPosition: Int = 0
        set(position)
        {
            if (position >= 0)
            {
                field = position
                notifyDataSetChanged()
            }
        }

    override fun getView(position: Int, convertViewParam: View?, parent: ViewGroup?): View {
        var convertView: View? = convertViewParam
        return if (position == hiddenPosition) defaultView else super.getView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertViewParam: View?, parent: ViewGroup?): View {
        var v: View
        if (position == hiddenPosition) {
            v = TextView(context)
            v.setHeight(0)
            v.visibility = View.GONE
        } else {
            // Passing null instead of convertView keeps a recycled zero-height row from being
            // reused here.
            v = super.getDropDownView(position, null, parent)
        }
        return v
    }

}
