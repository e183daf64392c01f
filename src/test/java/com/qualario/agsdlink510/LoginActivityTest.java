/*
 * Checks the licence screen against a LicenceServer started for each test. AsyncTask work is held
 * on a paused executor, so a request reaches the server only when answer() runs it, and the looper
 * then delivers the result to the screen. The tests cover a refused licence typed by hand, a
 * malformed one that sends nothing, a stored licence sent at start and sent again by Connect, and
 * an unreachable server.
 */
package com.qualario.agsdlink510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qualario.agsdlink510.stubs.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LicenceServer server;
    /**
     * Every AsyncTask of the activity uses this executor once setUp installs it. That has to
     * happen before start() builds the activity, since a stored licence is sent during startup.
     */
    private final PausedExecutorService requests = new PausedExecutorService();
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new LicenceServer();
        ShadowPausedAsyncTask.overrideExecutor(requests);
    }

    @After
    public void tearDown() {
        // The null check covers the test that stops the server itself and clears the field.
        if (server != null) {
            server.stop();
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * setText fires the field's text watchers as typing would, which is what moves the focus on
     * after four characters.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Lets the pending licence request reach the server and its answer reach the screen. */
    private void answer() {
        // runAll runs the queued request on the test thread, and idle then delivers whatever that
        // request posted to the main looper.
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        return ((TextView) view(R.id.tvMessage)).getText().toString();
    }

    private boolean mainStarted() {
        Intent intent;
        // Reading the intents drains them, so a later call sees only activities started after this
        // one.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (new ComponentName(activity, MainActivity.class).equals(intent.getComponent())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refusedLicenceShowsTheServersMessageThenValidateReturns() {
        start();
        // The fields are typed in lower case, yet the server receives AB12-CD34-EF56, so the three
        // fields are upper-cased and joined with hyphens.
        type(R.id.etLicense1, "ab12");
        assertTrue(view(R.id.etLicense2).hasFocus());
        type(R.id.etLicense2, "cd34");
        assertTrue(view(R.id.etLicense3).hasFocus());
        type(R.id.etLicense3, "ef56");
        view(R.id.bValidate).performClick();
        // Validate stays hidden while the request is pending, so it cannot be pressed twice.
        assertEquals(View.GONE, view(R.id.bValidate).getVisibility());

        answer();
        assertEquals(Collections.singletonList("AB12-CD34-EF56"), server.licences());
        assertEquals(View.VISIBLE, view(R.id.llMessage).getVisibility());
        assertTrue(message(), message().startsWith("Licencia AB12-CD34-EF56 no válida"));
        // A refused licence is not stored under cil, so the next start will not send it.
        assertNull(activity.getSharedPreferences(LoginActivity.PREFS_COOKIES, 0).getString("cil", null));
        assertFalse(mainStarted());

        // After four seconds the message hides and Validate returns, so the user can try again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, view(R.id.llMessage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bValidate).getVisibility());
    }

    @Test
    public void fieldOfThreeCharactersShowsInvalidLicenceAndSendsNothing() {
        start();
        type(R.id.etLicense1, "AB12");
        type(R.id.etLicense2, "CD3");
        type(R.id.etLicense3, "EF56");
        view(R.id.bValidate).performClick();

        // CD3 has three characters, so the check fails before any request is queued.
        assertFalse(requests.hasQueuedTasks());
        assertEquals(activity.getString(R.string.invalid_license), message());
        assertEquals(View.VISIBLE, view(R.id.llLicense).getVisibility());
        // Running the executor anyway shows that nothing reaches the server later either.
        answer();
        assertTrue(server.licences().isEmpty());
    }

    @Test
    public void storedLicenceIsSentAtStartAndConnectSendsItAgainAfterARefusal() {
        // A licence stored before start is sent without any typing, and the content stays hidden
        // until the answer arrives.
        RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.PREFS_COOKIES, Context.MODE_PRIVATE)
                .edit().putString("cil", "AB12-CD34-EF56").commit();
        start();
        assertEquals(View.GONE, view(R.id.llContent).getVisibility());

        answer();
        assertEquals(Collections.singletonList("AB12-CD34-EF56"), server.licences());
        assertEquals(View.VISIBLE, view(R.id.llContent).getVisibility());
        assertEquals(View.GONE, view(R.id.llLicense).getVisibility());
        assertEquals(View.GONE, view(R.id.bValidate).getVisibility());
        assertTrue(message().startsWith("Licencia AB12-CD34-EF56 no válida"));
        // Connect is hidden while the refusal message shows and comes back after the same four
        // seconds.
        assertEquals(View.GONE, view(R.id.bConnect).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, view(R.id.bConnect).getVisibility());
        view(R.id.bConnect).performClick();
        assertEquals(View.GONE, view(R.id.bConnect).getVisibility());
        answer();
        assertEquals(Arrays.asList("AB12-CD34-EF56", "AB12-CD34-EF56"), server.licences());
        assertFalse(mainStarted());
    }

    @Test
    public void unreachableLicenceServerShowsThatItCouldNotConnect() {
        start();
        // Stopping the server after start but before Validate leaves nothing listening where the
        // app sends the request.
        server.stop();
        server = null;
        type(R.id.etLicense1, "AB12");
        type(R.id.etLicense2, "CD34");
        type(R.id.etLicense3, "EF56");
        view(R.id.bValidate).performClick();
        answer();
        assertEquals("No se ha podido conectar con el servidor", message());
        assertFalse(mainStarted());
    }
}
