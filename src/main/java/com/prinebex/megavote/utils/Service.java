package com.prinebex.megavote.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the web API over HTTP. Every call answers null when it fails; an HTTP error status comes
 * back as {"errcode": status}.
 */
public class Service {
    /**
     * Where this system property is set (e.g. http://127.0.0.1:8080), it replaces the scheme, host
     * and port of every URL the app calls, the path kept.
     */
    public static final String KEY_SERVER = "megavote.server";

    private static final int TIMEOUT = 15000;

    public static String serverUrl(String url) {
        String server = System.getProperty(KEY_SERVER);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    public JSONObject request(String url, String method, JSONObject params) {
        String body = requestRaw(url, method, params);
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * POST sends params as the JSON body; GET sends none.
     */
    public String requestRaw(String url, String method, JSONObject params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.toString().getBytes("UTF-8"));
                os.close();
            }

            int status = conn.getResponseCode();
            if (status >= 400) {
                return new JSONObject().put("errcode", status).toString();
            }

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
