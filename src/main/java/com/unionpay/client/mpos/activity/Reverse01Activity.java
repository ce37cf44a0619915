/*
 * Collects the last four digits of a card number on an on-screen keypad before a revocation.
 * keyboardOnClick maps each key's view id to a code, edits panTextView's text, and on confirm with
 * exactly four digits starts Reverse02Activity with the digits and the revocation type. An empty
 * field shows a placeholder string in a lighter, smaller style, and isPlaceholderShown detects it
 * by comparing the text, so the placeholder is never taken as input.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.MPOSActivity;

public class Reverse01Activity extends MPOSActivity {

	private TextView panTextView;
	/**
	 * Taken from the "type" extra, or REVOCATION when it is missing, and passed on as
	 * "REVOCATION_TYPE".
	 */
	private TransactionType revocationType;
	/**
	 * Saved from the layout before the placeholder colour overrides it, and restored whenever real
	 * digits are shown.
	 */
	private ColorStateList panTextColors;

	// 根据 TextView 的当前文字显示，判断是否显示的是空输入时的 placeholder 文字
	private boolean isPlaceholderShown() {
		final String panValue = panTextView.getText().toString();
		return "请输入卡号后四位".equalsIgnoreCase(panValue);
	}// end isPlaceholderShown

	// 显示 placeholder 文字
	private void showPlaceholder() {
		panTextView.setText("请输入卡号后四位");
		panTextView.setTextColor(0xffa7d4f4);
		panTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
	}// end showPlaceholder

	public void keyboardOnClick(View target) {

		// Codes 0 to 9 are digits, 12 is delete and 14 is confirm; 13 is only the starting value.
		int keyPressed = 13;
		switch (target.getId()) {
		case R.id.btnKB0:
			keyPressed = 0;
			break;
		case R.id.btnKB1:
			keyPressed = 1;
			break;
		case R.id.btnKB2:
			keyPressed = 2;
			break;
		case R.id.btnKB3:
			keyPressed = 3;
			break;
		case R.id.btnKB4:
			keyPressed = 4;
			break;
		case R.id.btnKB5:
			keyPressed = 5;
			break;
		case R.id.btnKB6:
			keyPressed = 6;
			break;
		case R.id.btnKB7:
			keyPressed = 7;
			break;
		case R.id.btnKB8:
			keyPressed = 8;
			break;
		case R.id.btnKB9:
			keyPressed = 9;
			break;
		case R.id.btnKBDel:
			keyPressed = 12;
			break;
		case R.id.btnKBConfirm:
			keyPressed = 14;
			break;
		}

		// 如果当前是显示 placeholder 文字，置空当前文字
		String panValue = panTextView.getText().toString();
		if (isPlaceholderShown()) {
			// The placeholder counts as empty input, so pcLen becomes 0.
			panValue = "";
		}

		// 当前输入内容的长度
		final int pcLen = panValue.length();

		// For example, "123" becomes "12"; deleting the last digit leaves empty text, which brings
		// the placeholder back.
		if (keyPressed == 12) {
			// 删除
			if (panValue.length() > 0) {
				panTextView.setText(panValue.subSequence(0,
						panValue.length() - 1));
			}
			if (panTextView.getText().toString().length() == 0
					|| isPlaceholderShown()) {
				showPlaceholder();
			}
		} else if (keyPressed == 14) {
			// 确认
			if (pcLen != 4) {
				toast(UiMessages.MESSAGE_37);
			} else {
				Intent intent = new Intent(context, Reverse02Activity.class);
				intent.putExtra("REVOCATION_TYPE", revocationType);
				intent.putExtra("pan", panValue);
				startActivity(intent);
				if (revocationType == TransactionType.REVOCATION)
					AnalyticsHelper.trackSimpleEvent(context,
							"UPMBalanceQuery_Result");
				else
					AnalyticsHelper.trackSimpleEvent(context,
							"UPMWalletVoid_QueryCardNo");
			}
		} else {
			// 输入数字
			// 输入最多4位
			if (pcLen > 3) {
				// With "123" (pcLen 3), pressing 7 gives "1237"; a fifth digit returns here, which
				// also skips the restyling below.
				return;
			}

			// 将输入的值接在原来的文本后
			String newPCText = panValue + keyPressed;

			// String plus int appends the digit, so "12" and 5 give "125".
			panTextView.setText(newPCText);
		}// end of 计算输入

		// The placeholder is drawn at 36dip in a fixed light colour, while digits are drawn at
		// 60dip in the layout's colours.
		if (isPlaceholderShown())
			showPlaceholder();
		else {
			panTextView.setTextColor(panTextColors);
			panTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
		}
	}// end keyboardOnClick

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reverse01);

		revocationType = (TransactionType) getIntent().getSerializableExtra(
				"type");
		if (revocationType == null)
			revocationType = TransactionType.REVOCATION;

		panTextView = (TextView) findViewById(R.id.editTextPAN);
		panTextColors = panTextView.getTextColors();
		// The screen starts with the placeholder showing.
		showPlaceholder();
	}

	@Override
	protected void onPause() {
		AnalyticsHelper
				.endPage(
						context,
						revocationType == TransactionType.REVOCATION ? "UPMPage_Void_QueryCardNo"
								: "UPMPage_Wallet_Void_QueryCardNo");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper
				.startPage(
						context,
						revocationType == TransactionType.REVOCATION ? "UPMPage_Void_QueryCardNo"
								: "UPMPage_Wallet_Void_QueryCardNo");
		super.onResume();
	}

}
