package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import com.garlenex.fourSecure.models.Group

/**
 * Handles the rename/delete choice for a group: item 0 renames, any other item deletes.
 */
internal class GroupListFragmentListAdapterShowRenameOrDeleteDialogClosure(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Relies on rename being listed first; any other index, including a newly added item,
        // deletes.
        if (which == 0) {
            adapter.fragment.showRenameGroupNameDialog(group)
        } else {
            adapter.showDeleteGroupDialog(group)
        }
    }
}
