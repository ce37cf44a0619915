/*
 * Stand-in for the renamed Volley copy's JsonObjectRequest (j): the served Volley 1.2.1
 * JsonObjectRequest, with the renamed members a(i) (parseNetworkResponse), h() (getHeaders),
 * a(boolean) (setShouldCache) and a(p) (setRetryPolicy). Subclasses override the renamed
 * members; the served ones call them.
 */
package com.unionpay.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.unionpay.android.volley.a;
import com.unionpay.android.volley.i;
import com.unionpay.android.volley.n;
import com.unionpay.android.volley.p;
import com.unionpay.android.volley.s;

import java.util.Map;

import org.json.JSONObject;

public class j extends JsonObjectRequest {

    public j(int method, String url, JSONObject body, final n.b<JSONObject> listener,
             final n.a errorListener) {
        super(method, url, body, response -> listener.onResponse(response),
                error -> errorListener.onErrorResponse(s.from(error)));
    }

    protected n<JSONObject> a(i response) {
        return new n<JSONObject>(super.parseNetworkResponse(response.response));
    }

    public Map<String, String> h() throws a {
        try {
            return super.getHeaders();
        } catch (AuthFailureError e) {
            throw new a(e);
        }
    }

    public void a(boolean shouldCache) {
        setShouldCache(shouldCache);
    }

    public void a(p retryPolicy) {
        setRetryPolicy(retryPolicy);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return a(new i(response)).response;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        try {
            return h();
        } catch (a e) {
            throw new AuthFailureError(e.getMessage(), e);
        }
    }
}
