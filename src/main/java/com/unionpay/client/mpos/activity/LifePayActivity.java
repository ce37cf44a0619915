/*
 * Shows a grid of three bill-payment entries, for water, electricity and gas, each opening
 * WebActivity with its own url and title extras. The entries are ActivityResultHolder objects kept
 * in services, the same list handed to the adapter; onCreate sets the click listener first and
 * fills the list afterwards. A click runs the entry's callback when it has one; otherwise it logs
 * an analytics event chosen by grid position and starts the stored intent. Page analytics start in
 * onResume and end in onPause.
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
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.WebActivity;

import java.util.ArrayList;

public class LifePayActivity extends MPOSActivity {
    private IconTextAdapter adapter;

    private ArrayList<ActivityResultHolder> services;

    /**
     * Pages loaded by WebActivity for each entry, passed as the url extra.
     */
    private final String waterUrl = "https://billpay.example/jiaofei/wap/mpos/water";
    private final String electricUrl = "https://billpay.example/jiaofei/wap/mpos/electric";
    private final String gasUrl = "https://billpay.example/jiaofei/wap/mpos/gas";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shenghuo_jiaofei);

        GridView gridView = (GridView) findViewById(R.id.jiaofeiGridView);
        services = new ArrayList<ActivityResultHolder>();
        adapter = new IconTextAdapter(context, services);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // An entry with a callback handles the click itself; only entries without one get
                // an analytics event and start an activity.
                ActivityResultHolder.ResultCallback callback = services.get(position).getCallback();
                if (callback == null) {
                    Intent intent = ((ActivityResultHolder) adapter.getItem(position)).getIntent();

                    // Event names are tied to positions 0, 1 and 2, which match the order in which
                    // the holders are added below; reordering the entries would log the wrong
                    // event.
                    if (position == 0) {
                        AnalyticsHelper.trackEventWithParams(context, "UPMLife_Water", "UPMLife_Water",null);
                    } else if(position == 1) {
                        AnalyticsHelper.trackEventWithParams(context, "UPMLife_Electricity", "UPMLife_Electricity",null);
                    } else if(position == 2) {
                        AnalyticsHelper.trackEventWithParams(context, "UPMLife_Gas", "UPMLife_Gas",null);
                    }
                    context.startActivity(intent);
                } else {
                    callback.execute();
                }
            }
        });

        // Here resultCode receives a string resource and requestCode a drawable resource,
        // alongside the intent that a click starts.
        ActivityResultHolder holder1 = new ActivityResultHolder();
        holder1.setResultCode(R.string.upjiaofei_shuifei);
        holder1.setRequestCode(R.drawable.icon_shuifei);
        Intent intent1 = new Intent(context, WebActivity.class);
        intent1.putExtra("url", waterUrl);
        intent1.putExtra("title", "水费");
        holder1.setIntent(intent1);
        services.add(holder1);

        ActivityResultHolder holder2 = new ActivityResultHolder();
        holder2.setResultCode(R.string.upjiaofei_dianfei);
        holder2.setRequestCode(R.drawable.icon_dianfei);
        Intent intent2 = new Intent(context, WebActivity.class);
        intent2.putExtra("url", electricUrl);
        intent2.putExtra("title", "电费");
        holder2.setIntent(intent2);
        services.add(holder2);

        ActivityResultHolder holder3 = new ActivityResultHolder();
        holder3.setResultCode(R.string.upjiaofei_ranqifei);
        holder3.setRequestCode(R.drawable.icon_ranqifei);
        Intent intent3 = new Intent(context, WebActivity.class);
        intent3.putExtra("url", gasUrl);
        intent3.putExtra("title", "燃气费");
        holder3.setIntent(intent3);
        services.add(holder3);

    }

    /**
     * Ends the UPMPage_Wallet page tracking that onResume starts.
     */
    @Override
    protected void onPause() {
        AnalyticsHelper.endPage(context, "UPMPage_Wallet");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(context, "UPMPage_Wallet");
        super.onResume();
    }
}
