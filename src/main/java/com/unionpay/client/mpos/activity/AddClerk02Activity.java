/*
 * Runs the second step of adding a clerk: it shows the phone number passed from
 * AddClerk01Activity, collects a name and a remark, and sends a registerAccount request with that
 * phone and the SMS code from the same intent. On a successful reply an info dialog is shown, and
 * its button returns to ClerkManageActivity and closes this screen.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

public class AddClerk02Activity extends MPOSActivity implements View.OnClickListener {

	private Button confirmButton;

	private String phoneInfo;
	private TextView phoneTextView;

	// 收款员姓名；收款员备注
	private EditText nameInput;
	private EditText remarkInput;
	private String clerkName;
	private String clerkRemark;

	@Override
	public void codeSuccessRsp(int responseCode, Map<String, Object> resultMap) {
		// Only request 1010 is sent from this screen, so the reply is handled without looking at
		// responseCode.
		dismissDialog();
		// 新增商户收款员
		if (!TransactionUtils.isSuccess(resultMap)) {
			toast(TransactionUtils.getMsg(resultMap));
		} else {
			showInfoDialog(UiMessages.MESSAGE_64, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog();
					// Runs when the dialog button is pressed: the dialog closes,
					// ClerkManageActivity is started with an added flag, and finish() removes this
					// step.
					Intent intent = new Intent(context, ClerkManageActivity.class);
					intent.addFlags(67108864);
					startActivity(intent);
					finish();
				}

			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v) {
		clerkName = nameInput.getText().toString();
		clerkRemark = remarkInput.getText().toString();

		// The name must pass the length check with bounds 1 and 40 and the remark with bounds 0
		// and 60; the first rule that fails picks the toast.
		if (!StringUtils.isLengthBetween(clerkName, 1, 40)) {
			toast(UiMessages.MESSAGE_70);
		} else if (!StringUtils.isLengthBetween(clerkRemark, 0, 60)) {
			toast(UiMessages.MESSAGE_71);
		} else {
			String merchantId = SessionManager.getInstance().getUserId();
			// Both values come from the extras AddClerk01Activity put on its intent after the code
			// check succeeded.
			String verifyCode = getIntent().getStringExtra("smsCode");
			String phoneNumber = getIntent().getStringExtra("phoneInfo");
			showProgressDialog(getProgressDialogMsg());
			NetworkRequest req = this.messageFactory.registerAccount(phoneNumber, clerkName, clerkRemark, verifyCode);
			req = req.setRequestId(1010);
			sendHttpRequest(req, new ApiRequest(req.getRequestId(), this));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_clerk02);
		phoneTextView = (TextView) this.findViewById(R.id.clerk_phone);// 手机号
		// The phone number is only displayed here; it cannot be edited, and the request reads it
		// again from the intent.
		phoneInfo = getIntent().getStringExtra("phoneInfo");
		phoneTextView.setText(phoneInfo);
		nameInput = (EditText) findViewById(R.id.clerk_name);// 姓名
		remarkInput = (EditText) this.findViewById(R.id.clerk_remark);// 备注
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		confirmButton.setOnClickListener(this);
		nameInput.setLongClickable(false);
		remarkInput.setLongClickable(false);
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.endPage(context, "UPMPage_AddClerk02");

		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_AddClerk02");
		super.onResume();
	}

}
