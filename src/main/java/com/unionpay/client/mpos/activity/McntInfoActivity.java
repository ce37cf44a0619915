/*
 * Shows a merchant's registered details and transaction limits. onCreate binds an empty list to
 * the adapter and sends a business-info query. codeSuccessRsp then fills that shared list with
 * labelled rows and refreshes the adapter. The returned upPhoBmp value is kept in upPhoto and
 * handed to McntUpgradeActivity when the upgrade button is pressed. Both error callbacks show a
 * dialog whose button closes the screen.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.MerchantInfoAdapter;
import com.unionpay.client.mpos.adapter.MerchantInfoAdapter.InfoItem;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * 商务信息查询
 * request_code:00
 */
public class McntInfoActivity extends MPOSActivity {

    private ListView listView;
    /**
     * Backing list shared with the adapter; rows only appear after they are added here and
     * notifyDataSetChanged is called.
     */
    private ArrayList<InfoItem> items;
    private MerchantInfoAdapter adapter;
    /**
     * Set from the query response, so it is still null if the upgrade button is pressed before a
     * successful response has arrived.
     */
    private String upPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcntinfo);

        listView = (ListView) findViewById(R.id.mcntLayout);

        items = new ArrayList<InfoItem>();

        adapter = new MerchantInfoAdapter(context, items);

        listView.setAdapter(adapter);

        View btn = findViewById(R.id.btn_mcnt_upgrade);
        // The upgrade button may be absent from the layout, so the listener is only attached when
        // the view exists.
        if (btn != null)
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, McntUpgradeActivity.class);
                    i.putExtra("upPhoBmp", upPhoto);
                    startActivity(i);
                }
            });

        // Hides the bottom area, which holds the upgrade entry point, once the session already
        // reports the merchant as upgraded.
        if (SessionManager.getInstance().isUpgraded())
            findViewById(R.id.layout_bottom).setVisibility(View.GONE);

        // 查询请求
        final NetworkRequest request = messageFactory.queryBusinessType("00").setRequestId(1007);
        // The activity itself is passed as the callback target, so the reply reaches the overrides
        // below.
        sendHttpRequest(request, new ApiRequest(request.getRequestId(), this));
    }

    @Override
    public void codeErrorRsp(int reqCode, Map<String, Object> resp) {
        // Joins the server's code and message with a comma, e.g. code "E1" and message "fail" show
        // as "E1,fail"; acknowledging the dialog closes the screen.
        showInfoDialog(TransactionUtils.getCode(resp) + "," + TransactionUtils.getMsg(resp),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    @Override
    public void codeSuccessRsp(int reqCode, Map<String, Object> resp) {
        dismissDialog();

        upPhoto = (String) resp.get("upPhoBmp");

        // This local list shadows the field; the rows only reach the adapter through this.items
        // further down.
        ArrayList<InfoItem> items = new ArrayList<InfoItem>();

        items.add(newInfoItem("商户代码", (String) resp.get("mchntCode")));
        items.add(newInfoItem("商户名称", (String) resp.get("mchntNm")));
        items.add(newInfoItem("营业地址", (String) resp.get("mchntAddr")));
        items.add(newInfoItem("法人姓名", (String) resp.get("corpName")));
        items.add(newInfoItem("身份证号", (String) resp.get("corpIDCard")));
        items.add(newInfoItem("账户名称", (String) resp.get("acctName")));
        items.add(newInfoItem("账户号码", (String) resp.get("acctNo")));

        // The d-prefixed values feed the debit-card (借记卡) lines and the c/C-prefixed values feed
        // the credit-card (贷记卡) lines of the summary below.
        String cTrAtLimit = StringUtils.parseAmount((String) resp.get("cTrAtLmt"));
        String CDayAddLimit = StringUtils.parseAmount((String) resp.get("CDayAddLmt"));
        String CMonAddLimit = StringUtils.parseAmount((String) resp.get("CMonAddLmt"));
        String dTrAtLimit = StringUtils.parseAmount((String) resp.get("dTrAtLmt"));
        String dDayAddLimit = StringUtils.parseAmount((String) resp.get("dDayAddLmt"));
        String dMonAddLimit = StringUtils.parseAmount((String) resp.get("dMonAddLmt"));

        // Builds HTML markup with three headings, each followed by a grey debit line and a grey
        // credit line; for example, a daily debit limit of "5000.00" becomes "借记卡: 5000.00 元/日".
        StringBuffer amountSb = new StringBuffer();
        amountSb.append("商户单笔交易限额").append("<br>");
        amountSb.append("<font color=\"#9d9d9d\">");
        amountSb.append("借记卡: " + formatAmount(dTrAtLimit) + "/笔").append("<br>");
        amountSb.append("贷记卡: " + formatAmount(cTrAtLimit) + "/笔").append("<br>");
        amountSb.append("<br>");
        amountSb.append("</font>");
        amountSb.append("商户单日交易限额").append("<br>");
        amountSb.append("<font color=\"#9d9d9d\">");
        amountSb.append("借记卡: " + formatAmount(dDayAddLimit) + "/日").append("<br>");
        amountSb.append("贷记卡: " + formatAmount(CDayAddLimit) + "/日").append("<br>");
        amountSb.append("<br>");
        amountSb.append("</font>");
        amountSb.append("商户单月交易限额").append("<br>");
        amountSb.append("<font color=\"#9d9d9d\">");
        amountSb.append("借记卡: " + formatAmount(dMonAddLimit) + "/月").append("<br>");
        amountSb.append("贷记卡: " + formatAmount(CMonAddLimit) + "/月");
        amountSb.append("</font>");

        items.add(newInfoItem("当前额度", amountSb.toString()));

        this.items.addAll(items);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void httpErrorHappened(int code, VolleyError error) {
        showInfoDialog("网络错误", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                finish();
            }
        });
    }

    /**
     * A null value becomes an empty string, so every row always carries some content.
     */
    private static InfoItem newInfoItem(String title, String value) {
        InfoItem item = new InfoItem();
        item.title = title;
        item.content = value == null ? "" : value;
        return item;
    }

    /**
     * A parsed value of "-0.01" is shown as 不限制 (no limit); any other value has " 元" appended,
     * e.g. "200.00" becomes "200.00 元".
     */
    private static String formatAmount(String amount) {
        if ("-0.01".equalsIgnoreCase(amount))
            return new StringBuilder().append("").append("不限制").toString();
        return amount + " 元";
    }
}
