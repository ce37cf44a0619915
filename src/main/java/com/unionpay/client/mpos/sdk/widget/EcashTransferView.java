/*
 * Builds and runs a page for loading money into a card's electronic cash balance. On load, it
 * reads the balance ("amount") and card number ("cardNo") from the page input map. getContView
 * turns these into a layout: a balance band, an account row with the masked card number, a row
 * giving the loadable range of 10 up to 1000 minus the balance, an amount field and a confirm
 * button. onCreate starts the page analytics, gets the ActionDispatcher and wires the button to
 * onClick. onClick validates the typed amount against the same range, hands the amount to the
 * dispatcher with this view as callback, and closes the page through finish, which ends the
 * analytics page.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.common.PluginFinishCallback;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Acts as its own click listener for the confirm button and as the PluginFinishCallback passed to
 * assignECashAccount.
 */
public class EcashTransferView extends BaseView implements View.OnClickListener, PluginFinishCallback {
    private final String TAG = "EcashTransferView";
    /**
     * Set in onCreate and used only by the confirm branch of onClick, so a click before onCreate
     * would find it null.
     */
    private ActionDispatcher plugin;
    private View mLayoutSwitch;
    private View mLayoutCoupon;
    private View btnConfirm;
    /**
     * The formatted balance string; both the range row and onClick parse it with new BigDecimal,
     * so it must hold a plain decimal number by then.
     */
    private String balanceAmount;
    private String cardNo;
    /**
     * The page input map, read again in getContView and onCreate; the keys used are "amount"
     * (balance) and "cardNo".
     */
    Map<String, Object> inputParam;

    public EcashTransferView(Context context, int pageId, Map<String, Object> inputParams) {
        super(context, pageId, inputParams);
    }

    public EcashTransferView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EcashTransferView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ends the analytics page under the same name that onCreate started, then lets BaseView close
     * the page; onClick calls this right after dispatching the load.
     */
    @Override
    public void finish() {

        Logger.log(TAG, " finish()");
        AnalyticsHelper.endPage(getContext(), "UPMPage_ElectronicCash_Quancun");
        super.finish();
    }

    @Override
    public void onSuccess(Map<String, Object> output) {

    }

    @Override
    public void onError(int code, String error) {

    }

    @Override
    public void onCancel() {

    }

    /**
     * View ids given with setId so that RelativeLayout RIGHT_OF rules can chain siblings and
     * findViewById can locate the button and amount field. Each value must be unique within this
     * layout, or a rule or lookup would resolve to the wrong view.
     */
    public static final class id {
        public static final int tx_elec_transfer_acc = 0x09900001;
        public static final int img_elec_card = 0x09900002;
        public static final int et_checkNum = 0x09900003;
        public static final int btnConfirm = 0x09900008;
        public static final int tv_min_input_amount = 0x09900009;
        public static final int tv_elec_availble_desc = 0x09900004;
        public static final int tv_elec_availble_num = 0x09900005;
        public static final int tx_elec_transfer_num_input = 0x09900006;
        public static final int et_inputCashNum = 0x09900007;
    }

    /**
     * Builds the whole view tree in code as one vertical LinearLayout. In the layout params, -1 is
     * MATCH_PARENT and -2 is WRAP_CONTENT. Child order sets the on-screen order: balance band,
     * account row, range row, input row, button.
     */
    @Override
    public View getContView() {
        Context cx = getContext();
        LinearLayout root = new LinearLayout(cx);// 总父布局
        // 设置背景色
        DialogLayoutFactory.createMarginLayoutParams(root, -1, -1, ThemeColors.GRAY_LIGHT, null, null);
        root.setOrientation(LinearLayout.VERTICAL);

        // Blue band holding a centered vertical stack: a caption line above the balance figure.
        LinearLayout llUnionPayCard = new LinearLayout(cx);
        LinearLayout.LayoutParams llUnionPayCardParam = new LinearLayout.LayoutParams(-1, -2);
        DialogLayoutFactory.applyBackgroundAndPadding(llUnionPayCard, llUnionPayCardParam, ThemeColors.BLUE_PRIMARY,
                new int[]{Dimens.TEXT_SIZE_XS, Dimens.TEXT_SIZE_XS, Dimens.TEXT_SIZE_XS, Dimens.TEXT_SIZE_XS});
        llUnionPayCard.setGravity(Gravity.CENTER);
        llUnionPayCard.setVerticalGravity(Gravity.CENTER_VERTICAL);
        LinearLayout ll_logo_bank_card = new LinearLayout(cx);

        LinearLayout.LayoutParams llMarginParams = new LinearLayout.LayoutParams(-1, -2);
        DialogLayoutFactory.applyMarginBackgroundPadding(ll_logo_bank_card, llMarginParams, 0, null,
                new int[]{Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM});
        ll_logo_bank_card.setGravity(Gravity.CENTER);
        ll_logo_bank_card.setVerticalGravity(Gravity.CENTER_VERTICAL);

        ll_logo_bank_card.setOrientation(LinearLayout.VERTICAL);
        TextView tv_logo_desc = new TextView(cx);
        ViewGroup.LayoutParams tv_logo_descParams = new ViewGroup.LayoutParams(-2, -2);
        DialogLayoutFactory.applyBackgroundAndPadding(tv_logo_desc, tv_logo_descParams, 0, null);
        DialogLayoutFactory.applyTextStyle(tv_logo_desc, "电子现金余额（元）", Color.WHITE, Dimens.TEXT_SIZE_SUBTITLE, false);

        tv_logo_desc.setVisibility(View.VISIBLE);
        tv_logo_desc.setGravity(Gravity.CENTER);
        ll_logo_bank_card.addView(tv_logo_desc);

        TextView tv_electronic_cash_num = new TextView(cx);
        ViewGroup.LayoutParams tv_electronic_cash_numParams = new ViewGroup.LayoutParams(-2, -2);
        DialogLayoutFactory.applyBackgroundAndPadding(tv_electronic_cash_num, tv_electronic_cash_numParams, 0, null);
        // The balance text is only filled if the input map exists; without it, balanceAmount stays
        // null for the text here and for the BigDecimal parse further down.
        inputParam = getInputParam();
        if (inputParam != null) {
            balanceAmount = StringUtils.formatAmount((String) inputParam.get("amount"));
            cardNo = (String) inputParam.get("cardNo");
            Logger.log(TAG, "balanceAmount:" + balanceAmount);

        }
        // Shows the formatted balance in white, on the second line of the band.
        DialogLayoutFactory.applyTextStyle(tv_electronic_cash_num, balanceAmount, Color.WHITE, Dimens.ROW_HEIGHT, false);
        tv_electronic_cash_num.setVisibility(View.VISIBLE);
        tv_electronic_cash_num.setGravity(Gravity.CENTER);
        ll_logo_bank_card.addView(tv_electronic_cash_num);

        llUnionPayCard.addView(ll_logo_bank_card);

        root.addView(llUnionPayCard);

        // Account row: caption on the left, then a card icon to its right, then the masked card
        // number to the right of the icon, chained by RIGHT_OF on the ids.
        RelativeLayout rl_current_account = new RelativeLayout(cx);
        RelativeLayout.LayoutParams rl_current_accountParams = new RelativeLayout.LayoutParams(-1,
                Dimens.ITEM_HEIGHT_SMALL);
        rl_current_account.setGravity(Gravity.CENTER_VERTICAL);
        DialogLayoutFactory.applyMarginBackgroundPadding(rl_current_account, rl_current_accountParams, -1,
                new int[]{Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM},
                new int[]{0, Dimens.TEXT_SIZE_MEDIUM, 0, 0});

        TextView tx_elec_transfer_acc = new TextView(cx);

        RelativeLayout.LayoutParams layoutParams_acc = new RelativeLayout.LayoutParams(-2, -2);
        tx_elec_transfer_acc.setGravity(Gravity.CENTER);
        layoutParams_acc.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        DialogLayoutFactory.applyMarginBackgroundPadding(tx_elec_transfer_acc, layoutParams_acc, 0, null,
                new int[]{Dimens.TEXT_SIZE_LARGE, 0, 0, 0});
        DialogLayoutFactory.applyTextStyle(tx_elec_transfer_acc, "圈存账户", ThemeColors.GRAY_DARK, Dimens.GAP_SMALL, false);
        tx_elec_transfer_acc.setId(id.tx_elec_transfer_acc);
        rl_current_account.addView(tx_elec_transfer_acc, layoutParams_acc);

        ImageView img_elec_card = new ImageView(cx);
        RelativeLayout.LayoutParams layoutParams_img_card = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams_img_card.addRule(RelativeLayout.RIGHT_OF, id.tx_elec_transfer_acc);
        DialogLayoutFactory.applyMarginBackgroundPadding(img_elec_card, layoutParams_img_card, 0, null,
                new int[]{Dimens.TEXT_SIZE_LARGE, 0, 0, 0});
        // The card icon is loaded by numeric key from ResourceLoader.
        img_elec_card.setImageDrawable(ResourceLoader.getInstance(cx).getDrawable(1026));
        img_elec_card.setId(id.img_elec_card);
        rl_current_account.addView(img_elec_card, layoutParams_img_card);

        // Displays the card number as plain TextView text; it is not editable despite the et_
        // prefix.
        TextView et_checkNum = new TextView(cx);

        RelativeLayout.LayoutParams layoutParams_checkNum = new RelativeLayout.LayoutParams(-2, -2);
        DialogLayoutFactory.applyMarginBackgroundPadding(et_checkNum, layoutParams_checkNum, 0, null,
                new int[]{Dimens.TEXT_SIZE_TINY, 0, 0, 0});
        layoutParams_checkNum.addRule(RelativeLayout.RIGHT_OF, id.img_elec_card);

        et_checkNum.setId(id.et_checkNum);

        // Reads the map again so cardNo is set before it is masked for display below.
        inputParam = getInputParam();
        if (inputParam != null) {
            balanceAmount = StringUtils.formatAmount((String) inputParam.get("amount"));
            Logger.log(TAG, "amount:" + balanceAmount);
            cardNo = (String) inputParam.get("cardNo");
            Logger.log(TAG, "cardNo:" + StringUtils.maskCardNo(cardNo));
        }
        // The card number is masked before display, and the log lines print it masked as well.
        DialogLayoutFactory.applyTextStyle(et_checkNum, StringUtils.maskCardNo(cardNo), ThemeColors.GRAY_DARK, Dimens.GAP_SMALL, false);
        rl_current_account.addView(et_checkNum, layoutParams_checkNum);
        Logger.log(TAG, "cardNo:" + StringUtils.maskCardNo(cardNo));
        root.addView(rl_current_account);

        // Range row, laid out left to right as: description, "10元-", the computed upper limit, and
        // "元", each placed RIGHT_OF the one before.
        RelativeLayout availble_transfer_num = new RelativeLayout(cx);
        RelativeLayout.LayoutParams availble_transfer_numParams = new RelativeLayout.LayoutParams(-1,
                Dimens.ITEM_HEIGHT_SMALL);
        availble_transfer_num.setGravity(Gravity.CENTER_VERTICAL);
        DialogLayoutFactory.applyMarginBackgroundPadding(availble_transfer_num, availble_transfer_numParams, 0,
                new int[]{Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM},
                new int[]{0, Dimens.TEXT_SIZE_MEDIUM, 0, 0});

        TextView tv_elec_availble_desc = new TextView(cx);

        RelativeLayout.LayoutParams layoutParams_elec_availble_desc = new RelativeLayout.LayoutParams(-2, -2);
        tv_elec_availble_desc.setGravity(Gravity.CENTER);
        layoutParams_elec_availble_desc.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        DialogLayoutFactory.applyMarginBackgroundPadding(tv_elec_availble_desc, layoutParams_elec_availble_desc, 0, null,
                new int[]{Dimens.TEXT_SIZE_LARGE, 0, 0, 0});
        DialogLayoutFactory.applyTextStyle(tv_elec_availble_desc, "该卡本次可圈存金额为", ThemeColors.GRAY_DARK, Dimens.GAP_SMALL, false);
        tv_elec_availble_desc.setId(id.tv_elec_availble_desc);
        availble_transfer_num.addView(tv_elec_availble_desc, layoutParams_elec_availble_desc);

        TextView tv_min_input_amount = new TextView(cx);
        RelativeLayout.LayoutParams layoutParams_tv_min_input_amount = new RelativeLayout.LayoutParams(-2, -1);
        layoutParams_tv_min_input_amount.addRule(RelativeLayout.RIGHT_OF, id.tv_elec_availble_desc);
        tv_min_input_amount.setGravity(Gravity.CENTER);
        DialogLayoutFactory.applyBackgroundAndPadding(tv_min_input_amount, layoutParams_tv_min_input_amount, 0, null);
        // The fixed lower limit shown here, 10, matches the minimum that onClick enforces.
        DialogLayoutFactory.applyTextStyle(tv_min_input_amount, "10元-", ThemeColors.GREEN, Dimens.GAP_SMALL,
                false);
        tv_min_input_amount.setId(id.tv_min_input_amount);
        availble_transfer_num.addView(tv_min_input_amount, layoutParams_tv_min_input_amount);

        TextView tv_elec_availble_num = new TextView(cx);

        RelativeLayout.LayoutParams layoutParams_tv_elec_availble_num = new RelativeLayout.LayoutParams(-2, -1);
        layoutParams_tv_elec_availble_num.addRule(RelativeLayout.RIGHT_OF, id.tv_min_input_amount);
        tv_elec_availble_num.setGravity(Gravity.CENTER);
        // Upper limit = 1000 − balance. For example, a balance that parses to 200 gives 800, so
        // the row reads 10元- 800 元. A non-numeric or null balanceAmount makes this constructor
        // throw.
        BigDecimal bgBalanceAmount = new BigDecimal(balanceAmount);
        BigDecimal bckta = new BigDecimal(1000);
        BigDecimal chaZhi = bckta.subtract(bgBalanceAmount);
        DialogLayoutFactory.applyBackgroundAndPadding(tv_elec_availble_num, layoutParams_tv_elec_availble_num, 0, null);
        DialogLayoutFactory.applyTextStyle(tv_elec_availble_num, chaZhi.toString(), ThemeColors.GREEN, Dimens.GAP_SMALL,
                false);

        tv_elec_availble_num.setId(id.tv_elec_availble_num);
        availble_transfer_num.addView(tv_elec_availble_num, layoutParams_tv_elec_availble_num);

        TextView tv_X_yuan = new TextView(cx);

        RelativeLayout.LayoutParams layoutParams_X_yuan = new RelativeLayout.LayoutParams(-2, -1);
        layoutParams_X_yuan.addRule(RelativeLayout.RIGHT_OF, id.tv_elec_availble_num);
        tv_X_yuan.setGravity(Gravity.CENTER);
        DialogLayoutFactory.applyBackgroundAndPadding(tv_X_yuan, layoutParams_X_yuan, 0, null);
        DialogLayoutFactory.applyTextStyle(tv_X_yuan, "元", ThemeColors.GREEN, Dimens.GAP_SMALL, false);

        // If the limit is below 10 (balance 995 gives 5), the description changes to a 0 元 message
        // and the range pieces are hidden. If it is exactly 10 (balance 990), it becomes a 10 元
        // message. compareTo ignores scale, so 10.00 also counts as equal. INVISIBLE keeps the
        // views' space, so the RIGHT_OF chain stays intact.
        if (chaZhi.compareTo(new BigDecimal(10)) < 0) {// 小于10
            DialogLayoutFactory.applyTextStyle(tv_elec_availble_desc, "该卡本次可圈存金额0元", ThemeColors.GRAY_DARK, Dimens.GAP_SMALL,
                    false);
            tv_min_input_amount.setVisibility(View.INVISIBLE);
            tv_elec_availble_num.setVisibility(View.INVISIBLE);
            tv_X_yuan.setVisibility(View.INVISIBLE);
        } else if (chaZhi.compareTo(new BigDecimal(10)) == 0) {// 等于10
            DialogLayoutFactory.applyTextStyle(tv_elec_availble_desc, "该卡本次可圈存金额10元", ThemeColors.GRAY_DARK, Dimens.GAP_SMALL,
                    false);
            tv_min_input_amount.setVisibility(View.INVISIBLE);
            tv_elec_availble_num.setVisibility(View.INVISIBLE);
            tv_X_yuan.setVisibility(View.INVISIBLE);
        }

        // tv_X_yuan is added after the branch, so the hide decision above applies to it as well.
        availble_transfer_num.addView(tv_X_yuan, layoutParams_X_yuan);
        root.addView(availble_transfer_num);

        RelativeLayout rl_tx_elec_transfer_input = new RelativeLayout(cx);
        RelativeLayout.LayoutParams rl_tx_elec_transfer_num = new RelativeLayout.LayoutParams(-1, Dimens.ITEM_HEIGHT_SMALL);
        DialogLayoutFactory.applyBackgroundAndPadding(rl_tx_elec_transfer_input, rl_tx_elec_transfer_num, -1,
                new int[]{Dimens.MARGIN_MEDIUM, 0, 0, 0});
        rl_tx_elec_transfer_input.setGravity(Gravity.CENTER_VERTICAL);
        TextView tx_elec_transfer_num_input = new TextView(cx);
        RelativeLayout.LayoutParams layoutParams_transfer_num = new RelativeLayout.LayoutParams(-2, -1);
        tx_elec_transfer_num_input.setGravity(Gravity.CENTER);
        DialogLayoutFactory.applyMarginBackgroundPadding(tx_elec_transfer_num_input, layoutParams_transfer_num, 0, null,
                new int[]{Dimens.TEXT_SIZE_LARGE, 0, 0, 0});
        DialogLayoutFactory.applyTextStyle(tx_elec_transfer_num_input, "圈存金额", ThemeColors.GRAY_DARK, Dimens.GAP_SMALL, false);
        tx_elec_transfer_num_input.setId(id.tx_elec_transfer_num_input);
        rl_tx_elec_transfer_input.addView(tx_elec_transfer_num_input);

        // Amount field, filling the rest of the row to the right of its caption; onClick reads it
        // back through id.et_inputCashNum.
        EditText et_inputCashNum = new EditText(cx);
        RelativeLayout.LayoutParams layoutParams_et_inputCashNum = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams_et_inputCashNum.addRule(RelativeLayout.RIGHT_OF, id.tx_elec_transfer_num_input);
        et_inputCashNum.setGravity(Gravity.CENTER);
        DialogLayoutFactory.applyMarginBackgroundPadding(et_inputCashNum, layoutParams_et_inputCashNum, 0, null,
                new int[]{Dimens.TEXT_SIZE_TINY, 0, 0, 0});
        DialogLayoutFactory.applyTextStyle(et_inputCashNum, "", ThemeColors.BLACK_TEXT, Dimens.GAP_SMALL, false);
        et_inputCashNum.setHint("请输入圈存金额");
        et_inputCashNum.setHintTextColor(ThemeColors.GRAY_MID);
        // The phone keypad also lets users type symbols, not only digits, so onClick checks the
        // text before parsing it.
        et_inputCashNum.setInputType(InputType.TYPE_CLASS_PHONE);
        et_inputCashNum.setId(id.et_inputCashNum);
        rl_tx_elec_transfer_input.addView(et_inputCashNum, layoutParams_et_inputCashNum);
        root.addView(rl_tx_elec_transfer_input);
        LinearLayout linearLayout_Btn = new LinearLayout(cx);
        LinearLayout.LayoutParams layoutParams_linearLayout_Btn = new LinearLayout.LayoutParams(-1, -2);
        DialogLayoutFactory.applyMarginBackgroundPadding(linearLayout_Btn, layoutParams_linearLayout_Btn, 0,
                new int[]{Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM, Dimens.MARGIN_MEDIUM},
                new int[]{0, Dimens.TEXT_SIZE_MEDIUM, 0, 0});
        linearLayout_Btn.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout_Btn.setOrientation(LinearLayout.VERTICAL);

        // This local button shadows the btnConfirm field; onCreate fills the field through
        // findViewById(id.btnConfirm).
        Button btnConfirm = new Button(cx);

        DialogLayoutFactory.createMarginLayoutParams(btnConfirm, -1, Dimens.ITEM_HEIGHT_LARGE, ThemeColors.BLUE_PRIMARY, null, null);
        btnConfirm.setText("确定");
        btnConfirm.setId(id.btnConfirm);
        btnConfirm.setTextColor(Color.WHITE);
        linearLayout_Btn.addView(btnConfirm);

        root.addView(linearLayout_Btn);

        return root;
    }

    /**
     * Starts the analytics page that finish ends, loads the input fields again, gets the
     * dispatcher, and attaches this view as the confirm button's click listener.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsHelper.startPage(getContext(), "UPMPage_ElectronicCash_Quancun");
        inputParam = getInputParam();
        if (inputParam != null) {
            balanceAmount = StringUtils.formatAmount((String) inputParam.get("amount"));
            cardNo = (String) inputParam.get("cardNo");
            Logger.log(TAG, "amount:" + balanceAmount);
            Logger.log(TAG, "cardNo:" + StringUtils.maskCardNo(cardNo));
        }
        // The dispatcher is got with a null second argument and kept in plugin for onClick.
        plugin = com.unionpay.client.mpos.sdk.support.ActionDispatcher.getInstance(getContext(), null);
        // Finds the button through the id set in getContView; without that id, the lookup would
        // return null and setOnClickListener would throw.
        btnConfirm = findViewById(id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        setTitle("指定账户圈存");
    }

    /**
     * Only the confirm button is handled. Each check shows a toast and returns early, so the load
     * is dispatched only if every check passes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case id.btnConfirm: {// 确认
                AnalyticsHelper.trackEventWithParams(getContext(), "UPMElectronicCash_Quancun_Confirm", "UPMElectronicCash_Quancun_Confirm", null);

                EditText et_inputCashNum = (EditText) findViewById(id.et_inputCashNum);
                // The text is trimmed before the empty and format checks, so input made of spaces
                // only counts as empty.
                String inputAmount = et_inputCashNum.getText().toString().trim();// 圈存的数字

                if (TextUtils.isEmpty(inputAmount)) {
                    toast("请输入圈存金额");
                    return;
                }

                if (!StringUtils.isValidAmount(inputAmount)) {
                    toast("请输入有效金额");
                    return;
                }

                // After this step, inputAmount holds the amount in cents, and that cent string is
                // what reaches assignECashAccount. The next line divides by 100 to get yuan for
                // the range checks. Dividing by 100 always gives a finite decimal, so divide
                // without a scale or rounding mode does not throw. For example, "5000" becomes 50.
                inputAmount = StringUtils.toCentAmount(inputAmount);
                Logger.log(TAG, "inputAmount：" + inputAmount);

                // 输入的分
                BigDecimal bgInputamount = new BigDecimal(inputAmount).divide(new BigDecimal(100));
                // 可用金额
                BigDecimal bgBalanceAmount = new BigDecimal(balanceAmount);

                // compareTo rather than equals, so a zero with any scale, such as 0.00, is also
                // rejected.
                if (BigDecimal.ZERO.compareTo(bgInputamount) == 0) {
                    toast(UiMessages.MESSAGE_23);
                    return;
                }
                // Checks the raw trimmed field text, not the converted cent string.
                if (StringUtils.isMalformedAmount(et_inputCashNum.getText().toString().trim())) {
                    toast("请输入正确的金额");
                    return;
                }
                Logger.log(TAG, "bginputAmount：" + bgInputamount);
                Logger.log(TAG, "bgBalanceAmount：" + bgBalanceAmount);
                Logger.log(TAG, "差值：" + new BigDecimal(1000).subtract(bgBalanceAmount));
                // Upper limit is 1000 minus the balance, the same figure shown in the range row.
                // Equal is allowed: with balance 200, an input of 800 passes and 800.01 is
                // rejected.
                if (bgInputamount.compareTo(new BigDecimal(1000).subtract(bgBalanceAmount)) > 0) {// 在我们这里所能圈存的范围内
                    toast("您输入的圈存金额不在可圈存范围内");
                    return;
                }
                // Lower limit 10 yuan, inclusive: 10 passes and 9.99 is rejected. When the limit
                // above is below 10, no input can pass both checks.
                if (bgInputamount.compareTo(new BigDecimal(10)) < 0) {// 在我们这里所能圈存的范围内
                    toast("您输入的圈存金额不在可圈存范围内");
                    return;
                }
                Logger.log(TAG, "startElectritronicCashTransfer:" + balanceAmount);
                // Passes the cent string with this view as callback; this view's onSuccess,
                // onError and onCancel bodies do nothing.
                plugin.assignECashAccount(inputAmount, this);
                Logger.log(TAG, "圈存金额为：" + inputAmount);
                // The page is closed right after dispatch, without waiting for a callback.
                finish();
                break;
            }

            default:
                break;
        }

    }

    /**
     * Builds a full-width image row with left and right padding, showing a drawable from
     * ResourceLoader center-cropped to fit; the caller must add it to a parent.
     */
    public View getDividerLine(Context cx) {
        ImageView img_divide = new ImageView(cx);
        ViewGroup.LayoutParams layoutParams_img_divide = new ViewGroup.LayoutParams(-1, -2);
        DialogLayoutFactory.applyBackgroundAndPadding(img_divide, layoutParams_img_divide, 0,
                new int[]{Dimens.TEXT_SIZE_MEDIUM, 0, Dimens.TEXT_SIZE_MEDIUM, 0});
        img_divide.setImageDrawable(ResourceLoader.getInstance(cx).getDrawable(1030));
        img_divide.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return img_divide;
    }
}
