/*
 * Collects payee details before a payment: the last six identity digits, a name and a purpose.
 * onCreate sends an account query as request 12, and a response that holds payLimitAt reveals the
 * limit row. The confirm click validates the fields and starts FNTInputAmtActivity in PAY mode
 * with the three values as extras.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

public class FNTPayActivity extends MPOSActivity implements OnClickListener {
	private EditText identifyInput;
	private EditText nameInput;
	private EditText purposeInput;
	private TextView confirmButton;

	@Override
	public void codeSuccessRsp(int reqId, Map<String, Object> rspData) {
		// Responses without payLimitAt, or null data, are ignored here and not passed to the
		// superclass.
		if (rspData != null) {
			String limit = (String) rspData.get("payLimitAt");
			if (limit != null) {
				super.codeSuccessRsp(reqId, rspData);
				findViewById(R.id.layout_limit).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.text_limit)).setText(StringUtils.formatLimitAmount(limit));
			}
		}
	}

	@Override
	public void onClick(View v) {

		String identify = identifyInput.getText().toString();
		String name = nameInput.getText().toString();
		String purpose = purposeInput.getText().toString();
		// Either identity or name must be given; an identity, if present, must be exactly 6
		// characters; purpose is required; the name must fall in range 0–10 by StringUtils, so an
		// empty name passes when an identity is given.
		if (TextUtils.isEmpty(identify) && TextUtils.isEmpty(name)) {
			toast("请输入收款人姓名或身份证后6位至少其中一项");
			return;
		}
		if (!TextUtils.isEmpty(identify) && identify.length() != 6) {
			toast("请输入6位身份证");
			return;
		}

		if (TextUtils.isEmpty(purpose)) {
			toast("请输入付款用途");
			return;
		}
		
		if (!StringUtils.isLengthInRange(name,0,10)) {
		    toast("收款人姓名不合法,请重新输入");
		    return;
		}

		AnalyticsHelper.trackSimpleEvent(context, "UPMFNTPay_InfoConfirm");
		// These extra keys must match the ones FNTInputAmtActivity.onCreate reads: "type",
		// "identify", "name", "payUse".
		Intent intent = new Intent(this, FNTInputAmtActivity.class);
		intent.putExtra("type", TransactionType.PAY);
		intent.putExtra("identify", identify);
		intent.putExtra("name", name);
		intent.putExtra("payUse", purpose);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_fnt);

		identifyInput = (EditText) findViewById(R.id.fnt_identify);
		nameInput = (EditText) findViewById(R.id.fnt_name);
		purposeInput = (EditText) findViewById(R.id.fnt_pay_purpose);

		// The layout's btnUserRegister view serves as the confirm button, made visible and
		// relabelled.
		confirmButton = (TextView) findViewById(R.id.btnUserRegister);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setText("确认");
		confirmButton.setOnClickListener(this);

		// 请求付款限额，结果在codeSuccessRsp中显示
		NetworkRequest request = MposApi.getInstance().queryAccountInfo();
		// The same id, 12, is set on the request and passed to ApiRequest.
		request.setRequestId(12);
		request.setTimeout();
		HttpEngine.getInstance(this).sendRequest(request, new ApiRequest(12, this, this));
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.endPage(context, "UPMPage_FNT_Payment");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_FNT_Payment");
		super.onResume();
	}
}
