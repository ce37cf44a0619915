/*
 * Owns the process-wide Volley request queue and turns NetworkRequest descriptions into queued
 * Volley requests. getInstance builds the one instance. Its queue runs on an Apache HttpClient
 * with 60 s timeouts, no transport retries and TlsSocketFactory for https. sendRequest logs the
 * call, wraps it as a StringRequest or JsonObjectRequest whose response parser stores the
 * Set-Cookie session id in SessionManager, and queues it. NetworkRequest.create later reads that
 * id back into a Cookie header, so a reply that sets a session applies to calls created after it.
 */
package com.unionpay.client.mpos.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.util.Logger;

import java.util.Map;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public final class HttpEngine {
    private static HttpEngine instance;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * These system properties are global to the process, so they reach any HTTP code that reads
     * them, not only this queue.
     */
    private HttpEngine(Context context) {
        this.context = context;
        System.setProperty("http.keepAlive", "false");
        System.setProperty("sun.net.http.retryPost", "false");
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this.context, buildHttpStack());
            VolleyLog.setTag("mpos");
        }
    }

    /**
     * userAgent is built from the package name and version code, for example "com.example.app/12",
     * and stays "volley/0" when the package lookup fails.
     */
    private HttpStack buildHttpStack() {
        String userAgent = "volley/0";
        try {
            String packageName = this.context.getPackageName();
            userAgent = packageName +
                    "/" + this.context
                    .getPackageManager().getPackageInfo(packageName,
                            0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default user agent
        }
        // the stack created here is not used; the client configured below is returned
        if (Build.VERSION.SDK_INT >= 9) {
            new HurlStack();
        } else {
            AndroidHttpClient androidHttpClient = AndroidHttpClient
                    .newInstance(userAgent);
            new HttpClientStack(androidHttpClient);
        }
        // Both timeouts are 60000 ms: 60 s to open a connection and 60 s without data on a read.
        // TlsSocketFactory reads these same params when it connects.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,
                60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        HttpConnectionParams.setSocketBufferSize(httpParams,
                8192);
        HttpClientParams.setRedirecting(httpParams, true);
        // Only http and https are registered; the ports are defaults for URLs that give none.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry
                .register(new Scheme("http",
                        PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry
                .register(new Scheme("https", new TlsSocketFactory(),
                        443));
        // The connection manager must be thread-safe because Volley's network dispatcher threads
        // share this one client.
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
                httpParams, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(
                connManager, httpParams);
        // Zero retries and no resending of already-sent requests, so a body is never sent twice at
        // this layer; any retries come from the Volley RetryPolicy built in NetworkRequest.
        httpClient.setHttpRequestRetryHandler(
                new DefaultHttpRequestRetryHandler(0, false));
        return new HttpClientStack(httpClient);
    }

    /**
     * Keeps the application context, so the singleton holds no Activity; the context passed on
     * later calls is ignored.
     */
    public static synchronized HttpEngine getInstance(Context context) {
        synchronized (HttpEngine.class) {
            if (instance == null) {
                instance = new HttpEngine(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * A null request is ignored and no callback fires. Otherwise the listener acts as both the
     * success and the error listener of the Volley request.
     */
    public final void sendRequest(final NetworkRequest request,
                                  ResponseListener listener) {
        if (request != null) {
            Logger.info("[===>] Name:" + ApiRequest.requestName(request.getRequestId())
                    + "\nURL=" + request.getUrl()
                    + "\nBODY=" + request.getJsonBody());
            // Requests from NetworkRequest.create always take this branch, because its constructor
            // sets useStringRequest to true and no setter changes it.
            if (request.isUseStringRequest()) {
                // getPriority fills Volley's method argument; the default value 1 is
                // Request.Method.POST.
                StringRequest stringRequest =
                        new StringRequest(
                                request.getPriority(),
                                request.getUrl(),
                                listener,
                                listener) {
                            @Override
                            protected final Response<String> parseNetworkResponse(
                                    NetworkResponse response) {
                                // Runs on a Volley network thread before delivery, so the session
                                // id is stored before the listener sees the reply. Only the text
                                // before the first ';' is kept, so "JSESSIONID=ab12; Path=/"
                                // becomes "JSESSIONID=ab12". A reply without Set-Cookie leaves the
                                // stored id unchanged.
                                String cookie = (String) response.headers.get(
                                        "Set-Cookie");
                                if (!TextUtils.isEmpty(cookie)) {
                                    int end = cookie.indexOf(";");
                                    String sessionId = end >= 0 ? cookie.substring(0,
                                            end) : cookie;
                                    SessionManager.getInstance()
                                            .setSessionId(sessionId);
                                    Logger.debug("HttpEngine",
                                            "session : " + sessionId);
                                    return super.parseNetworkResponse(response);
                                }
                                Logger.debug("HttpEngine", "session : null");
                                return super.parseNetworkResponse(response);
                            }

                            @Override
                            public final Map<String, String> getHeaders()
                                    throws AuthFailureError {
                                // When the request has no headers, Volley's default empty map is
                                // used, so no Cookie header is sent if there was no session at
                                // create time.
                                return request.getHeaders() == null ? super.getHeaders() : request.getHeaders();
                            }

                            @Override
                            public final byte[] getBody()
                                    throws AuthFailureError {
                                // The JSON text is encoded with the platform default charset; a
                                // null body returns null, so no body is written.
                                JSONObject body = request.getJsonBody();
                                byte[] bytes = null;
                                if (body != null) {
                                    body.toString()
                                            .getBytes();
                                    bytes = body
                                            .toString().getBytes();
                                }
                                return bytes;
                            }
                        };
                // The retry policy carries NetworkRequest's timeout and retry count.
                stringRequest
                        .setShouldCache(request.isShouldCache());
                stringRequest
                        .setRetryPolicy(request.buildRetryPolicy());
                this.requestQueue.add(stringRequest);
                return;
            }
            // Here Volley serializes the body itself and parses the reply into a JSONObject, so
            // the listener receives a JSONObject rather than a String.
            JsonObjectRequest jsonRequest =
                    new JsonObjectRequest(request.getPriority(),
                            request.getUrl(),
                            request.getJsonBody(),
                            listener,
                            listener) {
                        @Override
                        protected final Response<JSONObject> parseNetworkResponse(
                                NetworkResponse response) {
                            // Session capture works the same as on the string path, so both kinds
                            // of request keep SessionManager current.
                            String cookie = (String) response.headers.get(
                                    "Set-Cookie");
                            if (!TextUtils.isEmpty(cookie)) {
                                int end = cookie.indexOf(";");
                                String sessionId = end >= 0 ? cookie.substring(0,
                                        end) : cookie;
                                SessionManager.getInstance().setSessionId(sessionId);
                                Logger.debug("HttpEngine", "session : " + sessionId);
                                return super.parseNetworkResponse(response);
                            }
                            Logger.debug("HttpEngine", "session : null");
                            return super.parseNetworkResponse(response);
                        }

                        @Override
                        public final Map<String, String> getHeaders()
                                throws AuthFailureError {
                            return request.getHeaders() == null ? super.getHeaders() : request.getHeaders();
                        }
                    };
            jsonRequest
                    .setShouldCache(request.isShouldCache());
            jsonRequest
                    .setRetryPolicy(request.buildRetryPolicy());
            this.requestQueue.add(jsonRequest);
        }
    }
}
