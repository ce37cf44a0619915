package com.unionpay.client.mpos.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;

import com.unionpay.android.volley.t;
import com.unionpay.android.volley.toolbox.n;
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

/**
 * Process-wide singleton that owns the request queue. Every NetworkRequest is sent through it.
 */
public final class HttpEngine {
    private static HttpEngine instance;
    private Context context;
    private com.unionpay.android.volley.m requestQueue;

    private HttpEngine(Context context) {
        this.context = context;
        // These properties apply to the whole process: keep-alive is disabled, and POSTs are not
        // silently retried by the platform.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("sun.net.http.retryPost", "false");
        // The field is always null in a new instance, so the queue is built once per construction.
        if (this.requestQueue == null) {
            this.requestQueue = n.a(this.context, buildHttpStack());
            t.a("mpos");
        }
    }

    /**
     * Returns a stack over an Apache client with 60000 ms connect and read timeouts, an 8192-byte
     * socket buffer and redirects followed. The https scheme uses TlsSocketFactory.
     */
    private com.unionpay.android.volley.toolbox.f buildHttpStack() {
        // Default kept when package info cannot be read. Otherwise the value has the form package
        // name, slash, version code.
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
            new com.unionpay.android.volley.toolbox.g();
        } else {
            AndroidHttpClient androidHttpClient = AndroidHttpClient
                    .newInstance(userAgent);
            new com.unionpay.android.volley.toolbox.d(androidHttpClient);
        }
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,
                60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        HttpConnectionParams.setSocketBufferSize(httpParams,
                8192);
        HttpClientParams.setRedirecting(httpParams, true);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry
                .register(new Scheme("http",
                        PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry
                .register(new Scheme("https", new TlsSocketFactory(),
                        443));
        // A thread-safe manager lets the one client be shared by every thread that sends through
        // it.
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
                httpParams, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(
                connManager, httpParams);
        // Zero retries, and a request that was already sent is never resent at this layer. Any
        // retrying is left to the policy built by NetworkRequest.
        httpClient.setHttpRequestRetryHandler(
                new DefaultHttpRequestRetryHandler(0, false));
        return new com.unionpay.android.volley.toolbox.d(httpClient);
    }

    /**
     * Keeps the application context rather than the caller's. Only the first call's context is
     * used, and later ones are ignored.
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
     * A null request is dropped and the listener is never called. The full URL and body are logged
     * before sending.
     */
    public final void sendRequest(final NetworkRequest request,
                                  ResponseListener listener) {
        if (request != null) {
            Logger.info("[===>] Name:" + ApiRequest.requestName(request.getRequestId())
                    + "\nURL=" + request.getUrl()
                    + "\nBODY=" + request.getJsonBody());
            // Every NetworkRequest from create takes this branch, because its constructor sets
            // useStringRequest.
            if (request.isUseStringRequest()) {
                com.unionpay.android.volley.toolbox.m stringRequest =
                        new com.unionpay.android.volley.toolbox.m(
                                request.getPriority(),
                                request.getUrl(),
                                listener,
                                listener) {
                            @Override
                            protected final com.unionpay.android.volley.n<String> a(
                                    com.unionpay.android.volley.i response) {
                                // Only the text before the first ';' is stored as the session id.
                                // For example, "JSESSIONID=abc; Path=/" yields "JSESSIONID=abc".
                                // NetworkRequest.create later sends it back as the Cookie header.
                                String cookie = (String) response.c.get(
                                        "Set-Cookie");
                                if (!TextUtils.isEmpty(cookie)) {
                                    int end = cookie.indexOf(";");
                                    String sessionId = end >= 0 ? cookie.substring(0,
                                            end) : cookie;
                                    SessionManager.getInstance()
                                            .setSessionId(sessionId);
                                    Logger.debug("HttpEngine",
                                            "session : " + sessionId);
                                    return super.a(response);
                                }
                                Logger.debug("HttpEngine", "session : null");
                                return super.a(response);
                            }

                            @Override
                            public final Map<String, String> h()
                                    throws com.unionpay.android.volley.a {
                                // Request headers, when present, replace the defaults entirely;
                                // the two sets are not merged.
                                return request.getHeaders() == null ? super.h() : request.getHeaders();
                            }

                            @Override
                            public final byte[] l()
                                    throws com.unionpay.android.volley.a {
                                // A null body yields a null byte array. Otherwise the body text is
                                // encoded in the platform default charset.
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
                // The caching flag and retry policy come from the NetworkRequest, not from this
                // engine.
                stringRequest
                        .a(request.isShouldCache());
                stringRequest
                        .a(request.buildRetryPolicy());
                this.requestQueue.a(stringRequest);
                return;
            }
            // JSON variant. The body goes to the constructor, and the Set-Cookie handling is the
            // same as above.
            com.unionpay.android.volley.toolbox.j jsonRequest =
                    new com.unionpay.android.volley.toolbox.j(request.getPriority(),
                            request.getUrl(),
                            request.getJsonBody(),
                            listener,
                            listener) {
                        @Override
                        protected final com.unionpay.android.volley.n<JSONObject> a(
                                com.unionpay.android.volley.i response) {
                            String cookie = (String) response.c.get(
                                    "Set-Cookie");
                            if (!TextUtils.isEmpty(cookie)) {
                                int end = cookie.indexOf(";");
                                String sessionId = end >= 0 ? cookie.substring(0,
                                        end) : cookie;
                                SessionManager.getInstance().setSessionId(sessionId);
                                Logger.debug("HttpEngine", "session : " + sessionId);
                                return super.a(response);
                            }
                            Logger.debug("HttpEngine", "session : null");
                            return super.a(response);
                        }

                        @Override
                        public final Map<String, String> h()
                                throws com.unionpay.android.volley.a {
                            return request.getHeaders() == null ? super.h() : request.getHeaders();
                        }
                    };
            jsonRequest
                    .a(request.isShouldCache());
            jsonRequest
                    .a(request.buildRetryPolicy());
            this.requestQueue.a(jsonRequest);
        }
    }
}
