/*
 * Owns a single GATT client connection to one Bluetooth LE device and reports what happens on it
 * as broadcast intents. A screen binds, gets the instance through LocalBinder, calls initialize,
 * then calls connect with a device address. The callback broadcasts the connection and starts
 * service discovery; once discovery finishes, the screen can read getSupportedGattServices and
 * enable notifications. Characteristic reads and notifications arrive as ACTION_DATA_AVAILABLE,
 * with the raw value bytes in EXTRA_DATA. mBluetoothGatt and mBluetoothDeviceAddress are the
 * shared state: disconnect keeps them for a later reconnect, while close and unbinding release
 * them.
 */
package com.garlenex.fourSecure.drawerMenu.brpd;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that manages the GATT connection to a BRPD and broadcasts
 * its state (com.example.bluetooth.le.ACTION_*) to the screens that listen.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Action strings that receivers register for. They are sent with plain sendBroadcast, so any
     * receiver with a matching filter gets them.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_LOW_BATTERY = "com.example.bluetooth.le.ACTION_LOW_BATTERY";
    public final static String ACTION_NORMAL_BATTERY = "com.example.bluetooth.le.ACTION_NORMAL_BATTERY";
    /**
     * Extra holding the characteristic's value as a byte array.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the device mBluetoothGatt belongs to. connect compares against it to decide
     * whether the existing client can be reused.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Returned to every binding client. Its getService hands out this service instance directly,
     * so callers must be in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.INSTANCE.d(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts only after a connection, and its result comes back through
                // onServicesDiscovered. States other than connected and disconnected broadcast
                // nothing, and status is not examined.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.INSTANCE.d(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so listeners never receive
            // ACTION_GATT_SERVICES_DISCOVERED for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                LogUtils.INSTANCE.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Failed reads broadcast nothing.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications use the same action as reads, so receivers cannot tell the two apart.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // The value is taken at broadcast time; if the characteristic holds no value yet, the
        // extra is null.
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the GATT client, so a screen that rebinds must call connect again,
        // which builds a new client.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtils.INSTANCE.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The manager is fetched once and kept, but the adapter is looked up again on every call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtils.INSTANCE.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server hosted on the BRPD.
     *
     * @return Return true if the connection is initiated successfully.
     */
    public boolean connect(final String address) {
        // This also rejects connect before initialize, since mBluetoothAdapter is only set there.
        if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
            LogUtils.INSTANCE.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils.INSTANCE.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // autoConnect false makes this a direct connection attempt. Returning true only means the
        // attempt started; the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.INSTANCE.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // mBluetoothGatt and the address are kept, so a later connect to the same address reuses
        // this client.
        mBluetoothGatt.disconnect();
    }

    /**
     * Disconnects the BRPD and releases its GATT client, so it is not reconnected.
     */
    public void disconnectBRPD() {
        disconnect();
        // close runs right after disconnect and clears the address, so the next connect creates a
        // new client instead of reconnecting.
        close();
    }

    /**
     * Releases the GATT client.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        // Clearing the address stops connect from trying to reuse a closed client.
        mBluetoothDeviceAddress = null;
    }

    /**
     * Enables or disables notification on a given characteristic.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.INSTANCE.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // Enabling notifications locally is not enough for the device to send them; the client
        // characteristic configuration descriptor on the device must also be written. If the
        // characteristic has no such descriptor, only the local flag changes.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write is asynchronous, and its result is not awaited here.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Retrieves the GATT services of the connected device. Call only after
     * ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no client. Call only after ACTION_GATT_SERVICES_DISCOVERED,
        // since that broadcast marks the end of discovery.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }
}
