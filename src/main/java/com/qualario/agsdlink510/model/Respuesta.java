package com.qualario.agsdlink510.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence server's answer: whether the licence is accepted, and its message.
 */
public class Respuesta {

    private final boolean ok;
    private final String mensaje;

    public Respuesta(JSONObject json) throws JSONException {
        this(json.getBoolean("Ok"), json.getString("Mensaje"));
    }

    public Respuesta(boolean ok, String mensaje) {
        this.ok = ok;
        this.mensaje = mensaje;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMensaje() {
        return mensaje;
    }
}
