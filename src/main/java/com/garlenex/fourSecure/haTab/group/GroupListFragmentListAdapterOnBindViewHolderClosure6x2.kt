/*
 * Error listener for a Volley request whose callback does nothing, so failures get only the
 * handling that VolleyErrorListener itself gives. The fragment, loading flag and tag are passed
 * straight to it.
 */
package com.garlenex.fourSecure.haTab.group

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import java.util.concurrent.atomic.AtomicReference

internal class GroupListFragmentListAdapterOnBindViewHolderClosure6x2 constructor(private val outer : GroupListFragmentListAdapterOnBindViewHolderClosure6, private val command : AtomicReference<String?>, fragment: CommandFragment?, showLoadingAndDisableClick: Boolean, tag: String) : VolleyErrorListener(fragment, showLoadingAndDisableClick, tag) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
    }
}
