/*
 * Stand-in for the renamed Volley copy's StringRequest (m): the served Volley 1.2.1
 * StringRequest, with the renamed members a(i) (parseNetworkResponse), h() (getHeaders),
 * l() (getBody), a(boolean) (setShouldCache) and a(p) (setRetryPolicy). Subclasses override the
 * renamed members; the served ones call them.
 */
package com.unionpay.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.unionpay.android.volley.a;
import com.unionpay.android.volley.i;
import com.unionpay.android.volley.n;
import com.unionpay.android.volley.p;
import com.unionpay.android.volley.s;

import java.util.Map;

public class m extends StringRequest {

    public m(int method, String url, final n.b<String> listener, final n.a errorListener) {
        super(method, url, response -> listener.onResponse(response),
                error -> errorListener.onErrorResponse(s.from(error)));
    }

    protected n<String> a(i response) {
        return new n<String>(super.parseNetworkResponse(response.response));
    }

    public Map<String, String> h() throws a {
        try {
            return super.getHeaders();
        } catch (AuthFailureError e) {
            throw new a(e);
        }
    }

    public byte[] l() throws a {
        try {
            return super.getBody();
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
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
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

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            return l();
        } catch (a e) {
            throw new AuthFailureError(e.getMessage(), e);
        }
    }
}
