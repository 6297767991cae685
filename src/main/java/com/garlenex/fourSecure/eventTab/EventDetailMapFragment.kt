/*
 * Shows an event that carries a location: its time, area or user text, its coordinates in
 * degrees-minutes-seconds, and a Google Map marker at that point. onCreateView restores the event
 * from arguments, fills the texts and parses latitude and longitude, then attaches or reuses a
 * child SupportMapFragment whose async onMapReady reads those coordinates. initEventDetails runs
 * before initMapFragment, so the coordinates are set when the map callback reads them. Each view
 * creation also sends an EVENT_READ command for the event.
 */
package com.garlenex.fourSecure.eventTab

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Event
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONException
import org.json.JSONObject

class EventDetailMapFragment : PollingCommandFragment(), OnMapReadyCallback {

    private lateinit var mDateTextView: TextView
    private lateinit var mNameTextView: TextView
    private lateinit var mAreaTextView: TextView
    private lateinit var mMap: GoogleMap
    private var mMapFragment: SupportMapFragment? = null
    private lateinit var mEvent: Event
    /**
     * Both stay 0.0 until initEventDetails parses the event's coordinates.
     */
    private var mLatitude: Double = 0.toDouble()
    private var mLongitude: Double = 0.toDouble()

    fun setEvent(event: Event) {
        mEvent = event
        arguments = Bundle().apply { putSerializable("event", event) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mEvent = arguments?.getSerializable("event") as? Event ?: mEvent
        (activity as AppCompatActivity).supportActionBar?.run {
            setTitle(R.string.v2_hd_event)
        }

        val view = inflater.inflate(R.layout.fragment_event_detail_map, container, false)
        mDateTextView = view.findViewById(R.id.date_text_view)
        mNameTextView = view.findViewById(R.id.name_text_view)
        mAreaTextView = view.findViewById(R.id.area_zone_text_view)

        initEventDetails()
        initMapFragment()
        doEventRead()

        return view
    }

    /**
     * Uses the child fragment manager, so the map fragment is owned by this fragment and found
     * again by its "mapFragment" tag.
     */
    private fun initMapFragment() {
        val fm = childFragmentManager
        // Check to see if we have retained the map fragment.
        var mapFragment: SupportMapFragment? = fm.findFragmentByTag("mapFragment") as SupportMapFragment?

        // If not retained (or first time running), we need to create it.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            val ft = fm.beginTransaction()
            ft.add(R.id.mapFragmentContainer, mapFragment, "mapFragment")
            ft.commit()
            // Force creation of the fragment
            fm.executePendingTransactions()
        }

        // getMapAsync delivers onMapReady later on the main thread; this fragment is the callback.
        mapFragment!!.getMapAsync(this)
    }

    /**
     * Places the marker at the parsed point, centers the camera on it, then animates to zoom 15
     * around the same point.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Add a marker at the event location and move the camera
        val sydney = LatLng(mLatitude, mLongitude)
        mMap.addMarker(MarkerOptions().position(sydney).title("Marker in Sydney"))
        mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney))
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mLatitude, mLongitude), 15f))
    }

    // Convert decimal degrees to DMS format
    private fun convert2DMSString(value: Double): String {
        // Expects a non-negative value (the caller passes abs): 25.0375 gives 3600×25.0375 % 3600
        // = 135 s of remainder, so 2 minutes and 15.0 seconds, formatted as 25° 2' 15.0".
        val degree = value.toInt()
        val minute = (3600 * value % 3600 / 60).toInt()
        val second = 3600 * value % 3600 % 60

        return String.format("%d° %d' %.1f\"", degree, minute, second)
    }

    private fun initEventDetails() {
        mDateTextView.text = mEvent.mTime
        // Same area/user rule as the non-map screen, but here it fills the name view, because the
        // area view receives the coordinates.
        var eventDetail =
            if (mEvent.mAreaTrans != "")
                if (FlavorFactory.getFlavorInstance().isShowAreaType)
                    "${mEvent.mAreaTrans} / ${mEvent.mUserTrans}"
                else
                    mEvent.mUserTrans
            else
                mEvent.mUserTrans

        mNameTextView.text = eventDetail

        // parseDouble is not wrapped here: a non-numeric string throws NumberFormatException, and
        // a null string throws NullPointerException, during onCreateView.
        mLatitude = java.lang.Double.parseDouble(mEvent.mLatitude)
        mLongitude = java.lang.Double.parseDouble(mEvent.mLongitude)

        // The comparisons are strict, so a latitude of exactly 0 is labeled "S" and a longitude of
        // 0 "W".
        val NS = if (mLatitude > 0) "N" else "S"
        val EW = if (mLongitude > 0) "E" else "W"
        // Produces text such as "N: 25° 2' 15.0\"   E: 121° 33' 54.0\"", with the hemisphere
        // letter carrying the sign removed by abs.
        eventDetail = String.format("%s: %s   %s: %s",
                NS, convert2DMSString(Math.abs(mLatitude)), EW, convert2DMSString(Math.abs(mLongitude)))
        mAreaTextView.text = eventDetail
    }

    /**
     * Capture events send type "capture" with mCaptureID; others send "report" with mID. A
     * JSONException is only logged, and the command is still sent.
     */
    private fun doEventRead() {
        val param = JSONObject()
        try {
            val eventID: String?

            if (mEvent.mIsCaptureID) {
                param.put("type", "capture")
                eventID = mEvent.mCaptureID
            } else {
                param.put("type", "report")
                eventID = mEvent.mID
            }

            param.put("id", eventID)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ, GlobalInfo.sToken, param,
                EventReadResponseListener(this, false),
                EventReadErrorListener(this, false),
                false, null)
    }

    /**
     * Nested rather than inner, so it holds no implicit fragment reference; success is only
     * logged.
     */
    private class EventReadResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "[eventDetailFragment][doEventRead] success: ")
        }
    }

    private class EventReadErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ) {

        /**
         * Left empty, so a failed read is dropped apart from any handling in the base listener.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {

        /**
         * Returns a fragment with no event; setEvent must precede view creation, or onCreateView
         * throws on the lateinit field.
         */
        fun newInstance(): EventDetailMapFragment {
            return EventDetailMapFragment()
        }
    }
}
