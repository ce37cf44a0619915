/*
 * Builds withdrawal history rows. Each QkItem whose isValid() is false becomes a block of
 * label/value rows for time, status and card details; one whose isValid() is true becomes a single
 * load-more prompt row. In both cases the sign and reverse icons are hidden. createRow inflates
 * each label/value pair and colours a status value red when it contains a space.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.QkItem;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * 提现记录数据adapter,签名和冲正图标均隐藏
 */
public final class ReverseLogAdapter extends BaseAdapter {
	
	private ArrayList<QkItem> records;
	private Context context;
	
	public ReverseLogAdapter(Context context, ArrayList<QkItem> batchDatas) {
		super();
		this.context = context;
		this.records = batchDatas;
	}
	
	private static LinearLayout createRow(Context context, String label, String value) {
		LayoutInflater layoutinflater = LayoutInflater.from(context);
		LinearLayout logEntry = (LinearLayout) layoutinflater.inflate(R.layout.view_log_item, null);
		((TextView) logEntry.findViewById(R.id.label)).setText(label);
		TextView valueView = (TextView) logEntry.findViewById(R.id.value);
		valueView.setSingleLine(false);
		valueView.setText(value);

		// The failure text built in getView contains spaces and so turns red, while the replaced
		// success text has none.
		if(label.equals("提现状态:")){

			if(value.contains(" "))
			{
				valueView.setTextColor(Color.RED);
			}
		}


		return logEntry;
	}

	@Override
	public int getCount() {
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int pos) {
		return records == null ? null : records.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewgroup) {
		final QkItem log = records.get(pos);
		LayoutInflater layoutinflater = LayoutInflater.from(context);
		view = layoutinflater.inflate(R.layout.view_reverse_item, null);
		if(!log.isValid()){
			LinearLayout logEntry = (LinearLayout) view.findViewById(R.id.logEntry);
			LinearLayout signingButton = (LinearLayout) view.findViewById(R.id.img_btn_sign);//电子签名的图标
			LinearLayout reverseButton = (LinearLayout) view.findViewById(R.id.img_btn_reverse);//冲正交易的图标
			signingButton.setVisibility(View.GONE);
			reverseButton.setVisibility(View.GONE);
			
			logEntry.addView(createRow(context, "提现时间:", log.getTransTime()));
			
			// The result text is rewritten for display: the success text becomes a submitted
			// message and the failure text gains the response code. Any other result text is shown
			// unchanged.
			String timeDesc= TransactionUtils.getResultText(log.getCode());

			if(timeDesc.equals("成功"))
			{
				timeDesc = "申请已提交";
			}

			if(timeDesc.equals("失败"))
			{
				timeDesc ="提交未成功"+" "+"应答码  "+log.getCode();
			}

			logEntry.addView(createRow(context, "提现状态:", timeDesc));

			JSONArray cardInfo= log.getQkRst();
			String bankInfo="";

			try {
				// Masking applies only when a second entry exists, read as a bank name followed by
				// a number.
				if(cardInfo.length() > 1) {

					cardInfo = new JSONArray(cardInfo.toString());
					String cardNo = (String) cardInfo.get(1);
					Pattern p = Pattern.compile("[0-9]");
					Matcher m = p.matcher(cardNo);
					if (m.find()) {

						// The bank name ends one character before the first digit, which drops the
						// separator. For "Bank 6222…", m.start() is 5 and bankName is "Bank".
						// Math.max keeps the end index at 0 when the string starts with a digit.
						String bankName = cardNo.substring(0, Math.max(0, m.start()-1));
						String cardNum = cardNo.substring(m.start());

						// An 11-digit tail is masked as a phone number; a tail of any other length
						// is masked as a card number.
						if(cardNum.length() == 11) {


							// Writes the masked form into entry 1 of a copy of the array returned
							// by getQkRst(), so the record keeps its unmasked text.
							cardInfo.put(1, bankName + StringUtils.maskPhone(cardNum));

						} else {

							cardInfo.put(1, bankName + StringUtils.maskCardNo(cardNum));
						}

					}
				}

				// Entries are joined with newlines, the last one without. A null array throws at
				// the length check and an empty one at getString(-1); the catch absorbs both and
				// leaves bankInfo empty.
				for (int i = 0; i < (cardInfo.length() - 1); i++) {

					bankInfo = bankInfo + cardInfo.getString(i) + "\n";

				}
				bankInfo = bankInfo + cardInfo.getString(cardInfo.length() - 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			logEntry.addView(createRow(context, "提现信息:", bankInfo));
		}else{

			LinearLayout logEntry = (LinearLayout) view.findViewById(R.id.logEntry);
			LinearLayout signingButton = (LinearLayout) view.findViewById(R.id.img_btn_sign);
			LinearLayout reverseButton = (LinearLayout) view.findViewById(R.id.img_btn_reverse);
			signingButton.setVisibility(View.GONE);
			reverseButton.setVisibility(View.GONE);

			// An item whose isValid() is true gets only this prompt row, with an empty value.
			logEntry.addView(createRow(context, "点击加载更多", ""));

		}
		
		return view;
	}
}
