/*
 * Handles the OK button of the new-group dialog. It validates the typed name, checks that no other
 * group uses it, and maps the fragment's list type to a group type string. It then posts a create
 * request for the group. When the server accepts it, the new group's id and an add flag are stored
 * on the fragment, and a refresh of the shared GroupsCenter data is requested through the
 * fragment's listener. Every failed check shows or logs its reason and ends the click before any
 * request is made.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONException
import org.json.JSONObject

/**
 * Creates a group of the list's type with the entered name, then opens the add-device page for it.
 */
internal class GroupListFragmentShowEnterGroupNameDialogClosure(
    val fragment: GroupListFragment,
    private val groupNameEditText: EditText
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // validated is called only so that it throws; its return value is not used. Each
        // ValidationException subtype below is handled the same way: log it, toast its message if
        // there is one, and stop.
        try {
            groupNameEditText.text.toString().validated(ValidatorType.normal)
        } catch (e: ValidationException.IsEmptyException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.LengthLimitException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.InvalidFormatException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.ContainsSpecialCharException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
            LogUtils.d(fragment.TAG, e.message ?: "")
            e.message?.let { UIHelper.showToast(it) }
            return
        }

        // A name that checkNameUnique rejects ends the click with no request sent.
        if (!fragment.checkNameUnique(groupNameEditText.text.toString(), null)) {
            return
        }

        // mType selects the group type by position. Any value outside 0..4 falls to "thermostat",
        // so 5 and -1 both create a thermostat group.
        val type = when (fragment.mType) {
            0 -> "switch"
            1 -> "dimmer"
            2 -> "hue"
            3 -> "shutter"
            4 -> "radiator"
            else -> "thermostat"
        }
        val params = JSONObject()
        try {
            params.put("name", groupNameEditText.text.toString())
            params.put("type", type)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_DATA_POST, GlobalInfo.sToken, params,
            object : VolleyResponseListener(fragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // When the server reports a failure, the helper shows its error toast and
                    // nothing on the fragment changes.
                    if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        return
                    }
                    // referencedFragment is the fragment given to the listener's constructor, so
                    // this cast expects it to be a GroupListFragment.
                    val groupFragment = referencedFragment as GroupListFragment
                    val jsonData = responseJsonObject.optJSONObject("data")
                    // The id and bAddGroup are set together, and only when the reply's data object
                    // carries tagGroup_id. A success reply without it still triggers the refresh
                    // below.
                    if (jsonData != null && jsonData.has("tagGroup_id")) {
                        groupFragment.addGroupID = jsonData.getString("tagGroup_id")
                        groupFragment.bAddGroup = true
                    }
                    // The refresh needs the fragment's GroupsCenter listener. Without one, the new
                    // group is created but the list is not asked to update.
                    if (groupFragment.mGroupsCenterListener != null) {
                        GroupsCenter.getInstace().requestDataUpdate(null, groupFragment, groupFragment.mGroupsCenterListener!!, false)
                    }
                }
            },
            object : VolleyErrorListener(fragment, true, HomePortalCommands.GROUP_GROUP_DATA_POST) {
                // Adds nothing on failure: no id is stored and bAddGroup keeps its old value.
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            }, true, null)
    }
}
