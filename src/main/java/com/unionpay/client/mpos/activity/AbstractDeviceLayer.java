package com.unionpay.client.mpos.activity;

import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.device.AidCallback;
import com.unionpay.client.mpos.sdk.device.DeviceOperationListener;
import com.unionpay.client.mpos.sdk.device.RidCallback;
import com.unionpay.client.mpos.sdk.server.CardTransClient;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

/**
 * Base of the screens that set up the reader: loads the IC card parameters (AID) and public keys
 * (RID) of the session's posSn into the connected reader, page by page from the server
 * (IMS001/IMS002) through CardTransClient.
 */
public class AbstractDeviceLayer extends MPOSActivity {

	public void updateTerminalAID(AidCallback callback) {
		loadParams("1", callback);
	}

	public void updateTerminalRID(RidCallback callback) {
		loadParams("0", callback);
	}

	private void loadParams(String type, final DeviceOperationListener listener) {
		String posSn = SessionManager.getInstance().getString("posSn");
		new CardTransClient(this, posSn, type, new CardTransClient.ResultCallback() {
			@Override
			public void onComplete() {
				listener.onSuccess();
			}

			@Override
			public void onFailure(int error, String message, Map<String, Object> response) {
				listener.onError(error, message);
			}
		}).start();
	}
}
