/*
 * Shows the user's bound transfer-out cards in a list and lets them unbind one after confirming.
 * onCreate records the page start, creates the card list, sends the card query (request id 23) and
 * wraps the same list in a CardInfoAdapter. getContView places a ListView bound to that adapter in
 * a FrameLayout. HttpEngine replies arrive through the ApiCallbacks methods: a 23 reply refills
 * the list, and a 25 reply (the unbind sent from the confirm dialog) sets a success result and
 * closes the view. Server-code errors, network errors and timeouts each log a failure event, show
 * an error and set an error result.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.sdk.adapter.CardInfoAdapter;
import com.unionpay.client.mpos.sdk.common.PluginFinishCallback;
import com.unionpay.client.mpos.sdk.server.ServerException;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 转出卡管理
 * */
public class TransferCardManageView extends BaseView implements ApiCallbacks,
        CardInfoAdapter.OnUnbindClickListener, PluginFinishCallback {

    // data
    private static final String TAG = "TransferCardManageView";
    public static final String CARD_NUBMER = "card_number";

    /**
     * Card strings shared by reference with mCardAdapter, so clearing and refilling this list
     * changes what the adapter shows. It is created in onCreate, refilled by the id 23 reply and
     * read by the unbind click.
     */
    ArrayList<String> mDataSet;
    private CardInfoAdapter mCardAdapter;
    private String mCardNo;

    // control view
    private ListView mLayoutList;
    private View mLayoutEmpty;
    private View mLayoutLoading;

    private Context mContext;

    public TransferCardManageView(Context context, int uiId, Map<String, Object> ext) {
        super(context, uiId, ext);
        mContext = context;

    }

    public TransferCardManageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public TransferCardManageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    private void queryCards() {
        // 查询绑定卡面板
        showProgressDialog("查询转出卡数据");
        // Id 23 is the key codeSuccessRsp uses to treat the reply as the card list; this view is
        // passed as the callback that receives it.
        NetworkRequest request =
                MposApi.getInstance().queryTradeFlowByApp().setRequestId(23);
        HttpEngine mEngine = HttpEngine.getInstance(getContext());
        mEngine.sendRequest(request, new ApiRequest(request.getRequestId(), this));
    }

    // ApiCallbacks
    @SuppressWarnings("unchecked")
    @Override
    public void codeErrorRsp(int reqId, Map<String, Object> rspMap) {
        AnalyticsHelper.trackEventWithParams(getContext(), "UPMTransfer_BindCard",
                "UPMTransfer_BindCard",
                constructTData("Fail", TransactionUtils.getMsg(rspMap)));
        // The message reads "code:msg", for example a code of 12 and a message of "fail" give
        // "12:fail". The view result carries error code 0 with the same text.
        showError(TransactionUtils.getCode(rspMap) + ":" + TransactionUtils.getMsg(rspMap), true);
        setViewResultError(0, TransactionUtils.getCode(rspMap) + ":"
                + TransactionUtils.getMsg(rspMap));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void codeSuccessRsp(int reqId, Map<String, Object> rspMap) {

        dismissDialog();
        AnalyticsHelper.trackEventWithParams(getContext(), "UPMTransfer_BindCard",
                "UPMTransfer_BindCard",
                constructTData("Success", null));
        // Replies are routed by the id set on the request: 23 is the card query, 25 is the unbind,
        // and 24 does nothing.
        if (reqId == 23) {
            // 转账卡数据
            try {
                Object obj = rspMap.get("cardList");
                JSONArray array = new JSONArray();
                // Only an object whose class is exactly JSONArray is used; a missing or
                // differently typed cardList leaves the empty array, which empties the list and
                // triggers the toast below.
                if (obj != null && obj.getClass().equals(JSONArray.class)) {

                    array = (JSONArray) obj;
                }
                // The list is cleared before it is refilled, so repeated queries do not add the
                // same cards twice.
                mDataSet.clear();
                for (int i = 0; i < array.length(); i++) {
                    mDataSet.add(array.getString(i));
                }
            } catch (Exception e) {

            }
            Logger.log(TAG, "mDataSet:" + mDataSet.toString());
            mCardAdapter.notifyDataSetChanged();
            mLayoutList.setAdapter(mCardAdapter);
            if (mDataSet.isEmpty()) {
                toast(UiMessages.EMPTY_CARD_LIST);
            }
        } else if (reqId == 24) {
            // 绑卡查询返回

        } else if (reqId == 25) {
            // 绑卡返回

            setViewResultSuccess();
            // finish also ends the analytics page that onCreate started.
            setResult(0);
            finish();

        }
    }

    @Override
    public void finish() {

        AnalyticsHelper.endPage(getContext(), "UPMPage_Transfer_BindCard");
        super.finish();
    }

    @Override
    public View getContView() {
        Context context = getContext();

        FrameLayout parent = new FrameLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(parent, AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT, 0, null, null);

        mLayoutList = new ListView(context);
        AbsListView.LayoutParams padding = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        mLayoutList.setLayoutParams(padding);
        // The id comes from the nested id class at the end of this file.
        mLayoutList.setId(id.lvReverse);
        mLayoutList.setAdapter(mCardAdapter);
        parent.addView(mLayoutList);
        return parent;
    }

    @Override
    public void httpErrorHappened(int reqId, VolleyError reqTag) {
        dismissDialog();
        AnalyticsHelper.trackEventWithParams(getContext(), "UPMTransfer_BindCard",
                "UPMTransfer_BindCard",
                constructTData("Fail", "网络错误"));
        showError("网络错误", true);
        // Network errors report code 2000 and timeouts report code 2001, so callers can tell the
        // two failures apart.
        setViewResultError(2000, "网络错误");
    }

    @Override
    public void onBackPressed() {
        BaseView caller = getCallerView();
        // If the caller has no caller of its own, it is removed from the manager before this view
        // goes back.
        if (caller != null && caller.getCallerView() == null) {
            BaseViewManager.getInstance().rmView(caller);
        }
        super.onBackPressed();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onCreate() {

        super.onCreate();
        AnalyticsHelper.startPage(getContext(), "UPMPage_Transfer_BindCard");
        // The list exists before the query goes out and before the adapter is built, so the reply
        // and the adapter use the same instance.
        mDataSet = new ArrayList<String>();
        queryCards();
        mCardAdapter = new CardInfoAdapter(getContext(), mDataSet);
        mCardAdapter.setListener(this);

        setTitle("转出卡管理");
    }

    @Override
    public void onError(int errorCode, String errorDesc) {
        setViewResultError(errorCode, errorDesc);
    }

    @Override
    public void onItemChildClicked(View childView, final int position) {
        if (position > mDataSet.size() || position < 0) {

        } else {
            final String card = mDataSet.get(position);
            // Confirming sends an id 25 bind request with "0" and this card; its successful reply
            // closes the view through codeSuccessRsp.
            showAlertDialog("确定解绑卡 " + card, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    // confirm button of the alert dialog
                    if (v.getId() == 268435461) {
                        HttpEngine mEngine = HttpEngine.getInstance(mContext);
                        final NetworkRequest request =
                                MposApi.getInstance().bindCardByApp("0", card).setRequestId(25);
                        mEngine.sendRequest(request, new ApiRequest(request.getRequestId(),
                                TransferCardManageView.this));
                    }
                }
            }, new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // The back key, on both press and release, closes the dialog and is consumed,
                    // so it does not go on to this view.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        dismissDialog();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSuccess(Map<String, Object> data) {

    }

    @Override
    public boolean preProcessResponse(int reqId, Map<String, Object> rspMap) {
        // Returns true for every request id and reply map.
        return true;
    }

    @Override
    public void timeoutResponse(int reqId) {
        dismissDialog();
        AnalyticsHelper.trackEventWithParams(getContext(), "UPMTransfer_BindCard",
                "UPMTransfer_BindCard",
                constructTData("Fail", "网络超时"));
        showError("网络超时", true);
        setViewResultError(2001, ServerException.lookupMessage(2001));
    }

    /**
     * list网络状态
     * */
    private static final class id {
        private static final int loading = 16777217;
        private static final int listEmpty = 16777218;
        /**
         * lvReverse is the id given to the card ListView in getContView.
         */
        private static final int lvReverse = 16777219;
    }
}
