/*
 * Puts the "SHOW_INFO" extra into the tv_err_msg text view when both the view and a non-empty
 * message exist; otherwise the layout's text stays.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.widget.MPOSActivity;

public class ShowInfoActivity extends MPOSActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_info);

		Intent intent = getIntent();
	
		TextView errorview = (TextView) this.findViewById(R.id.tv_err_msg);
		
		String errMsg = intent.getStringExtra("SHOW_INFO");
		if (errorview != null && !TextUtils.isEmpty(errMsg)) {
			errorview.setText(errMsg);
		}
	}
}
