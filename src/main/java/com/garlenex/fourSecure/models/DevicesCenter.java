/*
 * Keeps one shared, lazily created cache of the panel's devices. The cache is refreshed by sending
 * the device-status command and merging the reply's JSON "data" array into mDevices. Each request
 * method stores in mGetStatusType whether a "deviceId" was asked for. The response listeners
 * capture that mode when they are built and put it back before updateDevicesFromJsonResponse runs,
 * which then merges single records by sid or reconciles the whole set. After a successful merge
 * the listeners rebuild the IPCamDevice wrappers through getIPCamDevices before calling back, and
 * invalidateInstance tears all of this down and drops the singleton.
 */
package com.garlenex.fourSecure.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesCenter implements DataCenter.DataService {
    /**
     * Single-method filter used by getDevices(Predicate) and the static device classifiers below;
     * T is Device for most of them and IPCamDevice for AllCamerasPredicate.
     */
    public interface Predicate<T> {
        boolean apply(T type);
    }
    /**
     * Matches on the exact type string, as every type-based predicate here does, so a device whose
     * getType() returns null throws a NullPointerException rather than being filtered out.
     */
    @NonNull
    public final static Predicate<Device> DCPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getType().equals("device_type.door_contact");
        }
    };
    /**
     * Accepts three camera-like type strings; none of them appear in the isControllable_HA_Device
     * or isSensor_HA_Device lists, so these devices also pass SensorPredicate.
     */
    @NonNull
    public final static Predicate<Device> IRCAMPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getType().equals("device_type.ir_camera")
                    || device.getType().equals("device_type.ir_camcoder")
                    || device.getType().equals("device_type.out_view");
        }
    };
    @NonNull
    public final static Predicate<Device> BRPDPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getType().equals("device_type.brpd") || device.getType().equals("device_type.wtr");
        }
    };
    /**
     * The same two types that getIPCamDevices wraps; a "device_type.vdp" placeholder added by
     * getDevices(Predicate) also passes this check.
     */
    @NonNull
    public final static Predicate<Device> IPCAMPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getType().equals("device_type.ipcam") || device.getType().equals("device_type.vdp");
        }
    };
    @NonNull
    public final static Predicate<Device> HAPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return isHA_Device(device);
        }
    };
    /**
     * HA devices minus the IP, video door and IR camera types, for lists that must not show
     * cameras.
     */
    @NonNull
    public final static Predicate<Device> NonCameraHAPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return (isHA_Device(device) &&
                    !device.getType().equals("device_type.ipcam") &&
                    !device.getType().equals("device_type.vdp") &&
                    !device.getType().equals("device_type.ir_camera") &&
                    !device.getType().equals("device_type.ir_camcoder") &&
                    !device.getType().equals("device_type.out_view"));
        }
    };
    /**
     * Everything that is neither a controllable nor a sensor HA type, so door contacts, cameras
     * and any unknown type string all count as sensors here.
     */
    @NonNull
    public final static Predicate<Device> SensorPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return !isHA_Device(device);
        }
    };
    @NonNull
    public final static Predicate<Device> AllDevicesPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return true;
        }
    };
    /**
     * Same type rule as IPCAMPredicate, but applied to the wrapper's underlying Device from
     * getDeviceData().
     */
    @NonNull
    public final static Predicate<IPCamDevice> AllCamerasPredicate = new Predicate<IPCamDevice>() {
        @Override
        public boolean apply(IPCamDevice device) {
            return (device.getDeviceData().getType().equals("device_type.ipcam") ||
                    device.getDeviceData().getType().equals("device_type.vdp"));
        }
    };
    /**
     * Areas are compared as strings, so only an exact "1" matches; " 1" or "01" would not.
     */
    @NonNull
    public final static Predicate<Device> Area1Predicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getArea().equals("1");
        }
    };
    @NonNull
    public final static Predicate<Device> Area2Predicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getArea().equals("2");
        }
    };
    @NonNull
    public final static Predicate<Device> Area3Predicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getArea().equals("3");
        }
    };@NonNull
    public final static Predicate<Device> Area4Predicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getArea().equals("4");
        }
    };
    @NonNull
    public final static Predicate<Device> Area5Predicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return device.getArea().equals("5");
        }
    };@NonNull
    public final static Predicate<Device> FaultDevicesPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            // A device counts as faulty when its fault status string is non-empty; a null status
            // would throw here.
            return !device.getStatusFault().isEmpty();
        }
    };
    /**
     * Handles status replies for requests sent without a fragment; the caller's listener is held
     * weakly, so the cache is still updated even after the listener has been collected.
     */
    private static class DeviceStatusNoFragmentResponseListener implements Response.Listener<JSONObject> {
        private WeakReference<DataCenter.OnDataCenterUpdatedListener> mListenerWeakReference;
        /**
         * The initializer runs when the listener is constructed, so it records the mode that the
         * requesting method has just set, not the mode current when the reply arrives.
         */
        private final GetStatusType mStatusType = DevicesCenter.getInstace().mGetStatusType;
        public DeviceStatusNoFragmentResponseListener(WeakReference<DataCenter.OnDataCenterUpdatedListener> listenerWeakReference) {
            mListenerWeakReference = listenerWeakReference;
        }
        @Override
        public void onResponse(JSONObject response) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            DataCenter.OnDataCenterUpdatedListener ls = mListenerWeakReference.get();
            // Restores the request's own mode, because another request sent in the meantime may
            // have overwritten the shared field, and updateDevicesFromJsonResponse branches on it.
            DevicesCenter.getInstace().mGetStatusType = mStatusType;
            if (result) {
                // The merge runs before the null check, so data is applied even with no listener
                // left; only the camera refresh and the callback are skipped. If the merge returns
                // false, no callback is made at all.
                if (DevicesCenter.getInstace().updateDevicesFromJsonResponse(response) &&
                        ls != null) {
                    DevicesCenter.getInstace().getIPCamDevices();
                    ls.onDataUpdatedSuccessful();
                }
            } else if (ls != null) {
                ls.onDataUpdatedFailed();
            }
        }
    }
    /**
     * Identical flow to DeviceStatusNoFragmentResponseListener, except that success is reported
     * through onDataUpdatedSuccessfulForControl.
     */
    private static class DeviceStatusNoFragmentResponseListenerForControl implements Response.Listener<JSONObject> {
        private WeakReference<DataCenter.OnDataCenterUpdatedListener> mListenerWeakReference;
        private final GetStatusType mStatusType = DevicesCenter.getInstace().mGetStatusType;
        public DeviceStatusNoFragmentResponseListenerForControl(WeakReference<DataCenter.OnDataCenterUpdatedListener> listenerWeakReference) {
            mListenerWeakReference = listenerWeakReference;
        }
        @Override
        public void onResponse(JSONObject response) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            DataCenter.OnDataCenterUpdatedListener ls = mListenerWeakReference.get();
            DevicesCenter.getInstace().mGetStatusType = mStatusType;
            if (result) {
                if (DevicesCenter.getInstace().updateDevicesFromJsonResponse(response) &&
                        ls != null) {
                    DevicesCenter.getInstace().getIPCamDevices();
                    ls.onDataUpdatedSuccessfulForControl();
                }
            } else if (ls != null) {
                ls.onDataUpdatedFailed();
            }
        }
    }
    /**
     * Network-level failure for both no-fragment paths; it reports onDataUpdatedFailed only if the
     * listener is still reachable.
     */
    private static class DeviceStatusNoFragmentErrorListener implements Response.ErrorListener {
        private WeakReference<DataCenter.OnDataCenterUpdatedListener> mListenerWeakReference;
        public DeviceStatusNoFragmentErrorListener(WeakReference<DataCenter.OnDataCenterUpdatedListener> listenerWeakReference) {
            mListenerWeakReference = listenerWeakReference;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            DataCenter.OnDataCenterUpdatedListener ls = mListenerWeakReference.get();
            if (ls != null) {
                ls.onDataUpdatedFailed();
            }
        }
    }
    /**
     * Error path for fragment-bound requests; it is registered with the device-status command so
     * that its superclass can associate the error with that command.
     */
    private static class DeviceStatusErrorListener extends VolleyErrorListener {
        /**
         * Despite its name, this field holds a strong reference to the listener, keeping it alive
         * until the request finishes.
         */
        private DataCenter.OnDataCenterUpdatedListener mListenerWeakReference;

        public DeviceStatusErrorListener(CommandFragment outerclass, boolean mShowProgressDialog, DataCenter.OnDataCenterUpdatedListener listenerWeakReference) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS());
            mListenerWeakReference = listenerWeakReference;
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
            DataCenter.OnDataCenterUpdatedListener ls = mListenerWeakReference;
            if (ls != null) {
                ls.onDataUpdatedFailed();
            }
        }
    }
    /**
     * Fragment-bound counterpart of DeviceStatusNoFragmentResponseListener; the listener is held
     * strongly, and success goes to onDataUpdatedSuccessful.
     */
    private static class DeviceStatusResponseListener extends VolleyResponseListener {
        private DataCenter.OnDataCenterUpdatedListener mListenerWeakReference;
        private final GetStatusType mStatusType = DevicesCenter.getInstace().mGetStatusType;
        public DeviceStatusResponseListener(CommandFragment outerclass, boolean mShowProgressDialog, DataCenter.OnDataCenterUpdatedListener listenerWeakReference) {
            super(outerclass, mShowProgressDialog);
            mListenerWeakReference = listenerWeakReference;
        }
        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            // Same restore-before-merge step as the no-fragment listeners, for the same reason.
            DevicesCenter.getInstace().mGetStatusType = mStatusType;

            DataCenter.OnDataCenterUpdatedListener ls = mListenerWeakReference;
            if (result) {
                // The && short-circuits after the merge, so a failed merge (false) yields neither
                // a success nor a failure callback.
                if (DevicesCenter.getInstace().updateDevicesFromJsonResponse(responseJsonObject) &&
                        ls != null) {
                    DevicesCenter.getInstace().getIPCamDevices();
                    ls.onDataUpdatedSuccessful();
                }
            } else {
                if (ls != null) {
                    ls.onDataUpdatedFailed();
                }
            }

        }
    }
    /**
     * Null until the first getInstace call, and reset to null by invalidateInstance.
     */
    private static DevicesCenter sDevicesCenter;
    /**
     * ALL_DEVICES reconciles the full list against the reply; SPECIFIC_DEVICES only replaces or
     * appends the returned records.
     */
    private enum GetStatusType {ALL_DEVICES, SPECIFIC_DEVICES};

    // data
    private GetStatusType mGetStatusType;
    /**
     * Master list, mutated in place; a list obtained from getDevices() therefore reflects later
     * updates, and removals by invalidateInstance.
     */
    private ArrayList<Device> mDevices;
    /**
     * Wrappers kept in step with the ipcam/vdp entries of mDevices by getIPCamDevices; each
     * wrapper owns channels that must be killed before it is dropped.
     */
    private ArrayList<IPCamDevice> mIpcamDevices;
    /**
     * Weak references so that registration does not keep adapters alive; these lists are private
     * and are used only by the register methods and invalidateInstance.
     */
    private ArrayList<WeakReference<FragmentPagerAdapter>> mFragmentPagerAdapters;
    private ArrayList<WeakReference<FragmentStatePagerAdapter>> mFragmentStatePagerAdapters;
    /**
     * Starts in ALL_DEVICES mode with every list empty.
     */
    private DevicesCenter() {
        mGetStatusType = GetStatusType.ALL_DEVICES;
        mDevices = new ArrayList<>();
        mIpcamDevices = new ArrayList<>();
        mFragmentPagerAdapters = new ArrayList<>();
        mFragmentStatePagerAdapters = new ArrayList<>();
    }

    /**
     * Creation is synchronized so that concurrent first calls share one instance; after
     * invalidateInstance a later call builds a fresh, empty one.
     */
    @NonNull
    public static synchronized DevicesCenter getInstace() {
        if (sDevicesCenter == null) {
            sDevicesCenter = new DevicesCenter();
        }
        return sDevicesCenter;
    }
    /**
     * Tears down in a fixed order: camera channels first, then the data lists, then adapter
     * notifications, so that pagers redraw against empty lists. Callers that still hold the old
     * instance keep a cleared object.
     */
    @Override
    public synchronized void invalidateInstance() {
        // Resets each wrapper's status and kills its channels before the list is cleared; once the
        // wrappers are gone they can no longer be reached to stop them.
        for (IPCamDevice ipCamDevice : mIpcamDevices) {
            ipCamDevice.mCurrentStatus = "";
            ipCamDevice.killChannels();
        }
        mIpcamDevices.clear();
        mDevices.clear();
        // Adapters whose weak reference has been cleared are skipped; the registrations are
        // dropped afterwards, so adapters must register again with the new instance.
        for (WeakReference<FragmentPagerAdapter> adapter : mFragmentPagerAdapters) {
            FragmentPagerAdapter adp = adapter.get();
            if (adp != null) {
                adp.notifyDataSetChanged();
            }
        }
        mFragmentPagerAdapters.clear();
        for (WeakReference<FragmentStatePagerAdapter> adapter : mFragmentStatePagerAdapters) {
            FragmentStatePagerAdapter adp = adapter.get();
            if (adp != null) {
                adp.notifyDataSetChanged();
            }
        }
        mFragmentStatePagerAdapters.clear();
        // Dropping the singleton makes the next getInstace return a new instance instead of this
        // cleared one.
        sDevicesCenter = null;
    }
    /**
     * Kills every camera's channels but, unlike invalidateInstance, keeps the wrappers and their
     * data in the list.
     */
    public synchronized void invalidateIPCams() {
        if (mIpcamDevices != null) {
            for (IPCamDevice ipCamDevice : mIpcamDevices) {
                ipCamDevice.killChannels();
            }
        }
    }

    /**
     * Returns the live list, not a copy; callers that modify it change the cache.
     */
    public ArrayList<Device> getDevices() {
        return mDevices;
    }
    /**
     * This call can modify mDevices: with SXML version 6 and an empty list it inserts the
     * placeholder once, and later calls see a non-empty list. The placeholder stays until an
     * ALL_DEVICES update whose reply lacks its sid removes it.
     */
    @NonNull
    public ArrayList<Device> getDevices(Predicate<Device> p) {
        // IP-based VDP: with no devices, add a placeholder VDP for the panel itself
        if(GlobalInfo.INSTANCE.getSXML_Version() == 6 && mDevices.size() == 0){
            // Built from an empty JSON object and then filled through setters, giving area "0",
            // zone "0" and the panel MAC ID as its sid.
            Device dummy = new Device(new JSONObject());
            dummy.setArea("0");
            dummy.setZone("0");
            dummy.setSid(GlobalInfo.INSTANCE.getSMacID());
            dummy.setName("VDP");
            dummy.setType("device_type.vdp");
            mDevices.add(dummy);
        }
        // let me do filtering
        return Helper.filterList(mDevices, p);
    }
    /**
     * Linear scan returning the first device whose sid equals deviceID, or null if none does; a
     * null deviceID simply matches nothing.
     */
    public Device getDeviceBySID (String deviceID) {
        Device device = null;
        for (Device d : mDevices) {
            if (d.getSid().equals(deviceID)) {
                device = d;
                break;
            }
        }

        return device;
    }
    /**
     * Takes area then zone; getDeviceByZoneAndArea does the same search with the arguments in the
     * opposite order.
     */
    public Device getDeviceByAreaZone (String Area, String Zone) {
        Device device = null;
        for (Device d : mDevices) {
            if (d.getArea().equals(Area) && d.getZone().equals(Zone)) {
                device = d;
                break;
            }
        }

        return device;
    }
    /**
     * Duplicates are not checked, so registering the same adapter twice makes invalidateInstance
     * notify it twice.
     */
    public void registerDatasetChangedForViewPagerAdapter(FragmentPagerAdapter adapter) {
        mFragmentPagerAdapters.add(new WeakReference<FragmentPagerAdapter>(adapter));
    }
    public void registerDatasetChangedForViewPagerStateAdapter(FragmentStatePagerAdapter adapter) {
        mFragmentStatePagerAdapters.add(new WeakReference<FragmentStatePagerAdapter>(adapter));
    }
    /**
     * Same first-match-by-sid search as getDeviceBySID, but over a list supplied by the caller.
     */
    private Device getDeviceInAListBySID (String deviceID, ArrayList<Device> list) {
        Device device = null;
        for (Device d : list) {
            if (d.getSid().equals(deviceID)) {
                device = d;
                break;
            }
        }

        return device;
    }


    /**
     * Returns false when "data" cannot be read or a record fails to parse, and true otherwise. In
     * SPECIFIC_DEVICES mode, records parsed before a failure have already been applied; in
     * ALL_DEVICES mode all parsing happens before mDevices is touched.
     */
    private boolean updateDevicesFromJsonResponse(JSONObject jsonObject) {
        JSONArray dataArray = null;
        try {
            // JSONObject.getJSONArray throws JSONException when the key is missing or is not an
            // array; that path is caught below and returns false.
            dataArray = jsonObject.getJSONArray("data");
            if (dataArray == null) {
                return false;
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
            return false;
        }

        // SPECIFIC_DEVICES mode updates only the returned records and leaves other cached devices
        // as they are.
        if (mGetStatusType != GetStatusType.ALL_DEVICES) {
            ArrayList<Device> interactedDevices = checkUserInteraction();
            for (int i = 0; i < dataArray.length(); ++i) {
                try {
                    JSONObject record = dataArray.getJSONObject(i);
                    if (record != null) {
                        Device device = new Device(record);
                        // checkUserInteraction returns an empty list, so this lookup finds nothing
                        // and every record takes the replace-or-append path.
                        Device dev = getDeviceInAListBySID(device.getSid(), interactedDevices);
                        if (dev == null) {
                            boolean isExist = false;
                            int index = 0;
                            // Replaces the cached entry with the same sid at its current index,
                            // keeping list order; a record with an unknown sid is appended at the
                            // end.
                            for (Device d : getDevices()) {
                                if (d.getSid().equals(device.getSid())) {
                                    getDevices().set(index, device);
                                    isExist = true;
                                    break;
                                }
                                index++;
                            }
                            if (!isExist) {
                                getDevices().add(device);
                            }
                        } else {
                            // user is interacting, keep the old device instead of the polled one
                            getDevices().add(dev);
                            // The interacting device is appended rather than swapped in by index,
                            // so the list gains another entry with that sid.
                            LogUtils.INSTANCE.d("climax.4secure",
                                                dev.getName() + " / " + dev.getZone() + " is interacting, insert old device in polled list");
                        }
                    }
                } catch (JSONException e) {
                    // Earlier records in this reply are already in mDevices when this return
                    // happens.
                    Helper.logExecptionStackTrace(e);
                    return false;
                }
            }
        } else {
            // LinkedHashMap keeps insertion order, so new devices are appended in reply order. A
            // duplicate sid in the reply keeps its first position but takes the later record's
            // data.
            Map<String, Device> serverDevices = new LinkedHashMap<>();
            Map<String, Device> localDevices = new LinkedHashMap<>();
            try {
                // All parsing is done here, before any change to mDevices, so a malformed record
                // returns false and leaves the cache untouched.
                for (int i = 0; i < dataArray.length(); ++i) {
                    Device device = new Device(dataArray.getJSONObject(i));
                    serverDevices.put(device.getSid(), device);
                }
                for (Device device : getDevices()) {
                    localDevices.put(device.getSid(), device);
                }
                // delete setup devices that not exist in server's response anymore
                for (String localDeviceSid : localDevices.keySet()) {
                    // Stale devices are removed first so that the indexOf lookups below run on the
                    // pruned list. For example, local [A,B,C] and reply [B,D] give [B] after this
                    // pass and [B',D] after the next.
                    if (!serverDevices.containsKey(localDeviceSid)) {
                        Device device = localDevices.get(localDeviceSid);
                        getDevices().remove(device);
                    }
                }
                // replace elements in devices with server response value
                for (String serverDeviceSid : serverDevices.keySet()) {
                    // ArrayList.remove and indexOf go through Device.equals, so entries are found
                    // by whatever equality Device defines.
                    if (!localDevices.containsKey(serverDeviceSid)) {
                        Device device = serverDevices.get(serverDeviceSid);
                        getDevices().add(device);
                    } else {
                        // Replacing at the same index keeps the cached order for devices that were
                        // already present, while their data is taken from the reply.
                        int index = getDevices().indexOf(localDevices.get(serverDeviceSid));
                        Device device = serverDevices.get(serverDeviceSid);
                        getDevices().set(index, device);
                    }
                }

                // Both maps are local and are emptied before return; only mDevices carries the
                // result.
                serverDevices.clear();
                localDevices.clear();
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
                return false;
            }
        }

        LogUtils.INSTANCE.d("climax.4secure", "parseGetDeviceStatusResponse " + DevicesCenter.getInstace().getDevices().size() + " devices");
        return true;
    }

    /**
     * Sorts in place by area with a case-insensitive string comparison, so "10" sorts before "2".
     */
    private void sortByAreas(ArrayList<Device> devices) {
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.getArea().compareToIgnoreCase(o2.getArea());
            }
        });
    }
    /**
     * Builds and returns a new, empty list on each call; the request methods send only when its
     * size is zero.
     */
    private ArrayList<Device> checkUserInteraction() {
        ArrayList<Device> userInteractedDevices = new ArrayList<>();
        return userInteractedDevices;
    }

    /**
     * Fragment-bound request. A null params becomes an empty object, and the mode must be set
     * before the listeners are built, because they capture it when constructed.
     */
    @Override
    public void requestDataUpdate(JSONObject params,
                                  @NonNull CommandFragment fragment, @NonNull DataCenter.OnDataCenterUpdatedListener listener, boolean showWaitingWindow) {
        if (checkUserInteraction().size() == 0) {
            if (params == null) {
                params = new JSONObject();
            }
            // Only the presence of the "deviceId" key counts, not its value; an empty JSON object
            // means a full refresh.
            mGetStatusType = params.has("deviceId") ? GetStatusType.SPECIFIC_DEVICES : GetStatusType.ALL_DEVICES;
            // Both listeners receive true for the progress-dialog flag, while showWaitingWindow is
            // passed separately to sendRESTCommand.
            fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS(), GlobalInfo.INSTANCE.getSToken(),
                    params,
                    new DeviceStatusResponseListener(fragment, true, listener),
                    new DeviceStatusErrorListener(fragment, true, listener), showWaitingWindow, null);
        }
    }

    /**
     * Request without a fragment, sent through a new Command; the listener is held only weakly, so
     * a collected caller simply gets no callback.
     */
    @Override
    public void requestDataUpdate(JSONObject params, @NonNull DataCenter.OnDataCenterUpdatedListener listener) {
        if (checkUserInteraction().size() == 0) {
            Command mCommand = new Command();
            if (params == null) {
                params = new JSONObject();
            }
            mGetStatusType = params.has("deviceId") ? GetStatusType.SPECIFIC_DEVICES : GetStatusType.ALL_DEVICES;
            // One weak reference is shared by the response and error listeners, so both see the
            // same reachability.
            WeakReference<DataCenter.OnDataCenterUpdatedListener> listenerWeakReference = new WeakReference<>(listener);
            mCommand.sendCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS(), GlobalInfo.INSTANCE.getSToken(), params,
                    new DeviceStatusNoFragmentResponseListener(listenerWeakReference), new DeviceStatusNoFragmentErrorListener(listenerWeakReference), null);
        }
    }

    /**
     * Same as the fragment-less requestDataUpdate, but success is reported through
     * onDataUpdatedSuccessfulForControl so callers can tell control refreshes apart.
     */
    public void requestDataUpdateForControl(JSONObject params, @NonNull DataCenter.OnDataCenterUpdatedListener listener) {
        if (checkUserInteraction().size() == 0) {
            Command mCommand = new Command();
            if (params == null) {
                params = new JSONObject();
            }
            mGetStatusType = params.has("deviceId") ? GetStatusType.SPECIFIC_DEVICES : GetStatusType.ALL_DEVICES;
            WeakReference<DataCenter.OnDataCenterUpdatedListener> listenerWeakReference = new WeakReference<>(listener);
            mCommand.sendCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_STATUS(), GlobalInfo.INSTANCE.getSToken(), params,
                    new DeviceStatusNoFragmentResponseListenerForControl(listenerWeakReference), new DeviceStatusNoFragmentErrorListener(listenerWeakReference), null);
        }
    }

    /**
     * A switch on a null String throws a NullPointerException, so a device without a type cannot
     * be classified here or by isSensor_HA_Device.
     */
    public static boolean isControllable_HA_Device(Device device)
    {
        boolean ret = false;

        switch (device.getType()) {
            case "device_type.switch":
            case "device_type.shutter":
            case "device_type.dimmer":
            case "device_type.dimmer_meter":
            case "device_type.power_switch_sensor":
            case "device_type.power_switch_meter":
            case "device_type.thermostat":
            case "device_type.radiator":
            case "device_type.hue":
            case "device_type.door_lock":
            case "device_type.wss":
            case "device_type.upic":
            case "device_type.window_covering":
            case "device_type.dido50":
            case "device_type.dio52_do":
            case "device_type.dio52_di":
            case "device_type.taiseia_hvac":
            case "device_type.scs":
            case "device_type.vcm":
            case "device_type.dbt":
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Fixed set of seven measuring types; none of them appear in the controllable list, so the two
     * helpers never both return true for one device.
     */
    public static boolean isSensor_HA_Device(Device device)
    {
        boolean ret = false;

        switch (device.getType()) {
            case "device_type.room_sensor":
            case "device_type.light_meter":
            case "device_type.power_meter":
            case "device_type.temperature_sensor":
            case "device_type.aqs":
            case "device_type.lmht":
            case "device_type.co2_detector":
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }
    /**
     * True if either list contains the type; the sensor check runs only when the controllable
     * check fails.
     */
    public static boolean isHA_Device(Device device)
    {
        return isControllable_HA_Device(device) ? true : isSensor_HA_Device(device);
    }


    /**
     * Returns power switches, dio52_do outputs and vcm devices, leaving out any device whose
     * comma-separated group list contains group_id exactly. Devices with no group list are kept.
     * For example, with gID "2,5", group_id "5" excludes the device and "3" keeps it.
     */
    public ArrayList<Device> getGroup_Switches(String group_id)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.power_switch_sensor":
                case "device_type.power_switch_meter":
                case "device_type.dio52_do":
                case "device_type.vcm":
                    {
                        // A dio52_do device is listed only in mode "1" or "2"; any other mode
                        // skips it through continue, before the group check.
                        if(device.getType().equals("device_type.dio52_do"))
                        {
                            String mode = device.getDIO52Mode();
                            if(!mode.equals("1") && !mode.equals("2")) continue;
                        }
                        if(group_id != "")
                        {
                            String gID = device.getGroupID();
                            Boolean bFound = false;

                            if(gID != null)
                            {
                                // Split on bare commas without trimming, so "2, 5" yields " 5",
                                // which does not equal "5".
                                String[] IDs = gID.split(",");
                                for (int i = 0; i < IDs.length; i++)
                                {
                                    String id = IDs[i];
                                    if(id.equals(group_id))
                                    {
                                        bFound = true;
                                        break;
                                    }
                                }
                                // Adds the device only when no entry matched, so the result lists
                                // devices that are not in the given group.
                                if(!bFound) devices.add(device);
                            }
                            else
                            {
                                devices.add(device);
                            }
                        }
                        else
                        {
                            devices.add(device);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Same exclusion rule as getGroup_Switches, applied to dimmer, dimmer_meter and hue devices;
     * hue devices therefore also appear in getGroup_Hues.
     */
    public ArrayList<Device> getGroup_Dimmers(String group_id)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.dimmer":
                case "device_type.dimmer_meter":
                case "device_type.hue":
                    {
                        if(group_id != "")
                        {
                            String gID = device.getGroupID();
                            Boolean bFound = false;

                            if(gID != null)
                            {
                                String[] IDs = gID.split(",");
                                for (int i = 0; i < IDs.length; i++)
                                {
                                    String id = IDs[i];
                                    if(id.equals(group_id))
                                    {
                                        bFound = true;
                                        break;
                                    }
                                }
                                if(!bFound) devices.add(device);
                            }
                            else
                            {
                                devices.add(device);
                            }
                        }
                        else
                        {
                            devices.add(device);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Same group exclusion rule, restricted to hue devices.
     */
    public ArrayList<Device> getGroup_Hues(String group_id)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.hue":
                {
                    if(group_id != "")
                    {
                        String gID = device.getGroupID();
                        Boolean bFound = false;

                        if(gID != null)
                        {
                            String[] IDs = gID.split(",");
                            for (int i = 0; i < IDs.length; i++)
                            {
                                String id = IDs[i];
                                if(id.equals(group_id))
                                {
                                    bFound = true;
                                    break;
                                }
                            }
                            if(!bFound) devices.add(device);
                        }
                        else
                        {
                            devices.add(device);
                        }
                    }
                    else
                    {
                        devices.add(device);
                    }
                }
                break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Same group exclusion rule, restricted to shutter devices.
     */
    public ArrayList<Device> getGroup_Shutters(String group_id)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.shutter":
                    {
                        if(group_id != "")
                        {
                            String gID = device.getGroupID();
                            Boolean bFound = false;

                            if(gID != null)
                            {
                                String[] IDs = gID.split(",");
                                for (int i = 0; i < IDs.length; i++)
                                {
                                    String id = IDs[i];
                                    if(id.equals(group_id))
                                    {
                                        bFound = true;
                                        break;
                                    }
                                }
                                if(!bFound) devices.add(device);
                            }
                            else
                            {
                                devices.add(device);
                            }
                        }
                        else
                        {
                            devices.add(device);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Same group exclusion rule, restricted to radiator devices.
     */
    public ArrayList<Device> getGroup_Radiators(String group_id)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.radiator":
                {
                    if(group_id != "")
                    {
                        String gID = device.getGroupID();
                        Boolean bFound = false;

                        if(gID != null)
                        {
                            String[] IDs = gID.split(",");
                            for (int i = 0; i < IDs.length; i++)
                            {
                                String id = IDs[i];
                                if(id.equals(group_id))
                                {
                                    bFound = true;
                                    break;
                                }
                            }
                            if(!bFound) devices.add(device);
                        }
                        else
                        {
                            devices.add(device);
                        }
                    }
                    else
                    {
                        devices.add(device);
                    }
                }
                break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Same group exclusion rule, restricted to thermostat devices.
     */
    public ArrayList<Device> getGroup_Thermostats(String group_id)
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.thermostat":
                {
                    if(group_id != "")
                    {
                        String gID = device.getGroupID();
                        Boolean bFound = false;

                        if(gID != null)
                        {
                            String[] IDs = gID.split(",");
                            for (int i = 0; i < IDs.length; i++)
                            {
                                String id = IDs[i];
                                if(id.equals(group_id))
                                {
                                    bFound = true;
                                    break;
                                }
                            }
                            if(!bFound) devices.add(device);
                        }
                        else
                        {
                            devices.add(device);
                        }
                    }
                    else
                    {
                        devices.add(device);
                    }
                }
                break;
                default:
                    break;
            }
        }
        return devices;
    }

    /**
     * Collects a fixed set of 13 type strings in mDevices order; shutters and hue devices also
     * show up in other category lists.
     */
    public ArrayList<Device> getHA_Switches()
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.shutter":
                case "device_type.dimmer":
                case "device_type.dimmer_meter":
                case "device_type.power_switch_sensor":
                case "device_type.power_switch_meter":
                case "device_type.hue":
                case "device_type.wss":
                case "device_type.window_covering":
                case "device_type.dido50":
                case "device_type.dio52_do":
                case "device_type.dio52_di":
                case "device_type.scs":
                case "device_type.vcm":
                    devices.add(device);
                    break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Only door locks, in mDevices order.
     */
    public ArrayList<Device> getHA_Locks()
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.door_lock":
                    devices.add(device);
                    break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Thermostats, radiators and taiseia_hvac devices.
     */
    public ArrayList<Device> getHA_HVACs()
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.thermostat":
                case "device_type.radiator":
                case "device_type.taiseia_hvac":
                    devices.add(device);
                    break;
                default:
                    break;
            }
        }
        return devices;
    }
    /**
     * Listed types fall through to break and are skipped. What remains is any HA device not named
     * here: switch, dio52_do, dio52_di, taiseia_hvac and dbt, plus all seven sensor types.
     */
    public ArrayList<Device> getHA_Others()
    {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mDevices) {
            switch (device.getType()) {
                case "device_type.shutter":
                case "device_type.dimmer":
                case "device_type.dimmer_meter":
                case "device_type.power_switch_sensor":
                case "device_type.power_switch_meter":
                case "device_type.door_lock":
                case "device_type.thermostat":
                case "device_type.radiator":
                case "device_type.wss":
                case "device_type.window_covering":
                case "device_type.upic":
                case "device_type.hue":
                case "device_type.dido50":
                case "device_type.scs":
                case "device_type.vcm":

                    break;
                default:
                    if(isHA_Device(device))
                    {
                        devices.add(device);
                    }
                    break;
            }
        }
        return devices;
    }

    /**
     * Same search as getDeviceByAreaZone with zone first; it returns the first match or null.
     */
    @Nullable
    public Device getDeviceByZoneAndArea(String deviceZone, String area) {
        Device result = null;
        for (Device device : mDevices) {
            if (device.getZone().equals(deviceZone) && device.getArea().equals(area)){
                result = device;
                break;
            }
        }
        return result;
    }
    /**
     * Devices with no room ID are skipped, so a null roomID never matches anything.
     */
    public ArrayList<Device> getDevicesByRoomID(String roomID) {
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : getDevices()) {
            if (device.getRoomID() == null) {
                continue;
            }
            if (device.getRoomID().equals(roomID)) {
                result.add(device);
            }
        }
        return result;
    }
    /**
     * Membership needs an exact match against one entry of the comma-separated list; the inner
     * break keeps a device from being added twice.
     */
    public ArrayList<Device> getDevicesByGroupID(String groupID) {
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : getDevices()) {
            // a device may belong to several groups, listed comma-separated
            String gID = device.getGroupID();
            if(gID != null)
            {
                String[] IDs = gID.split(",");
                for (int i = 0; i < IDs.length; i++)
                {
                    String id = IDs[i];
                    if(id.equals(groupID))
                    {
                        result.add(device);
                        break;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Returns all devices whose area equals the argument, skipping those with a null area; unlike
     * the Area predicates, any area string can be used.
     */
    public ArrayList<Device> getDevicesByArea(String area) {
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : getDevices()) {
            if (device.getArea() == null) {
                continue;
            }
            if (device.getArea().equals(area)) {
                result.add(device);
            }
        }
        return result;
    }
    /**
     * Exact type-string match, with null types skipped instead of throwing.
     */
    public ArrayList<Device> getDevicesByType(String type) {
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : getDevices()) {
            if (device.getType() == null) {
                continue;
            }
            if (device.getType().equals(type)) {
                result.add(device);
            }
        }
        return result;
    }
    /**
     * HA devices that have no room assigned; non-HA devices without a room are left out.
     */
    public ArrayList<Device> getNonRoomDevices() {
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : getDevices()) {
            if (device.getRoomID() == null && isHA_Device(device) ) {
                result.add(device);
            }
        }
        return result;
    }
    /**
     * Brings mIpcamDevices into line with the ipcam/vdp entries of mDevices and returns that live
     * list. Through getDevices(Predicate) this may first add the version-6 placeholder, which then
     * gets a wrapper too.
     */
    public ArrayList<IPCamDevice> getIPCamDevices() {
        ArrayList<Device> devices = getInstace().getDevices(IPCAMPredicate);
        ArrayList<IPCamDevice> noLongerExistsIPCams = new ArrayList<>();
        // Stale wrappers are collected first and removed in a second loop, because removing while
        // iterating mIpcamDevices would throw ConcurrentModificationException.
        for (IPCamDevice ipCamDevice : mIpcamDevices) {
            // check if ipcam exists, if not exists, delete it
            if (containsDevice(devices, ipCamDevice.getDeviceData().getSid()) == null) {
                noLongerExistsIPCams.add(ipCamDevice);
            }
        }
        // Channels are killed before the wrapper leaves the list; afterwards it can no longer be
        // reached to stop them.
        for (IPCamDevice shouldBeDeletedDevice : noLongerExistsIPCams) {
            shouldBeDeletedDevice.killChannels();
            mIpcamDevices.remove(shouldBeDeletedDevice);
            LogUtils.INSTANCE.w("climax.4secure", "[IPCAM] delete no longer existed ipcam: zone" + shouldBeDeletedDevice.getDeviceData().getZone());

        }
        // Existing wrappers are kept and only their name, area and zone are copied over, so open
        // channels survive a refresh. For example, wrappers [A,B] and devices [B',C] end as [B
        // synced, C new].
        for (Device device : devices) {
            IPCamDevice found = containsIPCamDevice(mIpcamDevices, device.getSid());
            if (found == null) {
                IPCamDevice ipCamDevice = new IPCamDevice(device);
                mIpcamDevices.add(ipCamDevice);
            } else {
                // sync all data
                if (!found.getDeviceData().getName().equals(device.getName())) {
                    found.getDeviceData().setName(device.getName());
                }
                if (!found.getDeviceData().getArea().equals(device.getArea())) {
                    found.getDeviceData().setArea(device.getArea());
                }
                if (!found.getDeviceData().getZone().equals(device.getZone())) {
                    found.getDeviceData().setZone(device.getZone());
                }
            }
        }

        ArrayList<IPCamDevice> temp = new ArrayList<>();
        if (mIpcamDevices.size() > 0) {
            temp.add(containsIPCamDevice(mIpcamDevices, "XF:00aa00bb00cc"));
        }

        // Returns the field itself, so callers see later refreshes and teardown.
        return mIpcamDevices;
    }
    /**
     * Calls getIPCamDevices first, so every lookup also re-syncs the wrappers, with that method's
     * side effects, before searching by sid.
     */
    public IPCamDevice getCamDeviceBySid (String deviceID) {
        ArrayList<IPCamDevice> devices = getIPCamDevices();
        IPCamDevice device = null;
        for (IPCamDevice d : devices) {
            if (d.getDeviceData().getSid().equals(deviceID)) {
                device = d;
                break;
            }
        }

        return device;
    }

    /**
     * First wrapper whose underlying device sid equals deviceID, or null.
     */
    private IPCamDevice containsIPCamDevice(ArrayList<IPCamDevice> devices, String deviceID) {
        IPCamDevice device = null;
        for (IPCamDevice d : devices) {
            if (d.getDeviceData().getSid().equals(deviceID)) {
                device = d;
                break;
            }
        }
        return device;
    }
    /**
     * Same first-match-by-sid search as getDeviceInAListBySID, used by getIPCamDevices to test
     * whether a camera still exists.
     */
    private Device containsDevice(ArrayList<Device> devices, String deviceID) {
        Device device = null;
        for (Device d : devices) {
            if (d.getSid().equals(deviceID)) {
                device = d;
                break;
            }
        }
        return device;
    }
}
