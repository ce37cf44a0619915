/*
 * Takes a phone number, asks the server to text it a code (request 1003), then has the server
 * check the number and code (request 1004) before opening Passwd02Activity to set the password.
 * onCreate connects both buttons to onClick, which checks the input on the phone before sending
 * any request; codeSuccessRsp handles both replies. smsSent, set by the 1003 reply, must be true
 * before the confirm step runs. phone and smsCode are saved when confirm is pressed, so the next
 * screen gets the values that were checked, not later edits.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.TimingTextView;

import java.util.Map;

/**
 * First step of registering (pwdType 1) or resetting (pwdType 2) a password: the phone number and
 * its SMS code are checked, then Passwd02Activity sets the password.
 */
public class Passwd01Activity extends MPOSActivity implements View.OnClickListener {

	private int pwdType;
	private TimingTextView smsButton;
	private EditText phoneInput;
	private EditText smsCodeInput;
	private CheckBox hasMchntCheckBox;
	private View mchntLayout;
	private EditText mchntCodeInput;
	/**
	 * Becomes true when the 1003 reply arrives; until then confirm only shows MESSAGE_12.
	 */
	private boolean smsSent;
	// 校验通过后传给下一步的手机号和验证码
	private String phone;
	private String smsCode;

	/**
	 * 1003 answers the SMS request, 1004 the code check.
	 */
	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> resultMap) {
		dismissDialog();
		switch (requestId) {
		case 1003:
			smsButton.startTiming();
			// The timer starts and smsSent is set on either result; only the message differs
			// between success (MESSAGE_13) and failure (MESSAGE_14).
			toast(TransactionUtils.isSuccess(resultMap) ? UiMessages.MESSAGE_13 : UiMessages.MESSAGE_14);
			smsSent = true;
			break;
		case 1004:
			if (!TransactionUtils.isSuccess(resultMap)) {
				toast(TransactionUtils.getMsg(resultMap));
			} else {
				Intent intent = new Intent(this, Passwd02Activity.class);
				intent.putExtra("pwdType", pwdType);
				intent.putExtra("usrid", phone);
				intent.putExtra("smsCode", smsCode);
				// Only registration (pwdType 1) can send a merchant code; a reset never sends one,
				// even though the hidden checkbox still exists.
				boolean hasMcntCd = pwdType == 1 && hasMchntCheckBox.isChecked();
				intent.putExtra("hasMcntCd", hasMcntCd);
				if (hasMcntCd) {
					intent.putExtra("mcntCd", mchntCodeInput.getText().toString());
				}
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Checks only that the text has exactly 11 characters and starts with "1", so a 10-character
	 * number fails and other characters are not checked.
	 */
	private static boolean isPhone(String phone) {
		return !StringUtils.isEmpty(phone) && phone.length() == 11 && phone.startsWith("1");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetriveSMS:
			// The number is read straight from the field and is not saved; phone is set only when
			// confirm is pressed.
			String phoneNumber = phoneInput.getText().toString();
			if (!isPhone(phoneNumber)) {
				toast(UiMessages.MESSAGE_10);
			} else {
				showProgressDialog(getProgressDialogMsg());
				// The SMS type is the pwdType: "1" register, "2" reset.
				NetworkRequest req = messageFactory.sendVerifyCode(phoneNumber, phoneNumber,
						String.valueOf(pwdType)).setRequestId(1003);
				sendHttpRequest(req, new ApiRequest(req.getRequestId(), this));
			}
			break;
		case R.id.btnConfirm:
			// Saved before the checks so the 1004 reply passes on exactly the number and code that
			// were sent.
			phone = phoneInput.getText().toString();
			smsCode = smsCodeInput.getText().toString();
			if (!isPhone(phone)) {
				toast(UiMessages.MESSAGE_09);
			} else if (!smsSent) {
				toast(UiMessages.MESSAGE_12);
			} else if (StringUtils.isEmpty(smsCode) || smsCode.length() != 6) {
				toast(UiMessages.MESSAGE_11);
			} else {
				showProgressDialog(getProgressDialogMsg());
				NetworkRequest req = messageFactory.checkPhoneCode(phone, phone,
						String.valueOf(pwdType), smsCode).setRequestId(1004);
				sendHttpRequest(req, new ApiRequest(req.getRequestId(), this));
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password01);
		// With no extra, the screen acts as registration (1).
		pwdType = getIntent().getIntExtra("pwdType", 1);
		updateTitle(pwdType == 2 ? R.string.label_resetpwd : R.string.label_register);

		phoneInput = (EditText) findViewById(R.id.userIdentifier);
		smsCodeInput = (EditText) findViewById(R.id.smsCode);
		phoneInput.setLongClickable(false);
		smsCodeInput.setLongClickable(false);

		// Only registration asks for an existing merchant code, shown while the box is ticked.
		hasMchntCheckBox = (CheckBox) findViewById(R.id.checkbox_hasMcntID);
		mchntLayout = findViewById(R.id.layoutMCNT);
		mchntCodeInput = (EditText) findViewById(R.id.mpos_mchnt_cd);
		// Hidden at first; for registration the listener below shows it only while the box is
		// ticked, and for a reset it stays hidden along with the box.
		mchntLayout.setVisibility(View.GONE);
		if (pwdType == 1) {
			hasMchntCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mchntLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			hasMchntCheckBox.setVisibility(View.GONE);
		}

		smsButton = (TimingTextView) findViewById(R.id.btnRetriveSMS);
		smsButton.setOnClickListener(this);
		((Button) findViewById(R.id.btnConfirm)).setOnClickListener(this);
	}
}
