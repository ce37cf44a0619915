/*
 * Serves three password flows chosen by the "pwdType" intent extra: 0 changes the password and
 * asks for the old one, 1 registers a user and requires the licence checkbox, and any other value
 * resets the password. onCreate reads the type and adjusts the title, hints and visible sections.
 * The confirm button calls onClick, which validates the input and sends one of three requests with
 * ids 1002, 1005 or 1006. A successful reply reaches codeSuccessRsp, which shows a type-specific
 * message and finishes once the dialog is clicked.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.EmvConfig;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

public class Passwd02Activity extends MPOSActivity implements
		View.OnClickListener {

	private CheckBox agreeCheckBox;
	/**
	 * 0 is change, 1 is register, anything else is reset; it defaults to 0 when the extra is
	 * missing.
	 */
	int pwdType;
	private EditText newPwdField;
	private EditText confirmPwdField;
	private EditText oldPwdField;
	private TextView licenseLabel;

	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> data) {
		// requestId is not inspected, so every successful reply shows the message chosen by
		// pwdType alone.
		showInfoDialog(
				(this.pwdType == 1) ? UiMessages.MESSAGE_REGISTER_SUCCESS
						: (this.pwdType == 0) ? UiMessages.MESSAGE_CHANGE_SUCCESS
								: UiMessages.MESSAGE_RESET_SUCCESS,
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// After a change the user simply goes back; register and reset open
						// LoginActivity, and CLEAR_TOP drops activities above an existing
						// LoginActivity in the task.
						if (pwdType != 0) {
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						dismissDialog();
						finish();
					}
				});
	}

	@Override
	public void onClick(View v) {
		String newPwd = newPwdField.getText().toString();
		String repet = confirmPwdField.getText().toString();
		String oldPwd = oldPwdField.getText().toString();

		// 原密码的空，长度，符合性验证
		if (this.pwdType == 0) {
			// 原密码不为空
			if (StringUtils.isEmpty(oldPwd)) {
				// Checks stop at the first failure with a single toast; for type 0, an old
				// password "abc" fails here on length with MESSAGE_21 and nothing further is
				// checked.
				toast(UiMessages.MESSAGE_15);
				return;
			}
			// 密码长度在6-16
			if (oldPwd.length() < 6 || oldPwd.length() > 16) {
				toast(UiMessages.MESSAGE_21);
				return;
			}// 合法性验证
			if (!StringUtils.isValidPassword(oldPwd)) {
				toast(UiMessages.MESSAGE_21);
				return;
			}
		}
			// end 原密码的合法性验证

		// 新密码空，长度，合法性验证
		if (StringUtils.isEmpty(newPwd) || StringUtils.isEmpty(repet)) {
			// An empty new or confirmation field gives MESSAGE_16 before any length check runs.
			toast(UiMessages.MESSAGE_16);
			return;
		}

		// 密码长度在6-16
		if (newPwd.length() < 6 || newPwd.length() > 16) {
			// The allowed length is 6 to 16 inclusive: 5 or 17 characters fail, while 6 and 16
			// pass.
			toast(UiMessages.MESSAGE_21);
			return;
		}// 合法性验证
		if (!StringUtils.isValidPassword(newPwd)) {
			toast(UiMessages.MESSAGE_21);
			return;
		}

		// 确认密码长度，合法性验证
		if (repet.length() < 6 || repet.length() > 16) {//
			// The confirmation is validated on its own, so a malformed confirmation reports
			// MESSAGE_21 rather than the mismatch message MESSAGE_17.
			toast(UiMessages.MESSAGE_21);
			return;
		}// 合法性验证
		if (!StringUtils.isValidPassword(repet)) {
			toast(UiMessages.MESSAGE_21);
			return;
		}

		// end 新密码的合法性验证

		// 两次密码对比验证
		if (newPwd.compareTo(repet) != 0) {
			// compareTo returns 0 only for identical strings, so this is an exact, case-sensitive
			// match.
			toast(UiMessages.MESSAGE_17);
			return;
		}

		// 获取UsrId
		String usrId = getIntent().getStringExtra("usrid");

		// 发送更新密码
		if (this.pwdType == 0) {
			getModel().getString("usrid");
			// A change sends only the old and new passwords, not the "usrid" extra.
			NetworkRequest req = MposApi.getInstance().changePassword(oldPwd,
					newPwd).setRequestId(1002);
			ApiRequest params = new ApiRequest(req.getRequestId(), this);
			sendHttpRequest(req, params);
		} else if (this.pwdType == 1) {
			NetworkRequest req = null;
			final Intent intent = getIntent();
			final Boolean hasMcntCd = intent.getBooleanExtra("hasMcntCd", false);
			final String smsCode = intent.getStringExtra("smsCode");
			final String mcntCd = intent.getStringExtra("mcntCd");
			final String socialCd = intent.getStringExtra("socialCd");
				// The checkbox is looked up only for type 1 in onCreate; if it is unchecked,
				// MESSAGE_22 is shown and no request is sent.
				if(agreeCheckBox != null && !agreeCheckBox.isChecked()) {
					toast(UiMessages.MESSAGE_22);
				} else {
					// Register passes the literal "1" where reset passes "2", plus the SMS code,
					// merchant flag, merchant code and social code taken from the intent.
					req = MposApi.getInstance().registerUser(usrId, newPwd, smsCode, "1", hasMcntCd, mcntCd, socialCd).setRequestId(1005);
					ApiRequest params = new ApiRequest(req.getRequestId(), this);					
					sendHttpRequest(req, params);					
			
				}
		} else {
			// Reset uses the user id and SMS code taken from the intent.
			String smsCode = getIntent().getStringExtra("smsCode");

			NetworkRequest req = MposApi.getInstance().resetPassword(usrId, newPwd,
					smsCode, "2").setRequestId(1006);

			ApiRequest params = new ApiRequest(req.getRequestId(), this);
			sendHttpRequest(req, params);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password02);
		pwdType = getIntent().getIntExtra("pwdType", 0);

		oldPwdField = ((EditText) findViewById(R.id.edit_pwd_old));
		// Only the change flow shows the old-password section and disables long-press on that
		// field.
		if (this.pwdType == 0) {
			// 禁止原密码的长按效果
			oldPwdField.setLongClickable(false);

			// 只有修改密码需要输入原始密码
			findViewById(R.id.oldPWD).setVisibility(View.VISIBLE);

		}

		// 根据 pwdType参数，动态改变页面的标题显示
		updateTitle(this.pwdType == 2 ? R.string.label_resetpwd
				: this.pwdType == 1 ? R.string.label_register : R.string.label_chpwd);

		// The register section shows the licence text parsed from HTML; tapping it opens a web
		// page at EmvConfig's "user" URL.
		if (pwdType == 1) {
			findViewById(R.id.layout_register).setVisibility(View.VISIBLE);
			agreeCheckBox = (CheckBox)findViewById(R.id.chkbox_agreeUPLice);
			licenseLabel = (TextView)findViewById(R.id.upLiceLabel);
			licenseLabel.setText(Html.fromHtml(getString(R.string.up_license)));			
			licenseLabel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					startWebActivity(
							getString(R.string.up_license), 
							EmvConfig.getInstance().getUrl("user")
							);
				}
				
			});
		}

		// 获取新密码框
		newPwdField = (EditText) findViewById(R.id.edit_pwd_00);

		// 禁止密码的长按效果
		if (newPwdField != null) {
			// Turning off long-press blocks the copy and paste menu; only reset (2) uses the reset
			// hints, and all other types use the register hints.
			newPwdField.setLongClickable(false);
			newPwdField
					.setHint((pwdType == 2) ? R.string.pwd0_hint_reset
							: R.string.pwd0_hint_register);// 新密码
		}

		// 获取确认新密码框
		confirmPwdField = (EditText) findViewById(R.id.edit_pwd_01);
		// 禁止密码的长按效果
		if (confirmPwdField != null) {
			confirmPwdField.setLongClickable(false);
			confirmPwdField
					.setHint((pwdType == 2) ? R.string.pwd1_hint_reset
							: R.string.pwd1_hint_register);// 确认密码
		}

		// 给确定按钮添加事件
		findViewById(R.id.btnConfirm).setOnClickListener(this);
	}
}
