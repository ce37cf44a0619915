/*
 * Asks for the saved gesture pattern before letting the user continue, and forces a new login
 * after five wrong attempts. GestureLayout calls onPatternStart, onPointSelected and
 * onPatternComplete; these mirror the drawing on a small disabled preview and compare the finished
 * pattern with the one stored in SessionManager. The session is marked locked in onCreate and
 * unlocked in finish. The optional ACTION extra decides what a correct pattern does next: turn the
 * lock off, open LockResetActivity, or just close.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.widget.GestureLayout;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.List;

public class LockActivity extends MPOSActivity implements View.OnClickListener,
        GestureLayout.PatternListener {

    public enum LockAction {
        ACTION_LOCK_SWITCHOFF, ACTION_LOCK_CHG
    };

    private GestureLayout smallGesture;
    private GestureLayout gesture;
    private View nextButton;
    private int failCount = 0;
    private LockAction action;

    /**
     * Besides the base navigation, logs the user out and clears the stored pattern while leaving
     * the lock enabled.
     */
    @Override
    public void goToLogin() {
        super.goToLogin();

        SessionManager.getInstance().setLoggedIn(false);
        SessionManager.getInstance().setLockEnabled(true);
        SessionManager.getInstance().setLockPattern(null);
    }

    @Override
    protected int getCustomTitleResId() {
        return R.layout.lock_layout_title;
    }

    /**
     * Back is ignored, so this screen can only be left by drawing the pattern or logging in again.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Only the next button is registered for clicks; it offers a new login when the pattern is
     * forgotten.
     */
    @Override
    public void onClick(View v) {
        showAlertDialog("忘记手势密码,需重新登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog cancel button
                if (v.getId() == 268435462) {
                    dismissDialog();
                // dialog confirm button
                } else if (v.getId() == 268435461) {
                    goToLogin();
                }

            }
        });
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
        // Patterns are compared as joined strings of point ids; when no pattern is stored, every
        // attempt counts as wrong.
        String pattern = SessionManager.joinIntegers(ids);
        String prevPattern = SessionManager.getInstance().getLockPattern();
        if (prevPattern == null
                || !prevPattern.equalsIgnoreCase(pattern)) {
            // wrong pattern, display the remaining count
            gesture.showError();

            failCount++;

            // After the fifth failure the dialog offers only a new login; before that the hint
            // shows the attempts left, e.g. after 2 failures it reads 5 - 2 = 3.
            if (failCount >= 5) {
                showInfoDialog("手势密码连续5次输错,请重新登录",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goToLogin();
                            }
                        });
            } else {
                TextView text = (TextView) findViewById(R.id.lock_hint);
                String hint = "密码错误,还可以再输入"
                        + (5 - failCount) + "次";
                text.setText(hint);
                smallGesture.showError();
            }
        } else {
            // passed
            finish();
            // finish() has already cleared the locked flag; with no ACTION extra, action is null
            // and neither branch runs.
            if (LockAction.ACTION_LOCK_SWITCHOFF.equals(action)) {
                SessionManager.getInstance().setLockEnabled(false);
            } else if (LockAction.ACTION_LOCK_CHG.equals(action)) {
                startActivity(new Intent(this, LockResetActivity.class));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock);

        smallGesture = (GestureLayout) findViewById(R.id.small_gesture);
        smallGesture.disable();
        gesture = (GestureLayout) findViewById(R.id.gesture);
        nextButton = (View) findViewById(R.id.btn_next);
        gesture.setListener(this);
        nextButton.setOnClickListener(this);

        // Null when the caller passes no ACTION extra.
        action = (LockAction) getIntent().getSerializableExtra("ACTION");

        // we are locking the app
        SessionManager.getInstance().setLocked(true);
    }

    /**
     * Leaving through finish() unlocks the session and refreshes the touch time, including after a
     * correct pattern.
     */
    @Override
    public void finish() {
        super.finish();
        // and unlocked now
        SessionManager.getInstance().setLocked(false);
        SessionManager.getInstance().refreshTouchTime();
    }
}
