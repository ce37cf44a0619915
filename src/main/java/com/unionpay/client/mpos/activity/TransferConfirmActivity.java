/*
 * Shows the transfer details passed in by intent extras (cardNo, amount, holderName) and waits for
 * the user to confirm. On confirm it hands cardNo and amount to ActionDispatcher.transfer, with
 * this activity as the callback target, and logs an analytics event. When onSuccess is called
 * back, it returns RESULT_OK to the starting activity and closes.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

public class TransferConfirmActivity extends MPOSActivity {
    TextView amountView;

    TextView holderNameView;

    String amount;

    TextView accountView;

    String cardNo;

    Button confirmButton;

    // android life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_confirm);

        updateTitle("转账");

        amountView = (TextView) findViewById(R.id.txtAmount);

        holderNameView = (TextView) findViewById(R.id.txtTransferHolderName);
        accountView = (TextView) findViewById(R.id.txtTransferAccount);
        Intent intent = getIntent();
        // With a null intent nothing is filled in and the confirm button gets no click listener.
        if (intent != null) {

            cardNo = intent.getStringExtra("cardNo");
            amount = intent.getStringExtra("amount");
            String holderName = intent.getStringExtra("holderName");

            // Each field is shown only when its extra is non-empty; otherwise the layout's default
            // text stays.
            if (!StringUtils.isEmpty(cardNo)) {
                accountView.setText("转入卡卡号：" + StringUtils.formatCardNo(cardNo));
            }

            if (!StringUtils.isEmpty(amount)) {
                amountView.setText(StringUtils.formatAmount(amount));

            }

            if (!StringUtils.isEmpty(holderName)) {
                // The payee line starts from the layout's visibility and is made visible only when
                // a holder name was supplied.
                holderNameView.setVisibility(View.VISIBLE);
                holderNameView.setText("收款人：" + holderName);
            }

            final ActionDispatcher dispatcher = ActionDispatcher
                    .getInstance(
                            context, null);

            confirmButton = (Button) findViewById(R.id.btn_confirmTrans);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sends the raw cardNo and amount read from the intent, while the screen shows
                    // their formatted versions.
                    dispatcher.transfer(cardNo, amount,
                            TransferConfirmActivity.this);

                    AnalyticsHelper.trackSimpleEvent(context,
                            "UPMTransfer_ConfirmInformation");

                }
            });
        }

    }

    @Override
    public void onSuccess(Map<String, Object> rspData) {
        super.onSuccess(rspData);

        // RESULT_OK tells the starting activity that the transfer succeeded before this screen
        // closes.
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }
}
