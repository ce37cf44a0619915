/*
 * Builds a coupon payment screen entirely in code and wires its coupon toggle. getContView returns
 * a root RelativeLayout with a pay button pinned to the bottom and a scrolling column above it.
 * The column holds, top to bottom, a paid-amount row, a spend-amount row, a coupon block and a
 * switch row, and several of these carry ids listed in the nested id class. onCreate finds those
 * views by id, so it relies on getContView's tree already being inside this view. It then ties the
 * switch to the coupon block's visibility, calls refershView to append one row per coupon string,
 * and sets the title; the three fields are the state these steps share.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;
import com.unionpay.client.mpos.widget.UPSwitchButton;

import java.util.Map;

public class CouponView extends BaseView {

	/**
	 * Each method returns an empty result (zero count, zero id, null item, null view), so a list
	 * bound to this adapter shows no rows.
	 */
	public class CouponAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			return null;
		}

	}

	public class CouponEntry {

	}

	/**
	 * Fixed view ids shared by the builders that set them and onCreate, which finds views by them.
	 * The builders pass the same literal numbers rather than these names, so changing a constant
	 * also means changing the matching setId or addRule call.
	 */
	public static final class id {

		public static final int btnConfirm = 0x1100004;

		public static final int layoutBtn = 0x1100003;

		public static final int tvAmount = 0x1100002;

		public static final int layoutCoupon = 0x1100005;

		public static final int layoutSwitch = 0x1100006;

		public static final int btnSwitch = 0x1100007;
		
		/**
		 * Uses a framework resource constant as a view id. getPaidLayout gives this same value to
		 * the paid-amount TextView and uses it as the anchor of the label's ALIGN_BOTTOM rule.
		 */
		public static final int tvReallyPaid = android.R.raw.nodomain;
	}

	/**
	 * Vertical LinearLayout built by getCouponLayout and found by the layoutCoupon id. refershView
	 * casts it to LinearLayout to append coupon rows, so it must stay a LinearLayout.
	 */
	private View mLayoutCoupon;

	/**
	 * Switch row built by getSwitchLayout; refershView hides it when there are no coupon strings.
	 */
	private View mLayoutSwitch;

	/**
	 * Toggle whose checked state decides whether mLayoutCoupon is VISIBLE or GONE.
	 */
	private UPSwitchButton mSwitchBtn;

	/**
	 * Passes the screen type and parameter map straight to BaseView.
	 */
	public CouponView(Context context, int type, Map<String, Object> param) {
		super(context, type, param);
	}

	public CouponView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CouponView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds a vertical block: a RelativeLayout row with a label pinned left and a value pinned
	 * right, both centred vertically, followed by a divider line.
	 */
	private View getAmountLayout(Context context, String amount) {
		LinearLayout mainLayout = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(mainLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE, null, null);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout conLayout = new RelativeLayout(context);
		// Every side of the row gets the same Dimens.TEXT_SIZE_MEDIUM inset, which matches the
		// other rows on this screen.
		DialogLayoutFactory.createMarginLayoutParams(conLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE,
				new int[] { Dimens.TEXT_SIZE_MEDIUM,
						Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM,
						Dimens.TEXT_SIZE_MEDIUM },
				null);
		conLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.addView(conLayout);
		TextView tv1 = new TextView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		DialogLayoutFactory.applyBackgroundAndPadding(tv1, lp1,
                Color.WHITE, null);
		DialogLayoutFactory.applyTextStyle(tv1, "消费金额",
                Color.BLACK, Dimens.GAP_SMALL, false);
		tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		conLayout.addView(tv1);
		TextView tv2 = new TextView(context);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		DialogLayoutFactory.applyBackgroundAndPadding(tv2, lp2,
                Color.WHITE, null);
		DialogLayoutFactory.applyTextStyle(tv2, "520.00",
                Color.BLACK, Dimens.GAP_SMALL, false);
		// Gives the value the tvAmount id so code can find this TextView later.
		tv2.setId(0x1100002);
		tv2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		conLayout.addView(tv2);
		// paddingLine
		mainLayout.addView(getDividerLine(context));
		return mainLayout;
	}

	/**
	 * Builds the coupon heading row inside a vertical LinearLayout. The layoutCoupon id goes on
	 * that outer LinearLayout, not on the row, because refershView appends coupon rows and a
	 * divider into it below the heading.
	 */
	private View getCouponLayout(Context context) {
		LinearLayout mainLayout = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(mainLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE, null, null);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setId(0x1100005);
		RelativeLayout conLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(conLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE,
				new int[] { Dimens.TEXT_SIZE_MEDIUM,
						Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM,
						Dimens.TEXT_SIZE_MEDIUM },
				null);
		conLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.addView(conLayout);
		TextView tv1 = new TextView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		DialogLayoutFactory.applyBackgroundAndPadding(tv1, lp1,
                Color.WHITE, null);
		DialogLayoutFactory.applyTextStyle(tv1, "优惠金额",
                Color.BLACK, Dimens.GAP_SMALL, false);
		tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		conLayout.addView(tv1);
		TextView tv2 = new TextView(context);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		DialogLayoutFactory.applyBackgroundAndPadding(tv2, lp2,
                Color.WHITE, null);
		DialogLayoutFactory.applyTextStyle(tv2, "-20元",
                ThemeColors.BLUE_MUTED, Dimens.GAP_SMALL, false);
		tv2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		conLayout.addView(tv2);

		return mainLayout;
	}

	/**
	 * Builds one horizontal row for a coupon: a small icon from drawable 1008, then the coupon
	 * text. Only the text's left side gets a Dimens.TEXT_SIZE_BODY inset, which separates it from
	 * the icon.
	 */
	private View getCouponView(Context context, String str) {
		LinearLayout layout = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(layout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE, new int[] { Dimens.TEXT_SIZE_MEDIUM, 0, 0, Dimens.TEXT_SIZE_MEDIUM },
				null);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView imgview = new ImageView(context);
		DialogLayoutFactory.createMarginLayoutParams(imgview,
				Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL,
				0, null, null);
		imgview.setImageDrawable(ResourceLoader.getInstance(context)
				.getDrawable(1008));
		layout.addView(imgview);

		TextView text = new TextView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		DialogLayoutFactory.applyBackgroundAndPadding(text, lp1,
                Color.WHITE,
                new int[] { Dimens.TEXT_SIZE_BODY, 0, 0, 0 });
		DialogLayoutFactory.applyTextStyle(text, str,
                Color.BLACK, Dimens.GAP_SMALL, false);
		layout.addView(text);

		return layout;
	}
	
	/**
	 * Builds the paid-amount block: the value is pinned right and drawn with
	 * Dimens.ICON_SIZE_MEDIUM where the other rows pass GAP_SMALL, and the label is pinned left. A
	 * divider line follows.
	 */
	private View getPaidLayout(Context context, String amount) {
		LinearLayout mainLayout = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(mainLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE, null, null);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout conLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(conLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE,
				new int[] { Dimens.TEXT_SIZE_MEDIUM,
						Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM,
						Dimens.TEXT_SIZE_MEDIUM },
				null);
		mainLayout.addView(conLayout);
		TextView tv2 = new TextView(context);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		DialogLayoutFactory.applyBackgroundAndPadding(tv2, lp2,
                Color.WHITE, null);
		DialogLayoutFactory.applyTextStyle(tv2, amount, ThemeColors.BLUE_MUTED, Dimens.ICON_SIZE_MEDIUM, false);
		// This id is the anchor for the label's ALIGN_BOTTOM rule below, so both uses must keep
		// the same value.
		tv2.setId(android.R.raw.nodomain);
		tv2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		conLayout.addView(tv2);
		TextView tv1 = new TextView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Lines up the label's bottom edge with the larger amount's bottom edge instead of
		// centring it vertically.
		lp1.addRule(RelativeLayout.ALIGN_BOTTOM, android.R.raw.nodomain);
		DialogLayoutFactory.applyBackgroundAndPadding(tv1, lp1,
                Color.WHITE, null);
		DialogLayoutFactory.applyTextStyle(tv1, "实付金额",
                Color.BLACK, Dimens.GAP_SMALL, false);
		tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		conLayout.addView(tv1);
		// paddingLine
		mainLayout.addView(getDividerLine(context));
		return mainLayout;
	}
	
	/**
	 * Builds the switch row: a label pinned left and a UPSwitchButton pinned right, both centred
	 * vertically. The row gets the layoutSwitch id and the toggle gets the btnSwitch id, which
	 * onCreate uses to find them.
	 */
	private View getSwitchLayout(Context context) {
		RelativeLayout layout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(layout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE, new int[] { Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM },
				null);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setId(0x1100006);
		TextView tv1 = new TextView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		DialogLayoutFactory.applyBackgroundAndPadding(tv1, lp1,
                Color.WHITE, null);
		DialogLayoutFactory.applyTextStyle(tv1, "使用优惠券",
                Color.BLACK, Dimens.GAP_SMALL, false);
		layout.addView(tv1);
		
		UPSwitchButton toggle = new UPSwitchButton(context);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		toggle.setLayoutParams(lp2);
		toggle.setId(0x1100007);
		layout.addView(toggle);
		return layout;
	}
	

	/**
	 * Lays out the full screen. The button bar is pinned to the bottom, and the content column is
	 * placed above it and aligned to the top, so the scrolling rows fill the space between without
	 * covering the button.
	 */
	@Override
	public View getContView() {
		Context context = getContext();
		RelativeLayout relativeLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(relativeLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				ThemeColors.GRAY_LIGHT, null, null);

		// layoutBtn
		LinearLayout layoutBtn = new LinearLayout(context);
		RelativeLayout.LayoutParams layoutBtnLp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutBtnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		DialogLayoutFactory
				.applyBackgroundAndPadding(
						layoutBtn,
						layoutBtnLp,
                        ThemeColors.GRAY_LIGHT,
						new int[] { Dimens.TEXT_SIZE_MEDIUM,
								Dimens.TEXT_SIZE_MEDIUM,
								Dimens.TEXT_SIZE_MEDIUM,
								Dimens.TEXT_SIZE_MEDIUM });
		layoutBtn.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		layoutBtn.setOrientation(LinearLayout.VERTICAL);
		// The content column's ABOVE rule refers to this id, so it has to be set before layout
		// runs.
		layoutBtn.setId(0x1100003);
		relativeLayout.addView(layoutBtn);

		Button btn = new Button(context);
		DialogLayoutFactory
				.createMarginLayoutParams(btn, LayoutParams.MATCH_PARENT,
						Dimens.BUTTON_HEIGHT, ThemeColors.BLUE_PRIMARY, null,
						null);
		btn.setText("立即支付");
		btn.setId(0x1100004);
		btn.setTextColor(Color.WHITE);
		layoutBtn.addView(btn);

		// relativeLayout
		LinearLayout contLinearLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams relaLp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The anchor here is the layoutBtn id; without it the content column would overlap the
		// button bar.
		relaLp.addRule(RelativeLayout.ABOVE, 0x1100003);
		relaLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		contLinearLayout.setLayoutParams(relaLp);
		contLinearLayout.setOrientation(LinearLayout.VERTICAL);
		relativeLayout.addView(contLinearLayout);

		// scroll
		ScrollView scrollView = new ScrollView(context);
		DialogLayoutFactory
				.createMarginLayoutParams(scrollView, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, ThemeColors.GRAY_LIGHT,
						new int[] { Dimens.TEXT_SIZE_MEDIUM, 0, Dimens.TEXT_SIZE_MEDIUM, 0 }, null);
		// Only the scroll bar is hidden; the rows still scroll when they are taller than the space
		// above the button.
		scrollView.setVerticalScrollBarEnabled(false);
		contLinearLayout.addView(scrollView);
		LinearLayout layoutCoup = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(layoutCoup,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Color.WHITE, null, null);
		layoutCoup.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layoutCoup);
		// Adds the rows in display order: paid amount, spend amount, coupon block, then switch
		// row.
		layoutCoup.addView(getPaidLayout(context, "500.00"));
		layoutCoup.addView(getAmountLayout(context, "520"));
		layoutCoup.addView(getCouponLayout(context));
		layoutCoup.addView(getSwitchLayout(context));
		return relativeLayout;
	}

	/**
	 * Returns a new divider ImageView on each call, because one View can have only one parent and
	 * several blocks need a divider. Drawable 1030 is centre-cropped, with a TEXT_SIZE_MEDIUM
	 * inset on the left and right.
	 */
	public View getDividerLine(Context context) {
		ImageView imgview = new ImageView(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		DialogLayoutFactory.applyBackgroundAndPadding(imgview, lp, 0,
				new int[] { Dimens.TEXT_SIZE_MEDIUM, 0, Dimens.TEXT_SIZE_MEDIUM, 0 });
		imgview.setImageDrawable(ResourceLoader.getInstance(context)
				.getDrawable(1030));
		imgview.setScaleType(ScaleType.CENTER_CROP);
		return imgview;
	}

	@Override
	public void onCreate() {
		// The super call comes first; the lookups below only find views that are already in this
		// view's tree, and return null otherwise.
		super.onCreate();
		mLayoutCoupon = findViewById(0x1100005);
		mLayoutSwitch = findViewById(0x1100006);
		mSwitchBtn = (UPSwitchButton) findViewById(0x1100007);
		if (mSwitchBtn != null) {
			// The switch is set checked before it is read, so when isChecked reports that state
			// the coupon block starts VISIBLE.
			mSwitchBtn.setChecked(true);
			if (mSwitchBtn.isChecked()) {
				mLayoutCoupon.setVisibility(View.VISIBLE);
			} else {
				mLayoutCoupon.setVisibility(View.GONE);
			}
			// Applies the same visible-or-gone rule on every later toggle, using the fields
			// captured from this view.
			mSwitchBtn.setOnCheckListener(new UPSwitchButton.OnCheckListener() {
				@Override
				public void onCheck(UPSwitchButton view, boolean isChecked) {
					if (isChecked) {
						mLayoutCoupon.setVisibility(View.VISIBLE);
					} else {
						mLayoutCoupon.setVisibility(View.GONE);
					}
				}
			});
		}
		// Runs after the lookups because it reads mLayoutCoupon and mLayoutSwitch. If those are
		// null it skips the matching step.
		refershView();
        setTitle("优惠券消费");
	}

	/**
	 * With no strings, hides both the coupon block and the switch row. Otherwise it appends one
	 * getCouponView row per string, then a single divider, and shows both. With the three strings
	 * here, the coupon block grows by four children (three rows and one divider) after its heading
	 * row, five in total. Each call appends again rather than replacing the earlier rows.
	 */
	public void refershView() {
		String mList[] = {
				"满500减10", "满500减10", "满500减10" };

		if (mList.length == 0) {
			if (mLayoutCoupon != null)
				mLayoutCoupon.setVisibility(View.GONE);
			if (mLayoutSwitch != null)
				mLayoutSwitch.setVisibility(View.GONE);
		} else {
			if (mLayoutCoupon != null) {
				for (String string : mList) {
					View view = getCouponView(getContext(), string);
					((LinearLayout) mLayoutCoupon).addView(view);
				}
				View line = getDividerLine(getContext());
				((LinearLayout) mLayoutCoupon).addView(line);
				// The block is set VISIBLE here regardless of the switch's current state.
				mLayoutCoupon.setVisibility(View.VISIBLE);
			}
			if (mLayoutSwitch != null) {
				mLayoutSwitch.setVisibility(View.VISIBLE);
			}
		}
	}
}
