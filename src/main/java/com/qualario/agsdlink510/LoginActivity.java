/*
 * Gates the app behind a licence code: three four-character fields are joined, sent through
 * DataService for validation, and on success the code is stored in shared preferences and
 * MainActivity is started with the server's message. On creation validateLicense re-checks any
 * stored code automatically, hiding the form while the request runs. On failure showMessage
 * displays the reason for 4 s and then restores either the Validate button (manual entry) or a
 * Connect button that retries the stored code.
 */
package com.qualario.agsdlink510;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualario.agsdlink510.data.DataService;
import com.qualario.agsdlink510.data.GenericRunnable;
import com.qualario.agsdlink510.model.Peticion;
import com.qualario.agsdlink510.model.Respuesta;
import com.qualario.agsdlink510.util.LogHelper;
import com.qualario.agsdlink510.util.PermissionHelper;

public class LoginActivity extends AppCompatActivity {

    /**
     * Name of the shared preferences file holding the accepted licence under key "cil", opened in
     * mode 0 both when writing and reading.
     */
    public final static String PREFS_COOKIES = "PrefsCookies";

    /**
     * Created in onCreate before validateLicense is called there, so both the button path and the
     * automatic check can use it.
     */
    private DataService dataService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        PermissionHelper.instance().check(this, Manifest.permission.INTERNET);
        PermissionHelper.instance().check(this, Manifest.permission.READ_PHONE_STATE);

        dataService = new DataService(getResources());

        final FrameLayout flFoot = findViewById(R.id.flFoot);
        final LinearLayout llContent = findViewById(R.id.llContent);

        final EditText etLicense1 = findViewById(R.id.etLicense1);
        final EditText etLicense2 = findViewById(R.id.etLicense2);
        final EditText etLicense3 = findViewById(R.id.etLicense3);

        // Auto-advance: once the first field holds exactly 4 characters focus jumps to the second,
        // and the second jumps to the third; the third field has no watcher.
        etLicense1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    etLicense2.requestFocus();
                }
            }
        });
        etLicense2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    etLicense3.requestFocus();
                }
            }
        });

        final Button bValidate = findViewById(R.id.bValidate);
        if (bValidate != null) {
            final LoginActivity activity = this;
            bValidate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is hidden as soon as it is pressed, so it cannot be pressed again
                    // while the request runs; showMessage brings it back 4 s after a failure.
                    bValidate.setVisibility(View.GONE);
                    String l1 = etLicense1.getText().toString();
                    String l2 = etLicense2.getText().toString();
                    String l3 = etLicense3.getText().toString();
                    // Example: "ab12", "cd34" and "ef56" become "AB12-CD34-EF56"; if any field is
                    // not exactly 4 characters, the request is skipped and the invalid-licence
                    // text is shown instead.
                    if (l1.length() == 4 && l2.length() == 4 && l3.length() == 4) {
                        final String license = (l1 + "-" + l2 + "-" + l3).toUpperCase();
                        LogHelper.instance().d(this, "Validate.click license = " + license);
                        Peticion p = new Peticion(activity, license);
                        dataService.validateLicense(p, new GenericRunnable<Respuesta>() {
                            @Override
                            public void run(Respuesta data) {
                                if (!data.isOk()) {
                                    showMessage(data.getMensaje(), true);
                                } else {
                                    // The code is stored only after the server accepts it, so on
                                    // the next launch validateLicense finds it and validates it
                                    // without user input.
                                    SharedPreferences settings = getSharedPreferences(PREFS_COOKIES, 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("cil", license);
                                    //Aplicamos para que sea permanente
                                    editor.apply();

                                    // The server message is passed to MainActivity, which splits
                                    // it on "|" into a registration frame and a key.
                                    goMain(data.getMensaje());
                                }
                            }
                        });
                    } else {
                        showMessage(LoginActivity.this.getResources().getString(R.string.invalid_license), true);
                    }
                }
            });
        }

        validateLicense();
    }

    /**
     * Does nothing when no licence is stored, since the default is the empty string. Otherwise the
     * form is hidden and the stored code is sent; on rejection the form reappears with Validate
     * hidden and showMessage(..., false) offers the Connect retry, and on acceptance MainActivity
     * starts after a 2000 ms delay.
     */
    private void validateLicense() {
        final LinearLayout llContent = findViewById(R.id.llContent);
        final Button bValidate = findViewById(R.id.bValidate);
        SharedPreferences spCookies = getSharedPreferences(PREFS_COOKIES, 0);
        if (spCookies != null) {
            final String cil = spCookies.getString("cil", "");
            if (cil.length() > 0) {
                llContent.setVisibility(View.GONE);
                Peticion p = new Peticion(this, cil);
                dataService.validateLicense(p, new GenericRunnable<Respuesta>() {
                    @Override
                    public void run(final Respuesta data) {
                        if (!data.isOk()) {
                            llContent.setVisibility(View.VISIBLE);
                            bValidate.setVisibility(View.GONE);
                            showMessage(data.getMensaje(), false);
                        } else {
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    goMain(data.getMensaje());
                                }
                            }, 2000);
                        }
                    }
                });
            }
        }
    }

    /**
     * With showLicense true the licence row is shown, and after 4000 ms the message hides and
     * Validate returns; with false the licence row is hidden, and after 4000 ms Connect appears,
     * whose click hides it and reruns validateLicense. Each call posts its own timer.
     */
    private void showMessage(final String message, final boolean showLicense) {
        final LinearLayout llLicense = findViewById(R.id.llLicense);
        final Button bValidate = findViewById(R.id.bValidate);
        final Button bConnect = findViewById(R.id.bConnect);
        final LinearLayout llMessage = findViewById(R.id.llMessage);
        final TextView tvMessage = findViewById(R.id.tvMessage);
        if (showLicense) {
            llLicense.setVisibility(View.VISIBLE);
        } else {
            llLicense.setVisibility(View.GONE);
        }
        tvMessage.setText(message);
        llMessage.setVisibility(View.VISIBLE);
        if (showLicense) {

            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    llMessage.setVisibility(View.GONE);
                    bValidate.setVisibility(View.VISIBLE);
                }
            }, 4000);
        } else {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    llMessage.setVisibility(View.GONE);
                    bConnect.setVisibility(View.VISIBLE);
                    // Setting the listener replaces any earlier one, so repeated failures leave
                    // Connect with a single handler.
                    bConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bConnect.setVisibility(View.GONE);
                            validateLicense();
                        }
                    });
                }
            }, 4000);
        }
    }

    /**
     * finish() is not called, so this activity stays on the back stack beneath MainActivity.
     */
    private void goMain(final String txt) {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra(MainActivity.INTENT_EXTRA_TXT, txt);
        startActivity(intent);
    }
}
