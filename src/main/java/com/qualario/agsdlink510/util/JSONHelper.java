package com.qualario.agsdlink510.util;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP requests: args are POSTed as a form body and the answer is returned as text, or
 * parsed as a JSON array.
 */
public class JSONHelper {

    private static Resources resources = null;

    public static void setResources(Resources resources) {
        JSONHelper.resources = resources;
    }

    /**
     * Returns null when the request fails or the server does not answer 200.
     */
    public static String getString(String url, String args) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(args.getBytes(StandardCharsets.UTF_8));
            os.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            is.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogHelper.instance().e(JSONHelper.class, e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the request fails; an answer that is not a JSON array throws.
     */
    public static JSONArray getJSON(String url, String args) throws JSONException {
        String body = getString(url, args);
        return (body != null) ? new JSONArray(body) : null;
    }
}
