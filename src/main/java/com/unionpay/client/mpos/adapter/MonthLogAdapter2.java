/*
 * Renders one row per BatchData as a month summary. The batch number is split into year and month
 * labels, and four parallel JSON arrays are walked index by index. Each recognised pair of codes
 * reveals one table and fills in its amount and count. setItems swaps the backing list and
 * triggers a redraw; items must be non-null before the list asks for its count.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.BatchData;
import com.unionpay.client.mpos.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 月汇总列表的数据Adapter
 */
public final class MonthLogAdapter2 
extends BaseAdapter {
	
	private Context context;
	private ArrayList<BatchData> items;
	
	public MonthLogAdapter2(Context context, ArrayList<BatchData> items) {
		super();
		this.context = context;
		this.items = items;
	}

	/**
	 * 刷新数据集
	 * @param items
	 */
	public final void setItems(ArrayList<BatchData> items){
		// Replacing the reference and then notifying is what makes the list call getCount and
		// getView again against the new data.
		this.items = items;
		super.notifyDataSetChanged();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// All rows report enabled, so any of them can be tapped or selected.
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		BatchData batchData = items.get(position);
        LayoutInflater layoutinflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call instead of reusing view, so tables made visible
        // for an earlier batch never carry over to this one.
        view = layoutinflater.inflate(R.layout.view_month_log_item, null);
        //设置时间
        String logDate = batchData.getBatchNo();
        // The year marker stays with the year: for "2015年03月", yearEnd is 4, year becomes "2015年"
        // and month "03月". If the marker is absent, indexOf gives -1, year is empty and month is
        // the whole batch number.
        int yearEnd = logDate.indexOf("年");
        String year = logDate.substring(0, yearEnd + 1);
        String month = logDate.substring(yearEnd+1);
        ((TextView)view.findViewById(R.id.lblYear)).setText(year);
        ((TextView)view.findViewById(R.id.lblMonth)).setText(month);
        
        //显示财务数据
        JSONArray procesor = batchData.getSummaryList();  	//proc
        JSONArray txContent = batchData.getDebitList();  //txn
        JSONArray txAmount = batchData.getCreditList();  	//amt	
        JSONArray txCount = batchData.getRefundList();  	//cnt
        // Values are shown only when all four arrays exist and share one length; otherwise the row
        // has just its year and month filled in.
        if(procesor != null && txContent != null && txAmount != null && txCount != null){
        	try{
        		if(procesor.length() == txContent.length() && txAmount.length() == txCount.length() 
        				&& procesor.length() == txAmount.length()){
        			//相同的下表，四个列表组合起来才有意义，例如：txn[0],amt[0],cnt[0]
        			for(int i=0;i<procesor.length();i++){
        				// Entries at index i of the four arrays describe one transaction kind: two
        				// codes, then its amount and its count.
        				String pro = procesor.getString(i);
        				String txn = txContent.getString(i);
        				String amt = txAmount.getString(i);
        				String cnt = txCount.getString(i);
        				//根据procesor和tnx来判断是哪种交易
        				//采集-消费和采集-消费撤销
        				if("001".equals(pro) && "IMT002".equals(txn)){
        					showOrHide(view,R.id.tableGathering,R.id.tableGatheringValue);
        					// The amount passes through formatAmount and then formatNumber before
        					// the currency unit is appended; counts go through formatCount the
        					// same way and get the count unit.
        					fillInValue(view,R.id.labelTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labelTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}else if("004".equals(pro) && "IMT003".equals(txn)){
        					showOrHide(view,R.id.tableRevoke,R.id.tableRevokeValue);
        					fillInValue(view,R.id.labelDeTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labelDeTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}else if("021".equals(pro) && "IMT035".equals(txn)){//采集-转账
        					showOrHide(view,R.id.tableTransfer,R.id.tableTransferValue);
        					fillInValue(view,R.id.labelTransferTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labelTransferTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}else if("020".equals(pro) && "IMT028".equals(txn)){//采集-电子现金
        					showOrHide(view,R.id.tableElecCash,R.id.tableElecCashValue);
        					fillInValue(view,R.id.labelElecCashTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labelElecCashTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}else if("015".equals(pro) && "IMT031".equals(txn)){//采集-优惠卷消费
        					showOrHide(view,R.id.tableCoupon,R.id.tableCouponValue);
        					fillInValue(view,R.id.labelCouponConsumeTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labeCouponConsumeTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}else if("015".equals(pro) && "IMT033".equals(txn)){//采集-优惠卷撤销
        					showOrHide(view,R.id.tableCouponRevoke,R.id.tableCouponRevokeValue);
        					fillInValue(view,R.id.labelCouponRevokeTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labeCouponRevokeTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}else if("016".equals(pro) && "IMT031".equals(txn)){//采集-E代金券消费
        					showOrHide(view,R.id.tableEticket,R.id.tableEticketValue);
        					fillInValue(view,R.id.labelEticketTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labeEticketTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}else if("016".equals(pro) && "IMT033".equals(txn)){//采集-E代金券撤销
        					showOrHide(view,R.id.tableEticketRevoke,R.id.tableEticketRevokeValue);
        					fillInValue(view,R.id.labelEticketRevokeTotalAmtVlu,
    								StringUtils.formatNumber(StringUtils.formatAmount(amt))+" 元");
    						fillInValue(view,R.id.labeEticketRevokeTotalVlu,
    								StringUtils.formatNumber(StringUtils.formatCount(cnt))+" 笔");
        				}
        			}
        		}
        	}catch(Exception e){
        		// A JSON read error stops the loop at that index; tables filled before it stay
        		// visible and the row is still returned.
        		e.printStackTrace();
        	}
        }
		return view;
	}
	
	
	/**
	 * 显示表格
	 * @param view 
	 * @param id Lable的Id
	 * @param tvId 内容值的id
	 */
	private static void showOrHide(View view,int id,int tvId){
		// This only ever makes views visible and never hides them, so visibility is reset only
		// when a new row is inflated.
		view.findViewById(id).setVisibility(View.VISIBLE);
	    view.findViewById(tvId).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 填充表格内的数据
	 * @param view
	 * @param tvId
	 * @param text
	 */
	private static void fillInValue(View view,int tvId,String text){
		((TextView)view.findViewById(tvId)).setText(text);
	}
		
	@Override
    public void notifyDataSetChanged() {	
        // Only delegates to the base class; setItems calls the base version directly.
        super.notifyDataSetChanged();	
        return;
	}

}
