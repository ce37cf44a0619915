/*
 * Embeds a Cordova web view inside an ordinary activity, and the view itself acts as the
 * CordovaInterface that plugins see. Each constructor reads config.xml through loadConfig into
 * preferences, whitelists, the launch URL and plugin entries. init, or the first loadUrl, then
 * passes these values (or Config's global copies) to CordovaWebView's own init once; a null
 * pluginManager shows that this has not happened yet. The hosting context must be an MPOSActivity
 * because getActivity casts it, and plugins get background threads from a shared cached pool.
 */
package com.unionpay.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.Whitelist;

public class MPOSCordovaView extends CordovaWebView implements CordovaInterface {
    protected static final String TAG = "MPOSCordovaView";
    public static final String INIT_URL = "initUrl";

    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaPreferences preferences;
    protected Whitelist internalWhitelist;
    protected Whitelist externalWhitelist;
    protected String launchUrl;

    /**
     * One cached pool per view, handed to plugins through getThreadPool for background work.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private Context mContext;

    public boolean canExecute(String arg0, String arg1) {
        return true;
    }

    /**
     * mContext must be set before loadConfig because loadConfig reaches the activity through
     * getActivity, which casts mContext.
     */
    public MPOSCordovaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        loadConfig();
        // The two inflation constructors start with an opaque blue background, and init later
        // replaces it with ThemeColors.GRAY_SOFT.
        setBackgroundColor(Color.argb(255, 71, 174, 235));
    }

    @Override
    public Activity getActivity() {
        // Throws ClassCastException if the view is placed in a context that is not an
        // MPOSActivity.
        return (MPOSActivity) mContext;
    }

    public MPOSCordovaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        loadConfig();
        setBackgroundColor(Color.argb(255, 71, 174, 235));
    }

    public MPOSCordovaView(Context context) {
        super(context);
        this.mContext = context;
        loadConfig();
    }

    /**
     * The webView argument is ignored because the view always initialises itself. Null clients are
     * replaced by ones from makeWebViewClient and makeWebChromeClient.
     */
    public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient webViewChromeClient) {
        LOG.d(TAG, "CordovaActivity.init()");
        // pluginManager stays null until the base init has run, so repeated calls skip
        // initialisation but still repeat the steps below.
        if (pluginManager == null) {
            init(this,
                    webViewClient != null ? webViewClient : makeWebViewClient(this),
                    webViewChromeClient != null ? webViewChromeClient : makeWebChromeClient(this),
                    pluginEntries, internalWhitelist, externalWhitelist, preferences);
        }
        // Preferences were already merged with the activity's intent extras by loadConfig, so an
        // extra can switch this setting on.
        if (preferences.getBoolean("DisallowOverscroll", false)) {
            ViewCompat.setOverScrollMode(this, ViewCompat.OVER_SCROLL_NEVER);
        }
        this.createViews();
        this.setBackgroundColor(ThemeColors.GRAY_SOFT);
        // While this screen is shown, the hardware volume keys adjust media volume.
        this.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    protected void createViews() {
        this.setId(100);

        ViewParent parent = this.getParent();
        if (parent == this) {
            this.addView(this);
        }
    }

    @Override
    public void loadUrl(String url) {
        if (this == null) {
            this.init(this, null, null);
        }
        // CordovaWebView's own initIfNecessary is private and needs a CordovaInterface context
        initIfNecessary();
        super.loadUrl(url);
    }

    /**
     * Fallback for loadUrl before init. It uses Config's static copy of config.xml rather than the
     * fields that loadConfig filled.
     */
    protected void initIfNecessary() {
        if (pluginManager == null) {
            Logger.info(TAG, "CordovaWebView.init() was not called. This will soon be required.");
            // Config.init parses config.xml, so it is skipped when that has already happened, as
            // it has after loadConfig.
            if (!Config.isInitialized()) {
                Config.init(getActivity());
            }
            this.init(this,
                    makeWebViewClient(this), makeWebChromeClient(this),
                    Config.getPluginEntries(), Config.getWhitelist(), Config.getExternalWhitelist(),
                    Config.getPreferences());
        }
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Parses config.xml from the activity's resources. setPreferencesBundle lets intent extras
     * override preferences that have the same name.
     */
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getActivity().getIntent().getExtras());
        internalWhitelist = parser.getInternalWhitelist();
        externalWhitelist = parser.getExternalWhitelist();
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        // Also initialises the static Config, so initIfNecessary and other Config users see the
        // same settings.
        Config.init(getActivity());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
