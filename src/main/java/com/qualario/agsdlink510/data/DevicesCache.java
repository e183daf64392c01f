/*
 * Keeps the Bluetooth devices seen so far, keyed by their address, so a device can be looked up by
 * MAC or checked for before it is added again.
 */
package com.qualario.agsdlink510.data;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DevicesCache {

    private Hashtable<String, BluetoothDevice> devices;

    public DevicesCache() {
        devices = new Hashtable<>();
    }

    public boolean exists(BluetoothDevice device) {
        boolean existe = false;
        if (device != null) {
            synchronized (devices) {
                existe = devices.containsKey(device.getAddress());
            }
        }

        return existe;
    }

    public void add(BluetoothDevice device) {
        if (device != null) {
            synchronized (devices) {
                // A device whose address is already stored replaces the earlier entry.
                devices.put(device.getAddress(), device);
            }
        }
    }

    public BluetoothDevice get(String mac) {
        synchronized (devices) {
            // A null mac makes Hashtable throw NullPointerException.
            return (devices.containsKey(mac)) ? devices.get(mac) : null;
        }
    }

    public List<BluetoothDevice> getDevices() {
        List<BluetoothDevice> alDevices = new ArrayList<>();

        synchronized (devices) {
            // Returns a copy, so callers can iterate over it while other threads add devices.
            alDevices.addAll(devices.values());
        }

        return alDevices;
    }
}
