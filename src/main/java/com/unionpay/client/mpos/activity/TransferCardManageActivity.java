/*
 * Lists the user's transfer-out cards and lets them delete one. onCreate binds the cardNumbers
 * list to the adapter and calls requestCardList, which sends request 23. The success handler
 * rebuilds cardNumbers in place and refreshes the adapter. deleteCard asks for confirmation and,
 * on confirm, sends request 25. That request's success branch shows the server message and
 * requests the list again. Every response path (success, code error, HTTP error, timeout) logs a
 * success or failure analytics event under the same event name.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.CardInfoAdapter2;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class TransferCardManageActivity extends MPOSActivity {

    ListView cardListView;

    ArrayList<String> cardNumbers; // 数据集合

    CardInfoAdapter2 cardAdapter; // 列表Adapter

    @Override
    public void codeErrorRsp(final int rspID,
            final Map<String, Object> rspData) {
        super.codeErrorRsp(rspID, rspData);
        // Runs after the base class has handled the error code, and records a failure event
        // carrying the server's message.
        AnalyticsHelper.trackEventWithParams(this, "UPMTransfer_BindCard",
                "UPMTransfer_BindCard",
                constructTData("Fail", TransactionUtils.getMsg(rspData)));

    }

    @Override
    public void codeSuccessRsp(int rspId, Map<String, Object> rspData) {
        // Closes the progress dialog opened by requestCardList before either branch runs.
        dismissDialog();
        AnalyticsHelper.trackEventWithParams(this, "UPMTransfer_BindCard",
                "UPMTransfer_BindCard", constructTData("Success", null));

        // Request ids: 23 is the card-list query sent by requestCardList, and 25 is the delete
        // sent from deleteCard's dialog.
        switch (rspId) {
        case 23:
            try {
                Object obj = rspData.get("cardList");
                // Starts as an empty array, so a missing or non-array cardList empties the list
                // instead of keeping the old entries.
                JSONArray cardList = new JSONArray();

                if (obj != null && obj.getClass().equals(JSONArray.class)) {
                    cardList = (JSONArray) obj;
                }

                // The list is cleared in place because the adapter was built around this same
                // ArrayList instance; assigning a new list would leave the adapter showing the old
                // one.
                cardNumbers.clear();
                for (int i = 0; i < cardList.length(); i++) {

                    cardNumbers.add(cardList.getString(i));

                }
            } catch (Exception e) {
            }

            // Also runs after an exception part-way through the loop, so the list then shows the
            // entries added before the failure.
            cardAdapter.notifyDataSetChanged();
            if (cardNumbers.isEmpty()) {
                toast(UiMessages.MESSAGE_72);
            }

            break;
        case 25:
            // Shows the server's msg text, then reloads the list so the deleted card disappears.
            toast(rspData.get("msg").toString());
            requestCardList();
            break;
        default:
            break;
        }
    }

    @Override
    public void httpErrorHappened(int rspID, VolleyError error) {
        super.httpErrorHappened(rspID, error);
        AnalyticsHelper.trackEventWithParams(this, "UPMTransfer_BindCard",
                "UPMTransfer_BindCard", constructTData("Fail", "网络错误"));
    }

    /**
     * Shows a confirmation dialog naming the card. Only a click on the view with the ok id sends
     * the delete, and every click closes the dialog.
     */
    public final void deleteCard(final String cardNo) {
        showAlertDialog("确定要删除卡号为 "+cardNo +" 的卡么?", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int ok = 268435461;// confirm button id
                if (v.getId() == ok) {
                    NetworkRequest request;
                    // Request id 25 routes the response to the delete branch of codeSuccessRsp.
                    request = messageFactory.bindCardByApp("0", cardNo)
                            .setRequestId(25);
                    getModel().sendRequest(request,
                            new ApiRequest(
                                    request.getRequestId(),
                                    TransferCardManageActivity.this));
                }
                dismissDialog();

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_manage);

        updateTitle("转出卡管理");

        cardListView = (ListView) findViewById(R.id.listView);

        // Created before the adapter because the adapter is given this list, and later updates go
        // through the same instance.
        cardNumbers = new ArrayList<String>();
        cardAdapter = new CardInfoAdapter2(this, cardNumbers);
        cardListView.setAdapter(cardAdapter);

        // The first load happens as soon as the list is bound, with the progress dialog shown
        // until a response arrives.
        requestCardList();

    }

    @Override
    protected void onPause() {
        // Paired with startPage in onResume, so the page is timed only while it is in the
        // foreground.
        AnalyticsHelper
                .endPage(this,
                        "UPMPage_Transfer_BindCard");

        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(this,
                "UPMPage_Transfer_BindCard");

        super.onResume();
    }

    /**
     * Shows a progress dialog that codeSuccessRsp dismisses, and tags the query with id 23 so the
     * response is parsed as a card list.
     */
    private void requestCardList() {
        showProgressDialog("请求转出卡数据");

        NetworkRequest request = messageFactory
                .queryTradeFlowByApp().setRequestId(23);

        getModel().sendRequest(request,
                new ApiRequest(request.getRequestId(), this));
    }

    @Override
    public void timeoutResponse(int rspID) {
        super.timeoutResponse(rspID);
        AnalyticsHelper.trackEventWithParams(this, "UPMTransfer_BindCard",
                "UPMTransfer_BindCard", constructTData("Fail", "网络超时"));
    }

    int mode = 0;

}
