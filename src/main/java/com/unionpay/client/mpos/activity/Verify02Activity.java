/*
 * Collects verification details and sends them as a single merchant request (1016). The firm flag,
 * read from the intent, picks the title, shows or hides the firm-only rows, and adds mchntNm and
 * busCertNo to the parameters; a person sends only corpName, corpIDCard and acctNo. When the
 * request succeeds, the reply's daily limit and merchant code, together with the entered name and
 * account, go to VerifySuccActivity, and this screen closes.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Verification form of a person or, with extra "verify_type" "firm", a firm. The form opens the
 * merchant (IMT010); the result goes to VerifySuccActivity.
 */
public class Verify02Activity extends MPOSActivity {

	private boolean firm;
	private EditText mchntNameEdit;
	private EditText busCertNoEdit;
	private EditText corpNameEdit;
	private EditText corpIDCardEdit;
	private EditText acctNoEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify02);

		firm = "firm".equals(getIntent().getStringExtra("verify_type"));
		updateTitle(firm ? R.string.verify_firm_main : R.string.verify_person_main);
		findViewById(R.id.h9_verify_firm_rows).setVisibility(firm ? View.VISIBLE : View.GONE);

		mchntNameEdit = (EditText) findViewById(R.id.h9_edit_mchnt_name);
		busCertNoEdit = (EditText) findViewById(R.id.h9_edit_bus_cert_no);
		corpNameEdit = (EditText) findViewById(R.id.h9_edit_corp_name);
		corpIDCardEdit = (EditText) findViewById(R.id.h9_edit_corp_id_card);
		acctNoEdit = (EditText) findViewById(R.id.h9_edit_acct_no);

		findViewById(R.id.h9_btn_verify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		HashMap<String, String> params = new HashMap<String, String>();
		if (firm) {
			params.put("mchntNm", mchntNameEdit.getText().toString().trim());
			params.put("busCertNo", busCertNoEdit.getText().toString().trim());
		}
		params.put("corpName", corpNameEdit.getText().toString().trim());
		params.put("corpIDCard", corpIDCardEdit.getText().toString().trim());
		params.put("acctNo", acctNoEdit.getText().toString().trim());
		// Each value in the map must be non-empty after trimming, so an account field holding only
		// spaces stops the submit before any request is sent. For a person the firm fields are
		// never put in the map, so they are not checked.
		for (String value : params.values()) {
			if (StringUtils.isEmpty(value)) {
				toast("请填写完整的认证资料");
				return;
			}
		}
		NetworkRequest request = messageFactory.submitMerchant(params).setRequestId(1016);
		sendHttpRequest(request, new ApiRequest(request.getRequestId(), this));
	}

	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> response) {
		super.codeSuccessRsp(requestId, response);
		String limit = (String) response.get("dDayAddLmt");
		Intent intent = new Intent(this, VerifySuccActivity.class);
		// A missing or empty dDayAddLmt becomes ""; any other value is passed through parseAmount
		// and gets " 元/日" added.
		intent.putExtra("dDayAddLmt", StringUtils.isEmpty(limit) ? "" : StringUtils.parseAmount(limit) + " 元/日");
		intent.putExtra("mchntCode", (String) response.get("mchntCode"));
		// The name and account are read again from the fields, not taken from the reply.
		intent.putExtra("corpName", corpNameEdit.getText().toString().trim());
		intent.putExtra("acctNo", acctNoEdit.getText().toString().trim());
		startActivity(intent);
		finish();
	}
}
