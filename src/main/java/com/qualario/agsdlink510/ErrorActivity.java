/*
 * Shows an error screen, mails the log text passed in the intent's extras in the background, and
 * after three seconds reveals a close control that finishes the activity and exits the process.
 * Sending happens in sendMail on an AsyncTask worker thread, so the screen shows while the mail is
 * still in progress.
 */
package com.qualario.agsdlink510;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.qualario.agsdlink510.util.LogHelper;
import com.qualario.agsdlink510.util.Mail;

public class ErrorActivity extends AppCompatActivity {

    /**
     * Key of the string extra holding the log text; when the intent has no extras at all, no mail
     * is attempted.
     */
    public final static String INTENT_EXTRA_LOG = "log";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        getSupportActionBar().hide();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String log = extras.getString(INTENT_EXTRA_LOG);
            sendMail(log);
        }

        Button bCerrar = findViewById(R.id.bCerrar);
        bCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                System.exit(0);
            }
        });
        // The close row starts hidden and only becomes visible 3000 ms after creation, independent
        // of whether the mail task has finished.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.llCerrar).setVisibility(View.VISIBLE);
            }
        }, 3000);

    }

    /**
     * The Mail object is built and sent inside doInBackground, so network work stays off the main
     * thread; the text captured from onCreate becomes the body.
     */
    private void sendMail(final String text) {
        try {
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    // r ends as one of three status strings: send() returned true, returned false,
                    // or threw.
                    String r = "";
                    try {
                        Mail m = new Mail();
                        m.setSubject("AGS DLINK 510 Error");
                        m.setBody(text);
                        if (m.send()) {
                            r = "Mail enviado";
                        } else {
                            r = "No se ha podido enviar mail";
                        }
                    } catch (Exception e) {
                        LogHelper.instance().e(this, e.getMessage(), e);
                        r = "Error";
                    }
                    return r;
                }

                @Override
                protected void onPostExecute(String s) {
                }
            }.execute();
        } catch (Exception e) {
            // This outer catch covers failures in creating or starting the task itself, not in
            // sending, which the inner catch handles.
            LogHelper.instance().e(this, e.getMessage(), e);
        }
    }
}
