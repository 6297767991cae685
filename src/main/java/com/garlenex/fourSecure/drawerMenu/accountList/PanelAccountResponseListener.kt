/*
 * Rebuilds the account list screen from the panel's user list reply. When the flavor enables an
 * account limit, the reply's data is an object holding the limit and a users array; otherwise data
 * is the array itself. In both cases the slave block container is cleared, and one block is added
 * per user other than the signed-in one, but only for a master user. The empty-list hint shows
 * when no block was added.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import org.json.JSONObject

class PanelAccountResponseListener(
    private val accountListFragment: AccountListFragment,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    showError: Boolean
) : VolleyResponseListener(commandFragment, showError) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // The cast requires that this listener is only ever attached to an AccountListFragment.
        val cmdFrag = referencedFragment as AccountListFragment
        val isSuccess: Boolean = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (isSuccess) {
            val enableUserAccountLimit = FlavorFactory.getFlavorInstance().isEnableUserAccountLimit

            if (enableUserAccountLimit) {
                val dataJSONObject = responseJsonObject.getJSONObject("data")
                val accountListMaxLimit: String = dataJSONObject.optString("accountListMaxLimit", "0")
                // Stored as the limit plus one: "4" gives 5, and a missing field gives 1. A
                // non-numeric value makes toInt throw.
                cmdFrag.mAccountLimit = accountListMaxLimit.toInt() + 1
                val jsonArray = dataJSONObject.getJSONArray("users")

                if (jsonArray != null) {
                    var slaveAccountsCount: Int = 0

                    // Cleared first, so a repeated reply replaces the list instead of appending to
                    // it.
                    cmdFrag.mSlaveAccountsBlock.removeAllViews()

                    (0 until jsonArray.length()).forEach { i ->

                        jsonArray.getJSONObject(i)?.let {
                            val userInfo: AccountListFragment.SimpleUserInfo = accountListFragment.getUserInfo(it)

                            // Blocks stop being added once the count reaches mAccountLimit, so
                            // with "4" at most five are shown. A non-master user gets no blocks at
                            // all.
                            if (userInfo.userID != GlobalInfo.sUserID &&
                                GlobalInfo.sIsMasterUser &&
                                slaveAccountsCount < cmdFrag.mAccountLimit ) {
                                cmdFrag.initSlaveBlock(userInfo)
                                slaveAccountsCount++
                            }
                        }

                    }
                    // The hint depends on blocks added, not on array size, so a list holding only
                    // the signed-in user still shows it.
                    accountListFragment.mEmptyListHintTextView.visibility = when (slaveAccountsCount) {
                        0 -> View.VISIBLE
                        else -> View.GONE
                    }

                    if (GlobalInfo.sIsMasterUser) {
                        // This gets the full array length, which still counts the signed-in user
                        // and any entries past the limit, not the number of blocks added.
                        cmdFrag.checkMaxSlaveAccountNumber(jsonArray.length())
                    }
                }
            } else if (!enableUserAccountLimit) {
                // In this branch data must be an array itself; getJSONArray throws otherwise.
                val jsonArray = responseJsonObject.getJSONArray("data")
                var slaveAccountsCount: Int = 0

                if (jsonArray != null) {
                    cmdFrag.mSlaveAccountsBlock.removeAllViews()

                    (0 until jsonArray.length()).forEach { i ->

                        jsonArray.getJSONObject(i)?.let {
                            val userInfo: AccountListFragment.SimpleUserInfo = accountListFragment.getUserInfo(it)

                            // Same filter as above, without the cap. For a non-master user no
                            // block is added and the hint becomes visible.
                            if (userInfo.userID != GlobalInfo.sUserID && GlobalInfo.sIsMasterUser) {
                                cmdFrag.initSlaveBlock(userInfo)
                                slaveAccountsCount++
                            }
                        }

                    }
                    accountListFragment.mEmptyListHintTextView.visibility = when (slaveAccountsCount) {
                        0 -> {
                            View.VISIBLE
                        }
                        else -> {
                            View.GONE
                        }
                    }
                }
            }

        }
    }
}
