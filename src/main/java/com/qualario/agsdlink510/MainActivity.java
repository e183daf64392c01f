/*
 * Drives Bluetooth device discovery, connection and GPS-link operations for a chosen device. A
 * login message of the form "A|B" first sets the Trama23 registration frame and the Trama45 key.
 * The Search menu item scans through blueManager to fill DevicesLayout, and Connect opens a
 * connection whose receiver picks a frame buffer by device type; incoming bytes flow through that
 * buffer into tramaBufferListener, which updates the layout. Menu item visibility follows the
 * connection state, and the two BlueManager instances swap listeners so GPS candidates and
 * ordinary devices go to their own lists.
 */
package com.qualario.agsdlink510;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.qualario.agsdlink510.bluetooth.BlueConnection;
import com.qualario.agsdlink510.bluetooth.BlueConnectionReceiver;
import com.qualario.agsdlink510.bluetooth.BlueManager;
import com.qualario.agsdlink510.bluetooth.BlueManagerListener;
import com.qualario.agsdlink510.component.DevicesLayout;
import com.qualario.agsdlink510.component.DevicesLayoutListener;
import com.qualario.agsdlink510.data.DevicesCache;
import com.qualario.agsdlink510.protocol.Trama;
import com.qualario.agsdlink510.protocol.Trama23;
import com.qualario.agsdlink510.protocol.Trama23Buffer;
import com.qualario.agsdlink510.protocol.Trama45;
import com.qualario.agsdlink510.protocol.TramaBuffer;
import com.qualario.agsdlink510.protocol.TramaBufferListener;
import com.qualario.agsdlink510.protocol.TramaTermBuffer;
import com.qualario.agsdlink510.protocol.operation.LinkGPSOperation;
import com.qualario.agsdlink510.protocol.operation.QueryGPSOperation;
import com.qualario.agsdlink510.protocol.operation.UnlinkGPSOperation;
import com.qualario.agsdlink510.util.LogHelper;
import com.qualario.agsdlink510.util.PermissionHelper;

public class MainActivity extends AppCompatActivity implements DevicesLayoutListener {

    public final static String INTENT_EXTRA_TXT = "txt";

    /**
     * Captured in onCreateOptionsMenu; every callback that toggles menu items relies on it having
     * been set first.
     */
    private Menu menu = null;
    private DevicesLayout container = null;
    /**
     * The device picked in the list; onDeviceSelected changes it only while no connection exists.
     */
    private BluetoothDevice deviceSelected = null;
    /**
     * Non-null only from onConnected until a disconnect or connecting error; the 10 s connect
     * timeout checks it to tell whether the connection came up.
     */
    private BlueConnection connectionSelected = null;
    /**
     * Serial number reported by the connected device, passed to every GPS operation.
     */
    private int numSer = 0;
    /**
     * Replaced on each connection in onConnected; null before the first one, so onReceive drops
     * any bytes that arrive earlier.
     */
    private TramaBuffer tramaBuffer = null;
    /**
     * Every device found by either scan is added here, and later searches pre-fill their lists
     * from it before new results arrive.
     */
    private DevicesCache devicesCache = new DevicesCache();
    private BlueManager blueManager = new BlueManager();
    /**
     * A second manager used only for GPS scans, so its listener can be attached and cleared
     * separately from the main scan's.
     */
    private BlueManager blueManagerGPS = new BlueManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PermissionHelper.instance().check(this, Manifest.permission.BLUETOOTH);
        PermissionHelper.instance().check(this, Manifest.permission.BLUETOOTH_ADMIN);
        PermissionHelper.instance().check(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String txt = extras.getString(INTENT_EXTRA_TXT);
            LogHelper.instance().d(this, "INTENT_EXTRA_TXT = " + txt);
            // Example: "ABC|XYZ" splits into ["ABC", "XYZ"], giving the registration frame and the
            // key; "A|B|C" yields 3 elements and "A|" yields 1, because split drops trailing empty
            // strings, so both are ignored.
            if (txt != null && txt.length() > 0 && txt.indexOf("|") > -1) {
                String[] elem = txt.split("\\|");
                LogHelper.instance().d(this, "elem.length = " + elem.length);
                if (elem.length == 2) {
                    Trama23.setTramaRegistro(elem[0]);
                    Trama45.setKey(elem[1]);
                }
            }
        }

        this.container = findViewById(R.id.dlContainer);
        this.container.setListener(this);
        this.blueManager.setListener(blueManagerListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.blueManager.unregister(this);
        this.blueManagerGPS.unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so this activity and its
        // open connection are kept.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.menu_main, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            LogHelper.instance().d(this, "onOptionsItemSelected action_search");
            // Cached devices are listed first, then Bluetooth is enabled and a fresh scan adds
            // newly found ones.
            addCachedDevices();
            this.blueManager.enable(this);
            this.blueManager.scan(this);
            return true;
        } else if (id == R.id.action_connect) {
            LogHelper.instance().d(this, "onOptionsItemSelected action_connect");
            // Connect does nothing until a device is selected; hiding connect and search prevents
            // a second attempt or a scan while connecting.
            if (this.deviceSelected != null) {
                item.setVisible(false);
                this.menu.findItem(R.id.action_search).setVisible(false);
                this.blueManager.connect(this.deviceSelected.getAddress(), "00001101-0000-1000-8000-00805f9b34fb", this.deviceSelected, blueConnectionReceiver);
                this.container.connectingDevice(this.deviceSelected);
                // Timeout: if no onConnected has set connectionSelected within 10 s, the device is
                // marked as failed and only search is shown again.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionSelected == null) {
                            container.connectingDeviceError(deviceSelected, new Runnable() {
                                @Override
                                public void run() {
                                    menu.findItem(R.id.action_search).setVisible(true);
                                }
                            });
                        }
                    }
                }, 10 * 1000);
            }
        } else if (id == R.id.action_disconnect) {
            LogHelper.instance().d(this, "onOptionsItemSelected action_disconnect");
            this.blueManager.disconnect();
            // Once the layout has shown the disconnection, the menu returns to the idle state,
            // with only search visible.
            this.container.disconnectedDevice(new Runnable() {
                @Override
                public void run() {
                    menu.findItem(R.id.action_connect).setVisible(false);
                    menu.findItem(R.id.action_search).setVisible(true);
                    menu.findItem(R.id.action_disconnect).setVisible(false);
                }
            });
        }
        // Every branch, handled or not, returns the superclass result, except search, which
        // returns true directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        LogHelper.instance().d(this, "onDeviceSelected " + device.getName());
        // While connected, picking another device is ignored and connect stays hidden.
        if (this.connectionSelected == null) {
            this.deviceSelected = device;
            this.menu.findItem(R.id.action_connect).setVisible(true);
        }
    }

    @Override
    public void onOperationSelected(DevicesLayout.Operation operation) {
        // Query and unlink go straight to the current connection with the serial number and no
        // MAC. Link instead starts a GPS scan with the main listener detached, and the MAC arrives
        // later through onGPSSelected.
        switch (operation) {
            case QueryGPS:
                new QueryGPSOperation(this.connectionSelected).execute(this.numSer, null);
                break;
            case LinkGPS:
                this.blueManager.setListener(null);
                this.blueManagerGPS.setListener(blueManagerListenerGPS);
                this.blueManagerGPS.scan(this);
                break;
            case UnlinkGPS:
                new UnlinkGPSOperation(this.connectionSelected).execute(this.numSer, null);
                break;
        }
    }

    @Override
    public void onGPSSelected(String alias, String mac) {
        // The main scan is stopped and the GPS search indicator closed before the link command is
        // sent with the chosen MAC.
        this.blueManager.setListener(null);
        this.blueManager.stopScan();
        container.stopSearchGPS();
        new LinkGPSOperation(this.connectionSelected).execute(this.numSer, mac);
    }

    private void addCachedDevices() {
        for (BluetoothDevice blueDev : this.devicesCache.getDevices()) {
            container.addDevice(blueDev);
        }
    }

    /**
     * Lists cached devices whose name is null or contains "link" in any case, with the MAC
     * lowercased; for example "DLink-GPS" matches and "Phone" does not. If at least one matched,
     * the flag stops the GPS search indicator.
     */
    private void addCachedGPSDevices() {
        boolean found = false;
        for (BluetoothDevice blueDev : this.devicesCache.getDevices()) {
            if (blueDev.getName() == null || (blueDev.getName() != null && blueDev.getName().toLowerCase().indexOf("link") >= 0)) {
                container.addGPSDevice(blueDev.getName(), blueDev.getAddress().toLowerCase());
                found = true;
            }
        }
        if (found) {
            container.stopSearchGPS();
        }
    }

    /**
     * Receives decoded frames from the active buffer and maps the frame type to layout updates;
     * any type other than 1 to 5 is ignored.
     */
    private TramaBufferListener tramaBufferListener = new TramaBufferListener() {
        @Override
        public void onTramaReceived(Trama trama) {
            switch (trama.getTipo()) {
                // GPS assignment responses
                case Trama.TRAMA_CONSULTA:
                case Trama.TRAMA_BORRADO:
                    // An empty MAC means no GPS is assigned; otherwise the link state chooses
                    // between the linked response with an icon and a plain unlinked response.
                    if (trama.getMac().length() > 0) {
                        if (trama.isEnlaceConectado()) {
                            container.addResponse(getResources().getString(R.string.gps_assigned) + ": " + trama.getMac(), getResources().getString(R.string.linked), R.drawable.ic_swap_vertical_circle_black_36dp, true);
                        } else {
                            container.addResponseOk(getResources().getString(R.string.gps_assigned) + ": " + trama.getMac(), getResources().getString(R.string.unlinked));
                        }
                    } else {
                        container.addResponseError(getResources().getString(R.string.gps_unassigned), "");
                    }
                    break;
                // GPS scan started
                case Trama.TRAMA_INICIO_BUSQUEDA_GPS:
                    container.startSearchGPS();
                    break;
                // GPS device found
                case Trama.TRAMA_BUSQUEDA_GPS:
                    container.addGPSDevice(trama.getAlias(), trama.getMac());
                    break;
                // GPS scan finished
                case Trama.TRAMA_FIN_BUSQUEDA_GPS:
                    container.stopSearchGPS();
                    break;
            }
        }
    };

    /**
     * Passed to connect; its callbacks set and clear connectionSelected and restore the main scan
     * listener when a connection ends or fails.
     */
    private final BlueConnectionReceiver blueConnectionReceiver = new BlueConnectionReceiver() {
        @Override
        public void onConnected(final BlueConnection blueCon) {
            LogHelper.instance().d(this, "BlueConnectionReceiver.onConnected");
            connectionSelected = blueCon;
            // MTi devices use Trama23Buffer and all others TramaTermBuffer; a new buffer per
            // connection means bytes left over from the previous connection are discarded.
            if (blueCon.getDeviceType() == BlueConnection.DeviceType.MTi) {
                tramaBuffer = new Trama23Buffer();
            } else {
                tramaBuffer = new TramaTermBuffer();
            }
            tramaBuffer.setListener(tramaBufferListener);
            final int numSerie = blueCon.getSerialNumber();
            LogHelper.instance().d(this, "BlueConnectionReceiver.onConnected numSerie = " + numSerie);
            numSer = numSerie;
            // A serial number of 0 or below leaves the layout in its connecting state and the menu
            // unchanged, although connectionSelected is already set, so the 10 s timeout will not
            // flag it.
            if (numSerie > 0) {
                container.connectedDevice(blueCon.getDevice(), new Runnable() {
                    @Override
                    public void run() {
                        menu.findItem(R.id.action_connect).setVisible(false);
                        menu.findItem(R.id.action_search).setVisible(false);
                        menu.findItem(R.id.action_disconnect).setVisible(true);
                    }
                });
            }
        }

        @Override
        public void onReceive(BlueConnection blueCon, byte[] bytes) {
            LogHelper.instance().d(this, "BlueConnectionReceiver.onReceive");
            if (tramaBuffer != null) {
                // Bytes accumulate in the buffer, which reports decoded frames through
                // tramaBufferListener.
                tramaBuffer.add(bytes);
            }
        }

        @Override
        public void onConnectingError(BlueConnection blueCon) {
            // The GPS listener is cleared and the main one restored, so later scans fill the
            // device list again; connect and search are re-shown so the user can retry.
            blueManagerGPS.setListener(null);
            LogHelper.instance().d(this, "BlueConnectionReceiver.onConnectingError");
            connectionSelected = null;
            if (deviceSelected != null) {
                container.connectingDeviceError(deviceSelected, new Runnable() {
                    @Override
                    public void run() {
                        menu.findItem(R.id.action_connect).setVisible(true);
                        menu.findItem(R.id.action_search).setVisible(true);
                    }
                });
            }
            blueManager.setListener(blueManagerListener);
        }

        @Override
        public void onDisconnected(BlueConnection blueCon) {
            blueManagerGPS.setListener(null);
            LogHelper.instance().d(this, "BlueConnectionReceiver.onDisconnected");
            connectionSelected = null;
            if (deviceSelected != null) {
                container.connectionLostDevice(deviceSelected, new Runnable() {
                    @Override
                    public void run() {
                        // After a lost connection only search is shown; deviceSelected stays set,
                        // but connect reappears only when a device is picked again.
                        menu.findItem(R.id.action_connect).setVisible(false);
                        menu.findItem(R.id.action_search).setVisible(true);
                        menu.findItem(R.id.action_disconnect).setVisible(false);
                    }
                });
            }
            blueManager.setListener(blueManagerListener);
        }
    };

    /**
     * Listener for the main scan: it toggles the search indicator and adds each found device to
     * both the list and the cache.
     */
    private final BlueManagerListener blueManagerListener = new BlueManagerListener() {
        @Override
        public void onConnected(BlueConnection blueCon) {
            LogHelper.instance().d(this, "BlueManagerListener.onConnected");
        }

        @Override
        public void onScanStarted() {
            LogHelper.instance().d(this, "BlueManagerListener.onScanStarted");
            container.startSearch();
        }

        @Override
        public void onScanFinished() {
            LogHelper.instance().d(this, "BlueManagerListener.onScanFinished");
            container.stopSearch();
        }

        @Override
        public void onFound(BluetoothDevice blueDev) {
            LogHelper.instance().d(this, "BlueManagerListener.onFound");
            container.addDevice(blueDev);
            devicesCache.add(blueDev);
        }
    };

    /**
     * Listener for GPS scans: when a scan starts it also injects cached candidates, and each found
     * device whose name is null or contains "link" is added and stops the GPS search indicator.
     */
    BlueManagerListener blueManagerListenerGPS = new BlueManagerListener() {
        @Override
        public void onConnected(BlueConnection blueCon) {

        }

        @Override
        public void onScanStarted() {
            LogHelper.instance().d("onScanStarted");
            container.startSearchGPS();
            addCachedGPSDevices();
        }

        @Override
        public void onScanFinished() {
            container.stopSearchGPS();
        }

        @Override
        public void onFound(BluetoothDevice blueDev) {
            LogHelper.instance().d(this, "blueManagerListenerGPS.onFound");
            if (blueDev.getName() == null || (blueDev.getName() != null && blueDev.getName().toLowerCase().indexOf("link") >= 0)) {
                container.addGPSDevice(blueDev.getName(), blueDev.getAddress().toLowerCase());
                container.stopSearchGPS();
            }
            // Cached even when the name filter rejects it, so a later main search still lists it.
            devicesCache.add(blueDev);
        }

    };
}
