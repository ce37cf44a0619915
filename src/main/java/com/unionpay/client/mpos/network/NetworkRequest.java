/*
 * Describes one outgoing call for HttpEngine: URL, JSON body, optional Cookie header, request id
 * for logging, and timeout and retry settings. create captures the current session id from
 * SessionManager, and the setters chain on the result. HttpEngine then reads the getters and
 * buildRetryPolicy when it queues the call.
 */
package com.unionpay.client.mpos.network;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.unionpay.client.mpos.model.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class NetworkRequest
{
  private int backoffMultiplier;
  private Map<String, String> headers;
  private JSONObject jsonBody;
  private int maxRetries;
  /**
   * HttpEngine passes this value as the Volley method code; 1 is Request.Method.POST.
   */
  private int priority = 1;
  private int requestId;
  private boolean shouldCache = false;
  private int timeout;
  private String url;
  private boolean useStringRequest = false;
  
  private NetworkRequest(String url, JSONObject jsonBody, Map<String, String> headers)
  {
    this.url = url;
    this.jsonBody = jsonBody;
    this.shouldCache = false;
    this.useStringRequest = true;
    this.headers = headers;
    this.timeout = 60000;
    this.maxRetries = 0;
    this.backoffMultiplier = 0;
  }
  
  public static NetworkRequest create(String url, JSONObject jsonBody)
  {
    // The session id is read once here, so a request built before a session exists carries no
    // cookie even if it is sent later.
    Map<String, String> headers = null;
    if (!TextUtils.isEmpty(SessionManager.getInstance().getSessionId()))
    {
      headers = new HashMap<>();
      headers.put("Cookie", SessionManager.getInstance().getSessionId());
    }
    return new NetworkRequest(url, jsonBody, headers);
  }
  
  /**
   * A backoff multiplier of 0 keeps every attempt at the same timeout. With setRetryCount(2),
   * Volley makes up to three attempts of 60 s each.
   */
  public final RetryPolicy buildRetryPolicy()
  {
    return new DefaultRetryPolicy(this.timeout, this.maxRetries, this.backoffMultiplier);
  }
  
  public final Map<String, String> getHeaders()
  {
    return this.headers;
  }
  
  public final JSONObject getJsonBody()
  {
    return this.jsonBody;
  }
  
  public final int getPriority()
  {
    return this.priority;
  }
  
  public final int getRequestId()
  {
    return this.requestId;
  }
  
  public final String getUrl()
  {
    return this.url;
  }
  
  public final boolean isShouldCache()
  {
    return this.shouldCache;
  }
  
  public final boolean isUseStringRequest()
  {
    return this.useStringRequest;
  }
  
  public final NetworkRequest setRequestId(int requestId)
  {
    this.requestId = requestId;
    return this;
  }

  /**
   * Times the request is sent again after a timeout, through the retry policy.
   */
  public final NetworkRequest setRetryCount(int count)
  {
    this.maxRetries = count;
    return this;
  }
  
  /**
   * Sets the timeout back to the constructor's 60000 ms; no other value can be set.
   */
  public final NetworkRequest setTimeout()
  {
    this.timeout = 60000;
    return this;
  }
}
