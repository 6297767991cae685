/*
 * Shows each scene as a row in a RecyclerView owned by a CommandFragment. The fragment's adapter
 * forwards view creation and binding here. Binding fills in the name and icon, sends a scene-apply
 * REST command from the apply button, and opens the scene detail activity from the row. For the
 * _4Control app type it also ties a favorite checkbox to the FavoritesCenter list, stopping
 * additions when the list is full and asking before a removal. Every dialog is added to the
 * fragment's mDialogs list, and the adapter passed in is used only to refresh the list after a
 * removal.
 */
package com.garlenex.fourSecure.haTab.scene

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.Scene
import org.json.JSONException
import org.json.JSONObject

/**
 * The delegate keeps no per-row state. Each bind sets new listeners that capture that row's scene,
 * so a recycled holder never acts on the scene it showed before.
 */
class SceneListAdapterDelegate(private val mFragment: CommandFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): SceneListRowViewHolder {

        val v = LayoutInflater.from(mFragment.context).inflate(R.layout.scene_list_row, parent, false)
        return SceneListRowViewHolder(v)
    }

    fun onBindViewHolder(holder: SceneListRowViewHolder, scene: Scene) {
        // An empty scene name is replaced by a generic string resource, so the row never shows a
        // blank label.
        holder.mNameTextView.text = if (scene.mName != "") scene.mName else mFragment.getString(R.string.v2_ha_scene_name)
        holder.mIcon.setImageResource(UIHelper.getSceneIconResourceID(scene))
        holder.mApplyButton.setOnClickListener {
            doApplyScene(scene.mNo)
        }
        holder.mRoot.setOnClickListener {
            val intent = SceneDetailActivity.newIntent(mFragment.context, scene)
            mFragment.startNewActivity(false, intent)

        }

        // For other app types, the checkbox keeps the GONE state set in the holder's init, and no
        // favorite listener is attached.
        if (AppType.current == AppType._4Control)
            setFavoriteIcon(holder, scene)
    }


    /**
     * The scene number goes under the "sn" key. If the put fails, the exception is only logged and
     * the command is still sent with whatever params were built.
     */
    private fun doApplyScene(sceneNumber: String) {
        val jsonObjectParams = JSONObject()
        try {
            jsonObjectParams.put("sn", sceneNumber)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The same flag is passed to both listeners and to sendRESTCommand.
        val showProgressDialog = true
        mFragment.sendRESTCommand(
                HomePortalCommands.HA_SCENE_APPLY,
                GlobalInfo.sToken,
                jsonObjectParams,
                object : VolleyResponseListener(mFragment, showProgressDialog) {
                    // The reply is only passed to the fragment's response check. Nothing in the
                    // list is updated on success.
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object : VolleyErrorListener(mFragment, showProgressDialog, HomePortalCommands.HA_SCENE_APPLY) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {


                    }
                },
                showProgressDialog,
                null
        )
    }


    /**
     * 設置加入最愛狀態icon狀態
     */
    private fun setFavoriteIcon(holder: SceneListRowViewHolder, scene: Scene) {
        // The checkbox is made visible on every bind.
        holder.mFavoriteIcon.visibility = View.VISIBLE
        // The checked state is read from the current favorites membership each time the row is
        // bound.
        holder.mFavoriteIcon.isChecked = FavoritesCenter.getInstace(MyApplication.getInstance()).isInFavoriteList(scene)

        // The CheckBox has already toggled when this listener runs, so isChecked is the state the
        // user just chose.
        holder.mFavoriteIcon.setOnClickListener { v ->
            if ((v as CheckBox).isChecked) {

                if (!FavoritesCenter.getInstace(mFragment.context).isListFull) {

                    FavoritesCenter.getInstace(mFragment.context).addToList(scene)
                } else {
                    // The toggle is undone because the scene was not added. For example, tapping
                    // an unchecked box while the list is full leaves it unchecked and shows the
                    // limit message.
                    v.isChecked = false
                    val builder = AlertDialog.Builder(mFragment.context)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_max_limit_reached)
                    val dialog = builder.create()
                    mFragment.mDialogs.add(dialog)
                    dialog.show()
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                }
            } else {
                // Unchecking does not remove the scene at once. Removal happens only if the user
                // presses Yes.
                val builder = AlertDialog.Builder(mFragment.context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_confirm_remove)
                builder.setPositiveButton(R.string.v2_yes) { dialog, which ->
                    if (FavoritesCenter.getInstace(MyApplication.getInstance()).isInFavoriteList(scene)) {
                        FavoritesCenter.getInstace(MyApplication.getInstance()).removeFromList(scene)
                        mAdapter.notifyDataSetChanged()
                    }
                }
                // No negative button is set. Dismissing with back or a tap outside cancels the
                // dialog, and the checkmark is restored to match the unchanged favorites list.
                builder.setOnCancelListener { holder.mFavoriteIcon.isChecked = true }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                mFragment.mDialogs.add(dialog)
                dialog.show()
            }

            // This runs right after the click, before any dialog is answered, so a pending removal
            // is not yet reflected in the log.
            LogUtils.d("climax.4secure", FavoritesCenter.getInstace(mFragment.context).toString())
        }
    }

}
