package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.WalletGridAdapter;
import com.unionpay.client.mpos.model.WalletItem;
import com.unionpay.client.mpos.sdk.support.Dispatcher;
import com.unionpay.client.mpos.sdk.support.Tracker;
import com.unionpay.client.mpos.util.TransUtil;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;

/**
 * 
 * 钱包页面：卡券、电票、退货
 * 
 *
 */
public class UPWalletActivity extends MPOSActivity {

    /**
     * Grid order is the order of the adds below: coupon, e-ticket, refund.
     */
    private ArrayList<WalletItem> items;

    private WalletGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_wallet);

        GridView gridView = (GridView) findViewById(R.id.walletGridView);

        items = new ArrayList<WalletItem>();

        adapter = new WalletGridAdapter(context, items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // An item with a callback runs it; otherwise its intent is started. Every item
                // therefore needs a callback or an intent.
                WalletItem.Callback callback = items.get(position).getCallback();
                if (callback != null) {
                    // 执行函数
                    callback.execute();

                }
                else {
                    // 启动activity
                    Intent intent = ((WalletItem) adapter.getItem(position)).getIntent();
                    context.startActivity(intent);
                }
            }
        });

        WalletItem item;

        // 卡券
        item = new WalletItem();
        // setResultCode receives the title string resource and setRequestCode the icon drawable.
        item.setResultCode(R.string.upwallet_coupon);
        item.setRequestCode(R.drawable.icon_coupon);
        Intent intent = new Intent(context, CheckInActivity.class);
        intent.putExtra("type", TransUtil.TransactionType.COUPONSQUERY);
        item.setIntent(intent);
        items.add(item);

        // 电票
        item = new WalletItem();
        item.setResultCode(R.string.upwallet_eticket);
        item.setRequestCode(R.drawable.icon_eticket);
        item.setCallback(new WalletItem.Callback() {
            @Override
            public void execute() {
                // The e-ticket entry opens through Dispatcher instead of an intent, so it sets no
                // intent.
                Dispatcher.getInstance(context, null).openETicket(UPWalletActivity.this);
            }
        });
        items.add(item);

        // 退货
        item = new WalletItem();
        item.setResultCode(R.string.reverse);
        item.setRequestCode(R.drawable.icon_refund);
        Intent intent2 = new Intent(context, Reverse01Activity.class);
        // Same target pattern as the coupon entry: the transaction type travels in the "type"
        // extra.
        intent2.putExtra("type", TransUtil.TransactionType.UPWALLETREVOCATION);
        item.setIntent(intent2);
        items.add(item);

    }

    @Override
    protected void onPause() {
        Tracker.endPage(context, "UPMPage_Wallet");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Tracker.startPage(context, "UPMPage_Wallet");
        super.onResume();
    }
}
