/*
 * Shows the panel's event history as a date-sectioned list with four filters (all, media, alarm,
 * one chosen day), each loaded from the server by a REST command whose page_num grows as the user
 * scrolls. Every response, whichever filter sent it, goes through parseGetAllEventResponse, which
 * replaces mEvents in whole, rebuilds the date sections and refreshes the list. The filter to
 * repeat on refresh, websocket push or scroll is read back from which tab TextView is selected.
 * Tapping a row opens a map, detail, scene or media screen according to the event's source and
 * type, and a long press, where the flavor allows it, leads through two dialogs to a DELETE
 * request that reloads the list. For AppType._GX with XML version 10 it also binds
 * BluetoothLeService between onResume and onPause and shows the bound device's connection and
 * battery state from broadcasts.
 */
package com.garlenex.fourSecure.eventTab

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Event
import com.garlenex.fourSecure.websocket.OnDataChangeListener
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends CommandFragment, from which it takes sendRESTCommand, showCommandSentDialog and the
 * mDialogs list used by the loaders and dialogs below.
 */
class EventsFragment : CommandFragment() {
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"
    /**
     * Starting page_num for every fresh load and the step for each scroll-triggered load: the
     * pagination listener's page k asks for (k + 1) * 5 pages.
     */
    internal val NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH = 5
    /**
     * Cap on the pagination page index, 5 * 10 = 50. Once onLoadMore reports a page of 50 or more
     * no request is sent, so page_num never exceeds (49 + 1) * 5 = 250.
     */
    private val MAXIMUM_DISPLAYED_PAGE = NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH * 10
    /**
     * Preferences file holding one Boolean per Bluetooth address, read in onResume to choose the
     * connection icon.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Tab views. Their selected state, not mCurrentSelected, decides which query updateEvent,
     * pull-to-refresh and onLoadMore repeat; each tab's handler selects itself and clears the
     * other three.
     */
    internal lateinit var mAllTextview: TextView
    internal lateinit var mMediaTextview: TextView
    internal lateinit var mAlarmTextview: TextView
    internal lateinit var mDateTextview: TextView
    /**
     * Last chosen tab; the date response and error listeners set it to mDateTextview whether or
     * not the request succeeds.
     */
    internal lateinit var mCurrentSelected: TextView
    /**
     * Bound only when onCreateView inflates the BRPD layout (AppType._GX with XML version 10).
     * Every use sits behind the same check or in the receiver registered under it, because reading
     * these lateinit fields otherwise throws.
     */
    private lateinit var mDeviceName: TextView
    private lateinit var mEmptyListView: View
    private lateinit var mConnectIcon: ImageView
    private lateinit var mLowBateryIcon: ImageView
    private lateinit var mAreaTypeText: TextView
    /**
     * Wraps mAdapter and inserts the date headers built by createSections; it is assigned only
     * after the first performClick in onCreateView.
     */
    private lateinit var mSectionedAdapter: SimpleSectionedRecyclerViewAdapter
    /**
     * Row adapter over mEvents; the positions it sees are indexes into that list.
     */
    private val mAdapter = EventListAdapter()

    /**
     * Backing list shared by mAdapter, createSections and the parser. Each successful response
     * clears and refills it rather than appending, since page_num grows with each load and the
     * whole result replaces the old one.
     */
    private var mEvents = ArrayList<Event>()
    /**
     * Day sent as event_date by doGetDateEvents, written by the date picker as zero-padded
     * year-month-day; stays empty until a date is picked.
     */
    internal var mDateChosen = ""
    /**
     * Created in onCreateView, registered with WebsocketReceiver in onResume and removed in
     * onPause.
     */
    private var mEventStatusListener: OnDataChangeListener? = null
    /**
     * Set once the bind made in onResume connects; cleared on an unexpected disconnect and in
     * onPause.
     */
    private var mBluetoothLeService: BluetoothLeService? = null
    private var mGattCharacteristics =
        ArrayList<ArrayList<BluetoothGattCharacteristic>>()

    /**
     * Address of the bound BRPD device. onResume sets it before bindService so onServiceConnected
     * can connect to it, and onPause takes a non-empty value as the sign that it must unregister
     * and unbind.
     */
    private var mBlueDeviceAddress = ""
    /**
     * Bind callback for BluetoothLeService: on connect it takes the service from the LocalBinder
     * and, if initialize succeeds, connects to mBlueDeviceAddress.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            // A failed initialize leaves the service bound and the field set, but starts no
            // connection.
            if (!mBluetoothLeService!!.initialize()) {
                return
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            mBluetoothLeService!!.connect(mBlueDeviceAddress)
        }

        // Android calls this only when the service's process goes away, not on unbindService,
        // which is why onPause clears the field itself.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }


    /////customized view //////////////////////////////////////////////////////////////////////////
    private class EventListRowViewHolder(val mClickableView: View) :
        RecyclerView.ViewHolder(mClickableView) {

        /**
         * Child views are looked up once per holder so onBindViewHolder can reuse them each time
         * the row is recycled.
         */
        val mEventDateTextView =
            mClickableView.findViewById<View>(R.id.event_time_text_view) as TextView
        val mEventTitleTextView =
            mClickableView.findViewById<View>(R.id.event_description_text_view) as TextView
        val mEventIconImageView =
            mClickableView.findViewById<View>(R.id.event_icon_image_view) as ImageView
        val mEventIconBackground =
            mClickableView.findViewById<View>(R.id.event_icon_background) as ImageView
        val mDeviceNameTextView =
            mClickableView.findViewById<View>(R.id.device_name_text_view) as TextView
        /**
         * Shown for unread events; hidden as INVISIBLE for read ones, so the row keeps its layout
         * either way.
         */
        val mUreadDot =
            mClickableView.findViewById<View>(R.id.unread_dot) as ImageView

    }

    /**
     * Binds mEvents to rows and owns the delete flow, which runs showDeleteDialog, then
     * showConfirmDeleteDialog, then doDeleteEventEvent.
     */
    private inner class EventListAdapter : RecyclerView.Adapter<EventListRowViewHolder>() {

        override fun getItemCount(): Int {
            // Counts events only; the date headers are added by mSectionedAdapter around this
            // adapter.
            return mEvents.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventListRowViewHolder {
            // Inflated without attaching to the parent; the RecyclerView attaches the row itself.
            val itemView =
                LayoutInflater.from(activity).inflate(R.layout.event_list_row, parent, false)
            return EventListRowViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: EventListRowViewHolder, position: Int) {
            val theEvent = mEvents[position]
            val eventDateTime = theEvent.time()
            // A null device only matters for events whose source is neither USER nor SYSTEM, which
            // then fall back to the generic device icon.
            val theDevice = DevicesCenter.getInstace().getDeviceByZoneAndArea(
                theEvent.mZone,
                theEvent.mArea
            )
            // Second text line: with a non-empty area translation and a flavor that shows area
            // types, area and user are joined, so area_trans "A1" and user_trans "U1" give "A1 /
            // U1". Otherwise it is user_trans alone.
            var showDeviceNameString: String
            if (theEvent.mAreaTrans != "") {
                if (FlavorFactory.getFlavorInstance().isShowAreaType) {
                    showDeviceNameString = theEvent.mAreaTrans + " / " + theEvent.mUserTrans
                } else {
                    showDeviceNameString = theEvent.mUserTrans
                }
            } else
                showDeviceNameString = theEvent.mUserTrans

            holder.mEventDateTextView.text = eventDateTime
            holder.mEventTitleTextView.text = theEvent.mCidTrans
            holder.mDeviceNameTextView.text = showDeviceNameString

            // Icon choice. USER events map fixed event_type codes to the disarm, arm, home, keypad
            // and r_c_15 icons, with event_user as the fallback. SYSTEM events share one icon, and
            // all other sources use the device-type icon from UIHelper.
            if (theEvent.mCIDSource == "USER") {
                if (theEvent.mEventType == "1401"
                    || theEvent.mEventType == "1403"
                    || theEvent.mEventType == "1408"
                ) {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_disarm)
                } else if (theEvent.mEventType == "3401"
                    || theEvent.mEventType == "3403"
                    || theEvent.mEventType == "3408"
                ) {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_arm)
                } else if (theEvent.mEventType == "3456"
                    || theEvent.mEventType == "3710"
                    || theEvent.mEventType == "3711"
                    || theEvent.mEventType == "3712"
                    || theEvent.mEventType == "3713"
                    || theEvent.mEventType == "3714"
                    || theEvent.mEventType == "3715"
                    || theEvent.mEventType == "3720"
                    || theEvent.mEventType == "3721"
                    || theEvent.mEventType == "3722"
                    || theEvent.mEventType == "3723"
                    || theEvent.mEventType == "3724"
                    || theEvent.mEventType == "3725"
                    || theEvent.mEventType == "3441"
                ) {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_home)
                } else if (theEvent.mEventType == "1121") {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_remote_keypad)
                } else if (theEvent.mEventType == "1407"
                    || theEvent.mEventType == "3407"
                ) {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_remote_keypad)
                } else if (theEvent.mEventType == "1400"
                    || theEvent.mEventType == "3400"
                ) {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_r_c_15)
                } else {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_user)
                }
            } else if (theEvent.mCIDSource == "SYSTEM") {
                holder.mEventIconImageView.setImageResource(R.drawable.event_system)
            } else {
                // Device-type icon first, then replaced by the generic device icon when no device
                // matches the event's zone and area.
                holder.mEventIconImageView.setImageResource(
                    UIHelper.mapTypeToEventIconResourceID(
                        theEvent.mDeviceType
                    )
                )
                if (theDevice == null) {
                    holder.mEventIconImageView.setImageResource(R.drawable.event_device)
                }
            }

            // Red versus yellow styling follows the event's mIsAlarm flag through isEmergency.
            var isEmergency = this@EventsFragment.isEmergency(theEvent)
            // With XML version 6 every row is styled as non-emergency and the event's mDeviceType
            // is overwritten with device_type.vdp. The write changes the Event held in mEvents, so
            // doDeleteEventEvent later treats it as a vdp event and adds its base id.
            if (GlobalInfo.sXML_Version == 6) {
                isEmergency = false
                theEvent.mDeviceType = "device_type.vdp"
                holder.mEventIconImageView.setImageResource(
                    UIHelper.mapTypeToEventIconResourceID(
                        theEvent.mDeviceType
                    )
                )
            }

            // Both branches set the background and all three text colors, so a recycled row never
            // keeps the previous event's styling.
            if (isEmergency) {
                holder.mEventIconBackground.setImageResource(R.drawable.event_bg_r)
                holder.mEventDateTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.faultColor
                    )
                )
                holder.mEventTitleTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.faultColor
                    )
                )
                holder.mDeviceNameTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.faultColor
                    )
                )
            } else {
                holder.mEventIconBackground.setImageResource(R.drawable.event_bg_y)
                holder.mEventDateTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.generalTextColor
                    )
                )
                holder.mEventTitleTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.generalTextColor
                    )
                )
                holder.mDeviceNameTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.generalTextColor
                    )
                )
            }
            // A new click listener per bind captures the current event, so a recycled row opens
            // the event it now shows.
            holder.mClickableView.setOnClickListener(EventClickListener(this, holder, theEvent))

            // The long press that starts deletion is attached only when the flavor enables
            // deleting events.
            if (FlavorFactory.getFlavorInstance().isEnableDeleteEvents) {
                holder.mClickableView.setOnLongClickListener(
                    EventLongClickListener(
                        this,
                        theEvent
                    )
                )
            }
            // Only the exact string "true" counts as read; any other value shows bold text and the
            // unread dot. The parser turns a missing read field into "true".
            if (theEvent.mRead == "true") {
                holder.mEventDateTextView.setTypeface(null, Typeface.NORMAL)
                holder.mEventTitleTextView.setTypeface(null, Typeface.NORMAL)
                holder.mDeviceNameTextView.setTypeface(null, Typeface.NORMAL)
                holder.mUreadDot.setVisibility(View.INVISIBLE)
            } else {
                holder.mEventDateTextView.setTypeface(null, Typeface.BOLD)
                holder.mEventTitleTextView.setTypeface(null, Typeface.BOLD)
                holder.mDeviceNameTextView.setTypeface(null, Typeface.BOLD)
                holder.mUreadDot.setVisibility(View.VISIBLE)
            }
        }


        /**
         * First step of deletion: a one-item list dialog whose item opens the confirmation through
         * DeleteEventDialogListener. The dialog can be dismissed by back or an outside touch, and
         * is added to mDialogs before it is shown.
         */
        internal fun showDeleteDialog(theEvent: Event) {

            val builder = AlertDialog.Builder(context)
            var items: Array<CharSequence>

            items = arrayOf(UIHelper.getResString(R.string.v2_delete))

            builder.setItems(items, DeleteEventDialogListener(this, theEvent))

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            this@EventsFragment.mDialogs.add(dialog)
            dialog.show()
        }


        /**
         * Second step: a message with only an OK button. OK calls doDeleteEventEvent; dismissing
         * by back or an outside touch sends nothing.
         */
        internal fun showConfirmDeleteDialog(theEvent: Event) {
            val builder = AlertDialog.Builder(context)
            val message = R.string.v2_mg_confirm_delete
            val ok = R.string.v2_ok
            builder.setMessage(message)
            builder.setPositiveButton(ok, ConfirmDeleteDialogListener(this, theEvent))

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            this@EventsFragment.mDialogs.add(dialog)
            dialog.show()

        }

        /**
         * Sends one DELETE whose query string carries the ids: the event id, the base id for vdp
         * events, and the capture id when present. For id "7" and capture id "9" the URL ends in
         * ?eventId[]=7&captureId[]=9. An event with an empty id sends nothing and shows no dialog.
         */
        internal fun doDeleteEventEvent(event: Event) {
            val eventId = event.mID
            if (eventId.length > 0) {
                var urlBuilder = StringBuilder(UIHelper.getResString(R.string.base_url) + HomePortalCommands.EVENT_EVENT)

                urlBuilder.append("?eventId[]=$eventId")
                // vdp events also delete their base event, so a non-empty base id is added as a
                // second eventId[] entry.
                if (event.mDeviceType == "device_type.vdp") {
                    val baseEventId = event.mBaseID
                    if (baseEventId.length > 0) {
                        urlBuilder.append("&eventId[]=$baseEventId")
                    }
                }
                val captureId = event.mCaptureID
                if (captureId.length > 0) {
                    urlBuilder.append("&captureId[]=$captureId")
                }

                val url = urlBuilder.toString()
                // Success reloads the selected tab through updateEvent; failure only logs the
                // error, so the list stays as it was.
                val stringRequest = object : StringRequest(
                    Request.Method.DELETE,
                    url,
                    Response.Listener<String> { updateEvent() },
                    Response.ErrorListener { error -> Helper.logExecptionStackTrace(error) }
                ) {

                    // The session token goes in a header named token, not in the query.
                    override fun getHeaders(): MutableMap<String, String> {
                        return hashMapOf("token" to GlobalInfo.sToken)
                    }

                    // No form parameters and no body: everything the request carries is in the URL
                    // and the token header.
                    override fun getParams(): Map<String, String>? {
                        return null
                    }

                    override fun getParamsEncoding(): String {
                        return "utf-8"
                    }

                    override fun getBody(): ByteArray? {
                        return null
                    }
                }

                // The command-sent dialog is shown before the request is queued, so it appears
                // whatever the outcome.
                showCommandSentDialog()

                // A new Volley RequestQueue is built for each delete.
                val queue = Volley.newRequestQueue(context)
                queue.add(stringRequest)
            }
        }

    }


    /**
     * Routes a tapped row to a screen. SYSTEM events and device types the flavor does not support
     * open nothing; events with geo data open EventDetailMapActivity; otherwise the fragment
     * chosen below, if any, is pushed onto the back stack.
     */
    private inner class EventClickListener(
        val parentAdapter: EventListAdapter,
        val vH: EventListRowViewHolder,
        val theEvent: Event
    ) :
        View.OnClickListener {
        override fun onClick(v: View) {
            if (theEvent.mCIDSource == "SYSTEM" || !FlavorFactory.getFlavorInstance()
                    .isSupportedDeviceTypes(
                        theEvent.mDeviceType
                    )
            ) {
                return
            }
            // events that carry a location open on a map
            if (theEvent.hasGeoData()) {
                // Geo events go to the map screen before any device or type check, even when a
                // group device matches.
                startActivity(EventDetailMapActivity.newIntent(requireContext(), theEvent))
                return
            }

            // Group devices open their scene screen ahead of any choice by event type or source.
            val theDevice = DevicesCenter.getInstace().getDeviceByZoneAndArea(
                theEvent.mZone,
                theEvent.mArea
            )
            var theFragment: Fragment? = null

            if (theDevice != null && theDevice.isGroup) {
                val deviceSceneFragment = DeviceSceneFragment()
                theFragment = deviceSceneFragment
            } else if (theEvent.mCIDSource == "ACCESSCODESYNT") {
                // Access code events open no screen
            } else if (theEvent.isMediaEvent()
                || theEvent.mEventType == "3800" || theEvent.mEventType == "3801"
                || theEvent.mEventType == "3457" ||
                ((theEvent.mEventType == "1158" || theEvent.mEventType == "3158" || theEvent.mEventType == "3570") && FlavorFactory.getFlavorInstance().shouldShowAlarmEventSegment()))
            {
                // Media-like events: when the alarm segment is shown they open
                // EventDetailFragment, otherwise MediaEventFragment with a MediaEventOption built
                // from the event.
                if (FlavorFactory.getFlavorInstance().shouldShowAlarmEventSegment()) {
                    val eventDetailFragment = EventDetailFragment.newInstance().apply { setEvent(theEvent) }
                    theFragment = eventDetailFragment
                } else {
                    // Each initWithDate call keys the option by area and zone joined with an
                    // underscore, so area "1" and zone "3" give "1_3".
                    var mediaOption = MediaEventOption()

                    if (theEvent.isMediaEvent()) {
                        // A request_type that does not parse as an integer falls back to
                        // EN_APP_REQ_UNKNOWN instead of throwing.
                        mediaOption.initWithDate(theEvent.mMediaRequestType.toIntOrNull() ?: MediaEventOption.EN_APP_REQ_UNKNOWN
                            , theEvent.time()
                            , theEvent.mArea + "_" + theEvent.mZone)
                    } else {
                        if (theEvent.mEventType == "1158" || theEvent.mEventType == "3158") {
                            mediaOption.initWithDate(Event.MEDIA_REQUEST_TYPE_ALARM_TIMELAPSE
                                , theEvent.time()
                                , theEvent.mArea + "_" + theEvent.mZone)
                        } else if (theEvent.mEventType == "3800") {
                            mediaOption.initFromIpCamEvent(theEvent)
                        } else if (theEvent.mEventType == "3801") {
                            mediaOption.initFromIpCamEvent(theEvent)
                        } else if (theEvent.mEventType == "3570") {
                            mediaOption.initWithDate(Event.MEDIA_REQUEST_TYPE_SENSOR_GET_TEMP
                                , theEvent.time()
                                , theEvent.mArea + "_" + theEvent.mZone)
                        } else if (theEvent.mEventType == Event.MEDIA_REQUEST_TYPE_CAMERA_VIDEO_CLIP.toString() || theEvent.mEventType == Event.MEDIA_REQUEST_TYPE_CAMERA_TIME_LAPSE.toString()) {
                            // Video-clip and time-lapse events start from the event's date and
                            // time, then take their file lists according to the XML version; any
                            // version other than 15 or 17 leaves imgList and videoList unset.
                            mediaOption.initFromDate(getDateFromString(theEvent.date(), theEvent.time()),
                                theEvent.time(),
                                theEvent.mMediaDeviceType)
                            var imgTreeValue: Boolean = false

                            if (GlobalInfo.sXML_Version == 15) {

                                // Version 15 chooses the image list from the matching device's
                                // imageTree value: true selects jpgEventList, false selects
                                // jpegList, and a missing device or value counts as false.
                                imgTreeValue = theDevice?.imageTree?.toBoolean() ?: false
                                if (imgTreeValue) {
                                    mediaOption.imgList = theEvent.jpgEventList()
                                } else {
                                    mediaOption.imgList = theEvent.jpegList()
                                }
                                mediaOption.videoList = theEvent.videoList()
                            } else if (GlobalInfo.sXML_Version == 17) {

                                mediaOption.imgList = theEvent.jpegList()
                                mediaOption.videoList = theEvent.videoList()
                            }

                        }

                    }
                    val mediaEventFragment = MediaEventFragment.newInstance(mediaOption)
                    theFragment = mediaEventFragment
                }
            } else {
                // Remaining events open EventDetailFragment only for a fixed set of event_type
                // codes; any other code leaves theFragment null and the tap does nothing.
                if (theEvent.mEventType == "1602" || theEvent.mEventType == "1601"
                    || theEvent.mEventType == "3602" || theEvent.mEventType == "3601"
                    || theEvent.mEventType == "1404" || theEvent.mEventType == "3404"
                    || theEvent.mEventType == "1409" || theEvent.mEventType == "3409"
                    || theEvent.mEventType == "1350" || theEvent.mEventType == "3350"
                ) {
                    val eventDetailFragment = EventDetailFragment.newInstance().apply { setEvent(theEvent) }
                    theFragment = eventDetailFragment
                }
            }
            if (theFragment != null) {

                // The detail screen is added on top with tag EVENT_DETAIL, keeping this fragment's
                // view alive underneath. Every other screen replaces it, so coming back from those
                // recreates the view and onCreateView selects the All tab again.
                if (theFragment is EventDetailFragment) {
                    requireActivity().supportFragmentManager.beginTransaction().add(
                        R.id.content_frame,
                         theFragment, "EVENT_DETAIL"
                    )
                        .addToBackStack("EventsFragment")
                        .commit()
                } else
                    requireActivity().supportFragmentManager.beginTransaction()
                        .replace(R.id.content_frame, theFragment)
                        .addToBackStack("EventsFragment")
                        .commit()

            }
        }
    }

    /**
     * Long-press handler that starts the delete dialogs for its event.
     */
    private class EventLongClickListener(
        private val parentAdapter: EventListAdapter,
        private val theEvent: Event
    ) :
        View.OnLongClickListener {

        private val temp: Event = theEvent

        override fun onLongClick(p0: View?): Boolean {
            this.parentAdapter.showDeleteDialog(temp)
            // Returning true consumes the long press, so no click is delivered after it.
            return true
        }
    }


    /////////////the parent view//////////////////////////////////////////////////////////////////////////////
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The BRPD layout, which adds device name, area type, connection and battery views, is
        // used only for AppType._GX with XML version 10.
        val conntentID: Int = if (AppType.current === AppType._GX && GlobalInfo.sXML_Version == 10)
            R.layout.fragment_events_brpd
        else
            R.layout.fragment_events
        val view = inflater.inflate(conntentID, container, false)

        mRecyclerView = view.findViewById(R.id.events_recycler_view) as RecyclerView
        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        mRecyclerView.setHasFixedSize(true)
        val lm = LinearLayoutManager(context)
        // The layout manager must be set before performClick below, because each tab handler casts
        // it to LinearLayoutManager.
        mRecyclerView.layoutManager = lm
        mEmptyListView = view.findViewById(R.id.list_empty)

        mAllTextview = view.findViewById(R.id.all_text_view) as TextView
        mMediaTextview = view.findViewById(R.id.media_text_view) as TextView
        mAlarmTextview = view.findViewById(R.id.alarm_text_view) as TextView
        mDateTextview = view.findViewById(R.id.date_text_view) as TextView


        if (AppType.current === AppType._GX && GlobalInfo.sXML_Version == 10) {
            mDeviceName = view.findViewById(R.id.device_name) as TextView
            mAreaTypeText =
                view.findViewById(R.id.area_type_text_view) as TextView
            mConnectIcon = view.findViewById(R.id.br_connect_icon) as ImageView
            mLowBateryIcon = view.findViewById(R.id.status_low_battery_image_view) as ImageView
        }


        // Alarm and media tabs are hidden when the flavor shows no alarm segment or the XML
        // version is 6; the BRPD layout hides only the media tab.
        if (!FlavorFactory.getFlavorInstance().shouldShowAlarmEventSegment() || GlobalInfo.sXML_Version == 6) {
            mAlarmTextview.visibility = View.GONE
            mMediaTextview.visibility = View.GONE
        } else if (AppType.current === AppType._GX && GlobalInfo.sXML_Version == 10)
            mMediaTextview.visibility = View.GONE

        // Each tab handler selects itself, clears the other three, reloads from the first pages
        // with a progress indicator, installs a fresh pagination listener and scrolls to the top.
        mAllTextview.setOnClickListener {
            mAllTextview.setSelected(true)
            mMediaTextview.setSelected(false)
            mAlarmTextview.setSelected(false)
            mDateTextview.setSelected(false)
            mCurrentSelected = mAllTextview
            doGetAllEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            addEndlessRecyclerViewScrollListener()
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }

        mMediaTextview.setOnClickListener {
            mAllTextview.setSelected(false)
            mMediaTextview.setSelected(true)
            mAlarmTextview.setSelected(false)
            mDateTextview.setSelected(false)

            mCurrentSelected = mMediaTextview
            doGetMediaEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            addEndlessRecyclerViewScrollListener()
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }

        mAlarmTextview.setOnClickListener {
            mAllTextview.setSelected(false)
            mMediaTextview.setSelected(false)
            mAlarmTextview.setSelected(true)
            mDateTextview.setSelected(false)

            mCurrentSelected = mAlarmTextview
            doGetAlarmEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            addEndlessRecyclerViewScrollListener()
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }


        // Pick a date, then load the events of that day
        mDateTextview.setOnClickListener {
            // The picker opens on the current day. Only a confirmed date changes the tab, so
            // cancelling keeps the current one.
            val calendar = Calendar.getInstance()
            val datePickerDialog = DatePickerDialog(
                requireContext(),
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    mDateChosen = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    // DatePicker months start at 0, hence month + 1; the format zero-pads, so
                    // month 0 and day 5 become "01" and "05". mDateChosen is written before
                    // doGetDateEvents reads it.
                    mAllTextview.setSelected(false)
                    mMediaTextview.setSelected(false)
                    mAlarmTextview.setSelected(false)
                    mDateTextview.setSelected(true)
                    doGetDateEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
                    addEndlessRecyclerViewScrollListener()
                    (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.show()
        }
        // Selects the All tab and starts the first load as soon as the view is built.
        mAllTextview.performClick()

        // The sectioned adapter, not mAdapter, is what the RecyclerView shows; it inserts
        // event_list_section headers from createSections.
        mSectionedAdapter = SimpleSectionedRecyclerViewAdapter(
            context,
            R.layout.event_list_section,
            R.id.section_text,
            mAdapter
        )
        mRecyclerView.setAdapter(mSectionedAdapter)

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh) as SwipeRefreshLayout
        // The swipe spinner is stopped at once, and progress during the reload comes from the
        // request's own showProgress flag. With no tab selected nothing is reloaded.
        mSwipeRefreshLayout.setOnRefreshListener {
            mSwipeRefreshLayout.isRefreshing = false
            if (mAllTextview.isSelected()) {
                doGetAllEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            } else if (mMediaTextview.isSelected) {
                doGetMediaEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            } else if (mAlarmTextview.isSelected()) {
                doGetAlarmEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            } else if (mDateTextview.isSelected()) {
                doGetDateEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
            }
        }


        // Holds the fragment only weakly, so a websocket listener still registered elsewhere does
        // not keep the fragment alive.
        mEventStatusListener = EventStatusListener(this)

        return view
    }

    /**
     * Websocket callback for REPORT data: reloads the selected tab only while the fragment is
     * still referenced and added to its activity.
     */
    private class EventStatusListener(frag: EventsFragment) : OnDataChangeListener {
        private var mFragmentWeakReference: WeakReference<EventsFragment>? = null

        init {
            mFragmentWeakReference = WeakReference(frag)
        }

        override fun onDataChanged() {
            val frag = mFragmentWeakReference!!.get()
            if (frag != null && frag.isAdded()) {
                frag.updateEvent()
            }
        }
    }

    /**
     * Actions matched by mGattUpdateReceiver; a fresh filter is built on each registration in
     * onResume.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_LOW_BATTERY")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_NORMAL_BATTERY")
        return intentFilter
    }

    /**
     * Mirrors BLE broadcasts on the BRPD status icons: connect and disconnect swap the connection
     * icon, low and normal battery show or hide the battery icon, and service-discovery or data
     * broadcasts change nothing. It is registered only for the BRPD layout, where those views
     * exist.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
                mConnectIcon!!.setImageResource(R.drawable.icon_ble_connected)
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                mConnectIcon!!.setImageResource(R.drawable.icon_ble_disconnect)
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            } else if ("com.example.bluetooth.le.ACTION_LOW_BATTERY" == action) {
                mLowBateryIcon!!.setVisibility(View.VISIBLE)
            } else if ("com.example.bluetooth.le.ACTION_NORMAL_BATTERY" == action) {
                mLowBateryIcon!!.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Registers for websocket REPORT pushes under this class's name, reloads the selected tab and,
     * for the BRPD layout, restores the battery and connection icons from the stored binding
     * before binding the BLE service.
     */
    override fun onResume() {
        super.onResume()
        WebsocketReceiver.getInstance().setOnDataChangeListener("REPORT", javaClass.toString(), mEventStatusListener)

        updateEvent()

        if (AppType.current === AppType._GX && GlobalInfo.sXML_Version == 10) {
            val curLoginID = GlobalInfo.sUserID
            // Looks up the binding stored for the current panel MAC and user; with no binding the
            // battery icon is hidden, the icon shows disconnected and no service is bound.
            val dbHelper = BRPDDatabaseHandler(context)
            val bindDataTemp: BRPDBindData? = dbHelper.getBindByUserID(
                GlobalInfo.sMacID,
                curLoginID
            )
            if (bindDataTemp != null) {
                // A lowB of 0 hides the battery warning; any other value shows it.
                if (bindDataTemp.lowB == 0) {
                    mLowBateryIcon!!.visibility = View.GONE
                } else {
                    mLowBateryIcon!!.visibility = View.VISIBLE
                }

                val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val mBluetoothAdapter = bluetoothManager.adapter
                val bondedDevices = mBluetoothAdapter.bondedDevices
                // No bonded devices at all means disconnected. Otherwise only a bonded device
                // named with the BRPD- prefix whose address equals the binding's MAC changes the
                // icon, and if none matches the icon is left as it was.
                if (bondedDevices.size == 0) {
                    mConnectIcon!!.setImageResource(R.drawable.icon_ble_disconnect)
                }
                for (device in bondedDevices) {
                    val addr = device.address
                    val name = device.name
                    if (name != null && name.isNotEmpty()) {
                        if (name.startsWith("BRPD-")) {
                            if (addr == bindDataTemp.mac) {
                                // Connection state comes from the Boolean stored under the device
                                // address, false when absent, not from a live check of the link.
                                val sharedPreferences = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                                var deviceIsConnected = false
                                if (sharedPreferences != null) {
                                    deviceIsConnected = sharedPreferences.getBoolean(addr, false)
                                }
                                if (!deviceIsConnected) {
                                    mConnectIcon!!.setImageResource(R.drawable
                                        .icon_ble_disconnect)
                                } else {
                                    mConnectIcon!!.setImageResource(R.drawable.icon_ble_connected)
                                }
                            }
                        }
                    }
                }

                // The address must be set before bindService, because onServiceConnected connects
                // to it.
                mBlueDeviceAddress = bindDataTemp.mac
                val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
                // Unregistered in onPause, which does so only while mBlueDeviceAddress is
                // non-empty.
                requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
            } else {
                mLowBateryIcon!!.visibility = View.GONE
                mConnectIcon!!.setImageResource(R.drawable.icon_ble_disconnect)
            }
        }
    }


    /**
     * Undoes onResume: removes the websocket listener under the same key and, when a device
     * address was set, unregisters the receiver and unbinds the service. Clearing the address
     * afterwards keeps a second onPause from unbinding again.
     */
    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("REPORT", javaClass.toString())
        if (mBlueDeviceAddress.length > 0) {
            requireActivity().unregisterReceiver(mGattUpdateReceiver)
            requireActivity().unbindService(mServiceConnection)
            mBluetoothLeService = null
        }
        mBlueDeviceAddress = ""
    }

    /**
     * Repeats the selected tab's query from the first pages; called after a delete, on websocket
     * pushes and in onResume. With no tab selected nothing is sent.
     */
    internal fun updateEvent() {
        if (mAllTextview.isSelected()) {
            doGetAllEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        } else if (mMediaTextview.isSelected()) {
            doGetMediaEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        } else if (mAlarmTextview.isSelected()) {
            doGetAlarmEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        } else if (mDateTextview.isSelected()) {
            doGetDateEvents(NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH, true)
        }
    }


    /**
     * The single pagination listener on mRecyclerView; it is replaced, not added to, whenever a
     * tab is chosen.
     */
    private var mEndlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null

    private fun addEndlessRecyclerViewScrollListener() {
        // Removing the old listener first keeps two listeners from requesting pages at once.
        if (mEndlessRecyclerViewScrollListener != null) {
            val oldListener = mEndlessRecyclerViewScrollListener
            if (oldListener != null) {
                mRecyclerView.removeOnScrollListener(oldListener)
            }
            mEndlessRecyclerViewScrollListener = null
        }
        val linearLayoutManager = mRecyclerView?.layoutManager as LinearLayoutManager
        mEndlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(
            linearLayoutManager
        ) {
            // Page index k becomes page_num (k + 1) * 5, so k = 1 asks for 10 and k = 3 for 20;
            // indexes of 50 and above send nothing. The tab is read again here, so the query
            // matches whichever tab is selected when scrolling.
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                LogUtils.d(
                    "climax.4secure", "[EventsFragment] onLoadMore page = "
                            + page + ", totalItemsCount = " + totalItemsCount
                )
                if (page + 1 <= MAXIMUM_DISPLAYED_PAGE) {
                    if (mAllTextview.isSelected()) {
                        doGetAllEvents(
                            (page + 1) * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH,
                            true
                        )
                    } else if (mMediaTextview.isSelected()) {
                        doGetMediaEvents(
                            (page + 1) * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH,
                            true
                        )
                    } else if (mAlarmTextview.isSelected()) {
                        doGetAlarmEvents(
                            (page + 1) * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH,
                            true
                        )
                    } else if (mDateTextview.isSelected()) {
                        doGetDateEvents(
                            (page + 1) * NUMBER_OF_PAGES_OF_RECORDS_TO_FETCH,
                            true
                        )
                    }
                }
            }
        }

        if (mEndlessRecyclerViewScrollListener != null) {
            mRecyclerView?.addOnScrollListener(mEndlessRecyclerViewScrollListener as EndlessRecyclerViewScrollListener)
        }
    }

    /**
     * All events: page_num pages with is_merge "1", sent as EVENT_ALL with the session token. A
     * JSONException while building the parameters is only logged, and the command is sent with
     * whatever was put.
     */
    private fun doGetAllEvents(numberOfPages: Int, showProgress: Boolean) {
        val cmdParams = JSONObject()
        try {
            cmdParams.put("page_num", numberOfPages)
            cmdParams.put("is_merge", "1")
        } catch (oe: JSONException) {
            Helper.logExecptionStackTrace(oe)
        }
        LogUtils.d(
            "climax.4secure",
            "[EventsFragment] doGetAllEvents with $numberOfPages pages"
        )
        sendRESTCommand(
            HomePortalCommands.EVENT_ALL,
            GlobalInfo.sToken,
            cmdParams,
            GetAllEventsResponseListener(this, showProgress),
            GetAllEventsErrorListener(this, showProgress, HomePortalCommands.EVENT_ALL),
            showProgress, null
        )
    }

    /**
     * Media events: only page_num, sent as EVENT_CAPTURE; the response goes through the same
     * parser as every other tab.
     */
    private fun doGetMediaEvents(numberOfPages: Int, showProgress: Boolean) {

        val cmdParams = JSONObject()
        try {
            cmdParams.put("page_num", numberOfPages)
        } catch (oe: JSONException) {
            Helper.logExecptionStackTrace(oe)
        }

        LogUtils.v(
            "climax.4secure",
            "[EventsFragment] doGetMediaEvents with $numberOfPages pages"
        )
        sendRESTCommand(
            HomePortalCommands.EVENT_CAPTURE,
            GlobalInfo.sToken,
            cmdParams,
            GetMediaEventsResponseListener(this, showProgress),
            GetMediaEventsErrorListener(this, showProgress, HomePortalCommands.EVENT_CAPTURE),
            showProgress, null
        )
    }


    /**
     * Alarm events: EVENT_REPORT with filter "alarm" and page_num.
     */
    private fun doGetAlarmEvents(numberOfPages: Int, showProgress: Boolean) {
        val cmdParams = JSONObject()
        try {
            cmdParams.put("filter", "alarm")
            cmdParams.put("page_num", numberOfPages)
        } catch (oe: JSONException) {
            Helper.logExecptionStackTrace(oe)
        }


        LogUtils.v(
            "climax.4secure",
            "[EventsFragment] doGetAlarmEvents with $numberOfPages pages"
        )

        sendRESTCommand(
            HomePortalCommands.EVENT_REPORT,
            GlobalInfo.sToken,
            cmdParams,
            GetAlarmEventsResponseListener(this, showProgress),
            GetAlarmEventsErrorListener(this, showProgress, HomePortalCommands.EVENT_REPORT),
            showProgress, null
        )
    }

    /**
     * One day's events: EVENT_ALL with is_merge like doGetAllEvents, plus event_date from
     * mDateChosen, so the picker must have set that field first.
     */
    internal fun doGetDateEvents(numberOfPages: Int, showProgress: Boolean) {
        val cmdParams = JSONObject()
        try {
            cmdParams.put("event_date", mDateChosen)
            cmdParams.put("page_num", numberOfPages)
            cmdParams.put("is_merge", "1")
        } catch (oe: JSONException) {
            Helper.logExecptionStackTrace(oe)
        }

        LogUtils.d(
            "climax.4secure",
            "[EventsFragment] doGetDateEvents with " + numberOfPages
                    + " pages, date = " + mDateChosen
        )

        sendRESTCommand(
            HomePortalCommands.EVENT_ALL,
            GlobalInfo.sToken,
            cmdParams,
            GetDateEventsResponseListener(this, showProgress),
            GetDateEventsErrorListener(this, showProgress, HomePortalCommands.EVENT_ALL),
            showProgress, null
        )
    }

    /**
     * Turns a response's data array into Event objects, replaces mEvents with them and refreshes
     * the list. A response without a data array is logged and changes nothing. Each element is
     * parsed on its own: one missing event_type, time, event_time, area, zone, name or cid_source
     * throws, is logged and skipped, while the rest are kept.
     */
    private fun parseGetAllEventResponse(jsonResponse: JSONObject) {
        var jsonEventsArray: JSONArray? = null
        try {
            jsonEventsArray = jsonResponse.getJSONArray("data")
        } catch (oe: JSONException) {
            Helper.logExecptionStackTrace(oe)
        }

        if (jsonEventsArray != null) {
            // Cleared only after the array is known to exist, so a response without data keeps the
            // old list.
            if (mEvents.size > 0) mEvents.clear()

            for (i in 0 until jsonEventsArray.length()) {
                try {
                    val jsonEvent = jsonEventsArray.getJSONObject(i)
                    var imageList: Array<String>? = null
                    // jpg_list and video_list become arrays only when present and non-empty;
                    // otherwise they stay null.
                    if (jsonEvent.has("jpg_list")) {
                        val imageArray = jsonEvent.getJSONArray("jpg_list")
                        if (imageArray != null && imageArray.length() > 0) {
                            imageList = Array(imageArray.length()) { index ->  imageArray.getString(index) }
                        }
                    }

                    var videoList: Array<String>? = null
                    if (jsonEvent.has("video_list")) {
                        val videoArray = jsonEvent.getJSONArray("video_list")
                        if (videoArray != null && videoArray.length() > 0) {
                            videoList = Array(videoArray.length()) { index ->  videoArray.getString(index) }
                        }
                    }

                    var mediaType = ""
                    if (jsonEvent.has("media_type"))
                        mediaType = jsonEvent.getString("media_type")

                    // Defaults for absent fields: device type device_type.ipcam, request type "0"
                    // and read "true".
                    var deviceType = "device_type.ipcam"
                    if (jsonEvent.has("type"))
                        deviceType = jsonEvent.getString("type")

                    var mediaRequestType = "0"
                    if (jsonEvent.has("request_type"))
                        mediaRequestType = jsonEvent.getString("request_type")

                    var read = true.toString()

                    if (jsonEvent.has("read"))
                        read = jsonEvent.getString("read")

                    var key_ID = ""

                    // An absent or empty id is logged and left empty; doDeleteEventEvent then
                    // sends nothing for this event.
                    if (jsonEvent.has("id")
                        && jsonEvent.getString("id") != ""
                    ) {
                        key_ID = jsonEvent.getString("id")
                    } else {
                        LogUtils.e(
                            "climax.4secure",
                            "[EventsFragment][parseGetAllEventResponse] no event id found!"
                        )
                    }

                    var captureID = ""
                    var isCaptureID = false
                    // isCaptureID records whether a non-empty capture_id came with the event.
                    if (jsonEvent.has("capture_id")
                        && jsonEvent.getString("capture_id") != ""
                    ) {
                        captureID = jsonEvent.getString("capture_id")
                        isCaptureID = true
                    }

                    var baseID = ""
                    if (jsonEvent.has("base_id")
                        && jsonEvent.getString("base_id") != ""
                    ) {
                        baseID = jsonEvent.getString("base_id")
                    }


                    var isAlram = false
                    if (jsonEvent.has("is_alarm")) {
                        isAlram = jsonEvent.getBoolean("is_alarm")
                    }
                    if (key_ID == "4800457") {
                        LogUtils.e(
                            "climax.4secure",
                            "[EventsFragment][parseGetAllEventResponse] no event id found!"
                        )
                    }

                    var cid_code = ""
                    if (jsonEvent.has("cid_code")) {
                        cid_code = jsonEvent.getString("cid_code")

                    }

                    var user = ""
                    if (jsonEvent.has("user")) {
                        user = jsonEvent.getString("user")
                    }

                    // Arguments are positional, so their order must match the Event constructor;
                    // the last five strings use optString, so absent translations and coordinates
                    // become empty strings.
                    val theEvent = Event(
                        jsonEvent.getString("event_type"),
                        jsonEvent.getString("time"),
                        jsonEvent.getString("event_time"),
                        mediaType,
                        deviceType,
                        imageList,
                        videoList,
                        jsonEvent.getString("area"),
                        jsonEvent.getString("zone"),
                        jsonEvent.getString("name"),
                        jsonEvent.getString("cid_source"),
                        mediaRequestType,
                        read,
                        key_ID,
                        captureID,
                        isCaptureID,
                        baseID,
                        cid_code,
                        user,
                        jsonEvent.optString("user_trans", ""),
                        jsonEvent.optString("cid_trans", ""),
                        jsonEvent.optString("area_trans", ""),
                        jsonEvent.optString("latitude", ""),
                        jsonEvent.optString("longitude", ""),
                        isAlram
                    )

                    mEvents.add(theEvent)

                } catch (oe: JSONException) {
                    Helper.logExecptionStackTrace(oe)
                }

            }

            // Runs even for an empty array, which leaves an empty list with the empty view hidden.
            refreshRecyclerView()
        }

    }

    /**
     * Handles a response that failed the command check: only code "998" clears mEvents and shows
     * the empty view; any other code, or none, leaves the list unchanged.
     */
    internal fun handleDataNotFound(jsonResponse: JSONObject) {
        try {
            if (jsonResponse.has("code")) {
                if (jsonResponse.getString("code") == "998") {
                    mEvents.clear()
                    mAdapter.notifyDataSetChanged()
                    mEmptyListView.visibility = View.VISIBLE
                }
            }
        } catch (oe: JSONException) {
            Helper.logExecptionStackTrace(oe)
        }

    }

    /**
     * Sections are rebuilt before the adapter is notified, so the headers line up with the new
     * contents of mEvents.
     */
    private fun refreshRecyclerView() {
        LogUtils.d(
            "climax.4secure",
            "[EventsFragment] parseGetAllEventResponse with " + mEvents.size + " events"
        )
        createSections(mEvents)
        mAdapter.notifyDataSetChanged()
        mEmptyListView.visibility = View.GONE
    }

    // One section header for each run of events sharing the same date
    private fun createSections(events: ArrayList<Event>) {
        val sections = ArrayList<SimpleSectionedRecyclerViewAdapter.Section>()
        if (events.size > 0) {
            val countingList = ArrayList<CountingHelperPair>()
            var currentDateString = ""
            // Only consecutive runs count: dates A, A, B, A give headers at indexes 0 (A), 2 (B)
            // and 3 (A), so the server's order decides the grouping. An empty list yields no
            // sections.
            for (i in 0 until events.size) {
                val dateString = events[i].date()
                if (dateString != currentDateString) {
                    countingList.add(CountingHelperPair(dateString, i))
                    currentDateString = dateString
                }
            }
            for (pair in countingList) {
                sections.add(SimpleSectionedRecyclerViewAdapter.Section(pair.mIndex, pair.mDate))
            }
        }
        // The new array replaces the previous set of sections in whole.
        mSectionedAdapter.setSections(sections.toTypedArray())
    }


    ///////alerts and dialogs //////////////////////////////////////////////////////////////////////////
    private class DeleteEventDialogListener(
        private val parentAdapter: EventListAdapter,
        private val theEvent: Event
    ) : DialogInterface.OnClickListener {
        private val temp: Event = theEvent

        /**
         * Any item of the one-item list leads to the confirmation dialog.
         */
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            parentAdapter.showConfirmDeleteDialog(temp)
        }
    }

    private class ConfirmDeleteDialogListener(
        private val parentAdapter: EventListAdapter,
        private val theEvent: Event
    ) : DialogInterface.OnClickListener {
        private val temp: Event = theEvent
        /**
         * Only the positive button carries this listener, so only OK deletes.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            parentAdapter.doDeleteEventEvent(temp)
        }
    }

    ///////////Volly //////////////////////////////////////////////////////////////////////////
    ///////all event////////////////////////////////////////////////
    private class GetAllEventsResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Shared by the all, media and alarm listeners alike: a passing command check sends the
         * response to parseGetAllEventResponse, a failing one to handleDataNotFound.
         */
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
                    responseJsonObject
                )
            )
                (referencedFragment as EventsFragment).parseGetAllEventResponse(
                    responseJsonObject
                )
            else
                (referencedFragment as EventsFragment).handleDataNotFound(
                    responseJsonObject
                )
        }
    }

    private class GetAllEventsErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        cmdName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, cmdName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
        }
    }

    ///////media event////////////////////////////////////////////////
    private class GetMediaEventsResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Same routing as the all-events listener; media responses share one parser with the other
         * tabs.
         */
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
                    responseJsonObject
                )
            )
                (referencedFragment as EventsFragment).parseGetAllEventResponse(
                    responseJsonObject
                )
            else
                (referencedFragment as EventsFragment).handleDataNotFound(
                    responseJsonObject
                )
        }
    }

    private class GetMediaEventsErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        cmdName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, cmdName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
        }
    }

    ///////alarm event////////////////////////////////////////////////
    private class GetAlarmEventsResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Same routing again; alarm events are parsed into the same mEvents list.
         */
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
                    responseJsonObject
                )
            )
                (referencedFragment as EventsFragment).parseGetAllEventResponse(
                    responseJsonObject
                )
            else
                (referencedFragment as EventsFragment).handleDataNotFound(
                    responseJsonObject
                )
        }
    }

    private class GetAlarmEventsErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        cmdName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, cmdName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
        }
    }

    ///////date event////////////////////////////////////////////////
    private class GetDateEventsResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Besides the shared routing it marks the date tab as mCurrentSelected; the error listener
         * below does the same, so the field is set whether or not the request succeeds.
         */
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(
                    responseJsonObject
                )
            )
                (referencedFragment as EventsFragment).parseGetAllEventResponse(
                    responseJsonObject
                )
            else
                (referencedFragment as EventsFragment).handleDataNotFound(
                    responseJsonObject
                )

            (referencedFragment as EventsFragment).mCurrentSelected =
                referencedFragment.mDateTextview
        }
    }

    private class GetDateEventsErrorListener(
        outerclass: CommandFragment, mShowProgressDialog: Boolean,
        cmdName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, cmdName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            (referencedFragment as EventsFragment).mCurrentSelected =
                referencedFragment.mDateTextview
        }
    }

    /// data structure  /////////////////////////////////////////////////////////////////////////

    private inner class CountingHelperPair(date: String, index: Int) {
        /**
         * Date of a run and the index in mEvents where it starts; createSections makes one Section
         * from each pair.
         */
        var mDate = ""
        var mIndex = -1

        init {
            mDate = date
            mIndex = index
        }
    }


    private fun isMediaEventEmergency(theEvent: Event): Boolean {
        if (theEvent.mEventType == "media") {
            if (theEvent.hasImage() && theEvent.getImageCount() > 1) {
                return true
            } else
                if (theEvent.hasVideo()) {
                    val requestType = theEvent.mMediaRequestType.toIntOrNull() ?: 0
                    return when (requestType) {
                        Event.MEDIA_REQUEST_TYPE_ALARM_VIDEO -> true
                        Event.MEDIA_REQUEST_TYPE_REQ_VIDEO -> false
                        else -> false
                    }
                }
        }
        return false
    }

    /**
     * Emergency styling is exactly the event's mIsAlarm flag.
     */
    private fun isEmergency(theEvent: Event): Boolean {
        return theEvent.mIsAlarm
    }

    companion object {

        /**
         * Plain factory; the fragment takes no arguments.
         */
        fun newInstance(): EventsFragment {
            return EventsFragment()
        }
    }
}
