/*
 * Takes the amount for a payment or a recharge; the "type" extra picks the mode. The custom
 * keyboard calls onInput on each key so the amount display can be redrawn, and onConfirm
 * validates, normalizes and rejects zero before sending a pay or recharge through
 * ActionDispatcher. onCreate reads the payee extras for pay mode and sets the prompt, fee line,
 * button text and title for the mode. Page analytics start in onResume and end in onPause.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.CalKeybordLayout;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.math.BigDecimal;

public class FNTInputAmtActivity extends MPOSActivity implements CalKeybordLayout.OnKeyboardListener {
	private TextView amountText;
	private TextView feeText;
	/**
	 * Any value other than PAY, including null when the extra is absent, is handled as recharge
	 * everywhere in this class.
	 */
	private TransactionType transType;
	private String identify;
	private String payeeName;
	private String payUse;

	@Override
	public final void onInput(String amtInfo) {
		// A valid amount is drawn at 60dip in the dark text colour; anything else, such as the
		// prompt or a partial entry, at 36dip in a fixed colour.
		if (StringUtils.isValidAmount(amtInfo)) {
			amountText.setTextColor(getResources().getColor(R.color.r1_text_dark));
			amountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
		} else {
			amountText.setTextColor(0xFFA7D4F4);
			amountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
		}
		// Empty input shows the mode's prompt instead; amtInfo must be non-null because equals is
		// called on it.
		if (amtInfo.equals("")) {
			if (TransactionType.PAY.equals(transType)) {
				amtInfo = "请输入付款金额";
			} else {
				amtInfo = "请输入充值金额";
			}
		}
		amountText.setText(amtInfo);
	}

	@Override
	public final void onConfirm(String amt) {
		// Checked in order: empty, then invalid, then zero after normalizing. compareTo is used so
		// "0" and "0.00" both count as zero, which equals would not do across different scales.
		if (TextUtils.isEmpty(amt))
			toast("请输入金额");
		else if (!StringUtils.isValidAmount(amt))
			toast("请输入有效金额");
		else {
			amt = StringUtils.normalizeAmount(amt);
			BigDecimal bigAmt = new BigDecimal(amt);
			if (BigDecimal.ZERO.compareTo(bigAmt) == 0) {
				toast(UiMessages.MESSAGE_23);
			} else {
				ActionDispatcher dispatcher = ActionDispatcher.getInstance(context, null);
				AnalyticsHelper.trackSimpleEvent(context,
						AnalyticsHelper.getAmountConfirmPage(transType));
				// Pay sends the identity, name and purpose received from FNTPayActivity; recharge
				// sends only the amount.
				if (TransactionType.PAY.equals(transType))
					dispatcher.pay(amt,identify,payeeName,payUse);
				else
					dispatcher.recharge(amt);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_amt_fnt);

		amountText = (TextView) findViewById(R.id.amtTextView);
		feeText = (TextView) findViewById(R.id.fnt_fee);

		Intent intent = getIntent();
		transType = (TransactionType) intent.getSerializableExtra("type");
		payeeName = intent.getStringExtra("name");
		identify = intent.getStringExtra("identify");
		payUse = intent.getStringExtra("payUse");

		CalKeybordLayout keybord = (CalKeybordLayout) findViewById(R.id.keyboard);
		String fee = null;
		if (TransactionType.PAY.equals(transType)) {
			amountText.setText("请输入付款金额");
			// The fee text comes from the session under a key that depends on the mode and is
			// shown per transaction.
			fee = SessionManager.getInstance().getString("RealPayFee");
			keybord.setConfirmText("付款");
			super.updateTitle("我要付款");
		} else {
			amountText.setText("请输入充值金额");
			fee = SessionManager.getInstance().getString("PrepaidFee");
			keybord.setConfirmText("充值");
			super.updateTitle("我要充值");
		}
		feeText.setText("手续费:" + fee+ "/笔");

		keybord.setKeyListener(this);
	}
	
	@Override
	protected void onPause() {
		AnalyticsHelper.endPage(context, AnalyticsHelper.getPaymentPage(transType));
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, AnalyticsHelper.getPaymentPage(transType));
		super.onResume();
	}
}
