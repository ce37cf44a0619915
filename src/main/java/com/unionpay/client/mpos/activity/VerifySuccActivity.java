/*
 * Shows the data from a successful verification. onCreate reads the dDayAddLmt, mchntCode,
 * corpName and acctNo extras and writes them into four text views. It also wires an optional
 * upgrade button, which opens MPOSCordovaActivity on the Service/complete.html page built by
 * MposApi with a fixed title, then closes this screen.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.cordova.MPOSCordovaActivity;

public class VerifySuccActivity extends MPOSActivity {

    private TextView bankAccountView;

    private TextView legalNameView;

    private TextView shopNameView;

    private TextView transLimitView;

    private String accountNumber;

    private String corporateName;

    private String merchantCode;

    private String transLimitText;

    private String logTag = "VerifySuccActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_succ);

        Intent intent = getIntent();
        // Without an Intent, all four strings stay null and are displayed as described below.
        if (intent != null) {

            transLimitText = intent.getStringExtra("dDayAddLmt");
            merchantCode = intent.getStringExtra("mchntCode");
            corporateName = intent.getStringExtra("corpName");
            accountNumber = intent.getStringExtra("acctNo");

        }

        /** 获取各项数据项 **/
        bankAccountView = (TextView) findViewById(R.id.text_verify_bank_account);
        legalNameView = (TextView) findViewById(R.id.text_verify_legal_name);
        transLimitView = (TextView) findViewById(R.id.text_verify_trans_limit);
        shopNameView = (TextView) findViewById(R.id.text_verify_shop_name);

        View btnUpgradeMcnt = findViewById(R.id.btnUpgradeMcnt);

        // Without btnUpgradeMcnt in the layout, no upgrade path is attached.
        if (btnUpgradeMcnt != null) {
            btnUpgradeMcnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MPOSCordovaActivity.class);
                    MposApi.getInstance();
                    // The page path includes the query parameter source=0, and MposApi turns it
                    // into the full URL passed as initUrl.
                    String url = MposApi.getPageUrl("Service/complete.html?source=0");
                    intent.putExtra("initUrl", url);
                    intent.putExtra("initCordovaTitle", "健全资料");
                    startActivity(intent);
                    // Finishing here removes this screen, so back from the web page does not
                    // return to it.
                    finish();
                }
            });
        }

        // shopNameView shows the merchant code. Appending an empty string always passes a String
        // to setText, so a missing extra is displayed as the text null.
        shopNameView.setText(merchantCode + "");
        legalNameView.setText(corporateName + "");
        bankAccountView.setText(accountNumber + "");

        // The limit text is parsed as HTML, so markup in the extra is rendered as formatting
        // rather than shown literally.
        transLimitView.setText(Html.fromHtml(transLimitText));

    }

}
