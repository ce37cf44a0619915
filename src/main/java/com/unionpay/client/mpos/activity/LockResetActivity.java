/*
 * Records a new gesture pattern by asking for it twice and storing it only when both drawings
 * match. step tracks the stage: 0 waits for the first drawing and 1 for the confirmation, and a
 * mismatch drops back to 0, with updateHint redrawing the prompt. On a match, a toast dialog shows
 * for two seconds on a background thread; then the pattern is saved, the lock is enabled and the
 * screen closes. The skip button turns the lock off and, once confirmed, closes the screen after
 * the same delay; the session stays marked locked from onCreate until finish.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.widget.GestureLayout;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.List;

public class LockResetActivity extends MPOSActivity implements View.OnClickListener,
        GestureLayout.PatternListener {

    private GestureLayout smallGesture;
    private GestureLayout gesture;
    private TextView nextButton;
    private TextView hintText;
    /**
     * 0 before the first drawing, 1 while waiting for the confirmation drawing.
     */
    private Integer step = 0;
    private String firstPattern;
    private String secondPattern;

    @Override
    protected int getCustomTitleResId() {
        return R.layout.lock_layout_title;
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        // The lock is switched off as soon as skip is tapped, before the user answers the dialog.
        SessionManager.getInstance().setLockEnabled(false);
        showAlertDialog("手势密码可以保护你的帐号安全,确定跳过", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog cancel button
                if (v.getId() == 268435462) {
                    dismissDialog();
                // dialog confirm button
                } else if (v.getId() == 268435461) {
                    // Tells the user where to turn the gesture lock on later, then closes the
                    // screen after a two-second pause.
                    showToastDialog("如需设置手势密码,请在设置>密码管理>开启手势密码中启用");
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                dismissDialog();
                                finish();
                            } catch (InterruptedException e) {
                                dismissDialog();
                            }
                        }
                    })).start();
                }

            }
        });
    }

    /**
     * Shows the first-drawing prompt at step 0 and the confirmation prompt otherwise; does nothing
     * when the layout has no hint view.
     */
    private void updateHint() {
        if (hintText != null) {
            if (step == 0) {
                hintText.setText(UiMessages.MESSAGE_59);
            }
            else {
                hintText.setText(UiMessages.MESSAGE_60);
            }
        }
    }

    @Override
    public final void onPatternStart() {
        // reset
        smallGesture.clearPattern();
    }

    @Override
    public final void onPointSelected(Integer pointId) {
        // update preview
        smallGesture.selectPoint(pointId);
    }

    @Override
    public final void onPatternComplete(List<Integer> ids) {
        if (step == 0) {
            // The first drawing is kept only in memory, and the board is cleared for the
            // confirmation.
            firstPattern = SessionManager.joinIntegers(ids);
            gesture.clearPattern();
            step++;
        } else {
            secondPattern = SessionManager.joinIntegers(ids);

            // Uses the same joined-string, case-insensitive comparison as LockActivity, so the
            // saved string is in the form LockActivity checks against.
            if (firstPattern.equalsIgnoreCase(secondPattern)) {
                showToastDialog("绘制成功");
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The pattern is saved and the lock enabled only after the two-second
                        // pause; an interrupt dismisses the dialog without saving or closing.
                        try {
                            Thread.sleep(2000);
                            dismissDialog();

                            SessionManager.getInstance().setLockEnabled(true);
                            SessionManager.getInstance().setLockPattern(firstPattern);
                            finish();
                        } catch (InterruptedException e) {
                            dismissDialog();
                        }
                    }
                })).start();

            } else {
                // verification failed, restart.
                toast("两次绘制手势密码不同");
                gesture.showError();
                // Back to the first stage; the next drawing replaces firstPattern.
                step = 0;
            }
        }

        // Runs after every drawing; after a match step stays 1, so the confirmation prompt remains
        // while the toast shows.
        updateHint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_reset);
        gesture = (GestureLayout) findViewById(R.id.gesture);
        gesture.setListener(this);
        smallGesture = (GestureLayout) findViewById(R.id.small_gesture);
        smallGesture.disable();
        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setText("跳过");
        nextButton.setOnClickListener(this);
        hintText = (TextView) findViewById(R.id.lock_reset_hint);
        updateHint();

        // Marks the session locked while the pattern is being set; finish clears the flag and
        // refreshes the touch time.
        SessionManager.getInstance().setLocked(true);
    }

    @Override
    public void finish() {
        super.finish();
        SessionManager.getInstance().setLocked(false);
        SessionManager.getInstance().refreshTouchTime();
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.endPage(context, "UPMPage_ChgGesture");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(context, "UPMPage_ChgGesture");
        super.onResume();
    }
}
