/*
 * Takes an amount from an on-screen keypad and starts the payment flow chosen by the transaction
 * type passed in the intent. onInput mirrors each keypad change in the amount view, and onConfirm
 * validates the amount, applies the farmer cash limit from the session, then hands it to
 * ActionDispatcher with this activity as the callback. For electronic cash an extra button queries
 * the card balance. A successful result closes the screen.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.CalKeybordLayout;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CheckInActivity extends MPOSActivity implements View.OnClickListener, CalKeybordLayout.OnKeyboardListener {
    /**
     * Read from the "type" extra and may be null; a null type gives no title and falls to the
     * gathering branch on confirm.
     */
    private TransactionType transactionType;


    // amount info
    private TextView amountTextView;

    // max amount hint
    private TextView feeTextView;

    // load (圈存) button
    private TextView registerTextView;

    private ActionDispatcher paymentManager;

    @Override
    public final void onInput(String amount) {


        // An invalid amount is drawn small at 36dip in a lighter colour, a valid one at 60dip in
        // the dark text colour.
        if(!StringUtils.isValidAmount(amount)){
            amountTextView.setTextColor(0xffa7d4f4);
            amountTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
        }else{
            amountTextView.setTextColor(getResources().getColor(R.color.r1_text_dark));
            amountTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
        }

        String huakuaiTish = amount;
        // An empty amount shows the prompt text in place of a number.
        if(amount.equals("")){
            huakuaiTish = "请输入收款金额";
        }

        //当然amount有可能是空的。
        amountTextView.setText(huakuaiTish);
    }

    @Override
    public final void onConfirm(String amount) {
        // Checks run empty, valid, zero, limit; each failure shows a toast and returns before any
        // payment starts.
        if (TextUtils.isEmpty(amount)) {
            toast("请输入金额");
            return;
        }

        if (!StringUtils.isValidAmount(amount)) {
            toast("请输入有效金额");
            return;
        }

        amount = StringUtils.formatAmount(amount);
        // The formatted amount is what every branch below receives and what the limit check and
        // analytics use.
        BigDecimal amountCompare = new BigDecimal(amount);

        // compareTo ignores scale, so "0", "0.00" and similar all count as zero and are rejected.
        if (BigDecimal.ZERO.compareTo(amountCompare) == 0 ) {
            String msg = UiMessages.MESSAGE_23;
            toast(msg);
            return;
        }

        // 简单对助农取款的金额做判断
        if(TransactionType.FARMERCASH.equals(transactionType)) {
            String fmrMaxAt = SessionManager.getInstance().getString("fmrMaxAt");
            if (!StringUtils.isEmpty(fmrMaxAt) ) {
                // The stored limit is multiplied by 100 before comparing: with fmrMaxAt "50" any
                // formatted amount above 5000 is refused, while exactly 5000 passes. An empty or
                // missing limit skips the check.
                BigDecimal  maxCompare = new BigDecimal(fmrMaxAt);
                maxCompare = maxCompare.multiply(new BigDecimal(100));
                if (amountCompare.compareTo(maxCompare)>0){
                    String msg = UiMessages.MESSAGE_24;
                    toast(msg);
                    return;
                }
            }
        }

        if (TransactionType.FARMERCASH.equals(transactionType)) {
            // 助农取款
            paymentManager.farmerCash(amount, this);
        } else if (TransactionType.ELECTRONICCASH.equals(transactionType)) {
            // 电子现金
            paymentManager.electronicCash(amount, this);
        } else if (TransactionType.COUPONSQUERY.equals(transactionType)) {
            // 优惠消费
            paymentManager.queryCoupons(amount, this);
        } else {
            // Any type not matched above, including null, GATHERING, RECHARGE and PAY, goes to
            // gathering with the fixed argument "0".
            paymentManager.gathering(amount, this, "0");
        }

        Logger.info("MPOSActivity", "checkinActivity:amount" + amount);
		Map<String, Object> analyticInfoMap = new HashMap<String, Object>();
		analyticInfoMap.put("amount", amount);
		// The same page name from getAmountConfirmPage is passed twice, with the amount as the
		// only parameter.
		AnalyticsHelper.trackEventWithParams(
				context, 
				AnalyticsHelper.getAmountConfirmPage(transactionType),
				AnalyticsHelper.getAmountConfirmPage(transactionType),
				analyticInfoMap);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUserRegister:
            	AnalyticsHelper.trackEventWithParams(
        				context, 
        				"UPMElectronicCash_Quancun", 
        				"UPMElectronicCash_Quancun", 
        				null);
                paymentManager.queryECashBalance(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        transactionType = (TransactionType) (getIntent().getSerializableExtra("type"));

        paymentManager = ActionDispatcher.create(context, null);


        String title = null;
        if (transactionType != null) {
            // PAY and FARMERCASH share the same title; a type not listed here leaves the title
            // null.
            if (transactionType.equals(TransactionType.GATHERING)) {
                title = "我要收款";
            } else if (transactionType.equals(TransactionType.RECHARGE)) {
                title = "我要充值";
            } else if (transactionType.equals(TransactionType.PAY)) {
                title = "助农取款";
            } else if (transactionType.equals(TransactionType.ELECTRONICCASH)) {
                title = "电子现金";
            } else if (transactionType.equals(TransactionType.COUPONSQUERY)){
                title="优惠券消费";
            }  else if (TransactionType.FARMERCASH.equals(transactionType)) {
                title = "助农取款";
            }
        }
        this.updateTitle(title);

        // Only electronic cash shows the btnUserRegister view, relabelled and wired to onClick.
        if (transactionType != null && transactionType.equals(TransactionType.ELECTRONICCASH)) {
            registerTextView = (TextView) findViewById(R.id.btnUserRegister);
            registerTextView.setVisibility(View.VISIBLE);
            if (registerTextView != null) {
                registerTextView.setText("圈存");
                registerTextView.setOnClickListener(this);
            }
        }

        if (TransactionType.FARMERCASH.equals(transactionType)) {
            feeTextView = (TextView) findViewById(R.id.fnt_fee);
            feeTextView.setVisibility(View.VISIBLE);
            // The hint shows fmrMaxAt as stored, before the multiplication by 100 that onConfirm
            // applies.
            feeTextView.setText("最大金额 " + SessionManager.getInstance().getString("fmrMaxAt") + " 元/笔");
        }

        amountTextView = (TextView) findViewById(R.id.amtTextView);
        CalKeybordLayout keyboardLayout = (CalKeybordLayout) findViewById(R.id.keyboard);

        // The keypad calls onInput and onConfirm on this activity.
        keyboardLayout.setKeyListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.endPage(
    			context, 
    			AnalyticsHelper.getPaymentPage(transactionType));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.startPage(
        		context, 
        		AnalyticsHelper.getPaymentPage(transactionType));
    }

    @Override
    public void onSuccess(Map<String, Object> resultMap) {
        // Reached with this activity passed as the dispatcher callback; after the base handling
        // the screen finishes.
        super.onSuccess(resultMap);
        // success to close activity
        finish();
    }
}
