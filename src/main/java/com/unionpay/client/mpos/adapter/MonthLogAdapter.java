/*
 * Renders monthly report records as non-clickable list rows, each showing totals per kind of
 * transaction. getView reads four parallel JSON arrays from the first entry of a record's items
 * and walks them index by index. For each recognized appId and transType pair, it makes one
 * label/value row pair visible and fills in an amount and a count formatted through StringUtils.
 * The two static helpers do the show and set-text steps for every branch.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.ReportRecord;
import com.unionpay.client.mpos.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class MonthLogAdapter extends BaseAdapter {

	private ArrayList<ReportRecord> months = null;

	private Context context;

	public MonthLogAdapter(Context context, ArrayList<ReportRecord> months) {
		this.context = context;
		this.months = months;
	}

	/**
	 * Looks up labelId inside the given row, so it only reaches views of that inflated item.
	 */
	private static void setCellText(View view, int labelId, String text) {
		TextView cell = (TextView) view.findViewById(labelId);
		cell.setText(text);
	}

	/**
	 * The label cell and the value cell are shown together, so a total does not appear without its
	 * caption.
	 */
	private static void showRowPair(View row, int lableId, int valueId) {
		row.findViewById(lableId).setVisibility(View.VISIBLE);
		row.findViewById(valueId).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes the list treat rows as disabled, so they don't
		// respond to taps or show selection.
		return false;
	}

	@Override
	public int getCount() {
		// months must be non-null; there is no null guard here.
		return months.size();
	}

	@Override
	public Object getItem(int position) {
		return months.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ReportRecord bean = months.get(position);

		// Rows are inflated anew on every call, so the visibility changes below always start from
		// the layout's defaults.
		view = LayoutInflater.from(this.context).inflate(R.layout.view_month_log_item, null);

		TextView lblYear = (TextView) view.findViewById(R.id.lblYear);
		lblYear.setVisibility(View.GONE);
		TextView lblMonth = (TextView) view.findViewById(R.id.lblMonth);
		lblMonth.setVisibility(View.GONE);
		TextView vsplite = (TextView) view.findViewById(R.id.vsplite);
		// The background is fully transparent, so the splitter adds only its padding_100 width as
		// spacing.
		vsplite.setBackgroundColor(0x00000000);
		vsplite.setWidth(this.context.getResources().getDimensionPixelSize(R.dimen.padding_100));

		// The figures are the first entry of the record's own items array.
		JSONArray jsonArr = bean.getItems();
		String appId = null;
		String transType = null;
		String money = null;
		String count = null;
		// With a null or empty items array, the row is returned with only the year, month and
		// splitter adjustments.
		if (jsonArr != null && jsonArr.length() > 0) {
			try {
				JSONArray jAppId = jsonArr.getJSONObject(0).getJSONArray("AppId");
				JSONArray jTransType = jsonArr.getJSONObject(0).getJSONArray("transType");
				JSONArray jdayAmt = jsonArr.getJSONObject(0).getJSONArray("dayAmt");
				JSONArray jdayAmnt = jsonArr.getJSONObject(0).getJSONArray("dayAmnt");
				// All four arrays must have the same length, because index i is read from each of
				// them. If any length differs, no figures are shown.
				if (jAppId != null && jTransType != null && jdayAmt != null && jdayAmnt != null
						&& jAppId.length() == jTransType.length() && jdayAmt.length() == jdayAmnt.length()
						&& jAppId.length() == jdayAmt.length()) {
					for (int i = 0; i < jAppId.length(); i++) {
						appId = jAppId.getString(i);
						transType = jTransType.getString(i);
						money = jdayAmt.getString(i);
						count = jdayAmnt.getString(i);

						// Each index matches at most one branch. Unmatched pairs are skipped, and
						// a repeated pair overwrites the earlier values. For example, if index 0
						// and index 1 both hold appId "001" with transType "IMT002", the row shows
						// index 1's money and count.
						if ("001".equals(appId) && "IMT002".equals(transType)) {
							// 一月累计收款
							showRowPair(view, R.id.tableGathering, R.id.tableGatheringValue);
							// Amounts and counts are parsed, then formatted, then given their unit
							// suffixes.
							setCellText(view, R.id.labelTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money)) + " 元");
							setCellText(view, R.id.labelTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count)) + " 笔");
						} else if ("004".equals(appId) && "IMT003".equals(transType)) {
							// 一月撤销
							showRowPair(view, R.id.tableRevoke, R.id.tableRevokeValue);
							setCellText(view, R.id.labelDeTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money)) + " 元");
							setCellText(view, R.id.labelDeTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count)) + " 笔");
						} else if ("021".equals(appId) && "IMT035".equals(transType)) {
							// 一月累计转账
							showRowPair(view, R.id.tableTransfer, R.id.tableTransferValue);
							setCellText(view, R.id.labelTransferTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money))
									+ " 元");
							setCellText(view, R.id.labelTransferTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count)) + " 笔");
						} else if ("020".equals(appId) && "IMT028".equals(transType)) {
							// 一月累计电子现金
							showRowPair(view, R.id.tableElecCash, R.id.tableElecCashValue);
							setCellText(view, R.id.labelElecCashTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money))
									+ " 元");
							setCellText(view, R.id.labelElecCashTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count)) + " 笔");
						} else if ("015".equals(appId) && "IMT031".equals(transType)) {
							// 一月累计优惠券消费
							showRowPair(view, R.id.tableCoupon, R.id.tableCouponValue);
							setCellText(view, R.id.labelCouponConsumeTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money))
									+ " 元");
							setCellText(view, R.id.labeCouponConsumeTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count))
									+ " 笔");
						} else if ("015".equals(appId) && "IMT033".equals(transType)) {
							// 一月累计优惠券撤销
							showRowPair(view, R.id.tableCouponRevoke, R.id.tableCouponRevokeValue);

							setCellText(view, R.id.labelCouponRevokeTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money))
									+ " 元");
							setCellText(view, R.id.labeCouponRevokeTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count))
									+ " 笔");
						} else if ("016".equals(appId) && "IMT031".equals(transType)) {
							// 一月累计电子抵扣券支付
							showRowPair(view, R.id.tableEticket, R.id.tableEticketValue);
							setCellText(view, R.id.labelEticketTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money))
									+ " 元");
							setCellText(view, R.id.labeEticketTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count)) + " 笔");
						} else if ("016".equals(appId) && "IMT033".equals(transType)) {
							// 一月累计电子抵扣券撤销
							showRowPair(view, R.id.tableEticketRevoke, R.id.tableEticketRevokeValue);
							setCellText(view, R.id.labelEticketRevokeTotalAmtVlu, StringUtils.formatNumber(StringUtils.parseAmount(money))
									+ " 元");
							setCellText(view, R.id.labeEticketRevokeTotalVlu, StringUtils.formatNumber(StringUtils.parseCount(count))
									+ " 笔");
						}
					}
				}

			} catch (JSONException e) {
				// getJSONArray throws when a key is missing. The exception is only logged, and the
				// view is returned with whatever rows were filled before it.
				e.printStackTrace();
			}
		}
		return view;
	}
}
