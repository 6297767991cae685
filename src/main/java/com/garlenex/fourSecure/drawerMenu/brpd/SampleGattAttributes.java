/*
 * Maps 128-bit GATT UUID strings to readable names for display; the map is filled once when the
 * class loads. It also exposes the two UUIDs the service code needs: the client characteristic
 * configuration descriptor and the BRPD notify characteristic.
 */
package com.garlenex.fourSecure.drawerMenu.brpd;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics a BRPD shows.
 */
public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<>();
    /**
     * Standard descriptor that BluetoothLeService writes to switch notifications on or off.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String BRPD_NOTIFY_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";

    static {
        // Services.
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        attributes.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        // Characteristics.
        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        attributes.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        attributes.put(BRPD_NOTIFY_CHARACTERISTIC, "BRPD Notification");
    }

    public static String lookup(String uuid, String defaultName) {
        // Lookup is by exact string match, and keys are lowercase as UUID.toString produces them.
        // So "0000180F-0000-1000-8000-00805f9b34fb" misses and returns defaultName, while the
        // lowercase form returns "Battery Service".
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
