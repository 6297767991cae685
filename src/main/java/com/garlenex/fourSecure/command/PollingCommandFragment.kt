/*
 * Polls a set of singleton data centers for fresh data every ten seconds while the fragment is
 * resumed. Subclasses assign a listener and call a start method for each center they want
 * refreshed, which sets that center's flag and can replace its request params. onResume starts a
 * background Timer if any flag is set, and onPause cancels it. On each tick, a timer task holding
 * a weak reference checks every flag and listener pair and calls requestDataUpdate on the matching
 * center. The flags and params are written by the fragment and read from the timer thread, so a
 * start call only counts if it comes before onResume or is followed by doUpdateDataPeriodically.
 */
package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.models.PanelStatusCenter
import com.garlenex.fourSecure.models.RoomsCenter
import com.garlenex.fourSecure.models.RulesCenter
import com.garlenex.fourSecure.models.ScenesCenter

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

open class PollingCommandFragment : CommandFragment() {
    /**
     * Used both as the initial delay and as the interval, so the first poll comes 10000 ms after
     * scheduling, not at once.
     */
    val PERIOD_IN_MILLISECS = 10000

    /**
     * Null whenever no polling is scheduled; created lazily in doUpdateDataPeriodically and
     * dropped in onPause.
     */
    private var mTimer: Timer? = null

    /**
     * A center is polled only when its listener here is non-null and its flag is on; a set flag
     * with a null listener is skipped silently on every tick.
     */
    var mDevicesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mScenesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mRoomsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mGroupsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mPanelStatusListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mRulesCenterListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mPanelOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mEventUreadOnlineListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mPanelGSMListener: DataCenter.OnDataCenterUpdatedListener? = null
    var mMedicalsCenterListener: DataCenter.OnDataCenterUpdatedListener? = null

    /**
     * Start empty and are replaced only when a start method gets a non-null argument, so a null
     * argument keeps whatever params were stored before.
     */
    var mDevicesParams = JSONObject()
    var mScenesParams = JSONObject()
    var mRoomsParams = JSONObject()
    var mGroupsParams = JSONObject()
    var mPanelsParams = JSONObject()
    var mRulesParams = JSONObject()
    var mPanelOnlineParams = JSONObject()
    var mEventUnreadOnlineParams = JSONObject()
    var mPanelGSMParams = JSONObject()
    var mMedicalsParams = JSONObject()

    /**
     * Read by the timer task on each tick, so a stop method takes effect on the next tick without
     * cancelling the Timer.
     */
    private var doGetDeviceStatusPeriodically = false
    private var doGetScenesStatusPeriodically = false
    private var doGetRoomsStatusPeriodically = false
    private var doGetGroupsStatusPeriodically = false
    private var doGetRoomDevicesStatusPeriodically = false
    private var doGetGroupDevicesStatusPeriodically = false
    private var doGetPanelStatusPeriodically = false
    private var doGetRulesPeriodically = false
    private var doGetPanelOnlinePeriodically = false
    private var doGetEventUnreadPeriodically = false
    private var doGetPanelGSMPeriodically = false
    private var doGetMedicalsStatusPeriodically = false

    override fun onResume() {
        super.onResume()

        // The Timer is scheduled only if at least one of these flags is already set when the
        // fragment resumes; with none set, nothing is polled until doUpdateDataPeriodically is
        // called.
        if (doGetDeviceStatusPeriodically
            || doGetScenesStatusPeriodically
            || doGetRoomsStatusPeriodically
            || doGetGroupsStatusPeriodically
            || doGetRoomDevicesStatusPeriodically
            || doGetPanelStatusPeriodically
            || doGetPanelOnlinePeriodically
            || doGetRulesPeriodically
            || doGetEventUnreadPeriodically
            || doGetPanelGSMPeriodically
            || doGetMedicalsStatusPeriodically
        ) {
            doUpdateDataPeriodically()
        }
    }

    override fun onPause() {
        super.onPause()

        // A cancelled java.util.Timer cannot schedule again, so the field is cleared to force a
        // new Timer on the next resume.
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    /**
     * Timer(true) runs as a daemon thread. Each call schedules one more task on the same Timer, so
     * calling this twice without an onPause in between doubles the requests per period.
     */
    protected fun doUpdateDataPeriodically() {
        if (mTimer == null) {
            mTimer = Timer(true)
        }
        mTimer!!.schedule(
            ValidateTokenTimerTask(this),
            PERIOD_IN_MILLISECS.toLong(),
            PERIOD_IN_MILLISECS.toLong()
        )
    }

    /**
     * Stores the params (unless null) and turns the flag on but schedules nothing; polling begins
     * at the next onResume or doUpdateDataPeriodically call. The other start methods follow the
     * same pattern for their own params and flag.
     */
    protected fun startPollingDevicesCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mDevicesParams = params
        }

        doGetDeviceStatusPeriodically = true
    }

    /**
     * Clears only the flag; the Timer and the stored params stay, so a later start call can resume
     * with the same params.
     */
    protected fun stopPollingDevicesCenterPeriodically() {
        doGetDeviceStatusPeriodically = false
    }

    protected fun startPollingScenesCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mScenesParams = params
        }

        doGetScenesStatusPeriodically = true
    }

    protected fun stopPollingScenesCenterPeriodically() {
        doGetScenesStatusPeriodically = false
    }

    protected fun startPollingRoomsCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mRoomsParams = params
        }

        doGetRoomsStatusPeriodically = true
    }

    protected fun stopPollingRoomsCenterPeriodically() {
        doGetRoomsStatusPeriodically = false
    }

	protected fun startPollingMedicalsCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mMedicalsParams = params
        }

        doGetMedicalsStatusPeriodically = true
    }

    protected fun stopPollingMedicalsCenterPeriodically() {
        doGetMedicalsStatusPeriodically = false
    }

    /**
     * Clears a flag that onResume includes in its check; no start method for it appears in this
     * class.
     */
    protected fun stopPollingRoomDevicesCenterPeriodically() {
        doGetRoomDevicesStatusPeriodically = false
    }

    protected fun startPollingGroupsCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mGroupsParams = params
        }

        doGetGroupsStatusPeriodically = true
    }

    protected fun stopPollingGroupsCenterPeriodically() {
        doGetGroupsStatusPeriodically = false
    }

    /**
     * Clears a flag that neither onResume nor the timer task reads.
     */
    protected fun stopPollingGroupDevicesCenterPeriodically() {
        doGetGroupDevicesStatusPeriodically = false
    }

    protected fun startPollingPanelCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mPanelsParams = params
        }

        doGetPanelStatusPeriodically = true
    }

    protected fun stopPollingPanelCenterPeriodically() {
        doGetPanelStatusPeriodically = false
    }

    protected fun startPollingRulesCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mRulesParams = params
        }

        doGetRulesPeriodically = true
    }

    protected fun stopPollingRulesCenterPeriodically() {
        doGetRulesPeriodically = false
    }

    protected fun startPollingPanelOnlineCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mPanelOnlineParams = params
        }

        doGetPanelOnlinePeriodically = true
    }

    protected fun stopPollingPanelOnlineCenterPeriodically() {
        doGetPanelOnlinePeriodically = false
    }

    protected fun startPollingEventUnreadCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mEventUnreadOnlineParams = params
        }

        doGetEventUnreadPeriodically = true
    }

    protected fun stopPollingEventUnreadCenterPeriodically() {
        doGetEventUnreadPeriodically = false
    }

    /**
     * Despite its name, this sets the GSM params and flag, which the task sends through
     * PanelStatusCenter.instace with mPanelGSMListener.
     */
    protected fun startPollingPanelStatusCenterPeriodically(params: JSONObject?) {
        if (params != null) {
            mPanelGSMParams = params
        }

        doGetPanelGSMPeriodically = true
    }

    /**
     * Clears the GSM flag, stopping the PanelStatusCenter requests on the next tick.
     */
    protected fun stopPollingPanelStatusCenterPeriodically() {
        doGetPanelGSMPeriodically = false
    }

    /**
     * Holds the fragment weakly, so a task still queued on the Timer does not keep a destroyed
     * fragment in memory.
     */
    private class ValidateTokenTimerTask(fragment: PollingCommandFragment) : TimerTask() {
        private val mThisWeakRef: WeakReference<PollingCommandFragment>

        init {
            mThisWeakRef = WeakReference(fragment)
        }

        /**
         * Runs on the Timer's own thread, not the main thread, so every requestDataUpdate call
         * below is made off the UI thread.
         */
        override fun run() {
            val fragment = mThisWeakRef.get()
            // Skips the whole tick when the fragment has been collected or is no longer added,
            // such as between detach and the onPause cancel.
            if (fragment != null && fragment.isAdded) {
                // Each center's block needs both its listener and its flag; the fragment itself is
                // passed as the second argument and false as the last in every call.
                if (fragment.mDevicesCenterListener != null && fragment.doGetDeviceStatusPeriodically) {
                    DevicesCenter.getInstace().requestDataUpdate(
                        fragment.mDevicesParams, fragment, (fragment.mDevicesCenterListener)!!, false
                    )

                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetDeviceStatusPeriodically ")
                }

                if (fragment.mScenesCenterListener != null && fragment.doGetScenesStatusPeriodically) {
                    ScenesCenter.getInstace().requestDataUpdate(
                        fragment.mScenesParams, (fragment), (fragment.mScenesCenterListener)!!, false
                    )

                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetScenesStatusPeriodically ")
                }

                if (fragment.mRoomsCenterListener != null && fragment.doGetRoomsStatusPeriodically) {
                    RoomsCenter.getInstace().requestDataUpdate(
                        fragment.mRoomsParams, (fragment), (fragment.mRoomsCenterListener)!!
                        , false
                    )

                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetRoomsStatusPeriodically ")
                }

                // Unlike the other blocks, the groups request writes no log line.
                if (fragment.mGroupsCenterListener != null && fragment.doGetGroupsStatusPeriodically) {
                    GroupsCenter.getInstace().requestDataUpdate(
                        fragment.mGroupsParams, fragment, (fragment.mGroupsCenterListener)!!, false
                    )
                }

				// Medicals has its own start and stop methods and flag, and onResume also checks
				// that flag.
				if (fragment.mMedicalsCenterListener != null && fragment.doGetMedicalsStatusPeriodically) {
                    MedicalsCenter.getInstace().requestDataUpdate(
                        fragment.mMedicalsParams, fragment, (fragment.mMedicalsCenterListener)!!, false
                    )

                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetMedicalsStatusPeriodically ")
                }

                // Uses mPanelsParams and mPanelStatusListener with PanelCenter, which is separate
                // from the GSM block that goes to PanelStatusCenter.
                if (fragment.mPanelStatusListener != null && fragment.doGetPanelStatusPeriodically) {
                    PanelCenter.getInstace()
                        .requestDataUpdate(
                            fragment.mPanelsParams, fragment
                        , (fragment.mPanelStatusListener)!!, false
                        )

                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetPanelStatusPeriodically ")
                }

                if (fragment.mRulesCenterListener != null && fragment.doGetRulesPeriodically) {
                    RulesCenter.getInstace().requestDataUpdate(
                        fragment.mRulesParams, fragment, (fragment.mRulesCenterListener)!!, false
                    )

                    LogUtils.v("climax.4secure", "[PollingCommandFragment] GetRulesPeriodically ")
                }

                // Panel online and event unread are separate blocks, each with its own params,
                // listener and flag.
                if (fragment.mPanelOnlineListener != null && fragment.doGetPanelOnlinePeriodically) {
                    PanelOnlineCenter.getInstace().requestDataUpdate(
                        fragment.mPanelOnlineParams, fragment, (fragment.mPanelOnlineListener)!!,
                        false
                    )

                    LogUtils.v(
                        "climax.4secure",
                        "[PollingCommandFragment] GetPanelOnlinePeriodically "
                    )
                }

                if (fragment.mEventUreadOnlineListener != null && fragment.doGetEventUnreadPeriodically) {
                    EventUnreadCenter.getInstace().requestDataUpdate(
                        fragment.mEventUnreadOnlineParams, fragment, (fragment.mEventUreadOnlineListener)!!,
                        false
                    )

                    LogUtils.v(
                        "climax.4secure",
                        "[PollingCommandFragment] GetPanelOnlinePeriodically "
                    )
                }

                // PanelStatusCenter is reached through its instace property, while every other
                // center in this task uses getInstace().
                if (fragment.mPanelGSMListener != null && fragment.doGetPanelGSMPeriodically) {
                    PanelStatusCenter.instace.requestDataUpdate(
                        fragment.mPanelGSMParams, fragment, (fragment.mPanelGSMListener)!!,
                        false
                    )

                    LogUtils.v(
                        "climax.4secure",
                        "[PollingCommandFragment] GetPanelGSMPeriodically "
                    )
                }
            }
        }
    }
}
