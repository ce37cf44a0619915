/*
 * Stores the request code, result code and result Intent of an activity result, plus a no-argument
 * callback, so these can be kept and read back later through plain getters and setters.
 */
package com.unionpay.client.mpos.model;

import android.content.Intent;

public final class ActivityResultHolder {

	/**
	 * The holder only stores this callback through setCallback and returns it from getCallback;
	 * nothing in this class invokes execute.
	 */
	public interface ResultCallback {
		
		void execute();
	}
	
	// 请求码
	private int requestCode;
	// 返回码
	private int resultCode;
	// 结果Intent
	private Intent intent;
	// 状态值
	private int status = 0;
	// 回调接口
	private ResultCallback callback;
	// 延迟执行的标识
	private int pendingCode = -1;
	
	public final int getRequestCode() {
		return requestCode;
	}
	public final void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	public final void setIntent(Intent intent) {
		this.intent = intent;
	}
	public final void setCallback(ResultCallback callback) {
		this.callback = callback;
	}
	public final int getResultCode() {
		return resultCode;
	}
	public final void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public final Intent getIntent() {
		return intent;
	}
	public final ResultCallback getCallback() {
		return callback;
	}
	
	
}
