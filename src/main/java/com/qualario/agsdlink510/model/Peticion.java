/*
 * Gathers what a licence request carries and turns it into the text that is sent. The constructor
 * reads the Android ID through the activity's content resolver, plus the build's manufacturer,
 * model and release, and toJSON writes them with the licence under fixed keys.
 */
package com.qualario.agsdlink510.model;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.qualario.agsdlink510.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Licence request sent to the licence server: the licence code and what the phone says of itself.
 */
public class Peticion {

    private final String licencia;
    private final String idDispositivo;
    private final String fabricante;
    private final String modelo;
    private final String versionAndroid;

    public Peticion(Activity activity, String licencia) {
        this.licencia = licencia;
        // This needs a live activity, and the ID is read once when the request is built, not when
        // it is sent.
        this.idDispositivo = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.fabricante = Build.MANUFACTURER;
        this.modelo = Build.MODEL;
        this.versionAndroid = Build.VERSION.RELEASE;
    }

    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("Licencia", licencia);
            json.put("IdDispositivo", idDispositivo);
            json.put("Fabricante", fabricante);
            json.put("Modelo", modelo);
            json.put("VersionAndroid", versionAndroid);
        } catch (JSONException e) {
            // A failed put is only logged, so the text returned then holds just the keys put
            // before it.
            LogHelper.instance().e(this, e.getMessage(), e);
        }
        return json.toString();
    }
}
