package com.unionpay.cordova;

import org.apache.cordova.CordovaPlugin;

/**
 * Plugins  基类
 */
public class MPOSCordovaPlugin extends CordovaPlugin {
}
