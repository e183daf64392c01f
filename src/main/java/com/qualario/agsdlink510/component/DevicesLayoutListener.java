/*
 * Callbacks DevicesLayout sends when a device row, menu operation or GPS row is tapped.
 */
package com.qualario.agsdlink510.component;

import android.bluetooth.BluetoothDevice;

public interface DevicesLayoutListener {

        void onDeviceSelected(BluetoothDevice bluetoothDevice);

        void onOperationSelected(DevicesLayout.Operation operation);

        void onGPSSelected(String alias, String mac);
}
