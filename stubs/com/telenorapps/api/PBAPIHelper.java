/*
 * Replacement for the HTTP helper library: posts the parameters as a UTF-8 form and returns the
 * status code and body. The system property flexiplan.backend (e.g. http://127.0.0.1:8123)
 * replaces scheme, host and port of every URL.
 */
package com.telenorapps.api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PBAPIHelper {

    /** Posts with a 30 s timeout. */
    public static ResponseHandle.Response getCallToServer(String url, HashMap<String, String> params) {
        return getCallToServerWithTimer(url, params, 30000);
    }

    /** Posts with the given connect and read timeout; an unreachable server gives code 0 and body "". */
    public static ResponseHandle.Response getCallToServerWithTimer(String url, HashMap<String, String> params, int timeoutMs) {
        ResponseHandle.Response response = new ResponseHandle.Response();
        response.decription = "";
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = param.getValue() == null ? "" : param.getValue();
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            URL target = new URL(url);
            String backend = System.getProperty("flexiplan.backend");
            if (backend != null && !backend.isEmpty()) {
                target = new URL(new URL(backend), target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            connection.disconnect();
            response.errorCode = code;
            response.decription = body.toString("UTF-8");
        } catch (IOException e) {
            Log.w("PBAPIHelper", "POST " + url + " failed", e);
        }
        return response;
    }
}
