/*
 * Stand-in for the renamed Volley copy's HttpClientStack (d): the served Volley 1.2.1
 * HttpClientStack over an Apache HttpClient.
 */
package com.unionpay.android.volley.toolbox;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;

public class d extends HttpClientStack implements f {

    public d(HttpClient client) {
        super(client);
    }
}
