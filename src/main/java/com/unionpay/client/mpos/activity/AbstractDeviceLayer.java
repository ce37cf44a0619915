package com.unionpay.client.mpos.activity;

import com.unionpay.client.mpos.widget.MPOSActivity;

/**
 * Empty subclass of MPOSActivity that adds no behaviour of its own.
 */
public class AbstractDeviceLayer extends MPOSActivity {
}
