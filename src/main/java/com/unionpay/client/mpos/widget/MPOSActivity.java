package com.unionpay.client.mpos.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.activity.LockActivity;
import com.unionpay.client.mpos.activity.LockResetActivity;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.LogoInfo;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.CompleteCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.common.PluginFinishCallback;
import com.unionpay.cordova.MPOSCordovaActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: title bar, dialogs, requests with default result handling, and the
 * lock screen opened by SessionManager's "mpos_lock_action" broadcast while the screen is in
 * front.
 */
public class MPOSActivity extends FragmentActivity implements ApiCallbacks,
		PluginFinishCallback {

	/**
	 * Receives the text typed into the login password dialog.
	 */
	public interface PasswordInputListener {
		void onBackPassword(String password);
	}

	protected Context context;
	protected MposApi messageFactory;
	private DialogHelper dialogHelper;
	// set by screens that leave on a response error
	private boolean rspErrorFinishFlag = false;
	private CompleteCallback logoCallback;

	// lock_type "1" (no pattern set yet) opens the reset screen, any other the lock screen
	private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Class<?> screen = "1".equals(intent.getStringExtra("lock_type"))
					? LockResetActivity.class : LockActivity.class;
			startActivity(new Intent(MPOSActivity.this, screen));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// window features must be requested before any content is set
		requestWindowFeature(getCustomTitleResId() == -1 ? Window.FEATURE_NO_TITLE
				: Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		context = this;
		messageFactory = MposApi.getInstance();
		dialogHelper = new DialogHelper(this);
	}

	/**
	 * The custom title can only be filled in once the content is set.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if (getCustomTitleResId() != -1) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, getCustomTitleResId());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(lockReceiver,
				new IntentFilter("mpos_lock_action"));
		SessionManager.getInstance().startLockCountdown(this);
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver);
		SessionManager.getInstance().cancelLockTimer();
		super.onPause();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// any touch or key restarts the lock countdown
		SessionManager.getInstance().resetLockTimer(this);
	}

	/**
	 * -1 for no title bar, else the layout shown as the title bar.
	 */
	protected int getCustomTitleResId() {
		return R.layout.mpos_title;
	}

	protected String getProgressDialogMsg() {
		return "处理中,请稍后...";
	}

	protected void updateTitle(String title) {
		TextView titleText = (TextView) findViewById(R.id.mpos_title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	protected void updateTitle(int titleResId) {
		updateTitle(getString(titleResId));
	}

	protected SessionManager getModel() {
		return SessionManager.getInstance();
	}

	/**
	 * Opens the login page as a new task, closing every open screen.
	 */
	public void goToLogin() {
		startActivity(loginIntent(this));
	}

	/**
	 * The intent goToLogin starts; MPOSCordovaActivity starts it too.
	 */
	public static Intent loginIntent(Context from) {
		Intent intent = new Intent(from, MPOSCordovaActivity.class);
		intent.putExtra("initUrl", MposApi.getPageUrl("Login/login.html"));
		intent.putExtra("initCordovaTitle", "NONE");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	protected void startWebActivity(String title, String url) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	protected void setRspErrorFinishFlag(boolean finish) {
		rspErrorFinishFlag = finish;
	}

	/**
	 * The callback is told when a new logo has been stored.
	 */
	protected void setLogoCallback(CompleteCallback callback) {
		logoCallback = callback;
	}

	/**
	 * Shows the progress dialog with getProgressDialogMsg() and sends the request.
	 */
	public void sendHttpRequest(NetworkRequest request, ApiRequest listener) {
		sendHttpRequest(request, listener, true);
	}

	public void sendHttpRequest(NetworkRequest request, ApiRequest listener,
			boolean showProgress) {
		if (showProgress) {
			showProgressDialog(getProgressDialogMsg());
		}
		getModel().sendRequest(request, listener);
	}

	public void toast(String text) {
		dialogHelper.toast(text);
	}

	public void showProgressDialog(String message) {
		dialogHelper.showProgressDialog(message);
	}

	public void showToastDialog(String message) {
		dialogHelper.showToastDialog(message);
	}

	public void showInfoDialog(String message) {
		dialogHelper.showInfoDialog(message);
	}

	public void showInfoDialog(String message, View.OnClickListener listener) {
		dialogHelper.showInfoDialog(message, listener);
	}

	public void showAlertDialog(String message) {
		dialogHelper.showAlertDialog(message);
	}

	public void showAlertDialog(String message, View.OnClickListener listener) {
		dialogHelper.showAlertDialog(message, listener);
	}

	public void showError(String message, boolean finish) {
		dialogHelper.showError(message, finish);
	}

	public void showInputPasswordDialog(PasswordInputListener listener) {
		dialogHelper.showInputPasswordDialog(listener);
	}

	/**
	 * Closes the open dialog. Not Activity.dismissDialog(int), which takes a dialog id.
	 */
	public void dismissDialog() {
		dialogHelper.dismissDialog();
	}

	/**
	 * Server code X5: the message is shown and confirming opens the login page.
	 */
	public void onSessionInvalidate(String code, String msg) {
		dialogHelper.showSessionInvalid(msg, this::goToLogin);
	}

	/**
	 * Server code VH: too many wrong passwords; the message is shown.
	 */
	public void onFailMaxTimes(String code, String msg) {
		showError(msg, false);
	}

	/**
	 * X5 and VH stop the response here. operCode "2" means the merchant logo changed: it is
	 * fetched and stored, then the logo callback is told.
	 */
	@Override
	public boolean preProcessResponse(int requestId, Map<String, Object> response) {
		String code = (String) response.get("code");
		String msg = (String) response.get("msg");
		if ("2".equals(response.get("operCode"))) {
			requestLogo();
		}
		if ("X5".equalsIgnoreCase(code)) {
			onSessionInvalidate(code, msg);
			return false;
		}
		if ("VH".equalsIgnoreCase(code)) {
			onFailMaxTimes(code, msg);
			return false;
		}
		return true;
	}

	private void requestLogo() {
		NetworkRequest request = MposApi.getInstance().queryMerchantInfo().setRequestId(2007);
		getModel().sendRequest(request, new ApiRequest(request.getRequestId(), null,
				new CodeCallback() {
					@Override
					public void codeSuccessRsp(int requestId, Map<String, Object> data) {
						LogoInfo logo = new LogoInfo();
						logo.setMainImage((String) data.get("logoPicMain"));
						logo.setWelcomeImage((String) data.get("logoPicStart"));
						logo.setResultImage((String) data.get("logoPicSign"));
						logo.setRgb((String) data.get("logoRGB"));
						logo.setVersion((String) data.get("logoVer"));
						PreferenceStore.getInstance().putString("logoData", logo.toJsonString());
						SessionManager.getInstance().put("logoNew", logo);
						if (logoCallback != null) {
							logoCallback.onComplete();
						}
					}

					@Override
					public void codeErrorRsp(int requestId, Map<String, Object> data) {
						// the stored logo stays
					}
				}));
	}

	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> response) {
		dismissDialog();
	}

	@Override
	public void codeErrorRsp(int requestId, Map<String, Object> response) {
		dialogHelper.showCodeError(response, rspErrorFinishFlag);
	}

	@Override
	public void httpErrorHappened(int requestId, VolleyError error) {
		dialogHelper.showNetworkError(rspErrorFinishFlag);
	}

	@Override
	public void timeoutResponse(int requestId) {
		dialogHelper.showTimeout(rspErrorFinishFlag);
	}

	@Override
	public void onSuccess(Map<String, Object> result) {
		dismissDialog();
	}

	/**
	 * 3001 is an invalid session and 3002 too many wrong passwords; others are shown.
	 */
	@Override
	public void onError(int errCode, String errMsg) {
		if (errCode == 3001) {
			onSessionInvalidate("X5", errMsg);
		} else if (errCode == 3002) {
			onFailMaxTimes("VH", errMsg);
		} else {
			showError(errMsg, false);
		}
	}

	@Override
	public void onCancel() {
		dismissDialog();
	}

	/**
	 * Event data for the analytics calls: "result", and "msg" when msg is not null.
	 */
	protected Map<String, Object> constructTData(String result, String msg) {
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("result", result);
		if (msg != null)
			ret.put("msg", msg);
		return ret;
	}
}
