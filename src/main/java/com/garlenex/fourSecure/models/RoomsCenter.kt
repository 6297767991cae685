/*
 * Keeps the app's room list as a lazily created singleton and refreshes it from the server.
 * requestDataUpdate sends the room-data REST command through the given fragment. On a reply that
 * passes the server check, the response listener has the current singleton rebuild rooms from the
 * "data" array, then tells the weakly held listener whether that worked. Lookups by id or name
 * read the same list. invalidateInstance empties the list and the drawable cache and drops the
 * singleton, so the next getInstace call returns a new empty instance, including a call made by a
 * reply still in flight.
 */
package com.garlenex.fourSecure.models

import android.graphics.drawable.Drawable

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RoomsCenter private constructor() : DataCenter.DataService {
    /**
     * Drawable cache keyed by string; this class only ever clears it, in invalidateInstance.
     */
    val drawableMemoryCache: HashMap<String, Drawable> = HashMap()
    val rooms: ArrayList<Room> = ArrayList()

    override fun invalidateInstance() {
        rooms.clear()
        drawableMemoryCache.clear()
        sRoomsCenter = null
    }

    /**
     * True once the room count reaches the flavor limit; with a limit of 10, ten or more rooms
     * give true.
     */
    fun isListFull(): Boolean = rooms.size >= MAX_NUM_ROOMS

    override fun requestDataUpdate(params: JSONObject?, fragment: CommandFragment,
                                   listener: DataCenter.OnDataCenterUpdatedListener, showWaitingWindow: Boolean) {
        val command = params ?: JSONObject()
        // Both listeners share this weak reference, so a listener collected before the reply
        // arrives simply gets no callback.
        val listenerWeakReference = WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        fragment.sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA,
                GlobalInfo.sToken, command,
                RoomDataResponseListener(fragment, showWaitingWindow, listenerWeakReference),
                RoomDataErrorListener(fragment, showWaitingWindow, listenerWeakReference, HomePortalCommands.ROOM_ROOM_DATA),
                showWaitingWindow, null)
    }

    override fun requestDataUpdate(params: JSONObject?,
                                   listener: DataCenter.OnDataCenterUpdatedListener) {}

    /**
     * Replaces rooms with the records in the response's data array and returns true only if every
     * record parses; a missing or non-array data field returns false with rooms unchanged.
     */
    private fun parseGetRoomsResponse(jsonObject: JSONObject): Boolean {
        val dataArray: JSONArray?
        try {
            dataArray = jsonObject.getJSONArray("data")
            if (dataArray == null) {
                return false
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        // Cleared before parsing, so if record 3 of 5 lacks a field, rooms keeps only the first
        // two and false is returned; an empty array gives an empty list and true.
        rooms.clear()
        for (i in 0..dataArray.length() - 1) {
            try {
                val record = dataArray.getJSONObject(i)
                if (record != null) {
                    val roomId = record.getString("room_id")
                    val roomName = record.getString("room_name")
                    val roomImg = record.getString("room_img")
                    val room = Room(roomId, roomName, roomImg)
                    rooms.add(room)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                return false
            }
        }

        LogUtils.d("climax.4secure", "parseGetRoomsResponse " + rooms.size + " rooms")
        return true
    }

    /**
     * Exact, case-sensitive id match; the first match in list order wins, and null comes back when
     * none matches or nothing is loaded yet.
     */
    fun getRoomsByID(room_id: String): Room? {
        for (room in rooms) {
            if (room.mId == room_id) {
                return room
            }
        }
        return null
    }

    /**
     * Name comparison ignores case; the first match in list order wins.
     */
    fun getRoomsByName(room_name: String): Room? {
        for (room in rooms) {
            if (room.mName.equals(room_name, ignoreCase = true)) {
                return room
            }
        }
        return null
    }

    private class RoomDataResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                           private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject,
                                       referencedFragment: CommandFragment) {
            // A failed server check reports failure without touching rooms.
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener = mListenerWeakReference.get()
            if (result) {
                // Parses into whatever singleton exists now, which after invalidateInstance is a
                // new instance rather than the one that sent the request.
                if (RoomsCenter.getInstace().parseGetRoomsResponse(responseJsonObject)) {
                    listener?.onDataUpdatedSuccessful()
                } else {
                    listener?.onDataUpdatedFailed()
                }
            } else {
                listener?.onDataUpdatedFailed()
            }
        }
    }

    private class RoomDataErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean,
                                        private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        public override fun onErrorExecute(volleyError: VolleyError,
                                           referencedFragment: CommandFragment) {
            // Transport errors only notify failure; rooms stays as it was.
            mListenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }

    companion object {
        /**
         * Read once, when the companion is initialized, from the active flavor's room count.
         */
        val MAX_NUM_ROOMS: Int = FlavorFactory.getFlavorInstance().roomMaxCount

        private var sRoomsCenter: RoomsCenter? = null

        /**
         * Synchronized on the companion, so concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstace(): RoomsCenter {
            if (sRoomsCenter == null) {
                sRoomsCenter = RoomsCenter()
            }
            return sRoomsCenter!!
        }
    }
}
