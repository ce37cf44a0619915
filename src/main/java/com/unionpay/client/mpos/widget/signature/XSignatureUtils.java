/*
 * Loads the native upSig library when the class initialises and hands out one lazily created
 * shared instance for its native call.
 */
package com.unionpay.client.mpos.widget.signature;

public class XSignatureUtils {
    private static XSignatureUtils instance;

    static {
        System.loadLibrary("upSig");
    }

    public static final XSignatureUtils getInstance() {
        if (instance == null) {
            instance = new XSignatureUtils();
        }
        return instance;
    }

    /**
     * Implemented in the upSig library loaded by the static block; takes three path strings and
     * returns a native int result.
     */
    public native int bmp2jbig(String toConvertBmpPath, String jbigBmpPath, String basePath);
}
