/*
 * Shows a "transaction timed out" screen with one button that asks the server for the trade's
 * result. onCreate reads a TransServer and a transaction type from the input map and wires the
 * button to onClick. onClick shows a progress dialog and hands a QueryTransCallBack to the server.
 * On success the callback opens TradeResultView and finishes with result 0. For other errors the
 * callback reports result 2 and the error to the caller view and to this view; for some errors it
 * first offers a retry dialog.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.HashMap;
import java.util.Map;

/**
* <p>Title：  查询弹出框 </p>
*/
public class ResultQueryView extends BaseView implements View.OnClickListener {

    /**
     * Set only in onCreate from the input map. onClick and the callback use it without a null
     * check, so callers must put it under IntentParam.transServer.
     */
    private TransServer server;

    /**
     * Read from input key "type" and passed unchanged to TradeResultView on success; stays null if
     * the key is absent.
     */
    private TransactionUtils.TransactionType type;

    public ResultQueryView(Context activity, int theme,
                           Map<String, Object> inputParam) {
        super(activity, theme, inputParam);
    }

    public ResultQueryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultQueryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Names of input-map keys that callers of this view fill in.
     */
    public class IntentParam {

        public static final String transServer = "transServer";

    }

    /**
     * The layout is built in code, so ids are plain constants. getContView assigns btnQueryResult
     * and onCreate finds the button by the same value.
     */
    class id {
        public static final int btnQueryResult = 0x01000000;
    }


    /**
     * StateListDrawable uses the first state set that matches the view's current state, so the
     * order here matters. The three focused/pressed sets share one drawable, disabled gets
     * another, and the empty set comes last as the default. Placed earlier, the empty set would
     * match every state and hide the others.
     */
    private StateListDrawable getButtonBG() {
        Context context = getContext();
        StateListDrawable bg = new StateListDrawable();
        //有焦点并按下时
        bg.addState(new int[]{
                        android.R.attr.state_focused, android.R.attr.state_pressed},
                ResourceLoader.getInstance(context).getDrawable(1002)
        );
        //获取焦点时
        bg.addState(new int[]{
                        android.R.attr.state_enabled, android.R.attr.state_focused},
                ResourceLoader.getInstance(context).getDrawable(1002)
        );

        //按下时
        bg.addState(new int[]{
                        android.R.attr.state_pressed, android.R.attr.state_enabled},
                ResourceLoader.getInstance(context).getDrawable(1002)
        );
        //不可用时(disable)
        bg.addState(new int[]{
                        -android.R.attr.state_enabled},
                ResourceLoader.getInstance(context).getDrawable(1000)
        );
        //正常时
        bg.addState(new int[]{},
                ResourceLoader.getInstance(context).getDrawable(1001)
        );
        return bg;
    }


    /**
     * 自定义弹出框
     */
    private void showTryAgainDialog(final int errCode, final String errMsg,
            final Map<String, Object> mapRspPkg) {

        // Offers a retry or exit after a failed no-PIN payment. A click on the view with id
        // 268435461 sets result 3 and closes the view and dialog. Any other button sets result 2
        // with the filtered response, passes the error to the caller view and to this view, then
        // finishes.
        showCustomAlertDialog("提示",
                errMsg + "\n" + "免密交易失败，请重试", "再试一次", "退出",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (v.getId() == 268435461) {
                            setResult(3);
                            finish();
                            dismissDialog();
                        } else {
                            setResult(2,
                                    TransactionUtils
                                            .filterFields(TransactionUtils
                                                    .toStringMap(mapRspPkg)));

                            // The caller is notified only if it exists and has not finished yet,
                            // so a closed screen gets no error.
                            if (getCallerView() != null && !getCallerView().isFinish()) {
                                getCallerView().setViewResultError(errCode,
                                        errMsg, mapRspPkg);
                            }

                            setViewResultError(errCode, errMsg, mapRspPkg);

                            finish();
                        }
                    }
                }, new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // The back key's down and up events both take this branch and return true.
                        // Any other key returns false, so the dialog handles it as usual.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && (event.getAction() == KeyEvent.ACTION_UP ||
                                event.getAction() == KeyEvent
                                        .ACTION_DOWN)) {
                            // Same outcome as the dialog's non-retry button: result 2 with the
                            // string-converted, filtered response, then the error to the caller
                            // and to this view.
                            setResult(2,
                                    TransactionUtils
                                            .filterFields(TransactionUtils
                                                    .toStringMap(mapRspPkg)));

                            if (getCallerView() != null && !getCallerView().isFinish()) {
                                getCallerView().setViewResultError(errCode,
                                        errMsg, mapRspPkg);
                            }

                            setViewResultError(errCode, errMsg, mapRspPkg);
                            finish();
                        } else {
                            return false;
                        }
                        return true;
                    }
                });
    }

    @Override
    public View getContView() {
        // Builds a white horizontal root holding a padded vertical container and a divider image.
        // The container holds an icon, the "timed out" label and the query button.
        Context context = getContext();

        LinearLayout contView = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(contView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ThemeColors.PLAIN_WHITE, new int[]{Dimens.TEXT_SIZE_XS, 0, Dimens.TEXT_SIZE_XS, 0}, null);
        contView.setOrientation(LinearLayout.HORIZONTAL);
        contView.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout container = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, new int[]{Dimens.TEXT_SIZE_MEDIUM, Dimens.ICON_SIZE_TINY, Dimens.TEXT_SIZE_MEDIUM, Dimens.ICON_SIZE_TINY}, null);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        contView.addView(container);

        {
            LinearLayout contentView = new LinearLayout(context);
            DialogLayoutFactory.createMarginLayoutParams(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, null, null);
            contentView.setGravity(Gravity.CENTER_HORIZONTAL);
            contentView.setOrientation(LinearLayout.VERTICAL);
            container.addView(contentView);

            ImageView view = new ImageView(context);
            DialogLayoutFactory.createMarginLayoutParams(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
            view.setBackgroundDrawable(ResourceLoader.getInstance(context).getDrawable(1024));
            contentView.addView(view);

            TextView textView = new TextView(context);
            DialogLayoutFactory.createMarginLayoutParams(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, new int[]{0, Dimens.RADIUS_MINIMAL, 0, 0});
            DialogLayoutFactory.applyTextStyle(textView, "交易超时", Color.BLACK, Dimens.GAP_MEDIUM, false);
            contentView.addView(textView);

            Button btnQueryResult = new Button(context);
            DialogLayoutFactory.createMarginLayoutParams(btnQueryResult, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, new int[]{0, Dimens.TEXT_SIZE_TITLE, 0, 0});
            DialogLayoutFactory.applyTextStyle(btnQueryResult, "查询结果", Color.WHITE, Dimens.GAP_MEDIUM, false);
            btnQueryResult.setBackgroundDrawable(getButtonBG());
            // onCreate looks the button up by this id; the two must stay the same.
            btnQueryResult.setId(id.btnQueryResult);
            contentView.addView(btnQueryResult);
        }

        ImageView lineView = new ImageView(context);
        DialogLayoutFactory.createMarginLayoutParams(lineView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
        lineView.setBackgroundDrawable(ResourceLoader.getInstance(context).getDrawable(1004));
        // The divider goes into the horizontal root beside the container, not inside it.
        contView.addView(lineView);

        return contView;
    }

    @Override
    public void onClick(View v) {
        // The progress dialog stays open until the callback updates it with notifyProcess,
        // dismisses it on success, or shows an error.
        showProgressDialog("查询交易结果中,请稍候...");
        server.queryTradeResult(new QueryTransCallBack());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With a null map, server and type stay null and a later click fails on server.
        Map<String, Object> map = getInputParam();
        if (null != map) {
            server = (TransServer) map.get(IntentParam.transServer);
            type = (TransactionUtils.TransactionType) map.get("type");
        }

        // Needs the view tree to already contain the button created in getContView.
        View view = findViewById(id.btnQueryResult);
        view.setOnClickListener(this);
    }

    /**
     * Receives the query outcome from the server and acts on the outer view's state and dialogs.
     */
    class QueryTransCallBack implements TransCallback {

        @Override
        public void notifyProcess(String msg) {
            showProgressDialog(msg);
        }

        @Override
        public void onError(int errCode, String errMsg,
                Map<String, Object> mapRspPkg) {

            if (errCode == 3001) { // 会话失效
                // A session failure passes the raw response to the base class, with no setResult
                // or caller notification.
                onSessionInvalid(mapRspPkg);
            } else if (errCode == 2001) { // 超时
                // A timeout shows the message with a false flag and reports only code and message.
                // It does not call setResult or notify the caller view.
                showError(errMsg, false);
                setViewResultError(errCode, errMsg);
            } else {

                // 如果支持免密交易
                String  rspCode = mapRspPkg != null ? (String) mapRspPkg
                        .get("code") : null;  // 返回码
                // A null response or missing code also counts as "not A0". Example: code "05" with
                // pinFree true and forcePin false opens the retry dialog. The same code with
                // forcePin true reports the error at once.
                if (!"A0".equals(rspCode) && server.isPinFree()) {

                    if (!server.isForcePin()) {
                        showTryAgainDialog(errCode, errMsg, mapRspPkg);
                    } else {
                        // Same reporting as the other error paths, then showError with true.
                        setResult(2,
                                TransactionUtils
                                        .filterFields(TransactionUtils
                                                .toStringMap(mapRspPkg)));

                        if (getCallerView() != null && !getCallerView().isFinish()) {
                            getCallerView().setViewResultError(errCode,
                                    errMsg, mapRspPkg);
                        }

                        setViewResultError(errCode, errMsg, mapRspPkg);

                        showError(errMsg, true);
                    }
                } else {
                    setResult(2,
                            TransactionUtils
                                    .filterFields(TransactionUtils
                                            .toStringMap(mapRspPkg)));

                    if (getCallerView() != null && !getCallerView().isFinish()) {
                        getCallerView().setViewResultError(errCode,
                                errMsg, mapRspPkg);
                    }

                    setViewResultError(errCode, errMsg, mapRspPkg);

                    showError(errMsg, true);
                }
            }
        }

        @Override
        public void onSuccess(Map<String, String> showInfo) {
            // The progress dialog is closed before the result view starts.
            dismissDialog();
            Map<String, Object> map = new HashMap<String, Object>();
            // TradeResultView gets the display map under PARAM_SHOWINFO and the transaction type
            // under "type".
            map.put("PARAM_SHOWINFO", showInfo);
            map.put("type", type);
            startView(TradeResultView.class, map);
            // Result 0 and setViewResultSuccess both get the filtered display info; finish comes
            // last.
            setResult(0,
                    TransactionUtils.filterFields(showInfo));

            setViewResultSuccess(TransactionUtils.filterFields(showInfo));

            finish();
        }

    }

}
