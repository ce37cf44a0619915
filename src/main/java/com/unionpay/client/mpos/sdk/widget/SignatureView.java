/*
 * Collects a handwritten signature in landscape and closes itself after a period with no touches.
 * onCreate reads refNo and type, starts page analytics and schedules the timeout task, which sets
 * result 1 and finishes. On attach, init adds a drawing canvas sized from the display to the
 * layoutDraw container and wires the buttons. Each canvas touch restarts the timeout and reset
 * clears the drawing. Confirm encodes the drawing as PNG bytes on a worker thread, sets result 0
 * with them, and finishes via a handler. finish ends analytics and cancels the pending timeout.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.HashMap;
import java.util.Map;

public class SignatureView extends BaseView {

    public static final int SIGN = 0x65;

    /**
     * Reference number from input key "refNo", passed to the canvas constructor.
     */
    private String num;

    /**
     * Created in onCreate. The timeout and finish both use it, so onCreate must run before any
     * touch or finish.
     */
    private Handler handler;

    /**
     * One instance is posted and removed each time, so removeCallbacks can cancel the pending
     * timeout.
     */
    private Runnable task;

    // finishTime=2分钟,超过两分钟页面还未操作则页面自动关闭。
    private int finishTime = 120000;

    /**
     * Created in init; confirm and reset both act on it.
     */
    private com.unionpay.client.mpos.widget.signature.SignatureView canvas;

    private TransactionUtils.TransactionType type;

    public SignatureView(Context context, int theme,
            Map<String, Object> inputParam) {
        super(context, theme, inputParam);
    }

    @Override
    public void finish() {
        // Ends the analytics page, finishes, then removes any pending timeout so the task cannot
        // call finish again.
        AnalyticsHelper.endPage(getContext(),
                AnalyticsHelper.getSignPage(type));
        super.finish();
        handler.removeCallbacks(task);
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest. Example: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.0, so 5 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        Logger.d("dip2px", "" + ((int) (dpValue * scale + 0.5f)));
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public View getContView() {
        // Only an empty, centered container with id layoutDraw is built here; init adds the canvas
        // to it later.
        Context context = getContext();
        RelativeLayout contView = new RelativeLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(contView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, null, null);
        contView.setGravity(Gravity.CENTER);
        {
            LinearLayout view = new LinearLayout(context);
            DialogLayoutFactory.createMarginLayoutParams(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, -1, new int[]{Dimens.SPACING_XS_S, Dimens.SPACING_XS_S, Dimens.SPACING_XS_S, Dimens.SPACING_XS_S}, null);
            view.setGravity(Gravity.CENTER);
            view.setOrientation(LinearLayout.VERTICAL);
            {
                view.setId(id.layoutDraw);
            }
            contView.addView(view);
        }
        return contView;
    }

    @Override
    public View getTitleView() {
        // Title bar with a centered image and right-aligned reset and save buttons, whose ids init
        // uses to attach click handlers.
        Context context = getContext();
        LinearLayout contentView = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ThemeColors.GRAY_SOFT, null, null);

        RelativeLayout titleView = new RelativeLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(titleView, ViewGroup.LayoutParams.MATCH_PARENT, Dimens.TITLE_HEIGHT, ThemeColors.BLUE_STEEL, new int[]{Dimens.RADIUS_SMALL, 0, Dimens.RADIUS_SMALL, 0}, null);
        contentView.addView(titleView);

        {
            ImageView view = new ImageView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            DialogLayoutFactory.applyMarginBackgroundPadding(view, params, 0, null, null);
            view.setBackgroundDrawable(ResourceLoader.getInstance(context).getDrawable(1031));
            titleView.addView(view);
        }

        {
            LinearLayout layout = new LinearLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Dimens.TITLE_HEIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            DialogLayoutFactory.applyMarginBackgroundPadding(layout, params, 0, null, null);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            titleView.addView(layout);

            // 重签按钮
            Button reBtn = new Button(context);
            DialogLayoutFactory.createMarginLayoutParams(reBtn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ThemeColors.TRANSPARENT, null, new int[]{0, 0, Dimens.BUTTON_HEIGHT, 0});
            DialogLayoutFactory.applyTextStyle(reBtn, "重签", Color.WHITE, Dimens.GAP_MEDIUM, false);
            reBtn.setId(id.btnReset);
            layout.addView(reBtn);

            // 保存按钮
            Button saveBtn = new Button(context);
            DialogLayoutFactory.createMarginLayoutParams(saveBtn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ThemeColors.TRANSPARENT, null, new int[]{0, 0, Dimens.BUTTON_HEIGHT, 0});
            DialogLayoutFactory.applyTextStyle(saveBtn, "保存", Color.WHITE, Dimens.GAP_MEDIUM, false);
            saveBtn.setId(id.btnConfirm);
            layout.addView(saveBtn);

        }

        return contentView;
    }

    private void init(int w, int h, int width, int height) {
        LinearLayout layout = (LinearLayout) findViewById(id.layoutDraw);
        // The context must be an Activity, otherwise this cast throws.
        Display display = ((Activity) getContext()).getWindowManager()
                .getDefaultDisplay();
        int sw = display.getWidth();
        Logger.log("", "sw" + sw + " sh" + display.getHeight());
        // The canvas is a 3:1 rectangle from the display height. Example: height 720 and a
        // reserved 120 give 600 high and 1800 wide. The display width goes to the canvas
        // separately.
        int _h = (display.getHeight() - Dimens.SIGN_RESERVED_HEIGHT);
        Logger.log("", "w " + 3 * _h + " h " + _h);
        canvas = new com.unionpay.client.mpos.widget.signature.SignatureView(getContext(), num, sw, 3 * _h, _h);
        LinearLayout.LayoutParams layoutParas = new LinearLayout.LayoutParams(3
                * _h, _h);
        canvas.setLayoutParams(layoutParas);
        layout.addView(canvas);
        Logger.log("", "lw" + layout.getWidth() + " lh" + layout.getHeight());
        canvas.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Each touch restarts the full countdown. Returning false lets the canvas still
                // handle the stroke.
                handler.removeCallbacks(task);
                handler.postDelayed(task, finishTime);
                return false;
            }
        });
        Button btnConfirm = (Button) findViewById(id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // An unsigned canvas only shows a toast; nothing is saved and the timeout keeps
                // running.
                if (!canvas.isSigned()) {
                    toast("请确认签名覆盖特征值");
                    return;
                }

                showProgressDialog("正在保存签名");

                // Created on the UI thread during the click, so finish runs there after the worker
                // thread is done.
                final Handler mHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        finish();
                    }
                };

                Thread thread = new Thread() {

                    @Override
                    public void run() {

                        Message message = new Message();

                        Map resultMap = new HashMap<String, Object>();
                        // PNG encoding runs off the UI thread. The result is set before the
                        // message is sent, so it exists when finish runs.
                        resultMap.put("resultBMP", canvas.toPngBytes());
                        setResult(0, resultMap);
                        mHandler.sendMessage(message);
                    }
                };
                thread.start();

            }
        });
        Button btnReset = (Button) findViewById(id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clears the drawing and logs a re-sign event; the timeout is not restarted here.
                canvas.clear();

                AnalyticsHelper.trackSimpleEvent(getContext(),
                        AnalyticsHelper.getReSignPage(type));
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init needs the view tree and the hosting Activity's display, which are available once
        // the view is attached.
        init(0, 0, 0, 0);
    }

    @Override
    public int getRequestedOrientation() {
        // Landscape gives room for the wide 3:1 canvas.
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCreate() {

        Map<String, Object> inputParam = getInputParam();
        // inputParam is dereferenced directly, so a null input map throws here.
        num = (String) inputParam.get("refNo");
        type = (TransactionUtils.TransactionType) inputParam.get("type");
        AnalyticsHelper.startPage(getContext(),
                AnalyticsHelper.getSignPage(type));
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Timeout path: result 1 and finish, which also cancels any other pending run.
                setResult(1);
                finish();
                super.handleMessage(msg);
            }
        };
        task = new Runnable() {
            public void run() {
                Message message = new Message();
                handler.sendMessage(message);
            }
        };
        // The countdown starts at creation: 120000 ms with no canvas touch closes the page.
        handler.postDelayed(task, finishTime);

    }

    public final class id {
        /**
         * Matched against the ids set in getTitleView and getContView and looked up in init.
         */
        public static final int btnConfirm = 0x01000001, btnReset = 0x01000000, layoutDraw = 0x01000002;
    }

}
