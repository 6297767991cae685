/*
 * Handles the confirm button of a rename-group dialog. At click time it validates the typed name,
 * asks the fragment whether the name is unique for this group, and only then sends a group-data
 * PUT with the group id and new name. A validation failure is logged under the fragment's tag and
 * shown as a toast, and no request is sent.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import android.widget.EditText
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

internal class GroupListFragmentShowRenameGroupNameDialogClosure(
    val fragment: GroupListFragment,
    val groupNameEditText: EditText,
    val group: Group,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Set by whichever validation catch branch runs, and it gates the uniqueness check and the
        // request.
        var isErrorFound = false
        try {
            // The value validated returns is discarded, because only a thrown exception matters.
            // Each catch branch below logs the message, marks the error and shows a toast when the
            // message is non-null. Other exception types are not caught and leave onClick.
            groupNameEditText.text.toString().validated(ValidatorType.normal)
        } catch (e: ValidationException.IsEmptyException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            isErrorFound = true
            e.message?.let { UIHelper.showToast(it) }
        } catch (e: ValidationException.LengthLimitException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            isErrorFound = true
            e.message?.let { UIHelper.showToast(it) }
        } catch (e: ValidationException.InvalidFormatException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            isErrorFound = true
            e.message?.let { UIHelper.showToast(it) }
        } catch (e: ValidationException.ContainsSpecialCharException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            isErrorFound = true
            e.message?.let { UIHelper.showToast(it) }
        } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            isErrorFound = true
            e.message?.let { UIHelper.showToast(it) }
        }

        if (!isErrorFound) {
            val isNameUnique =
                fragment.checkNameUnique(groupNameEditText.text.toString(), group)
            // When the name is not unique the handler just ends, with no toast from this method.
            if (isNameUnique) {
                val param = JSONObject()
                // If a put throws, the exception is only logged and the request is still sent with
                // whichever fields were already added.
                try {
                    param.put("tagGroup_id", group.mId)
                    param.put("name", groupNameEditText.text.toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                // Passes the same PUT command constant to the second helper object and sends the
                // session token from GlobalInfo.
                fragment.sendRESTCommand(
                    HomePortalCommands.GROUP_GROUP_DATA_PUT,
                    GlobalInfo.sToken,
                    param,
                    GroupListFragmentShowRenameGroupNameDialogClosure1x6(this,
                        true,
                        fragment,
                        true),
                    GroupListFragmentShowRenameGroupNameDialogClosure1x7(this,
                        true,
                        fragment,
                        true,
                        HomePortalCommands.GROUP_GROUP_DATA_PUT),
                        true, null
                )
            }
        }
    }
}
