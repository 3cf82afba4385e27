package com.facebook;

/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook), part of the Facebook sign-in
 * stand-in; it reaches no Facebook server. A request is a plain HTTP GET of its graph path on the
 * local server's graph routes, at the base named by the system property facebook.graph.url
 * (default http://localhost:18080/graph), with the parameters and access_token in the query:
 * {base}/me?fields=...&access_token=T, {base}/me/albums?access_token=T,
 * {base}/{albumId}/photos?fields=source,id,photo&access_token=T. It runs on a background thread
 * and the callback is called on the main looper.
 */

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * The signed-in user: GET /me.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(execute());
            }
        }).start();
    }

    /**
     * Sends the request and waits for the answer. Called off the main thread.
     */
    GraphResponse execute() {
        String body = null;
        try {
            StringBuilder url = new StringBuilder(System.getProperty("facebook.graph.url", "http://localhost:18080/graph"));
            url.append(graphPath);
            char separator = graphPath.contains("?") ? '&' : '?';
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    url.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
                    separator = '&';
                }
            }
            if (accessToken != null) {
                url.append(separator).append("access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(httpMethod.name());
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                body = bytes.toString("UTF-8");
            }
            connection.disconnect();
            if (code >= 400) {
                return new GraphResponse(body, null, new FacebookRequestError("HTTP " + code + " " + body));
            }
            return new GraphResponse(body, new JSONObject(body), null);
        } catch (Exception e) {
            return new GraphResponse(body, null, new FacebookRequestError(e.toString()));
        }
    }

    /**
     * Calls the callback with the response on the main looper.
     */
    void deliver(final GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
