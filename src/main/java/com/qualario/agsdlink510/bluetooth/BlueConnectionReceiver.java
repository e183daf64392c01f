/*
 * Callbacks a BlueConnection calls from its own thread, not the UI thread, for connection,
 * failure, disconnection and each received chunk.
 */
package com.qualario.agsdlink510.bluetooth;

public abstract class BlueConnectionReceiver {

    public abstract void onConnected(BlueConnection device);

    public abstract void onConnectingError(BlueConnection device);

    public abstract void onDisconnected(BlueConnection device);

    public abstract void onReceive(BlueConnection device, byte[] data);
}
