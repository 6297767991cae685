/*
 * Shows the rooms held by RoomsCenter in a list and lets the user add, rename or delete them
 * through dialogs. onCreateView builds the adapter over the shared rooms list and installs
 * mRoomsCenterListener. Each successful RoomsCenter update through that listener toggles the empty
 * view, redraws the rows and may open the add-device screen once. onResume asks RoomsCenter for
 * fresh data through the same listener, so onCreateView must run first. Tapping a row opens its
 * detail screen, and a long press offers rename or delete. A confirmed delete sends a REST command
 * and, on a good response, requests the rooms again so the list redraws.
 */
package com.garlenex.fourSecure.haTab.room

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter
import com.squareup.picasso.Picasso
import org.json.JSONException
import org.json.JSONObject

class RoomFragment : PollingCommandFragment() {

    val TAG = RoomFragment::class.java.simpleName

    /**
     * Holds the list object that RoomsCenter returned in onCreateView; later changes to that list
     * show only after notifyDataSetChanged.
     */
    private var mAdapter: ListAdapter? = null
    private var mRecyclerView: RecyclerView? = null
    private var mListEmptyView: View? = null
    /**
     * Created in onCreateView and emptied in onPause.
     */
    private var mIsFetchingImage: HashMap<String, Boolean>? = null
    private var mMenuItemAddButton: MenuItem? = null

    /**
     * One-shot flag: while true, the next successful rooms update opens the add-device screen for
     * addRoomID and then resets it to false.
     */
    var bAddRoom: Boolean = false
    var addRoomID = ""

    companion object {

        fun newInstance(): RoomFragment {
            return RoomFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_room, container, false)

        setHasOptionsMenu(true)

        mListEmptyView = v.findViewById(R.id.list_empty)

        // Created before the listener below, which dereferences mAdapter with !!.
        mAdapter = ListAdapter(RoomsCenter.getInstace().rooms)

        mIsFetchingImage = HashMap<String, Boolean>()

        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // Stored in the inherited field so that onResume and the delete callback can reuse the
        // same listener for their update requests.
        mRoomsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Visibility is fixed before the redraw so an emptied list shows the empty view,
                // not a blank RecyclerView.
                checkEmptyList()
                mAdapter!!.notifyDataSetChanged()

                // If addRoomID matches no room, the flag is still cleared, so the add-device
                // screen is not retried on later updates.
                if (bAddRoom) {
                    val room = RoomsCenter.getInstace().getRoomsByID(addRoomID)
                    if (room != null) {
                        startNewActivity(false, RoomAddDeviceActivity.newIntent(context, room))
                    }
                    bAddRoom = false
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {}
        }

        startPollingRoomsCenterPeriodically(null)

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        mMenuItemAddButton = menu!!.findItem(R.id.add_button)
        mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
        mMenuItemAddButton!!.isVisible = true
    }

    /**
     * Only the add button is handled here; any other item falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false

        when (item.itemId) {
            R.id.add_button -> {
                handled = true
                showEnterRoomNameDialog()
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    override fun onResume() {
        super.onResume()

        // Null only if onCreateView has not run, in which case no update is requested.
        if (mRoomsCenterListener != null) {
            RoomsCenter.getInstace().requestDataUpdate(null, this, mRoomsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
        mIsFetchingImage!!.clear()
    }

    fun showEnterRoomNameDialog() {
        // When the list is full, checkMaxRoomNumber has already shown its own limit message, so
        // nothing else opens.
        if (checkMaxRoomNumber()) {
            val builder = AlertDialog.Builder(context)

            val inflater = getLayoutInflater(null)
            val alertContentView = inflater.inflate(R.layout.dialog_create_room, null)

            val roomNameEditText = alertContentView.findViewById<EditText>(R.id.room_name_edit_text)

            // The OK handler gets the EditText itself and reads the typed name when pressed, not
            // now.
            builder.setPositiveButton(R.string.v2_ok, RoomFragmentShowEnterRoomNameDialogClosure(this, roomNameEditText))

            builder.setView(alertContentView)

            val alertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)

            // Kept in mDialogs along with every other dialog this fragment opens.
            mDialogs.add(alertDialog)
            alertDialog.show()
        }
    }

    /**
     * Returns true when another room may be added; when the list is full it shows the limit dialog
     * as a side effect and returns false.
     */
    private fun checkMaxRoomNumber(): Boolean {
        if (RoomsCenter.getInstace().isListFull()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_max_limit_reached)

            val alertDialog = builder.create()
            mDialogs.add(alertDialog)
            alertDialog.show()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)

            return false
        } else {
            return true
        }
    }

    /**
     * Reuses the create-room layout, prefilled with the current name and given the rename title;
     * the OK handler also receives the room being renamed.
     */
    fun showRenameRoomNameDialog(room: Room) {
        val builder = AlertDialog.Builder(context)

        val inflater = getLayoutInflater(null)
        val alertContentView = inflater.inflate(R.layout.dialog_create_room, null)

        val roomNameEditText = alertContentView.findViewById<EditText>(R.id.room_name_edit_text)

        roomNameEditText.setText(room.mName)
        alertContentView.findViewById<TextView>(R.id.title).setText(R.string.v2_ha_room_rename)

        builder.setPositiveButton(R.string.v2_ok, RoomFragmentShowRenameRoomNameDialogClosure(this, roomNameEditText, room))
        builder.setView(alertContentView)

        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)

        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * Exactly one of the list and the empty view is visible: the list for one or more rooms, the
     * empty view for zero.
     */
    private fun checkEmptyList() {
        if (RoomsCenter.getInstace().rooms.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Inner class so that rows can open activities and dialogs through the enclosing fragment.
     */
    inner class ListAdapter(private val mRooms: ArrayList<Room>) :
            RecyclerView.Adapter<RoomFragment.ListRowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val v = LayoutInflater.from(activity).inflate(R.layout.room_list_row, parent, false)
            return ListRowViewHolder(v)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {

            // A recycled holder gets new click listeners on every bind, so each tap acts on the
            // room now at this position.
            val room = mRooms[position]

            holder.mNameTextView.text = room.mName

            holder.mRoot.setOnClickListener {
                startNewActivity(false, RoomDetailActivity.newIntent(context, room))
            }

            // The image is cropped to a circle at 70 by 70, and the no-picture icon is shown while
            // it loads and if the load fails.
            Picasso.with(context)
                    .load(room.mImg_url)
                    .placeholder(R.drawable.icon_room_no_pic)
                    .error(R.drawable.icon_room_no_pic)
                    .transform(CircleTransform())
                    .resize(70, 70)
                    .into(holder.mImageView)

            holder.mRoot.setOnLongClickListener { view: View ->
                showRenameOrDeleteDialog(room)
                // Returning true consumes the long press, so the normal click handler does not
                // also open the detail screen.
                true
            }
        }

        override fun getItemCount(): Int {
            return mRooms.size
        }

        fun showRenameOrDeleteDialog(room: Room) {
            val builder = AlertDialog.Builder(context)
            val items = arrayOf(UIHelper.getResString(R.string.v2_ha_room_rename), UIHelper.getResString(R.string.v2_delete))
            // Index 0 is rename; any other index, here only 1, is delete.
            builder.setItems(items) { dialog, which ->
                if (which == 0) {
                    showRenameRoomNameDialog(room)
                } else {
                    showDeleteRoomDialog(room)
                }
            }
            val alertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)

            mDialogs.add(alertDialog)
            alertDialog.show()
        }

        fun showDeleteRoomDialog(room: Room) {
            val builder = AlertDialog.Builder(context)

            builder.setMessage(R.string.v2_mg_confirm_delete)
            builder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                var rootObj = JSONObject()

                // If putting the id fails, the error is logged and the command is still sent with
                // whatever rootObj holds.
                try {
                    rootObj.put("room_id", room.mId)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                val isShowProgressDialog = true
                // The listeners receive this fragment and the progress flag; the request goes out
                // with the global session token.
                sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_DELETE, GlobalInfo.sToken, rootObj,
                        object : VolleyResponseListener(this@RoomFragment, isShowProgressDialog) {
                            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                                // The rooms are requested again only when the response check
                                // passes; otherwise that check is left to show the server error.
                                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject) == true) {
                                    // The cast holds because both listeners were built with
                                    // this@RoomFragment as the referenced fragment.
                                    if ((referencedFragment as RoomFragment).mRoomsCenterListener != null) {
                                        RoomsCenter.getInstace().requestDataUpdate(null, referencedFragment, referencedFragment.mRoomsCenterListener!!, false)
                                    }
                                }
                            }
                        },
                        object : VolleyErrorListener(this@RoomFragment, isShowProgressDialog, HomePortalCommands.ROOM_ROOM_DATA_DELETE) {
                            // Left empty, so a failed delete leaves the list unchanged.
                            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                            }
                        }, true, null)
            }

            val alertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)

            mDialogs.add(alertDialog)
            alertDialog.show()
        }
    }

    /**
     * Looks up the name and icon views once per holder so binding does not search the row again.
     */
    inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView = mRoot.findViewById(R.id.room_name_text_view)
        var mImageView: ImageView = mRoot.findViewById(R.id.room_icon_image_view)
    }
}
