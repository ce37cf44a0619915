/*
 * Shows the payment-confirmation screen for a coupon purchase and lets the user pay with or
 * without a coupon. onCreate reads the amounts and the coupon response from the input parameters.
 * It fills the views that getContView built, then lists the coupons or switches to a no-coupon or
 * timeout hint. The coupon switch changes the amount shown on screen, and onClick reads the switch
 * to choose the amount and optional coupon data passed to SwipCardView. The TransCallback methods
 * show progress, route errors and open TradeResultView on success.
 */
package com.unionpay.client.mpos.sdk.widget;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;
import com.unionpay.client.mpos.widget.UPSwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponsQueryView extends BaseView implements View.OnClickListener, TransCallback {

    /**
     * Keys read from the input parameters in onCreate: transServer holds a TransServer,
     * swipCardResult holds a Map of String to String, and K_TIMEOUT holds a Boolean that selects
     * the timeout branch.
     */
    public static final String transServer = "transServer";
    public static final String swipCardResult = "swipCardResult";
    public static final String K_TIMEOUT = "queryTimeout";

    /**
     * Request code passed to startViewForResult when onError opens DeviceView.
     */
    private final int RESQUEST_SWIPE = 1;
    private boolean useCoupon = false;
    private String origAmount, realAmount, couponsAmount;
    private String strValAddInfo;
    /**
     * Parsed coupon response, or null when there is none. A null value sends showCoupon to the
     * timeout view, blocks the switch from turning on, and makes genReqValAddInfofromRsp return
     * null.
     */
    private JSONObject jsonValAddInf;
    private UPSwitchButton switchButton;
    /**
     * Taken from the input parameters and handed on unchanged to SwipCardView under the key
     * "Server".
     */
    private TransServer server;

    public CouponsQueryView(Context context, int requestCode, Map<String, Object> initParam) {
        super(context, requestCode, initParam);
    }

    /**
     * Appends a full-width divider image with small spacing above and below, stretched with
     * FIT_XY, and returns it in case the caller needs it.
     */
    private ImageView addSeperateLine(Context context, ViewGroup parentView) {

        ImageView sep = new ImageView(context);
        DialogLayoutFactory.createMarginLayoutParams(sep, FILL_PARENT, WRAP_CONTENT, 0, new int[]{0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL}, null);
        sep.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1030));
        sep.setScaleType(ImageView.ScaleType.FIT_XY);
        parentView.addView(sep);
        return sep;
    }

    /**
     * Fixed view ids that getContView assigns and later findViewById calls depend on; each value
     * must stay distinct, or a lookup may return the wrong view.
     */
    public final static class id {
        public final static int tvRequery = 268435473;
        public final static int tvOrigAmount = 268435457;
        public final static int tvRealAmount = 268435456;
        public final static int tvCouponAmout = 268435458;
        public final static int layoutTimeout = 268435472;
        public final static int layoutCoupon = 268435460;
        public final static int btnPay = 268435459;
        public final static int switchCoupon = 268435461;
        public final static int layoutCouponCont = 268435462;
        public final static int layoutBtn = 268435463;
        public final static int layoutSwitch = 268435464;
        public final static int layoutNoCoupon = 268435465;
    }

    /**
     * Copies the three amount fields into their text views; each lookup is null-checked, so a
     * missing view is simply skipped.
     */
    private void changeAmount() {
        TextView tvRealAmount = (TextView) findViewById(id.tvRealAmount);
        if (tvRealAmount != null) {
            tvRealAmount.setText(StringUtils.formatAmount(realAmount));
        }

        TextView tvOrigAmout = (TextView) findViewById(id.tvOrigAmount);
        if (tvOrigAmout != null) {
            tvOrigAmout.setText(StringUtils.formatAmount(origAmount));
        }

        TextView tvCoupon = (TextView) findViewById(id.tvCouponAmout);
        if (tvCoupon != null) {
            // The minus sign is prepended before formatting, so a couponsAmount of "100" is passed
            // to formatAmount as "-100".
            tvCoupon.setText(StringUtils.formatAmount("-" + couponsAmount));

        }
    }

    /**
     * Builds one amount row with the title on the left and, on the right, the amount text (which
     * starts as "0" and carries the given id) followed by the unit "元". changeAmount later finds
     * the amount text by that id.
     */
    private View genAmoutView(Context context, String title, int id, int amtTextColor, int amtTextSize) {
        LinearLayout layout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layout, FILL_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(textView, LinearLayout.LayoutParams.WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, null, null);
        DialogLayoutFactory.applyTextStyle(textView, title, ThemeColors.GRAY_DARK, Dimens.TEXT_SIZE_SUBTITLE, false);
        layout.addView(textView);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout amtLayout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(amtLayout, FILL_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        amtLayout.setOrientation(LinearLayout.HORIZONTAL);
        amtLayout.setGravity(Gravity.RIGHT);
        layout.addView(amtLayout);

        TextView tvAmount = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(tvAmount, LinearLayout.LayoutParams.WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, null, null);

        DialogLayoutFactory.applyTextStyle(tvAmount, "0", amtTextColor, amtTextSize, false);
        tvAmount.setId(id);
        amtLayout.addView(tvAmount);

        TextView tvDanwei = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(tvDanwei, LinearLayout.LayoutParams.WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, null, null);
        DialogLayoutFactory.applyTextStyle(tvDanwei, "元", amtTextColor, Dimens.TEXT_SIZE_SUBTITLE, false);
        amtLayout.addView(tvDanwei);

        return layout;
    }


    /**
     * Stretched decorative drawable that getContView appends under the price card.
     */
    private ImageView genBottomWaveView() {
        Context context = getContext();

        ImageView ivWave = new ImageView(context);
        DialogLayoutFactory.createMarginLayoutParams(ivWave, FILL_PARENT, WRAP_CONTENT, 0, null, null);
        ivWave.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1044));
        ivWave.setScaleType(ImageView.ScaleType.FIT_XY);

        return ivWave;
    }

    /**
     * Row with a hint icon, the timeout message and an underlined "再次查询" link. The link gets id
     * tvRequery so that onCreate can attach the re-query action.
     */
    private View genQueryTimeoutView() {
        Context context = getContext();

        LinearLayout layout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layout, MATCH_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.LEFT);

        ImageView ivHint = new ImageView(context);
        DialogLayoutFactory.createMarginLayoutParams(ivHint, Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL, 0, null, null);
        ivHint.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1016));
        layout.addView(ivHint);

        TextView tvNocoupon = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(tvNocoupon, WRAP_CONTENT, WRAP_CONTENT, 0, new int[]{Dimens.SPACING_XXS, 0, 0, 0}, null);
        tvNocoupon.setGravity(Gravity.CENTER_VERTICAL);
        DialogLayoutFactory.applyTextStyle(tvNocoupon, "获取优惠信息超时", ThemeColors.BLACK_TEXT, Dimens.GAP_SMALL, false);
        layout.addView(tvNocoupon);

        TextView tvRequery = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(tvRequery, WRAP_CONTENT, WRAP_CONTENT, 0, new int[]{Dimens.SPACING_XXS, 0, 0, 0}, null);
        tvRequery.setGravity(Gravity.CENTER_VERTICAL);
        DialogLayoutFactory.applyTextStyle(tvRequery, "再次查询", ThemeColors.BLUE_PRIMARY, Dimens.GAP_SMALL, false);
        tvRequery.setPaintFlags(tvRequery.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvRequery.setId(id.tvRequery);
        layout.addView(tvRequery);

        return layout;
    }

    /**
     * Same icon-and-text layout as the timeout row, but without a link; shown by showNoCouponView
     * when the response reports no coupons.
     */
    private View genNoCouponView() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layout, MATCH_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.LEFT);

        ImageView ivHint = new ImageView(context);
        DialogLayoutFactory.createMarginLayoutParams(ivHint, Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL, 0, null, null);
        ivHint.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1016));
        layout.addView(ivHint);

        TextView tvNocoupon = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(tvNocoupon, WRAP_CONTENT, WRAP_CONTENT, 0, new int[]{Dimens.SPACING_XXS, 0, 0, 0}, null);
        tvNocoupon.setGravity(Gravity.CENTER_VERTICAL);
        DialogLayoutFactory.applyTextStyle(tvNocoupon, "暂无可使用的优惠券", ThemeColors.BLACK_TEXT, Dimens.GAP_SMALL, false);
        layout.addView(tvNocoupon);

        return layout;
    }

    /**
     * Row with the "使用优惠券" label on the left and a UPSwitchButton on the right; its id
     * switchCoupon is how onCreate finds it to set its state and listener.
     */
    private View genSwitchCoupon() {

        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layout, FILL_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(textView, LinearLayout.LayoutParams.WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, null, null);
        DialogLayoutFactory.applyTextStyle(textView, "使用优惠券", ThemeColors.GRAY_DARK, Dimens.TEXT_SIZE_SUBTITLE, false);
        layout.addView(textView);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout couponswitchLayout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(couponswitchLayout, FILL_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        couponswitchLayout.setOrientation(LinearLayout.HORIZONTAL);
        couponswitchLayout.setGravity(Gravity.RIGHT);
        layout.addView(couponswitchLayout);

        UPSwitchButton couponSwitch = new UPSwitchButton(context);
        DialogLayoutFactory.createMarginLayoutParams(couponSwitch, WRAP_CONTENT, WRAP_CONTENT, 0, null, null);
        couponSwitch.setId(id.switchCoupon);
        couponswitchLayout.addView(couponSwitch);

        return layout;
    }


    /**
     * Builds the coupon data for the payment request from the query response, or returns null for
     * a null response. FFA044 and FF9141 always get the fixed values "CD" and "1A". FFA077,
     * FFA078, FFA056 and FFA057 are copied only when present, and every other key is dropped.
     */
    private JSONObject genReqValAddInfofromRsp(JSONObject jsonRspValAdd) throws JSONException {
        final java.util.List<String> itemsToAdd = new ArrayList<String>() {
            {
                add("FFA044");
                add("FF9141");
                add("FFA077");
                add("FFA078");
                add("FFA056");
                add("FFA057");
            }
        };
        if (jsonRspValAdd == null) return null;
        JSONObject jsonReqValAdd = new JSONObject();
        // Example: a response with FFA077, FFA078, FFA056, FFA057 and an extra key X gives a
        // request with those four keys plus FFA044 = "CD" and FF9141 = "1A", and without X.
        for (String k : itemsToAdd) {
            if (k.equalsIgnoreCase("FF9141")) {
                jsonReqValAdd.put(k, "1A");
                continue;
            }
            if (k.equalsIgnoreCase("FFA044")) {
                jsonReqValAdd.put(k, "CD");
                continue;
            }
            // opt returns null for an absent key, so missing keys are left out instead of
            // throwing.
            Object value = jsonRspValAdd.opt(k);
            if (value != null)
                jsonReqValAdd.put(k, value);
        }
        jsonReqValAdd.put("FFA044", "CD");
        jsonReqValAdd.put("FF9141", "1A");
        return jsonReqValAdd;
    }

    /**
     * Builds one coupon line: a bullet image followed by the item's FFA049 text. getString throws
     * JSONException when FFA049 is missing, and showCoupon catches it.
     */
    private View genCouponItemView(JSONObject json) throws JSONException {
        Context context = getContext();

        LinearLayout layout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layout, FILL_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView ivPoint = new ImageView(context);
        DialogLayoutFactory.createMarginLayoutParams(ivPoint, WRAP_CONTENT, WRAP_CONTENT, 0, null, null);
        ivPoint.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1007));
        layout.addView(ivPoint);

        String descrip = json.getString("FFA049");
        TextView tvDescrip = new TextView(context);
        DialogLayoutFactory.createMarginLayoutParams(tvDescrip, WRAP_CONTENT, WRAP_CONTENT, 0, new int[]{Dimens.TEXT_SIZE_BODY, 0, 0, 0}, null);
        DialogLayoutFactory.applyTextStyle(tvDescrip, descrip, ThemeColors.GRAY_DARK, Dimens.TEXT_SIZE_SUBTITLE, false);
        layout.addView(tvDescrip);

        return layout;
    }

    /**
     * Picks what the coupon area shows: a null response gives the timeout view; an empty or "0"
     * FFA056 gives the no-coupon view. Otherwise each FFA057 item is added as a line to
     * layoutCoupon.
     */
    private void showCoupon(JSONObject jsonObject) {

        LinearLayout coupons = (LinearLayout) findViewById(id.layoutCoupon);
        JSONArray jsInf;//FFA057
        if (jsonObject == null) {
            showTimeoutView();
        } else {
            try {
                String strCoupon = jsonObject.optString("FFA056");//没有时为空
                if (StringUtils.isEmpty(strCoupon) || strCoupon.equals("0")) {
                    showNoCouponView();
                } else {
                    jsInf = jsonObject.getJSONArray("FFA057");
                    for (int i = 0; i < jsInf.length(); i++) {
                        coupons.addView(genCouponItemView(jsInf.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both state methods hide the switch row and the coupon block; they differ only in which hint
     * row is made visible. With the switch row hidden, the user cannot turn the coupon on in
     * either state.
     */
    private void showTimeoutView() {
        View noCoupon = findViewById(id.layoutSwitch);
        if (noCoupon != null) noCoupon.setVisibility(View.GONE);
        View succ = findViewById(id.layoutCouponCont);
        if (succ != null) succ.setVisibility(View.GONE);
        View noCouponFlag = findViewById(id.layoutNoCoupon);
        if (noCouponFlag != null) noCouponFlag.setVisibility(View.GONE);
        View timeOout = findViewById(id.layoutTimeout);
        if (timeOout != null) timeOout.setVisibility(View.VISIBLE);
    }

    private void showNoCouponView() {
        View noCoupon = findViewById(id.layoutSwitch);
        if (noCoupon != null) noCoupon.setVisibility(View.GONE);
        View succ = findViewById(id.layoutCouponCont);
        if (succ != null) succ.setVisibility(View.GONE);
        View noCouponFlag = findViewById(id.layoutNoCoupon);
        if (noCouponFlag != null) noCouponFlag.setVisibility(View.VISIBLE);
        View timeOout = findViewById(id.layoutTimeout);
        if (timeOout != null) timeOout.setVisibility(View.GONE);

    }
    
    /**
     * Ends the analytics page that onCreate started, so the two calls stay paired whichever path
     * closes the view.
     */
    @Override
    public void finish(){
    	AnalyticsHelper.endPage(getContext(), "UPMPage_Wallet_CouponConsume_Pay");
    	super.finish();
    }

    /**
     * Builds the view tree once. A RelativeLayout pins the pay button bar to the bottom and fills
     * the space above it with a scrolling column. In that column a white card holds the amount
     * rows, the coupon block, the two hidden hint rows and the switch row, with the wave image
     * below the card.
     */
    @Override
    public View getContView() {
        Context context = getContext();

        RelativeLayout parent = new RelativeLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(parent, FILL_PARENT, FILL_PARENT, ThemeColors.GRAY_LIGHT, null, null);

        LinearLayout layoutBtn = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        DialogLayoutFactory.applyBackgroundAndPadding(layoutBtn, layoutParams, ThemeColors.GRAY_LIGHT, new int[]{Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM});
        layoutBtn.setGravity(Gravity.CENTER);
        layoutBtn.setOrientation(LinearLayout.VERTICAL);
        // The bar needs an id because the content column's ABOVE rule refers to it.
        layoutBtn.setId(id.layoutBtn);
        parent.addView(layoutBtn);

        Button btnPay = new Button(context);
        DialogLayoutFactory.createMarginLayoutParams(btnPay, FILL_PARENT, Dimens.ITEM_HEIGHT_SMALL, ThemeColors.BLUE_PRIMARY, null, null);
        DialogLayoutFactory.applyTextStyle(btnPay, "立即支付", Color.WHITE, Dimens.TEXT_SIZE_SUBTITLE, false);
        btnPay.setId(id.btnPay);
        layoutBtn.addView(btnPay);

        LinearLayout linearLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setBackgroundColor(ThemeColors.GRAY_LIGHT);
        // ALIGN_PARENT_TOP together with ABOVE stretches the column from the top edge down to the
        // pay bar, so the scrolling content never sits under the button.
        layoutParams1.addRule(RelativeLayout.ABOVE, id.layoutBtn);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearLayout.setLayoutParams(layoutParams1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        parent.addView(linearLayout);

        ScrollView scrollView = new ScrollView(context);
        DialogLayoutFactory.createMarginLayoutParams(scrollView, MATCH_PARENT, WRAP_CONTENT,
                ThemeColors.GRAY_LIGHT, new int[]{Dimens.TEXT_SIZE_MEDIUM, 0, Dimens.TEXT_SIZE_MEDIUM, 0}
                , null);
        linearLayout.addView(scrollView);

        LinearLayout layout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layout, FILL_PARENT, WRAP_CONTENT,
                ThemeColors.GRAY_LIGHT, null, null);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        LinearLayout priceLayout = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(priceLayout, FILL_PARENT, WRAP_CONTENT,
                Color.WHITE, new int[]{Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.ICON_SIZE_LARGE}, null);
        priceLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(priceLayout);

        priceLayout.addView(genAmoutView(context, "实付金额", id.tvRealAmount, ThemeColors.ORANGE_RED,  Dimens.ICON_SIZE_MEDIUM));
        addSeperateLine(context, priceLayout);
        priceLayout.addView(genAmoutView(context, "消费金额", id.tvOrigAmount, ThemeColors.GRAY_DARK, Dimens.TEXT_SIZE_SUBTITLE));
        addSeperateLine(context, priceLayout);

        //coupon amount
        LinearLayout layoutCouponCont = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layoutCouponCont, FILL_PARENT, WRAP_CONTENT, Color.WHITE, null, null);
        layoutCouponCont.setOrientation(LinearLayout.VERTICAL);
        layoutCouponCont.setId(id.layoutCouponCont);
        priceLayout.addView(layoutCouponCont);

        layoutCouponCont.addView(genAmoutView(context, "优惠金额", id.tvCouponAmout, ThemeColors.ORANGE_RED, Dimens.TEXT_SIZE_SUBTITLE));


        LinearLayout layoutCoupon = new LinearLayout(context);
        DialogLayoutFactory.createMarginLayoutParams(layoutCoupon, FILL_PARENT, WRAP_CONTENT, 0, new int[]{0, Dimens.TEXT_SIZE_MEDIUM,
                0, 0}, null);
        layoutCoupon.setOrientation(LinearLayout.VERTICAL);
        layoutCoupon.setId(id.layoutCoupon);
        layoutCouponCont.addView(layoutCoupon);

        addSeperateLine(context, layoutCouponCont);

        // Both hint rows start GONE; showCoupon makes at most one of them visible.
        View noCoupon = genNoCouponView();
        noCoupon.setVisibility(View.GONE);
        noCoupon.setId(id.layoutNoCoupon);
        priceLayout.addView(noCoupon);

        View timeouView = genQueryTimeoutView();
        timeouView.setVisibility(View.GONE);
        timeouView.setId(id.layoutTimeout);
        priceLayout.addView(timeouView);

        // The switch row is visible by default and is hidden only by the timeout and no-coupon
        // states.
        View couponSwitch = genSwitchCoupon();
        couponSwitch.setId(id.layoutSwitch);
        priceLayout.addView(couponSwitch);

        layout.addView(genBottomWaveView());

        return parent;
    }

    /**
     * Progress callback from the transaction layer; shows the given text in the progress dialog.
     */
    @Override
    public void notifyProcess(String info) {
        this.showProgressDialog(info);
    }

    @Override
    public void onClick(View v) {

        Map<String, Object> data = new HashMap<>();
        data.put("type", TransactionUtils.TransactionType.COUPONSCONSUME);
        data.put("amount", realAmount);
        data.put("Server", server);

        // Checked state: attach the rebuilt coupon data as a JSON string under "ValAddInf".
        if (switchButton.isChecked()) {
            try {
                JSONObject json = genReqValAddInfofromRsp(jsonValAddInf);
                data.put("ValAddInf", json.toString());
            } catch (Exception e) {
                e.printStackTrace();
                data.put("amount", origAmount);
            }
        } else {
            data.put("amount", origAmount);
        }
        // The card-swipe view is started before this view finishes, and the analytics event is
        // recorded last.
        startView(SwipCardView.class, data);
        finish();

        AnalyticsHelper.trackSimpleEvent(getContext(), "UPMWalletCouponConsume_PayConfirm");
    }

    @Override
    public void onCreate() {
        realAmount = "0";
        origAmount = "0";
        couponsAmount = "0";
        Map<String, Object> initParams = this.getInputParam();
        AnalyticsHelper.startPage(getContext(), "UPMPage_Wallet_CouponConsume_Pay");
        if (initParams != null) {
            // A missing K_TIMEOUT entry counts as false.
            boolean isQueryFailed = (initParams.get(K_TIMEOUT) != null ? (boolean) initParams.get(K_TIMEOUT) : false);
            // Timeout branch: no coupon data. Both amounts equal TranAmt, the discount is a zero
            // string, and jsonValAddInf is null, so showCoupon shows the timeout view.
            if (isQueryFailed) {
                origAmount = (String) initParams.get("TranAmt");
                realAmount = origAmount;
                couponsAmount = "000000000000";
                jsonValAddInf = null;
            } else {
                // Normal branch: the amount and the raw coupon JSON come from the swipe-result
                // map.
                @SuppressWarnings("unchecked")
                Map<String, String> swipData = (Map<String, String>) initParams.get(CouponsQueryView.swipCardResult);
                origAmount = swipData.get("TranAmt");
                realAmount = origAmount;
                strValAddInfo = swipData.get("ValAddInf");
                // FFA077 becomes the discount and FFA078 the amount to pay. If parsing fails, the
                // amounts already set stay: if the JSON does not parse, jsonValAddInf stays unset;
                // if only a key is missing, jsonValAddInf is kept but an amount may stay at its
                // earlier value.
                try {
                    jsonValAddInf = new JSONObject(strValAddInfo);
                    couponsAmount = jsonValAddInf.getString("FFA077");
                    realAmount = jsonValAddInf.getString("FFA078");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            server = (TransServer) initParams.get(CouponsQueryView.transServer);
        }
        this.setTitle("优惠券消费");
        // Runs after parsing so the amount rows and the pay button show the parsed values.
        changeAmount();
        Button pay = (Button) findViewById(id.btnPay);
        if (pay != null) {
            pay.setOnClickListener(this);
            pay.setText("立即支付" + StringUtils.formatAmount(realAmount) + "元");
        }


        // Called before the FFA056 check below, so showCoupon still receives the response and can
        // choose the no-coupon view itself.
        showCoupon(jsonValAddInf);

        switchButton = (UPSwitchButton) findViewById(id.switchCoupon);
        // A response whose FFA056 is empty or "0" is then dropped, so the switch starts off and
        // cannot be turned on, and onClick never sends that data.
        if (jsonValAddInf != null) {
            String strJscon = jsonValAddInf.optString("FFA056");
            if (StringUtils.isEmpty(strJscon) || strJscon.equals("0"))
                jsonValAddInf = null;
        }
        if (jsonValAddInf != null) {
            switchButton.setChecked(true);
        } else switchButton.setChecked(false);

        // Turning the switch on shows the coupon block and restores the discounted amounts; with
        // no coupon data it shows a toast and turns itself back off. Turning it off hides the
        // block and shows origAmount.
        switchButton.setOnCheckListener(new UPSwitchButton.OnCheckListener() {
            @Override
            public void onCheck(UPSwitchButton view, boolean isOn) {
                LinearLayout couponSwitch = (LinearLayout) findViewById(id.layoutCouponCont);
                if (isOn) {
                    if (jsonValAddInf == null) {
                        toast("没有优惠信息");
                        view.setChecked(false);
                    } else {
                        if (couponSwitch != null) {
                            couponSwitch.setVisibility(View.VISIBLE);
                        }
                        changeAmount();
                        Button pay = (Button) findViewById(id.btnPay);
                        if (pay != null)
                            pay.setText("立即支付" + StringUtils.formatAmount(realAmount) + "元");
                    }
                } else {
                    if (couponSwitch != null) {
                        couponSwitch.setVisibility(View.GONE);
                    }
                    // Only the text of the real-amount view changes here; realAmount itself is
                    // kept, so turning the switch back on restores the discounted value through
                    // changeAmount.
                    TextView tvOrigAmount = (TextView) findViewById(id.tvRealAmount);
                    if (tvOrigAmount != null)
                        tvOrigAmount.setText(StringUtils.formatAmount(origAmount));
                    Button pay = (Button) findViewById(id.btnPay);
                    if (pay != null)
                        pay.setText("立即支付" + StringUtils.formatAmount(origAmount) + "元");
                }
            }
        });

        // The link exists only inside the timeout row. Tapping it starts a new coupon query for
        // the original amount and closes this view, but only when a dispatcher is returned.
        View reQuery = findViewById(id.tvRequery);
        if (reQuery != null) {
            reQuery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionDispatcher dispatcher = ActionDispatcher.getInstance(getContext(), null);
                    if (dispatcher != null) {
                        dispatcher.queryCoupons(origAmount, null);
                        finish();
                    }
                }
            });
        }

    }

    @Override
    public void onError(int errorCode, String msgError, Map<String, Object> roundData) {
        if (errorCode == 3001) {
            onSessionInvalid(roundData);
        } else if (errorCode == 1001) {
            dismissDialog();
            startViewForResult(DeviceView.class, RESQUEST_SWIPE, null);
        } else {
            this.setViewResultError(errorCode, msgError);
            this.showError(msgError, true);
        }
    }

    @Override
    public void onSuccess(Map<String, String> data) {
        dismissDialog();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("type", TransactionUtils.TransactionType.COUPONSCONSUME);
        returnData.put("PARAM_SHOWINFO", data);
        this.startView(TradeResultView.class, returnData);
        this.setViewResultSuccess();
        finish();
    }
}
