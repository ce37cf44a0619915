/*
 * Holds process-wide mutable static strings, each starting empty, that any class can read or
 * overwrite.
 */
package com.unionpay.cordova;

public class MPOSCordovaData {
    public static String phone = "";
    public static String SMSType = "";
    public static String SMSCode = "";
    public static String hasMchntCd = "";
    public static String rMchntCode = "";
    public static String rCoIDCard = "";
}
