/*
 * Shows a grid of goods from GoodsManager, lets the user set a quantity for each through a popup,
 * and charges the total. onResume reloads the list, switches to an empty state when there are no
 * goods, and recomputes the total. Tapping an item opens the shared SelectPopup below it; its
 * buttons change and save the item's quantity, refresh the grid and call updateTotalPrice back on
 * this activity. Check-in rounds the total to two decimals, validates it and starts gathering.
 * onDestroy clears the selection and disposes of the popup if it belongs to this activity.
 */
package com.unionpay.client.mpos.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.GoodsAdapter;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.GoodsItem;
import com.unionpay.client.mpos.model.GoodsManager;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.DeviceInfoCollector;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class GoodsActivity extends MPOSActivity implements OnClickListener, OnDismissListener {

	private TextView totalPriceText;
	private GridView goodsGrid;
	private View checkInButton;
	private View emptyView;
	private final String emptyHint = UiMessages.MESSAGE_54;
	GoodsAdapter adapter;
	ArrayList<GoodsItem> goodsList;
	/**
	 * Sum of price times saved quantity over the list; starts at ZERO and is rebuilt by
	 * updateTotalPrice.
	 */
	private BigDecimal totalPrice;

	/**
	 * One popup is shared by all callers. getInstance builds a new one for a new Context, so it
	 * refers to the most recent activity.
	 */
	public static final class SelectPopup implements OnClickListener {
		/**
		 * Static slot holding the popup and its Context; GoodsActivity.onDestroy clears it when
		 * the Context is that activity.
		 */
		private static SelectPopup sInstance;

		private GoodsItem item;
		private GoodsAdapter itemAdapter;
		private Context context;
		private PopupWindow popup;
		private View contentLayout;
		private View minusButton, addButton, trashButton;
		private TextView countText;

		private SelectPopup(Context context) {
			this.context = context;
			this.popup = new PopupWindow(context);
			this.popup.setBackgroundDrawable(new BitmapDrawable());
			this.popup.setWidth(LayoutParams.MATCH_PARENT);
			this.popup.setHeight(LayoutParams.WRAP_CONTENT);
			this.popup.setOutsideTouchable(true);
			this.popup.setFocusable(true);
		}

		public static SelectPopup getInstance(Context context) {
			// Reused only for the identical Context object; otherwise a new popup replaces the old
			// one.
			if (sInstance == null || sInstance.context != context)
				sInstance = new SelectPopup(context);
			return sInstance;
		}

		private void refresh() {
			// The quantity is saved first because updateTotalPrice reads getSavedQuantity; the
			// exact-class check means a subclass of GoodsActivity would not get its total updated.
			item.saveQuantity();
			itemAdapter.notifyDataSetChanged();
			if (context.getClass().equals(GoodsActivity.class))
				((GoodsActivity) context).updateTotalPrice();
		}

		public final SelectPopup setDismissListener(OnDismissListener listener) {
			this.popup.setOnDismissListener(listener);
			return this;
		}

		public final void show(View anchor, GoodsAdapter adapter, GoodsItem item) {
			// item and adapter must be set before any button click, since onClick and refresh use
			// both.
			this.item = item;
			this.itemAdapter = adapter;
			int[] loc = new int[2];
			anchor.getLocationInWindow(loc);
			final int offsetX = loc[0];
			final int offsetY = loc[1];

			LayoutInflater inflater = LayoutInflater.from(context);
			View popupContent = inflater.inflate(R.layout.view_good_select, null);
			this.popup.setContentView(popupContent);

			contentLayout = popupContent.findViewById(R.id.fucking_up);
			LayoutParams lp = contentLayout.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mp = (android.view.ViewGroup.MarginLayoutParams) lp;
				// Left margin is half the anchor's width plus its window x plus the content's
				// measured width; the double minus adds that width.
				mp.leftMargin = anchor.getWidth() / 2 + offsetX - -contentLayout.getMeasuredWidth();
				contentLayout.setLayoutParams(mp);
			}

			minusButton = popupContent.findViewById(R.id.minus_item);
			minusButton.setOnClickListener(SelectPopup.this);
			addButton = popupContent.findViewById(R.id.add_item);
			addButton.setOnClickListener(SelectPopup.this);
			trashButton = popupContent.findViewById(R.id.trash_item);
			trashButton.setOnClickListener(SelectPopup.this);

			countText = (TextView) popupContent.findViewById(R.id.item_count);

			// 弹窗显示在被点击商品的下方
			this.popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, offsetX, offsetY + anchor.getHeight());
			// Shows the item's current quantity as the starting count.
			countText.setText("" + item.getQuantity());
		}

		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
			case R.id.minus_item:
				// Each button shows the quantity the item returns after the change, then saves it
				// and refreshes the grid and total.
				countText.setText("" + item.decreaseQuantity());
				refresh();
				break;
			case R.id.add_item:
				countText.setText("" + item.increaseQuantity());
				refresh();
				break;
			case R.id.trash_item:
				countText.setText("" + item.resetQuantity());
				refresh();
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected int getCustomTitleResId() {
		return R.layout.title_devices;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCheckIn) {
			// compareTo ignores scale, so a zero total at any scale triggers the message.
			if (BigDecimal.ZERO.compareTo(totalPrice) == 0) { // 总价为0
				toast(UiMessages.MESSAGE_35);
			} else {
				// Rounds half up and stores the result back, e.g. 12.345 becomes 12.35; an amount
				// that then fails validation gets the over-limit toast.
				totalPrice = totalPrice.setScale(2, RoundingMode.HALF_UP);
				String amt = totalPrice.toPlainString();
				if (StringUtils.isValidAmount(amt)) {
					amt = StringUtils.normalizeAmount(amt);
					ActionDispatcher.getInstance(context, null).gathering(amt, this, "1");
					AnalyticsHelper.trackEvent(context, "UPMShelf_Pay", "UPMShelf_Pay");
				} else {
					toast("金额超限");
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods);
		totalPrice = BigDecimal.ZERO;
		goodsList = new ArrayList<GoodsItem>();

		totalPriceText = (TextView) findViewById(R.id.totalPrice);
		goodsGrid = (GridView) findViewById(R.id.gridview_goods);
		adapter = new GoodsAdapter(context, goodsList);
		goodsGrid.setAdapter(adapter);
		goodsGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoodsItem selectedItem = goodsList.get(position);
				SelectPopup.getInstance(context).setDismissListener(GoodsActivity.this).show(view, adapter, selectedItem);
			}
		});

		checkInButton = findViewById(R.id.btnCheckIn);
		checkInButton.setOnClickListener(this);
		Button goodsMgrButton = (Button) findViewById(R.id.button_title_right);
		goodsMgrButton.setText(UiMessages.MESSAGE_34);
		goodsMgrButton.setTextColor(getResources().getColor(R.color.white));
		goodsMgrButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The goods manager screen opens only when external storage is mounted.
				if (!DeviceInfoCollector.isSdCardMounted()) {
					showInfoDialog("未检测到手机存储,暂无法使用该功能");
				} else {
					startActivity(new Intent(context, GoodsMgerActivity.class));
				}
			}
		});
		emptyView = findViewById(R.id.layoutEmpty);
	}

	@Override
	public void onDismiss() {
	}

	@Override
	protected void onDestroy() {
		GoodsManager.getInstance().resetSelected();
		// Only a popup built for this activity is dismissed and cleared; one built for a newer
		// activity stays.
		if (SelectPopup.sInstance != null && SelectPopup.sInstance.context == context) {
			SelectPopup.sInstance.popup.dismiss();
			SelectPopup.sInstance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.endPage(context, "UPMPage_Shelf");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.startPage(context, "UPMPage_Shelf");
		// The list passed to the adapter is refilled in place rather than replaced, after
		// GoodsManager removes its selected entries.
		goodsList.clear();
		GoodsManager.getInstance().removeSelected();
		goodsList.addAll(GoodsManager.getInstance().getGoodsList());
		adapter.notifyDataSetChanged();
		// With no goods, the grid is hidden, the empty hint is shown as HTML and check-in is
		// disabled.
		if (goodsList.size() <= 0) {
			goodsGrid.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			checkInButton.setEnabled(false);
			TextView textNoGoods = (TextView) findViewById(R.id.text_noGoods);
			textNoGoods.setText(Html.fromHtml(emptyHint));
		} else {
			goodsGrid.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			checkInButton.setEnabled(true);
			updateTotalPrice();
		}

	}

	private void updateTotalPrice() {
		totalPrice = BigDecimal.ZERO;
		if (goodsList != null) {
			for (int i = 0; i < goodsList.size(); i++) {
				GoodsItem temp = goodsList.get(i);
				// Line total is price times saved quantity, e.g. 2.50 × 3 = 7.50, added to the
				// running sum.
				BigDecimal price = new BigDecimal(temp.getPrice()).multiply(BigDecimal.valueOf(temp.getSavedQuantity()));
				Logger.debug("price = " + price.toPlainString());
				Logger.debug("=mTotalPrice: " + totalPrice.toPlainString());
				totalPrice = totalPrice.add(price);
				Logger.debug("==mTotalPrice: " + totalPrice.toPlainString());
			}
		}
		// The sum is normalized and then formatted for display.
		String totalAmt = StringUtils.normalizeAmount(totalPrice.toPlainString());
		totalAmt = StringUtils.formatDisplayAmount(totalAmt);
		totalPriceText.setText(totalAmt);
	}
}
