/*
 * Wraps the device's default Bluetooth adapter. It asks the system to enable Bluetooth, runs
 * discovery through a broadcast receiver that forwards events to a BlueManagerListener, and starts
 * a BlueConnection thread for a given MAC and UUID. scan() registers the receiver on the given
 * activity, and unregister() must be called with that same activity to remove it. Only the most
 * recent connection is kept, so disconnect() closes just that one.
 */
package com.qualario.agsdlink510.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualario.agsdlink510.util.LogHelper;

import java.util.UUID;

public class BlueManager{

    private final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter bluetoothAdapter = null;

    private BlueConnection blueConnection = null;

    private BlueManagerListener blueManagerListener = null;

    public void setListener(BlueManagerListener blueManagerListener){
        this.blueManagerListener = blueManagerListener;
    }

    public BlueManager(){

        // Null on devices without Bluetooth; the methods that use the adapter check for null
        // first.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogHelper.instance().i(this, "El dispositivo no tiene Bluetooth");
        }
        else
            LogHelper.instance().i(this, "El dispositivo tiene Bluetooth");
    }

    public void enable(Activity parent){

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {

            LogHelper.instance().i(this, "Habilitando Bluetooth ...");

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 0; the user's answer arrives in the parent activity's onActivityResult.
            parent.startActivityForResult(enableBtIntent, 0);

        }
    }

    public void scan(Activity parent){

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts so the started broadcast is not
        // missed; each call registers it again.
        parent.registerReceiver(broadcastReceiver, filter);

        if (bluetoothAdapter != null) {

            // When discovery is already running, the listener is told directly, since the started
            // broadcast was sent earlier.
            if (bluetoothAdapter.isDiscovering() && this.blueManagerListener != null)
                this.blueManagerListener.onScanStarted();

            bluetoothAdapter.startDiscovery();
        }
    }

    public void stopScan(){
        try {
            if (bluetoothAdapter != null) {
                // Retries every 500 ms until the adapter accepts the cancel or is turned off; this
                // blocks the calling thread meanwhile.
                while (!bluetoothAdapter.cancelDiscovery() && bluetoothAdapter.isEnabled())
                    Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void connect(String mac, String uuid, Object userData, BlueConnectionReceiver blueConnectionReceiver){
        if (bluetoothAdapter != null) {

            // Discovery is cancelled first because an ongoing inquiry slows down new connections.
            bluetoothAdapter.cancelDiscovery();

            // getRemoteDevice and UUID.fromString throw IllegalArgumentException on a malformed
            // MAC or UUID string.
            BluetoothDevice bluetoothDevice =  bluetoothAdapter.getRemoteDevice(mac);

            // Each call replaces the stored connection, and an earlier thread keeps running after
            // this. The receiver and user data are set before start() so run() sees them.
            this.blueConnection = new BlueConnection(bluetoothDevice, UUID.fromString(uuid));
            this.blueConnection.setUserData(userData);
            this.blueConnection.setReceiver(blueConnectionReceiver);
            this.blueConnection.start();
        }
    }

    public void disconnect(){
        if (this.blueConnection != null)
            this.blueConnection.close();
    }


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Runs on the registering activity's main thread and only forwards events when a listener
        // is set.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogHelper.instance().i(this,device.getName() + " = " + device.getAddress());

                if (blueManagerListener != null)
                    blueManagerListener.onFound(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (blueManagerListener != null)
                    blueManagerListener.onScanStarted();

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                if (blueManagerListener != null)
                    blueManagerListener.onScanFinished();

            }

        }
    };

    public void unregister(Activity parent){

        try {
            // Unregistering a receiver that was never registered throws; that is logged and
            // ignored.
            parent.unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e){
            LogHelper.instance().e(this, e.getMessage(), e);
        }
    }
}
