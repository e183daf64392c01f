/*
 * Drives the crash path end to end. A thread throws, and the handler installed by the application
 * records an intent to ErrorActivity and kills the process. That activity is then built from the
 * same intent against a local GreenMail SMTP server. It must mail the trace exactly once and later
 * show its close row.
 */
package com.qualario.agsdlink510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    /**
     * Port 0 leaves the port choice to the system, and the test reads the port chosen after
     * start() to point the mail settings at it.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @After
    public void tearDown() {
        // Stopping the server and clearing both properties keeps later tests from mailing to this
        // closed port.
        smtp.stop();
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    @Test
    public void uncaughtExceptionStartsErrorActivityWhichMailsTheTraceAndOffersClose() throws Exception {
        // A plain thread, not the main looper, lets the exception reach the default handler that
        // the application set in onCreate.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("device answer lost");
        });
        crashing.start();
        // The handler runs on the crashing thread before that thread ends, so join() returns only
        // after the intent and the kill are recorded.
        crashing.join();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), ErrorActivity.class), intent.getComponent());
        String log = intent.getStringExtra(ErrorActivity.INTENT_EXTRA_LOG);
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: device answer lost"));
        // Under Robolectric killProcess is only recorded, so the test process lives on to check
        // it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        smtp.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        PausedExecutorService mailer = new PausedExecutorService();
        // The activity's background work queues on this paused executor and runs only at runAll(),
        // after the mail settings are in place.
        ShadowPausedAsyncTask.overrideExecutor(mailer);
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        mailer.runAll();

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("AGS DLINK 510 Error", mails[0].getSubject());
        // Line endings are normalised because the received body uses CRLF, and both sides are
        // trimmed against trailing newlines.
        assertEquals(log.trim(), GreenMailUtil.getBody(mails[0]).replace("\r\n", "\n").trim());

        assertEquals(View.GONE, activity.findViewById(R.id.llCerrar).getVisibility());
        // The close row is hidden at first and must be visible once three seconds of main-looper
        // time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCerrar).getVisibility());
    }
}
