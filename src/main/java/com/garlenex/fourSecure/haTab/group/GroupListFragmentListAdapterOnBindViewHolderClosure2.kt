/*
 * Click listener for a group row that builds a GroupDetailActivity intent for its group and hands
 * it to the fragment's startNewActivity.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.models.Group

internal class GroupListFragmentListAdapterOnBindViewHolderClosure2 constructor(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.fragment.startNewActivity(false, GroupDetailActivity.newIntent(adapter.fragment.context, group))
    }
}
