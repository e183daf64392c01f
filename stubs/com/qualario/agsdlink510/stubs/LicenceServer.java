/*
 * STAND-IN for the licence server that DataService posts to (the real one can't be had here). It
 * listens on 127.0.0.1, takes the form POST "Peticion=<json>" that DataService sends and answers
 * a JSON array of one Respuesta object, as DataService and Respuesta read it. It ALWAYS REFUSES:
 * "Ok" is false and "Mensaje" names the licence that it refused. The app is pointed at it by the
 * system property agsdlink510.licence.url (see DataService).
 */
package com.qualario.agsdlink510.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer {

    public static final String URL_PROPERTY = "agsdlink510.licence.url";

    private final HttpServer server;
    private final List<String> licences = new CopyOnWriteArrayList<>();

    /** Starts on a free port of 127.0.0.1 and points the app at it. */
    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The licences received so far, in order. */
    public List<String> licences() {
        return licences;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(URL_PROPERTY);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("Peticion=")) {
                throw new JSONException("no Peticion");
            }
            JSONObject peticion = new JSONObject(URLDecoder.decode(body.substring(9), "UTF-8"));
            String licence = peticion.getString("Licencia");
            licences.add(licence);
            JSONObject respuesta = new JSONObject();
            respuesta.put("Ok", false);
            respuesta.put("Mensaje", "Licencia " + licence + " no válida para "
                    + peticion.optString("Modelo", "este dispositivo"));
            answer = new JSONArray().put(respuesta).toString();
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
