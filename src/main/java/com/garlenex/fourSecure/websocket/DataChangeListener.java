/*
 * Keeps registries of callbacks by data type, each keyed by a string the caller chooses;
 * WebsocketReceiver reads them to pass on refresh results that the socket triggers. One
 * setOnDataChangeListener overload files DataCenter.OnDataCenterUpdatedListener objects under
 * DEVICE_STATUS or MODE_CHANGE. The other files OnDataChangeListener objects under REPORT. Other
 * type strings are accepted and ignored, and both single and bulk removal touch only the
 * device-status map.
 */
package com.garlenex.fourSecure.websocket;

import com.garlenex.fourSecure.models.DataCenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class DataChangeListener {

    /**
     * One listener per key: registering again under the same key replaces the earlier listener,
     * which then stops being notified.
     */
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mDevicesStatusListener = new HashMap<>();//device status
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mModeChangeListener = new HashMap<>();//Mode Change  request APP data
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mEventReportListener = null;//data report
    protected HashMap<String, DataCenter.OnDataCenterUpdatedListener> mEventAlarmListener = null;//New alarm
    /**
     * Each listener here is called with no arguments every time a REPORT message arrives, with no
     * data request in between.
     */
    protected HashMap<String, OnDataChangeListener> mEventDataChangeListener = new HashMap<>();

    /**
     * Source retention only, so the marker has no runtime effect and any string is accepted; a
     * string that matches no constant falls through every switch and is ignored.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataType {
    }

    /**
     * Incoming socket messages are routed by comparing their "refreshed_type" field with these
     * values, so the values must match the server's strings exactly.
     */
    public static final String DATA_TYPE_DAVICE_STATUS = "DEVICE_STATUS";
    public static final String DATA_TYPE_MODE_CHANGE = "MODE_CHANGE";
    public static final String DATA_TYPE_ALARM = "ALARM";
    public static final String DATA_TYPE_PANEL_ONLINE = "PANEL_ONLINE";
    public static final String DATA_TYPE_REPORT = "REPORT";

    /**
     * A null listener returns before the switch, so passing null cannot deregister anything; with
     * a non-null listener, a null dataType makes the String switch throw NullPointerException.
     */
    public void setOnDataChangeListener(@DataChangeListener.DataType String dataType, String key, DataCenter.OnDataCenterUpdatedListener listener){
        if(mDevicesStatusListener == null){
            mDevicesStatusListener = new HashMap<>();
        }

        if(mModeChangeListener == null){
            mModeChangeListener = new HashMap<>();
        }

        if(listener != null) {

            switch (dataType){
                case DATA_TYPE_DAVICE_STATUS:
                    if(mDevicesStatusListener.containsKey(key)){
                        mDevicesStatusListener.remove(key);
                    }
                    mDevicesStatusListener.put(key, listener);
                    break;
                case DATA_TYPE_MODE_CHANGE:
                    if(mModeChangeListener.containsKey(key)){
                        mModeChangeListener.remove(key);
                    }
                    mModeChangeListener.put(key, listener);
                    break;
                // These types are accepted but store nothing, so a listener passed with them is
                // never called.
                case DATA_TYPE_ALARM:
                    break;
                case DATA_TYPE_REPORT:
                    break;
                case DATA_TYPE_PANEL_ONLINE:
                    break;
            }

        }
    }

    /**
     * Only REPORT registrations are kept; unlike the other overload, this map is not re-created if
     * null and depends on its field initializer.
     */
    public void setOnDataChangeListener(@DataChangeListener.DataType String dataType, String key, OnDataChangeListener listener){

        if(listener != null) {
            switch (dataType){
                case DATA_TYPE_REPORT:
                    if(mEventDataChangeListener.containsKey(key)){
                        mEventDataChangeListener.remove(key);
                    }
                    mEventDataChangeListener.put(key, listener);
                    break;
                case DATA_TYPE_DAVICE_STATUS:
                    break;
                case DATA_TYPE_MODE_CHANGE:
                    break;
                case DATA_TYPE_ALARM:
                    break;
                case DATA_TYPE_PANEL_ONLINE:
                    break;
            }
        }
    }


    /**
     * Clears device-status registrations only; mode-change and report listeners stay registered.
     */
    public void removeAllListener(){
        if (mDevicesStatusListener != null){
            mDevicesStatusListener.clear();
        }
    }

    /**
     * Only DEVICE_STATUS removes anything; an absent key or any other type leaves all maps
     * unchanged.
     */
    public void removeOnDataChangeListener(@DataChangeListener.DataType String dataType, String key){
        switch (dataType){
            case DATA_TYPE_DAVICE_STATUS:
                if (mDevicesStatusListener != null){
                    if(mDevicesStatusListener.containsKey(key)){
                        mDevicesStatusListener.remove(key);
                    }
                }
                break;
            case DATA_TYPE_MODE_CHANGE:
                break;
            case DATA_TYPE_ALARM:
                break;
            case DATA_TYPE_REPORT:
                break;
            case DATA_TYPE_PANEL_ONLINE:
                break;
        }
    }
}
