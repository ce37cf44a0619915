/*
 * Stand-in for the renamed Volley copy's VolleyError (s). Every error handed to an n.a listener
 * is an s, or one of its subclasses a, h, k, q, r, made from the served Volley 1.2.1 error.
 */
package com.unionpay.android.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

public class s extends VolleyError {

    public s(String message) {
        super(message, null);
    }

    s(com.android.volley.VolleyError cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * Maps a served Volley error to the renamed class of the same kind.
     */
    public static s from(com.android.volley.VolleyError error) {
        if (error instanceof s) {
            return (s) error;
        }
        if (error instanceof TimeoutError) {
            return new r(error);
        }
        if (error instanceof AuthFailureError) {
            return new a(error);
        }
        if (error instanceof NetworkError) {
            return new h(error);
        }
        if (error instanceof ParseError) {
            return new k(error);
        }
        if (error instanceof ServerError) {
            return new q(error);
        }
        return new s(error);
    }
}
