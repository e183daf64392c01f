/*
 * Exercises the Bluetooth screen with Robolectric's adapter and an AgsDevice socket shadow.
 * Broadcasts play the radio's part of discovery, AgsDevice objects answer over the connection on
 * its own thread, and the test reads the DevicesLayout rows as joined texts to follow what the
 * user sees. Each test starts MainActivity with a txt extra holding registration and key. The
 * helpers chain search, discovery, selection and connect, then run operations from the rows and
 * poll until the expected answer row appears.
 */
package com.qualario.agsdlink510;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.agsdlink510.bluetooth.BlueConnection;
import com.qualario.agsdlink510.component.DevicesLayout;
import com.qualario.agsdlink510.protocol.Trama23;
import com.qualario.agsdlink510.protocol.Trama45;
import com.qualario.agsdlink510.protocol.operation.SearchGPSOperation;
import com.qualario.agsdlink510.stubs.AgsDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AgsDevice.Socket is installed as a shadow for the whole class, which is how the activity's
 * connections reach the AgsDevice objects made in the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgsDevice.Socket.class)
public class MainActivityTest {

    /** Holds 0x10 and 0xA7, which the frame escapes. */
    private static final String REGISTRATION = "313233343536373810a7";
    /**
     * Thirty-two hex digits make sixteen bytes, matching the sixteen entries the login test
     * expects in the key.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    /**
     * Each device role has its own address, so rows and AgsDevice objects can be told apart.
     */
    private static final String TERMOTEL = "00:11:22:33:44:01";
    private static final String MTI = "00:11:22:33:44:02";
    private static final String SILENT = "00:11:22:33:44:03";
    private static final String GPS = "00:11:22:33:44:0A";
    private static final String GPS_FOUND = "00:11:22:33:44:0B";

    private BluetoothAdapter adapter;
    private MainActivity activity;
    private DevicesLayout list;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The extra is registration and key joined by a pipe, and the last test shows that a txt
        // of another shape changes nothing.
        activity = start(REGISTRATION + "|" + KEY);
    }

    private MainActivity start(String txt) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.INTENT_EXTRA_TXT, txt);
        MainActivity started = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // list is reassigned on every start, so a test that starts a second activity reads that
        // one's rows.
        list = started.findViewById(R.id.dlContainer);
        return started;
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        // Broadcast delivery is posted to the main looper, so idle() lets the receivers run before
        // the next step.
        activity.sendBroadcast(intent);
        idle();
    }

    /** The radio's part of a discovery: started, each device found, finished. */
    private void discover(BluetoothDevice... devices) {
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        for (BluetoothDevice device : devices) {
            broadcast(BluetoothDevice.ACTION_FOUND, device);
        }
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    }

    private void menu(int id) {
        // Calls the handler directly with the item from the shadow's options menu, as a tap would.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        idle();
    }

    /** Search, with the user accepting the request to turn Bluetooth on. */
    private void search() {
        menu(R.id.action_search);
        // The adapter is enabled only after the search request, in the order a user answering the
        // prompt would cause.
        shadowOf(adapter).setEnabled(true);
    }

    private List<Integer> visibleMenu() {
        List<Integer> ids = new ArrayList<>();
        for (int id : new int[]{R.id.action_search, R.id.action_connect, R.id.action_disconnect}) {
            if (shadowOf(activity).getOptionsMenu().findItem(id).isVisible()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Collects texts depth first and includes hidden views, so a row's text list is all of its
     * labels.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The rows of the list, each as its texts joined with " | ". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }
        return rows;
    }

    private View row(String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The current rows go into the failure message to show what was listed instead.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    /** Waits for the device's answers, which come on the connection's own thread. */
    private void waitForRow(String row) throws InterruptedException {
        // Polls up to 400 times at 50 ms each, about twenty seconds, idling the looper each time
        // so posts from the connection thread reach the rows.
        for (int i = 0; i < 400 && !rows().contains(row); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(row + " not in " + rows(), rows().contains(row));
    }

    private String s(int id) {
        return activity.getString(id);
    }

    private void connect(String address, String name) throws InterruptedException {
        BluetoothDevice device = device(address, name);
        search();
        discover(device);
        row(name).performClick();
        menu(R.id.action_connect);
        // A connected row reads name, address and the connected string. A second of looper time
        // then passes before the menu is expected to show only Disconnect.
        waitForRow(name + " | " + address + " | " + s(R.string.connected));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(R.id.action_disconnect), visibleMenu());
    }

    private void operation(int option, String answer) throws InterruptedException {
        // An operation is chosen by clicking the row whose text is that option's string.
        row(s(option)).performClick();
        idle();
        answered(answer);
    }

    /** Waits for the device's answer, then goes back to the operation menu. */
    private void answered(String answer) throws InterruptedException {
        waitForRow(answer);
        row(s(R.string.back_menu)).performClick();
        // Advancing 100 ms after going back lets posts delayed by up to that span run before the
        // next row is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int icon(String row) {
        // Reads which drawable resource the row's image was created from, to tell the icons apart.
        return shadowOf(((ImageView) row(row).findViewById(R.id.image1)).getDrawable()).getCreatedFromResId();
    }

    private String assigned(String mac, int link) {
        // Rows show the GPS address in lower case, so the expected text lowers it, and link picks
        // the linked or unlinked string.
        return s(R.string.gps_assigned) + ": " + mac.toLowerCase() + " | " + s(link);
    }

    @Test
    public void searchListsEachFoundDeviceOnceAndOnlyAgsOnesAreSelectable() {
        menu(R.id.action_search);
        // Bluetooth is not enabled yet, so search asks to enable it and still starts discovery.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertTrue(adapter.isDiscovering());

        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertEquals(List.of(s(R.string.searching_devices)), rows());
        BluetoothDevice ags = device(TERMOTEL, "AGS 1234");
        BluetoothDevice gps = device(GPS, "GPS LINK 1");
        BluetoothDevice unnamed = device("00:11:22:33:44:0C", null);
        // ags is found twice and unnamed has no name, to check that a repeat is listed once and a
        // null name shows as unknown.
        for (BluetoothDevice found : new BluetoothDevice[]{ags, gps, unnamed, ags}) {
            broadcast(BluetoothDevice.ACTION_FOUND, found);
        }
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // Rows come newest first (unnamed, then GPS, then AGS for a found order of AGS, GPS,
        // unnamed), and unconnected rows end with an empty status text.
        assertEquals(List.of(s(R.string.unknown) + " | 00:11:22:33:44:0C | ", "GPS LINK 1 | " + GPS + " | ",
                "AGS 1234 | " + TERMOTEL + " | "), rows());

        assertEquals(R.drawable.ic_termotel_green_36dp, icon("AGS 1234"));
        assertEquals(R.drawable.ic_tomtom_red_36dp, icon("GPS LINK 1"));
        // Clicking a GPS row leaves Connect hidden, and only the AGS row turns selected and shows
        // Connect.
        row("GPS LINK 1").performClick();
        assertEquals(List.of(R.id.action_search), visibleMenu());
        row("AGS 1234").performClick();
        assertTrue(row("AGS 1234").isSelected());
        assertEquals(List.of(R.id.action_search, R.id.action_connect), visibleMenu());
    }

    @Test
    public void termotelQueriesLinksAndUnlinksItsGps() throws Exception {
        // The device starts with GPS assigned and sees two GPS units, so linking can move it to
        // the second one.
        new AgsDevice("AGS 0042", TERMOTEL, REGISTRATION, KEY).assignGps(GPS).seesGps("GPS LINK 1", GPS)
                .seesGps("GPS LINK 2", GPS_FOUND);
        connect(TERMOTEL, "AGS 0042");
        operation(R.string.option_query_gps, assigned(GPS, R.string.linked));

        // Link starts a discovery, and clicking a found GPS row picks the unit to link.
        row(s(R.string.option_link_gps)).performClick();
        discover(device(GPS_FOUND, "GPS LINK 2"));
        row("GPS LINK 2").performClick();
        idle();
        answered(assigned(GPS_FOUND, R.string.linked));
        operation(R.string.option_query_gps, assigned(GPS_FOUND, R.string.linked));

        // After unlinking, the answer row has the unassigned text and an empty second text.
        operation(R.string.option_unlink_gps, s(R.string.gps_unassigned) + " | ");
        operation(R.string.option_query_gps, s(R.string.gps_unassigned) + " | ");
    }

    @Test
    public void mtiConnectsAndQueriesItsGps() throws Exception {
        new AgsDevice("AGSM MTi 12", MTI, REGISTRATION, KEY).assignGps(GPS);
        connect(MTI, "AGSM MTi 12");
        // On an MTi the same assigned GPS is reported as unlinked, where the Termotel test
        // reported it linked.
        operation(R.string.option_query_gps, assigned(GPS, R.string.unlinked));
    }

    @Test
    public void deviceSideGpsSearchListsTheUnitsItSees() throws Exception {
        new AgsDevice("AGSM MTi 13", MTI, REGISTRATION, KEY).seesGps("GPS LINK 1", GPS);
        connect(MTI, "AGSM MTi 13");
        // connectionSelected is private, so reflection fetches the open connection to run
        // SearchGPSOperation on it directly.
        Field connection = MainActivity.class.getDeclaredField("connectionSelected");
        connection.setAccessible(true);
        new SearchGPSOperation((BlueConnection) connection.get(activity)).execute(13, null);
        waitForRow(s(R.string.select_gps));
        assertTrue(rows().contains("GPS LINK 1 | " + GPS.toLowerCase() + " | "));
    }

    @Test
    public void failedConnectAndSilentDeviceBothShowNotConnected() throws Exception {
        // refuseConnections makes that connect fail, while no AgsDevice is made for SILENT, so its
        // connect gets no answer.
        new AgsDevice("AGS 2001", TERMOTEL, REGISTRATION, KEY).refuseConnections();
        BluetoothDevice refusing = device(TERMOTEL, "AGS 2001");
        BluetoothDevice silent = device(SILENT, "AGSM MTi 14");
        search();
        discover(refusing, silent);

        row("AGS 2001").performClick();
        menu(R.id.action_connect);
        waitForRow("AGS 2001 | " + TERMOTEL + " | " + s(R.string.no_connected));
        // After a failed connect the AGS row stays selected, so Search and Connect both show
        // again.
        assertEquals(List.of(R.id.action_search, R.id.action_connect), visibleMenu());

        row("AGSM MTi 14").performClick();
        menu(R.id.action_connect);
        // While the silent connect is pending no menu item shows, and only after ten seconds of
        // looper time is it reported as not connected.
        assertEquals(List.of(), visibleMenu());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(rows().contains("AGSM MTi 14 | " + SILENT + " | " + s(R.string.no_connected)));
        assertEquals(List.of(R.id.action_search), visibleMenu());
    }

    @Test
    public void disconnectClearsTheListAndSearchListsTheCachedDevicesAgain() throws Exception {
        new AgsDevice("AGS 1234", TERMOTEL, REGISTRATION, KEY);
        connect(TERMOTEL, "AGS 1234");
        menu(R.id.action_disconnect);
        // Disconnect empties the list and leaves only Search.
        assertEquals(List.of(), rows());
        assertEquals(List.of(R.id.action_search), visibleMenu());

        menu(R.id.action_search);
        // Search lists the earlier device again with no discovery broadcast, so the activity keeps
        // the devices it found before.
        assertEquals(List.of("AGS 1234 | " + TERMOTEL + " | "), rows());
    }

    @Test
    public void droppedLinkShowsLostConnectionNamingTheDevice() throws Exception {
        AgsDevice ags = new AgsDevice("AGSM MTi 15", MTI, REGISTRATION, KEY);
        connect(MTI, "AGSM MTi 15");
        // Losing the link replaces the whole list with one row naming the device as name, hyphen,
        // address.
        ags.dropLink();
        waitForRow(s(R.string.lost_connection) + " | AGSM MTi 15 - " + MTI);
        assertEquals(1, rows().size());
        assertEquals(List.of(R.id.action_search), visibleMenu());
    }

    @Test
    public void loginMessageOfAnotherShapeLeavesRegistrationAndKeyAsTheyWere() throws Exception {
        // The registration frame for 7 and the static key array are captured before a start with a
        // three-part txt and compared after.
        byte[] registration = Trama23.get((byte) 7).getBytes();
        Field key = Trama45.class.getDeclaredField("key");
        key.setAccessible(true);
        int[] keyBefore = (int[]) key.get(null);
        assertEquals(16, keyBefore.length);

        // The key here has each 0 turned into 1, so a key wrongly applied would differ from the
        // one captured.
        start("3334|" + KEY.replace('0', '1') + "|00");
        assertArrayEquals(registration, Trama23.get((byte) 7).getBytes());
        assertArrayEquals(keyBefore, (int[]) key.get(null));
    }

    @Test
    public void locationDeniedOnceIsAskedForAgain() {
        // With a rationale flagged for coarse location, a freshly started activity requests that
        // permission again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        MainActivity again = start(REGISTRATION + "|" + KEY);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(again).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void backKeepsTheActivityRunning() {
        // Back moves the task behind others instead of finishing, so the activity and its
        // connection stay alive.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
