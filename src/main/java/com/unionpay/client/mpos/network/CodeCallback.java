/*
 * Receives decoded responses from ApiRequest, split into success and error by
 * TransactionUtils.isSuccess.
 */
package com.unionpay.client.mpos.network;

import java.util.Map;

public abstract interface CodeCallback
{
  public abstract void codeErrorRsp(int requestId, Map<String, Object> response);
  
  public abstract void codeSuccessRsp(int requestId, Map<String, Object> response);
}
