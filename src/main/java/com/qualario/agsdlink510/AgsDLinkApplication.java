package com.qualario.agsdlink510;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends any uncaught exception of the app to ErrorActivity, which runs in a process of its own and
 * mails the stack trace; the crashed process then ends.
 */
public class AgsDLinkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter log = new StringWriter();
                throwable.printStackTrace(new PrintWriter(log));
                Intent intent = new Intent(AgsDLinkApplication.this, ErrorActivity.class);
                intent.putExtra(ErrorActivity.INTENT_EXTRA_LOG, log.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                Process.killProcess(Process.myPid());
            }
        });
    }
}
