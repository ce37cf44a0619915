/*
 * Shows a screen for entering a new phone number and an SMS code by reusing the password layout
 * with its merchant checkbox and merchant fields hidden. The SMS button only starts its countdown
 * and confirm only shows a toast; neither sends a request.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.TimingTextView;

public class ChangeNewPhone extends MPOSActivity implements View.OnClickListener {

	private TimingTextView smsButton;

	private Button confirmButton;

	// 新手机号；手机验证码
	private EditText phoneInput;
	private EditText smsInput;
	private CheckBox hasMchntCheckBox;
	private View mchntLayout;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetriveSMS:
			smsButton.startTiming();
			break;
		case R.id.btnConfirm:
			toast("等待接口");
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password01);

		// The layout comes from activity_password01, so its merchant checkbox and merchant section
		// are hidden and its user field gets a new hint.
		hasMchntCheckBox = (CheckBox) findViewById(R.id.checkbox_hasMcntID);
		hasMchntCheckBox.setVisibility(View.GONE);

		mchntLayout = findViewById(R.id.layoutMCNT);
		mchntLayout.setVisibility(View.GONE);

		phoneInput = (EditText) this.findViewById(R.id.userIdentifier);// 手机号
		phoneInput.setHint("新手机号");
		smsInput = (EditText) findViewById(R.id.smsCode);// 验证码
		smsInput.setHint("验证码");

		smsButton = (TimingTextView) findViewById(R.id.btnRetriveSMS);
		smsButton.setOnClickListener(this);

		confirmButton = (Button) findViewById(R.id.btnConfirm);
		confirmButton.setOnClickListener(this);
	}
}
