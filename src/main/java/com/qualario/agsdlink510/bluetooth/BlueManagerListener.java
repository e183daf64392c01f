/*
 * Callbacks BlueManager uses to report discovery start, each found device and discovery end;
 * BlueManager itself never calls onConnected.
 */
package com.qualario.agsdlink510.bluetooth;

import android.bluetooth.BluetoothDevice;

public abstract class BlueManagerListener {

    public abstract void onScanStarted();
    public abstract void onFound(BluetoothDevice device);
    public abstract void onConnected(BlueConnection blueConnection);
    public abstract void onScanFinished();
}
