/*
 * Shows the wallet as a grid of three entries: coupons, e-tickets and refund. Each entry is an
 * ActivityResultHolder whose result code carries a label string resource and whose request code
 * carries an icon drawable. On a click, an entry with a callback runs it. Any other entry starts
 * its stored Intent through context. The coupon and refund entries start activities with a type
 * extra. The e-ticket entry calls ActionDispatcher instead.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.IconTextAdapter;
import com.unionpay.client.mpos.model.ActivityResultHolder;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;

/**
 * 
 * 钱包页面：卡券、电票、退货
 * 
 *
 */
public class UPWalletActivity extends MPOSActivity {

    private ArrayList<ActivityResultHolder> items;

    private IconTextAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_wallet);

        GridView gridView = (GridView) findViewById(R.id.walletGridView);

        items = new ArrayList<ActivityResultHolder>();

        adapter = new IconTextAdapter(context, items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // A callback takes precedence; the stored intent is used only when no callback is
                // set.
                ActivityResultHolder.ResultCallback callback = items.get(position).getCallback();
                if (callback != null) {
                    // 执行函数
                    callback.execute();

                }
                else {
                    // 启动activity
                    Intent intent = ((ActivityResultHolder) adapter.getItem(position)).getIntent();
                    context.startActivity(intent);
                }
            }
        });

        ActivityResultHolder item;

        // 卡券
        item = new ActivityResultHolder();
        // Label and icon resource ids are carried in the result-code and request-code fields of
        // the holder.
        item.setResultCode(R.string.upwallet_coupon);
        item.setRequestCode(R.drawable.icon_coupon);
        Intent intent = new Intent(context, CheckInActivity.class);
        // The type extra carries the transaction type to the started activity, here the coupon
        // query.
        intent.putExtra("type", TransactionUtils.TransactionType.COUPONSQUERY);
        item.setIntent(intent);
        items.add(item);

        // 电票
        item = new ActivityResultHolder();
        item.setResultCode(R.string.upwallet_eticket);
        item.setRequestCode(R.drawable.icon_eticket);
        item.setCallback(new ActivityResultHolder.ResultCallback() {
            @Override
            public void execute() {
                // The e-ticket entry opens through ActionDispatcher instead of an intent, so it sets no
                // intent.
                ActionDispatcher.getInstance(context, null).queryETickets(UPWalletActivity.this);
            }
        });
        // List order fixes grid order, and click positions index this list, so entries must be
        // added in the order they are shown.
        items.add(item);

        // 退货
        item = new ActivityResultHolder();
        item.setResultCode(R.string.reverse);
        item.setRequestCode(R.drawable.icon_refund);
        Intent intent2 = new Intent(context, Reverse01Activity.class);
        // Same pattern as the coupon entry, with the wallet revocation type for Reverse01Activity.
        intent2.putExtra("type", TransactionUtils.TransactionType.UPWALLETREVOCATION);
        item.setIntent(intent2);
        items.add(item);

    }

    @Override
    protected void onPause() {
        // Paired with startPage in onResume so the wallet page is timed only while visible.
        AnalyticsHelper.endPage(context, "UPMPage_Wallet");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(context, "UPMPage_Wallet");
        super.onResume();
    }
}
