/*
 * Posts a serialized Peticion to a licence-validation URL and hands the caller a Respuesta. The
 * request goes through asyncRequestJSON. Its worker-thread callback turns the first element of the
 * returned JSON array into a Respuesta and stores it in a list that both callbacks share. The
 * main-thread callback then reports that result, or a failure Respuesta when there is none.
 */
package com.qualario.agsdlink510.data;

import android.content.res.Resources;

import com.qualario.agsdlink510.model.Peticion;
import com.qualario.agsdlink510.model.Respuesta;
import com.qualario.agsdlink510.util.JSONHelper;
import com.qualario.agsdlink510.util.LogHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService extends DataServiceBase {

    /**
     * Read from a system property when the object is built, so the property must be set before the
     * service is created. urlValidate below relies on this field being declared first.
     */
    private final String urlServer = System.getProperty("agsdlink510.licence.url", "https://licencias.example");
    private final String urlValidate = urlServer + "/dlink510/validar_registro_dlink510.aspx";

    public DataService(Resources resources) {
        JSONHelper.setResources(resources);
    }

    public void validateLicense(Peticion peticion, final GenericRunnable<Respuesta> runnable) {
        String spet = peticion.toJSON();
        LogHelper.instance().d(this, "validateLicense " + urlValidate + " " + spet);

        // Holds at most one result. It is filled on the worker thread and read in the post
        // callback, and an empty list means no usable reply.
        final ArrayList<Respuesta> alRespuesta = new ArrayList<>();

        asyncRequestJSON(urlValidate, "Peticion=" + spet, new GenericRunnable<JSONArray>() {
            public void run(JSONArray data) {
                if (data != null && data.length() > 0) {
                    try {
                        JSONObject jobj = data.getJSONObject(0);
                        Respuesta respuesta = new Respuesta(jobj);

                        alRespuesta.add(respuesta);

                        LogHelper.instance().d(this, "respuesta = " + jobj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new GenericRunnable<JSONArray>() {
            public void run(JSONArray data) {
                if (runnable != null) {
                    // A null or empty array, or a JSONException, leaves the list empty, so the
                    // caller gets the failure Respuesta rather than no call at all.
                    if (alRespuesta.size() == 1) runnable.run(alRespuesta.get(0));
                    else runnable.run(new Respuesta(false, "No se ha podido conectar con el servidor"));
                }
            }
        });
    }
}
