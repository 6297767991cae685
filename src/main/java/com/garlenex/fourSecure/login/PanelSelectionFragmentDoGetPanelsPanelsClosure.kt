/*
 * Processes the panel-list response. On success it saves the session token and rebuilds the
 * owner's mPanelsInfo from the data array, keeping only supported XML versions. It records the
 * kept count in GlobalInfo, then refreshes the existing adapter or builds the recycler view on
 * first load.
 */
package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

internal class PanelSelectionFragmentDoGetPanelsPanelsClosure(private val owner: PanelSelectionFragment,
                                      private val showProgressDialog: Boolean,
                                      fragment: CommandFragment, alertUserWhenCommandFailed: Boolean) : VolleyResponseListener(fragment, alertUserWhenCommandFailed) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            // The token is saved before the data array is checked, so it is updated even when no
            // panels come back.
            GlobalInfo.sToken = responseJsonObject.optString("token")

            val panelsJSONArray = responseJsonObject.optJSONArray("data")?:return
            // An empty array returns without clearing, so the previous list and sOwnPanelsCount
            // stay as they were.
            if (panelsJSONArray.length() > 0) {
                owner.mPanelsInfo.clear()
                for (i in 0 until panelsJSONArray.length()) {
                    val panelJson = panelsJSONArray.getJSONObject(i)
                    // A missing field becomes an empty string, while an element that is not a JSON
                    // object makes getJSONObject throw.
                    val mac = panelJson.optString("mac", "")
                    val name = panelJson.optString("name", "")
                    val version = panelJson.optString("xml_version", "")
                    val master = panelJson.optString("master", "")
                    val favorite = panelJson.optString("favorite", "")
                    val type = panelJson.optString("type", "")
                    val panelInfo = PanelSelectionFragment.PanelInfo(mac, name, version, master, favorite, type)
                    val xmlVersion = panelInfo.xmlVersion
                    // only panels with a supported XML version are listed
                    when (xmlVersion) {
                        "2" -> owner.mPanelsInfo.add(panelInfo)
                        "3" -> owner.mPanelsInfo.add(panelInfo)
                        "6" -> owner.mPanelsInfo.add(panelInfo)
                        else -> {
                        }
                    }
                }
                // Only kept panels are counted: versions "2", "5" and "6" give a list size and
                // sOwnPanelsCount of 2.
                GlobalInfo.sOwnPanelsCount = owner.mPanelsInfo.size

                if (owner.mPanelsAdapter != null) {
                    owner.mPanelsAdapter!!.notifyDataSetChanged()
                } else {
                    // The recycler view is built only when no adapter exists yet; later loads
                    // reuse it.
                    owner.initPanelRecyclerView()
                }
            }
        }
    }

}
