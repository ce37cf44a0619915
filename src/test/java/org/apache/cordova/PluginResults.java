package org.apache.cordova;

/** Test access to a web view's plugin results: the native-to-page message queue. */
public final class PluginResults {

    private PluginResults() {
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        return activity.appView;
    }

    /** Turns the queue on, as page script does when it starts the bridge. */
    public static void enable(CordovaWebView view) {
        view.bridge.getMessageQueue().setBridgeMode(0);
    }

    /** The queued results, encoded as the bridge sends them; null when none. */
    public static String take(CordovaWebView view) {
        return view.bridge.getMessageQueue().popAndEncode(false);
    }
}
