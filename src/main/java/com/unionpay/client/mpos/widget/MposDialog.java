/*
 * Builds dialogs entirely in code, with no title bar and no dismissal by outside touch, in one of
 * several shapes picked by constructor and dialogType: a single-button notice, a two-button
 * confirm, a progress box, a plain message box, and two forms with an edit field. The shapes tag
 * their views with fixed numeric ids, and the constructors, buildLayout and setConfirmText find
 * the message, title and buttons again by those ids. A cancelable flag, kept apart from Dialog's
 * own, decides whether the back key is swallowed. Key presses and touches that reach the dialog
 * restart the session lock timer.
 */
package com.unionpay.client.mpos.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.resource.ResourceLoader;

public final class MposDialog extends Dialog {
    /**
     * Layout shape chosen by the int constructor; 0 also marks dialogs that setConfirmText leaves
     * alone. The two-title constructor never assigns it, so it stays 0 there.
     */
    private int dialogType;
    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    private View.OnClickListener clickListener;
    /**
     * Must be an Activity: every sized setContentView casts it to read the display width.
     */
    private Context context;
    /**
     * Root of whichever view tree was built; stays null for a dialogType no case matches, which
     * setConfirmText checks before searching it.
     */
    private View contentView;
    /**
     * Read only by onKeyDown to decide whether the back key is swallowed.
     */
    private boolean cancelable = true;

    /**
     * Single-button notice; buildLayout falls back to its built-in title and button label when
     * title or commit is null.
     */
    public MposDialog(final Context context, final String title, final String message, final String commit,
                      final View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        // A transparent window background lets only the content's own background drawable show
        // around the views.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must run before setContentView, which buildLayout calls; Android rejects window feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        dialogType = 1;
        this.message = message;
        this.title = title;
        confirmText = commit;
        this.clickListener = clickListener;
        // buildLayout clears the flag again at its end, so the back key stays swallowed until
        // something sets it true.
        setCancelable(false);
        buildLayout();
    }

    /**
     * Two-button confirm with a title. The same clickListener goes to both buttons, so it can tell
     * them apart only by the clicked view's id, 268435461 for confirm and 268435462 for cancel.
     */
    public MposDialog(final Context context, final String title, final String message, final String commit,
                      final String cancel, final View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        this.title = title;
        this.message = message;
        this.confirmText = commit;
        this.cancelText = cancel;
        this.clickListener = clickListener;
        setCancelable(false);
        contentView = DialogLayoutFactory.createConfirmDialog(this.context);
        // Width is 90% of the display width in pixels, truncated: a 1080 px screen gives (int)
        // 972.0 = 972; height wraps content. Throws ClassCastException unless the context is an
        // Activity.
        final int dialogWidth = (int) (((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        setContentView(contentView, new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // These ids must exist in the tree createConfirmDialog builds; a missing one makes the
        // setText that follows throw NullPointerException.
        TextView msg = (TextView) findViewById(268435459);
		msg.setText(this.message);

		TextView titl = (TextView) findViewById(DialogLayoutFactory.DialogIds.titleId);

		titl.setText(this.title);

		Button btnCommit = (Button) findViewById(268435461);
		btnCommit.setText(this.confirmText);
		btnCommit.setOnClickListener(this.clickListener);

		Button btnCancel = (Button) findViewById(268435462);
		btnCancel.setText(this.cancelText);
		btnCancel.setOnClickListener(this.clickListener);
    }

    /**
     * Picks the layout by dialogType: 0 progress, 1 the notice of the first constructor with its
     * default title and label, 2 confirm without a title, 3 message only, 4 password form, 5 phone
     * form; any other value leaves the dialog with no content view.
     */
    public MposDialog(final Context context, final int dialogType, final String message,
                      final View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        this.dialogType = dialogType;
        this.message = message;
        this.clickListener = clickListener;
        setCancelable(false);
        switch (dialogType) {
        case 0: {
            // progress dialog
            LinearLayout layout = new LinearLayout(this.context);
            DialogLayoutFactory.createMarginLayoutParams(layout, -2, -2, ThemeColors.DARK_OVERLAY, new int[] {
                    Dimens.ICON_SIZE_LARGE, Dimens.SPACING_MEDIUM, Dimens.ICON_SIZE_LARGE, Dimens.SPACING_MEDIUM }, null);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(17);

            // Hidden image with id 268435458, the same id buildLayout gives its hidden orange
            // rule; nothing in this class makes either visible.
            ImageView seal = new ImageView(this.context);
            DialogLayoutFactory.createMarginLayoutParams(seal, -2, -2, 0, null, new int[] { 0, 0, 0, Dimens.SPACING_XXS });
            seal.setImageDrawable(ResourceLoader.getInstance(this.context).getDrawable(1003));
            seal.setVisibility(View.GONE);
            seal.setId(268435458);
            layout.addView(seal);

            TextView msg = new TextView(this.context);
            DialogLayoutFactory.createMarginLayoutParams(msg, -2, -2, 0, new int[] { 0, 0, 0, Dimens.SPACING_XXS }, null);
            DialogLayoutFactory.applyTextStyle(msg, null, -1, Dimens.TEXT_SIZE_CAPTION, false);
            msg.setId(268435459);
            layout.addView(msg);

            // The progress shape has no buttons, so the stored clickListener is attached to
            // nothing here.
            ProgressBar progress = new ProgressBar(this.context);
            progress.setLayoutParams(new ViewGroup.LayoutParams(Dimens.ICON_SIZE, Dimens.ICON_SIZE));
            progress.setId(268435460);
            layout.addView(progress);

            this.contentView = layout;
            final int dialogWidth = (int) (((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            setContentView(contentView, new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView msgView = (TextView) findViewById(268435459);
            // A null message leaves the text empty.
            msgView.setText(this.message);
            break;
        }
        case 2: {
            // confirm dialog
            this.contentView = DialogLayoutFactory.createConfirmDialog(this.context);
            final int dialogWidth = (int) (((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            setContentView(contentView, new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            final TextView msg = (TextView) findViewById(268435459);
            msg.setText(this.message);

            final Button btnCommit = (Button) findViewById(268435461);
            btnCommit.setOnClickListener(this.clickListener);

            final Button btnCancel = (Button) findViewById(268435462);
            btnCancel.setOnClickListener(this.clickListener);
            break;
        }
        case 3: {
            // message dialog
            LinearLayout layout = new LinearLayout(this.context);
            DialogLayoutFactory.createMarginLayoutParams(layout, -2, -2, ThemeColors.DARK_OVERLAY, new int[] {
                    Dimens.BUTTON_HEIGHT, Dimens.SPACING_LARGE, Dimens.BUTTON_HEIGHT, Dimens.SPACING_LARGE }, null);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(17);

            TextView msg = new TextView(this.context);
            DialogLayoutFactory.createMarginLayoutParams(msg, -2, -2, 0, new int[] { 0, 0, 0, Dimens.SPACING_XXS }, null);
            DialogLayoutFactory.applyTextStyle(msg, null, -1, Dimens.TEXT_SIZE_CAPTION, false);
            msg.setGravity(Gravity.CENTER);
            msg.setSingleLine(false);
            msg.setId(268435459);
            layout.addView(msg);

            this.contentView = layout;
            // Uses the default layout params instead of the 90% width the other shapes pass.
            setContentView(contentView);

            TextView msgView = (TextView) findViewById(268435459);
            msgView.setText(this.message);
            break;
        }
        case 1: {
            buildLayout();
            break;
        }
        case 5: {
            // Phone-number form: a prompt asking for the cardholder's mobile number to receive the
            // electronic sales slip, one edit field, then a row with cancel and confirm buttons
            // split by a vertical rule.
            LinearLayout frameLayout = new LinearLayout(this.context);
            DialogLayoutFactory.createMarginLayoutParams(frameLayout, -1, -1, 0, null, null);
            frameLayout.setOrientation(LinearLayout.VERTICAL);
            frameLayout.setBackgroundDrawable(ThemeColors.createCardBackground());

            //------------------------持卡人手机号输入框的Title------------------------
            TextView textView = new TextView(this.context);
            DialogLayoutFactory.createMarginLayoutParams(textView, -1, -2, 0, new int[] {
                    0, Dimens.SPACING_LARGE, 0, 0
            }, null);
            textView.setGravity(Gravity.CENTER);
            // Shares titleId with buildLayout's title, so a lookup by titleId reaches this prompt;
            // the password form's prompt gets no id.
            textView.setId(DialogLayoutFactory.DialogIds.titleId);
            DialogLayoutFactory.applyTextStyle(textView, "请输入持卡人手机号以获取电子签购单", ThemeColors.GRAY_STROKE, Dimens.GAP_SMALL, true);
            frameLayout.addView(textView);

            //------------------------持卡人手机号输入框-----------------------------
            LinearLayout editTextLayout = new LinearLayout(this.context);
            editTextLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            editTextLayout.setPadding(Dimens.SPACING_LARGE, Dimens.SPACING_MEDIUM, Dimens.SPACING_LARGE, Dimens.SPACING_MEDIUM);
            editTextLayout.setOrientation(LinearLayout.HORIZONTAL);
            frameLayout.addView(editTextLayout);
            EditText editText = new EditText(this.context);
            editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            editText.setGravity(Gravity.CENTER);
            editText.setSingleLine(false);
            editText.setInputType(0x00000081);
            // 0x10000003 equals 268435459, the id the other shapes give their message TextView, so
            // a lookup by that id in this dialog returns the EditText.
            editText.setId(0x10000003);
            editTextLayout.addView(editText);
            //----------------------按钮区Layout------------------------
            LinearLayout writeLayout = new LinearLayout(this.context);
            DialogLayoutFactory.createMarginLayoutParams(writeLayout, -1, -2,0, null, null);
            writeLayout.setOrientation(LinearLayout.VERTICAL);
            frameLayout.addView(writeLayout);
            // 增加一条横线在取消确定按钮上
            View cancelLine3 = new View(this.context);
            DialogLayoutFactory.createMarginLayoutParams(cancelLine3, -1, Dimens.STROKE_WIDTH, ThemeColors.GRAY_LIGHTER, null, null);
            writeLayout.addView(cancelLine3);
            //----------------------取消确定按钮横排Layout------------------------
            LinearLayout buttonLayout = new LinearLayout(this.context);
            DialogLayoutFactory.createMarginLayoutParams(buttonLayout, -1, -2, 0, null, new int[] {
                    0, Dimens.SPACING_LARGE, 0, 0 });
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER);
            writeLayout.addView(buttonLayout);
            //----------------------取消按钮------------------------------
            Button cancelBtn = new Button(this.context);
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Both buttons have weight 1 and MATCH_PARENT width, so they end up with equal halves
            // of the row minus the divider: a 972 px row with a 2 px divider gives 485 px each.
            cancelParams.weight = 1.0F;
            cancelBtn.setLayoutParams(cancelParams);
            cancelBtn.setBackgroundColor(ThemeColors.TRANSPARENT);
            cancelBtn.setPadding(0, Dimens.CORNER_RADIUS_MEDIUM, 0, Dimens.CORNER_RADIUS_MEDIUM);
            DialogLayoutFactory.applyTextStyle(cancelBtn, "取消", ThemeColors.BLUE_BRIGHT, Dimens.TEXT_SIZE_SUBTITLE, false);
            // Reuses the confirm layout's button ids, so setConfirmText relabels the confirm
            // button of this form as well.
            cancelBtn.setId(268435462);
            buttonLayout.addView(cancelBtn);
            // 取消和确定按钮之间的竖线
            View buttonDivider = new View(this.context);
            DialogLayoutFactory.createMarginLayoutParams(buttonDivider, Dimens.STROKE_WIDTH, -1, ThemeColors.GRAY_LIGHTER, null, null);
            buttonLayout.addView(buttonDivider);
            //----------------------确定按钮------------------------------
            Button commitBtn = new Button(this.context);
            LinearLayout.LayoutParams commitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            commitParams.weight = 1.0F;
            commitBtn.setLayoutParams(commitParams);
            commitBtn.setBackgroundColor(ThemeColors.TRANSPARENT);
            commitBtn.setPadding(0, Dimens.CORNER_RADIUS_MEDIUM, 0, Dimens.CORNER_RADIUS_MEDIUM);
            DialogLayoutFactory.applyTextStyle(commitBtn, "确定", ThemeColors.BLUE_BRIGHT, Dimens.TEXT_SIZE_SUBTITLE, false);
            commitBtn.setId(268435461);
            buttonLayout.addView(commitBtn);

            this.contentView = frameLayout;
            int width = (int) (((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            setContentView(contentView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

            break;
        }
        case 4: {
            // 包含校验登录密码框
            LinearLayout frameLayout = new LinearLayout(this.context);
            DialogLayoutFactory.createMarginLayoutParams(frameLayout, -1, -1, 0, null, null);
            frameLayout.setOrientation(LinearLayout.VERTICAL);
            frameLayout.setBackgroundDrawable(ThemeColors.createCardBackground());

            //------------------------校验登录密码框的Title------------------------
            TextView textView = new TextView(this.context);
            DialogLayoutFactory.createMarginLayoutParams(textView, -1, -2, 0, new int[] {
                    0, Dimens.SPACING_LARGE, 0, 0
            }, null);
            textView.setGravity(Gravity.CENTER);
            DialogLayoutFactory.applyTextStyle(textView, "请输入登录密码以验证身份信息", ThemeColors.GRAY_STROKE, Dimens.GAP_SMALL, true);
            frameLayout.addView(textView);
            //------------------------校验登录密码框-----------------------------
            LinearLayout editTextLayout = new LinearLayout(this.context);
            editTextLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            editTextLayout.setPadding(Dimens.SPACING_LARGE, Dimens.SPACING_MEDIUM, Dimens.SPACING_LARGE, Dimens.SPACING_MEDIUM);
            editTextLayout.setOrientation(LinearLayout.HORIZONTAL);
            frameLayout.addView(editTextLayout);
            EditText editText = new EditText(this.context);
            editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            editText.setGravity(Gravity.CENTER);
            editText.setSingleLine(false);
            editText.setInputType(0x00000081);
            // Same id as the phone form's field, which is also the message id used by the other
            // shapes.
            editText.setId(0x10000003);
            editTextLayout.addView(editText);

            //----------------------按钮区Layout------------------------
            LinearLayout writeLayout = new LinearLayout(this.context);
            DialogLayoutFactory.createMarginLayoutParams(writeLayout, -1, -2,0, null, null);
            writeLayout.setOrientation(LinearLayout.VERTICAL);
            frameLayout.addView(writeLayout);
            // 增加一条横线在确定按钮上
            View commitLine = new View(this.context);
            DialogLayoutFactory.createMarginLayoutParams(commitLine, -1, Dimens.STROKE_WIDTH, ThemeColors.GRAY_LIGHTER, null, null);
            writeLayout.addView(commitLine);
            //----------------------确定按钮------------------------------
            Button commitBtn = new Button(this.context);
            DialogLayoutFactory.createMarginLayoutParams(commitBtn, -1, -2, ThemeColors.TRANSPARENT, new int[] {
                    0, Dimens.CORNER_RADIUS_MEDIUM, 0, Dimens.CORNER_RADIUS_MEDIUM }, null);
            DialogLayoutFactory.applyTextStyle(commitBtn, "确定", ThemeColors.BLUE_BRIGHT, Dimens.TEXT_SIZE_SUBTITLE, true);
            commitBtn.setId(268435461);
            writeLayout.addView(commitBtn);

            this.contentView = frameLayout;
            final int dialogWidth = (int) (((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            setContentView(contentView, new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Changes nothing and returns this, so it can sit in a call chain.
     */
    public final MposDialog attach() {
        if (this.dialogType != 0) {
            View view = this.contentView;
        }
        return this;
    }

    /**
     * Only stores the text: every shape copies message into its TextView while being built, so a
     * later call does not change what is on screen.
     */
    public final MposDialog setMessage(final String message) {
        this.message = message;
        return this;
    }

    /**
     * Acts only on dialogs with a nonzero dialogType and a built contentView; the message-only box
     * has no view with this id, which the null check covers, and dialogs from the two-title
     * constructor are skipped because their type stays 0.
     */
    public final MposDialog setConfirmText(final String text) {
        if (this.dialogType != 0 && this.contentView != null) {
            TextView btnCommit = (TextView) this.contentView.findViewById(268435461);
            if (btnCommit != null) {
                btnCommit.setText(text);
            }
        }
        return this;
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	SessionManager.getInstance().resetLockTimer(getOwnerActivity());
        if (keyCode == 4) {
            if (!this.cancelable) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
    	SessionManager.getInstance().resetLockTimer(getOwnerActivity());
        return super.onTouchEvent(event);
    }

    @Override
    public final void setCancelable(final boolean flag) {
        this.cancelable = flag;
    }

    @Override
    public final void setOnKeyListener(final DialogInterface.OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
        this.cancelable = true;
    }

    /**
     * Builds and wires the single-button notice. Needs context, title, message, confirmText and
     * clickListener assigned first. The default title "Notice" and button label "OK" are replaced
     * only by a non-null title or confirmText, while message is always set. Ends by clearing
     * cancelable.
     */
    private void buildLayout() {
        Context context1 = this.context;
        LinearLayout frameLayout = new LinearLayout(context1);
        DialogLayoutFactory.createMarginLayoutParams(frameLayout, -1, -1, 0, new int[] {
                Dimens.SPACING_LARGE, 0, Dimens.SPACING_LARGE, 0 }, null);
        frameLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.setBackgroundDrawable(ThemeColors.createCardBackground());

        TextView textView = new TextView(context1);
        DialogLayoutFactory.createMarginLayoutParams(textView, -1, -2, 0, new int[] {
                0, Dimens.SPACING_LARGE, 0, Dimens.SPACING_XXS }, null);
        textView.setGravity(Gravity.CENTER);
        DialogLayoutFactory.applyTextStyle(textView, "提示", ThemeColors.BLACK_TEXT, Dimens.TEXT_SIZE_SUBTITLE, true);
        textView.setId(DialogLayoutFactory.DialogIds.titleId);
        frameLayout.addView(textView);

        ImageView imageView = new ImageView(context1);
        // Hidden orange hairline with id 268435458, the same id the progress shape gives its
        // hidden image.
        DialogLayoutFactory.createMarginLayoutParams(imageView, -1, Dimens.STROKE_WIDTH_HAIR, ThemeColors.ORANGE, null, new int[] {
                0, 0, 0, Dimens.SPACING_XXS });
        imageView.setVisibility(View.GONE);
        imageView.setId(268435458);
        frameLayout.addView(imageView);

        TextView textView2 = new TextView(context1);
        DialogLayoutFactory.createMarginLayoutParams(textView2, -1, -2, 0, new int[] {
                Dimens.SPACING_LARGE, 0, Dimens.SPACING_LARGE, Dimens.SPACING_LARGE }, null);
        textView2.setGravity(Gravity.CENTER);
        textView2.setSingleLine(false);
        DialogLayoutFactory.applyTextStyle(textView2, null, ThemeColors.GRAY_STROKE, Dimens.GAP_SMALL, false);
        textView2.setId(268435459);
        frameLayout.addView(textView2);

        LinearLayout linearLayout = new LinearLayout(context1);
        DialogLayoutFactory.createMarginLayoutParams(linearLayout, -1, -2,0, null, null);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(linearLayout);

        View view = new View(context1);
        DialogLayoutFactory.createMarginLayoutParams(view, -1, Dimens.STROKE_WIDTH, ThemeColors.GRAY_LIGHTER, null, null);
        linearLayout.addView(view);

        Button button = new Button(context1);
        DialogLayoutFactory.createMarginLayoutParams(button, -1, -2, ThemeColors.TRANSPARENT, new int[] {
                0, Dimens.CORNER_RADIUS_MEDIUM, 0, Dimens.CORNER_RADIUS_MEDIUM }, null);
        DialogLayoutFactory.applyTextStyle(button, "确定", ThemeColors.BLUE_BRIGHT, Dimens.TEXT_SIZE_SUBTITLE, true);
        button.setId(268435461);
        linearLayout.addView(button);
        this.contentView = frameLayout;
        int dialogWidth = (int) (((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        setContentView(contentView, new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Looked up after setContentView, since before that the dialog has no views to search.
        Button confirmBtn = (Button) findViewById(268435461);
        final TextView messageText = (TextView) findViewById(268435459);
        TextView titleText = (TextView) findViewById(DialogLayoutFactory.DialogIds.titleId);
        // Only a custom title is allowed to wrap onto several lines; the default keeps the styling
        // applyTextStyle gave it.
        if (this.title != null) {
            titleText.setText(this.title);
            titleText.setSingleLine(false);
        }
        if (this.confirmText != null) {
            confirmBtn.setText(this.confirmText);
        }
        messageText.setText(this.message);
        // The listener receives the button as its view and decides itself whether to dismiss the
        // dialog.
        confirmBtn.setOnClickListener(this.clickListener);
        setCancelable(false);
    }

}
