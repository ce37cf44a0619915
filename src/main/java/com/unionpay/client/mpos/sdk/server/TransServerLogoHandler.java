/*
 * Saves logo data from the server reply. Five reply fields are copied into a LogoInfo, persisted
 * as JSON under "logoData" in PreferenceStore, and put in the session as "logoNew".
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.LogoInfo;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.CodeCallback;

import java.util.Map;

/**
 * 获取设备LOGO信息回调
 */
final class TransServerLogoHandler implements CodeCallback {

    final TransServer transServer;

    /**
     * Instantiates TransServerLogoHandler.
     */
    TransServerLogoHandler(TransServer server) {
        transServer = server;
    }

    /**
     * Error replies are ignored, leaving any previously saved logo data as it was.
     */
    @Override
    public final void codeErrorRsp(int code, Map<String, Object> response) {

    }

    @Override
    public final void codeSuccessRsp(int code, Map<String, Object> response) {

        LogoInfo logoInfo = new LogoInfo();

        // Missing fields are stored as null; a field holding a non-String value throws
        // ClassCastException here.
        logoInfo.setMainImage((String) response.get("logoPicMain"));
        logoInfo.setWelcomeImage((String) response.get("logoPicStart"));
        logoInfo.setResultImage((String) response.get("logoPicSign"));
        logoInfo.setRgb((String) response.get("logoRGB"));
        logoInfo.setVersion((String) response.get("logoVer"));

        // The persisted copy and the session copy are written from the same LogoInfo.
        PreferenceStore.getInstance().putString("logoData", logoInfo.toJsonString());
        SessionManager.getInstance().put("logoNew", logoInfo);
    }
}
