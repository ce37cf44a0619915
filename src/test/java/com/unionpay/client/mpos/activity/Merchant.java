package com.unionpay.client.mpos.activity;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.stub.server.StubServer;

/** A merchant signed in through the login screen. */
final class Merchant {

  static final String PHONE = "13900000001";

  private Merchant() {
  }

  /** Signs the merchant in on LoginActivity, as the app's start does. */
  static void signIn(StubServer server) throws Exception {
    TestHost.signIn(server, PHONE, "abc123");
  }
}
