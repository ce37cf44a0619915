/*
 * Lists one card's transactions and lets the user revoke a chosen one. onCreate creates an empty
 * TransLog, reads the card number, sends a query keyed by that card and the log's last trade time,
 * and binds an adapter to mDataSet. Each successful response is merged into mLogs by
 * notifyNewRecords and copied to the list by notifyListView. Tapping a placeholder row queries
 * again from the last trade time. Tapping a record asks for confirmation and passes its fields to
 * ActionDispatcher.revokeWithView. A successful revocation resets mLogs and queries again.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.adapter.TransactionRecordAdapter;
import com.unionpay.client.mpos.sdk.common.PluginFinishCallback;
import com.unionpay.client.mpos.sdk.model.TransInfo;
import com.unionpay.client.mpos.sdk.model.TransLog;
import com.unionpay.client.mpos.sdk.server.ServerException;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
* <p>Title：  撤销表单 </p>
*/
public class ReverseView extends BaseView implements ApiCallbacks,
        TransactionRecordAdapter.OnItemChildClickListener, PluginFinishCallback {

    /**
     * Ids assigned in getContView and looked up in onCreate.
     */
    private static final class id {
        private static final int loading = 0x01000001, listEmpty = 0x01000002, lvReverse = 0x01000003;
    }

    /**
     * Input-map key for the card number whose records are listed.
     */
    public static final String CARD_NUBMER = "card_number";

    /**
     * Log built up across all queries and the source for mDataSet. onSuccess replaces it with a
     * fresh TransLog so the next query starts over.
     */
    private TransLog mLogs = null;
    private ListView mLayoutList;
    private TransactionRecordAdapter mReverseAdapter;
    private View mLayoutLoading, mLayoutEmpty;
    private String mCardNo;
    /**
     * The list the adapter reads. It is cleared and refilled in place, so the adapter keeps the
     * same reference.
     */
    private List<TransInfo> mDataSet;

    public ReverseView(Context context, int theme,
            Map<String, Object> inputParam) {
        super(context, theme, inputParam);
    }

    public ReverseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReverseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An empty log hides loading and list and shows the empty message. Otherwise the log's entries
     * replace mDataSet's contents and the adapter is told to redraw.
     */
    private void notifyListView() {
        ArrayList<TransInfo> list = mLogs.getTransList();
        if (list.size() == 0) {
            mLayoutLoading.setVisibility(View.GONE);
            mLayoutList.setVisibility(View.GONE);
            mLayoutEmpty.setVisibility(View.VISIBLE);
        } else {
            mDataSet.clear();
            mDataSet.addAll(list);
            mLayoutLoading.setVisibility(View.GONE);
            mLayoutList.setVisibility(View.VISIBLE);
            ((BaseAdapter) mLayoutList.getAdapter()).notifyDataSetChanged();
        }
    }

    private void notifyNewRecords(TransLog newLogs) {
        ArrayList<TransInfo> list = newLogs.getTransList();
        if (list == null || list.size() == 0) {
            // Placeholders are removed in both branches, so a "more" row from the last page never
            // survives a response.
            mLogs.removePlaceholders();
        } else {
            mLogs.removePlaceholders();
            // 添加新获取到的记录到列表
            for (int i = 0; i < list.size(); i++) {
                mLogs.addTrans(list.get(i));
            }
            // 更新列表末条记录的时间信息
            mLogs.setLastTradeTime(newLogs.getLastTradeTime());

            // 该卡片记录总数变化
            if (newLogs.getTotalCount() > mLogs.getTotalCount()) {
                mLogs.setTotalCount(newLogs.getTotalCount());
            }

            // A placeholder row is appended only while mLogs reports more records.
            if (mLogs.hasMore()) {
                mLogs.addPlaceholderIfNeeded();
            }
        }
    }

    /**
     * Every query uses request id 9. The response callbacks ignore the id, so every successful
     * response is merged the same way.
     */
    private void queryRecords() {
        NetworkRequest request = MposApi.getInstance().queryTradeByTime(mCardNo,
                mLogs.getLastTradeTime()).setRequestId(9);
        HttpEngine.getInstance(getContext()).sendRequest(request, new ApiRequest(request.getRequestId(), this));
    }

    @Override
    public void codeErrorRsp(int requestId, Map<String, Object> response) {
        // Server error codes are shown and reported only in plugin mode. Otherwise nothing here
        // changes the views.
        if (isPlugin()) {
            showError(
                    TransactionUtils.getCode(response) + ":" + TransactionUtils.getMsg(response), true);
            // Reported with code 0 and a "code:message" string.
            setViewResultError(0, TransactionUtils.getCode(response) + ":" + TransactionUtils.getMsg(response));
        }
    }

    @Override
    public void codeSuccessRsp(int requestId, Map<String, Object> response) {
        TransLog logs = TransLog.fromMap(response);
        // The merge must run before notifyListView, which reads mLogs.
        notifyNewRecords(logs);
        notifyListView();
    }

    @Override
    public View getContView() {
        Context context = getContext();
        // The FrameLayout stacks loading, empty and list views in one area; visibility decides
        // which one shows.
        FrameLayout contView = new FrameLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(contView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, null, null);

        /* 加载中提示 */
        LinearLayout loadingView;
        {
            loadingView = new LinearLayout(context);
            DialogLayoutFactory.createMarginLayoutParams(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, null, null);
            loadingView.setGravity(Gravity.CENTER);
            loadingView.setId(id.loading);
            contView.addView(loadingView);

            ProgressBar progressBar = new ProgressBar(context);
            DialogLayoutFactory.createMarginLayoutParams(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, new int[]{0, Dimens.ICON_SIZE_TINY, 0, 0});
            loadingView.addView(progressBar);
        }

        /* 交易列表为空时提示 */
        LinearLayout txtEmptyView;
        {
            txtEmptyView = new LinearLayout(context);
            DialogLayoutFactory.createMarginLayoutParams(txtEmptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, null, null);
            txtEmptyView.setGravity(Gravity.CENTER);
            txtEmptyView.setVisibility(View.GONE);
            txtEmptyView.setId(id.listEmpty);
            contView.addView(txtEmptyView);

            TextView textView = new TextView(context);
            DialogLayoutFactory.createMarginLayoutParams(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, new int[]{0, Dimens.ICON_SIZE_TINY, 0, 0});
            DialogLayoutFactory.applyTextStyle(textView, "暂无交易记录", Color.BLACK, Dimens.GAP_SMALL, false);
            txtEmptyView.addView(textView);
        }

        /* 交易列表 */
        {
            ListView listview = new ListView(context);
            listview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            listview.setId(id.lvReverse);
            contView.addView(listview);
        }

        return contView;
    }

    @Override
    public void httpErrorHappened(int requestId, VolleyError volleyError) {
        if (isPlugin()) {
            showError("网络错误", true);
            // Network failures are reported as 2000 with a fixed message, in plugin mode only.
            setViewResultError(2000, "网络错误");
        }
    }

    /**
     * A cancelled revocation leaves the list as it is.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLogs = TransLog.create();
        Map<String, Object> inputparam = getInputParam();
        if (null != inputparam) {
            mCardNo = (String) inputparam.get(CARD_NUBMER);
        }
        // The callbacks use mLayoutLoading, mDataSet and the adapter assigned below. They rely on
        // the response arriving after onCreate returns.
        queryRecords();

        mLayoutLoading = findViewById(id.loading);
        mLayoutLoading.setVisibility(View.VISIBLE);
        mLayoutEmpty = findViewById(id.listEmpty);
        mLayoutEmpty.setVisibility(View.GONE);
        mLayoutList = (ListView) findViewById(id.lvReverse);
        mLayoutList.setVisibility(View.GONE);

        // Created empty and shared with the adapter; notifyListView fills it.
        mDataSet = new ArrayList<TransInfo>();
        mReverseAdapter = new TransactionRecordAdapter(getContext(), mDataSet);
        mReverseAdapter.setListener(this);

        mLayoutList.setAdapter(mReverseAdapter);

        setTitle("撤销交易");
    }

    /**
     * A revocation error is reported only in plugin mode; the list is left unchanged.
     */
    @Override
    public void onError(int errCode, String error) {
        if (isPlugin()) {
            setViewResultError(errCode, error);
        }
    }

    @Override
    public void onItemChildClicked(View parent, View v, int position) {

        // If the tapped row is the placeholder, the list is re-queried and no reversal
        // dialog is shown.
        if (mLogs.isPlaceholder(position)) {
            queryRecords();
        } else {
            // Negative positions and positions above the data size return without showing a
            // dialog.
            if (position > mDataSet.size() || position < 0) return;
            final TransInfo entry = mDataSet.get(position);

            // Only a click on the view with id 268435461 starts the revocation; any other click
            // just closes the dialog.
            showAlertDialog("确认撤销", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();

                    // 被点击的Button为确认按钮
                    if (v.getId() == 268435461) {
                        // The tapped record's amount, formatted with StringUtils, plus its time,
                        // auth id and card number are what revokeWithView receives. This view
                        // serves as both of its callback arguments.
                        String amount = StringUtils.formatAmount(entry.getTransAmount());
                        String time = entry.getTransDtTm();
                        String authNo = entry.getAuthId();
                        String pan = entry.getCardNo();

                        ActionDispatcher.getInstance(getContext(), null).revokeWithView(amount, time,
                                authNo, pan, ReverseView.this, ReverseView.this);

                    }

                }
            }, new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // Back-key down and up events close the dialog and are consumed; other keys
                    // are left to the dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && (event.getAction() == KeyEvent.ACTION_UP
                            || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        dismissDialog();
                    } else {
                        return false;
                    }
                    return true;
                }
            });
        }

    }

    @Override
    public void onSuccess(Map<String, Object> response) {
        // A fresh log lets the next query start over so the list reflects the revocation. Plugin
        // mode also reports success, with a null map.
        mLogs = TransLog.create();
        queryRecords();

        if (isPlugin()) {
            setViewResultSuccess(null);
        }
    }

    @Override
    public boolean preProcessResponse(int requestId, Map<String, Object> response) {
        return true;
    }

    @Override
    public void timeoutResponse(int requestId) {
        if (isPlugin()) {
            showError("网络超时", true);
            // The user sees a fixed message while the reported text comes from ServerException for
            // code 2001.
            setViewResultError(2001, ServerException.lookupMessage(2001));
        }
    }

}
