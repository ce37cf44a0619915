/*
 * Shows a failure screen: when a "TRADETYPE" extra is present, the title is the type's description
 * followed by "失败" (failed), and a non-empty "ERR_MSG" replaces the text of tv_err_msg. When
 * either extra is missing or empty, the layout's default text stays.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.MPOSActivity;

public class ShowErrorActivity extends MPOSActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_error);
		Intent intent = getIntent();
		TransactionType type = (TransactionType) intent
				.getSerializableExtra("TRADETYPE");
		if (type != null) {
			updateTitle(TransactionUtils.getDescription(type) + "失败");
		}

		TextView errorview = (TextView) this.findViewById(R.id.tv_err_msg);
		
		String errMsg = intent.getStringExtra("ERR_MSG");
		if (errorview != null && !TextUtils.isEmpty(errMsg)) {
			errorview.setText(errMsg);
		}
	}
}
