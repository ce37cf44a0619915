/*
 * Shows a splash screen with a session-provided logo and initialises XDesUtils. If that succeeds,
 * it starts the payment plugin through ActionDispatcher, which reports back through
 * onUPMposPluginInitResult. When the plugin starts, a background thread waits one second and posts
 * message 0, and handleMessage then picks the next screen on the UI thread and closes the splash.
 * When the plugin fails, a dialog offers a retry, which reruns the whole initialisation, or exits
 * the process.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.util.XDesUtils;
import com.unionpay.client.mpos.widget.MposDialog;
import com.unionpay.cordova.MPOSCordovaActivity;

public class SplashScreenActivity extends FragmentActivity implements
		Handler.Callback, ActionDispatcher.PluginInitListener {
	public static String appUsedKey = "kIsAppUsed";
	private Handler handler;
	private MposDialog errorDialog;

	@Override
	public boolean handleMessage(Message msg) {
		// Message 0 comes only from the delayed thread in onUPMposPluginInitResult; other codes
		// return false, so the handler's own handling applies to them.
		if (msg.what == 0) {
			PreferenceStore store = PreferenceStore.getInstance();
			store.init(SplashScreenActivity.this);
			// If the flag at appUsedKey is unset or false, a first-run user goes to
			// WelcomeActivity; otherwise the Cordova activity opens the login page.
			boolean launchWelcome = !store.getBoolean(appUsedKey);
			Intent intent;
			if (launchWelcome) {
				intent = new Intent(SplashScreenActivity.this,
						WelcomeActivity.class);
				intent.putExtra(WelcomeActivity.FROM_TYPE_KEY,
						WelcomeActivity.TYPE_NORMAL);
				startActivity(intent);
			} else {
				intent = new Intent(SplashScreenActivity.this,
						MPOSCordovaActivity.class);
				intent.putExtra("initUrl",
						MposApi.getInstance().getPageUrl(
								"Login/login.html"));
				intent.putExtra("initCordovaTitle",
						"NONE");
				startActivity(intent);
			}
			// Finishing keeps the splash out of the back stack behind the next screen.
			finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		ImageView welcomeImage = (ImageView) findViewById(R.id.imgWelcome);
		if (welcomeImage != null) {
			Drawable drawable = SessionManager.getInstance()
					.getWelcomeLogo();
			if (drawable != null)
				welcomeImage.setImageDrawable(drawable);
		}
		verifyIntegrity();
		// Created on the main thread, this handler delivers messages on the UI thread, so
		// handleMessage can start activities.
		handler = new Handler(this);
	}

	private void verifyIntegrity() {
		Long code = XDesUtils.initInstance(this);
		// A result of -1 shows a dialog whose button ends the process, and the plugin is not
		// started.
		if (code.longValue() == -1) {
			new MposDialog(SplashScreenActivity.this, 1, "应用已被篡改，请退出", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.exit(0);
				}
			}).show();
		} else {
			ActionDispatcher.getInstance(this,this).initPlugin("B");
		}
	}

	@Override
	public void onUPMposPluginResult(boolean success,
			String code, String message) {
		//不处理
	}

	@Override
	public void onUPMposPluginInitResult(boolean success, String message) {
		if (!success) {
			errorDialog = new MposDialog(SplashScreenActivity.this, 2,
					"应用初始化失败，请重试", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// retry button of the dialog
							if (v.getId() == 268435461) {
								errorDialog.dismiss();
								verifyIntegrity();
							} else {
								System.exit(0);
							}
						}
					});
			errorDialog.show();
		} else {
			// Sleeping off the UI thread keeps the splash visible for about a second; if the
			// thread is interrupted, no message is sent and the splash stays.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						handler.sendEmptyMessage(0);
					} catch (InterruptedException ie) {
					}
				}
			}).start();
		}
	}
}
