package com.unionpay.client.mpos.widget;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.unionpay.client.mpos.util.TransactionUtils;

import java.util.Map;

/**
 * Dialog, progress and toast code of one activity, shared by MPOSActivity and the Cordova
 * activity. Only one MposDialog is kept: each show closes the previous one. Dialog buttons carry
 * the ids 268435461 (confirm) and 268435462 (cancel).
 */
public final class DialogHelper {
	private final Activity activity;
	private MposDialog dialog;

	public DialogHelper(Activity activity) {
		this.activity = activity;
	}

	public void toast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	public void showProgressDialog(String message) {
		// 0: progress
		show(new MposDialog(activity, 0, message, null));
	}

	public void showToastDialog(String message) {
		// 3: plain message without buttons
		show(new MposDialog(activity, 3, message, null));
	}

	/**
	 * The confirm button only closes the dialog.
	 */
	public void showInfoDialog(String message) {
		showInfoDialog(message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	/**
	 * The listener gets the confirm click and closes the dialog itself when it should go.
	 */
	public void showInfoDialog(String message, View.OnClickListener listener) {
		// 1: one confirm button
		show(new MposDialog(activity, 1, message, listener));
	}

	/**
	 * Either button only closes the dialog.
	 */
	public void showAlertDialog(String message) {
		showAlertDialog(message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}

	/**
	 * One listener gets both buttons; it tells them apart by view id.
	 */
	public void showAlertDialog(String message, View.OnClickListener listener) {
		// 2: confirm and cancel
		show(new MposDialog(activity, 2, message, listener));
	}

	/**
	 * With finish set, confirming also closes the activity.
	 */
	public void showError(String message, final boolean finish) {
		showInfoDialog(message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				if (finish) {
					activity.finish();
				}
			}
		});
	}

	/**
	 * Server code X5: the message is shown and confirming runs toLogin (opens the login page).
	 */
	public void showSessionInvalid(String message, final Runnable toLogin) {
		showInfoDialog(message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				toLogin.run();
			}
		});
	}

	/**
	 * A request's error code: the server's message is shown.
	 */
	public void showCodeError(Map<String, Object> response, boolean finish) {
		showError(TransactionUtils.getMsg(response), finish);
	}

	public void showNetworkError(boolean finish) {
		showError("网络错误，请确认网络连接状态", finish);
	}

	public void showTimeout(boolean finish) {
		showError("网络超时，请确认网络连接状态", finish);
	}

	/**
	 * Login password dialog. Confirm hands the typed text to the listener and leaves the dialog
	 * open; the listener closes it.
	 */
	public void showInputPasswordDialog(final MPOSActivity.PasswordInputListener listener) {
		// 4: password field (id 268435459) and one confirm button
		final MposDialog dlg = new MposDialog(activity, 4, null, null);
		dlg.findViewById(268435461).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText input = (EditText) dlg.findViewById(268435459);
				listener.onBackPassword(input.getText().toString());
			}
		});
		show(dlg);
	}

	/**
	 * Safe from any thread: Dialog.dismiss posts to the dialog's thread when needed.
	 */
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void show(MposDialog next) {
		dismissDialog();
		dialog = next;
		// A finishing activity has no window to show a dialog on.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}
}
