/*
 * Runs the first step of adding a clerk: the user requests an SMS code for a phone number, then
 * submits the code for checking. Both buttons tag their request with an id and send it with this
 * activity as the listener, so codeSuccessRsp tells the two replies apart by that id. A passed
 * check opens AddClerk02Activity with the code and the phone as extras. Confirm is refused until
 * the SMS reply has set smsSent.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.TimingTextView;

import java.util.Map;

public class AddClerk01Activity extends MPOSActivity implements View.OnClickListener {

	private TimingTextView smsButton;

	private Button confirmButton;

	// 收款员电话； verifyCode (短信验证码);
	private EditText phoneInput;
	/**
	 * Set by the 1003 reply and never cleared, so this requirement holds only until the first
	 * reply arrives.
	 */
	private boolean smsSent;
	private EditText smsCodeInput;

	private String merchantId;
	/**
	 * Sent unchanged with both the SMS request and the code check.
	 */
	private String clerkType = "3";

	@Override
	public void codeSuccessRsp(int responseCode, Map<String, Object> resultMap) {
		dismissDialog();
		switch (responseCode) {
		case 1003:
			// 获取验证码
			smsButton.startTiming();
			// Only the toast depends on the success check; the countdown above and smsSent below
			// are set for any reply to this request.
			toast(TransactionUtils.isSuccess(resultMap) ? UiMessages.MESSAGE_13 : UiMessages.MESSAGE_14);
			smsSent = true;
			break;
		case 1004:
			// 校验验证码
			if (!TransactionUtils.isSuccess(resultMap)) {
				toast(TransactionUtils.getMsg(resultMap));
			} else {
				Intent intent = new Intent(this, AddClerk02Activity.class);
				// smsCode holds the value captured when confirm was pressed, so the code forwarded
				// is the one the server just checked.
				intent.putExtra("smsCode", smsCode);
				intent.putExtra("phoneInfo", phoneInput.getText().toString());
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	private String smsCode;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetriveSMS:
			String phone = phoneInput.getText().toString();
			// A number passes only if it is non-empty, exactly 11 characters and starts with "1":
			// "12345678901" is sent, while "22345678901" or a 10-character entry gets MESSAGE_10.
			if (StringUtils.isEmpty(phone) || 11 != phone.length() || !phone.startsWith("1")) {
				toast(UiMessages.MESSAGE_10);
			} else {
				showProgressDialog(getProgressDialogMsg());
				NetworkRequest req = this.messageFactory.sendVerifyCode(SessionManager.getInstance().getUserId(), phone, clerkType);
				// The id 1003 is what codeSuccessRsp switches on to recognise this reply.
				req = req.setRequestId(1003);
				sendHttpRequest(req, new ApiRequest(req.getRequestId(), this));
			}
			break;
		case R.id.btnConfirm:
			String phoneToSendString = phoneInput.getText().toString();
			smsCode = smsCodeInput.getText().toString();

			if (StringUtils.isEmpty(phoneToSendString) || 11 != phoneToSendString.length() || !phoneToSendString.startsWith("1")) {
				toast(UiMessages.MESSAGE_09);
			} else if (!smsSent) {
				toast(UiMessages.MESSAGE_12);
			} else if (StringUtils.isEmpty(smsCode) || smsCode.length() != 6) {
				toast(UiMessages.MESSAGE_11 );
			} else {

				showProgressDialog(getProgressDialogMsg());
				NetworkRequest req = this.messageFactory.checkPhoneCode(SessionManager.getInstance().getUserId(),
						phoneToSendString, clerkType, smsCode);
				req = req.setRequestId(1004);
				sendHttpRequest(req, new ApiRequest(req.getRequestId(), this));
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_clerk01);
		merchantId = SessionManager.getInstance().getUserId();
		phoneInput = (EditText) this.findViewById(R.id.clerkPhone);// 手机号
		smsCodeInput = (EditText) findViewById(R.id.smsCode);// 验证码

		phoneInput.setLongClickable(false);
		smsCodeInput.setLongClickable(false);
		smsButton = (TimingTextView) findViewById(R.id.btnRetriveSMS);
		smsButton.setOnClickListener(this);

		confirmButton = (Button) findViewById(R.id.btnConfirm);
		confirmButton.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.endPage(context, "UPMPage_AddClerk01");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_AddClerk01");
		super.onResume();
	}

}
