package com.unionpay.client.mpos.fragment;

import com.unionpay.client.mpos.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the result page for a trade result (as TransServer returns it) by its transid: a balance
 * query (IMT001) gets the short page without signature, every other trade the receipt that is
 * signed.
 */
public final class TradeResultFragmentFactory {

	private TradeResultFragmentFactory() {
	}

	public static TradeResultFragment create(Map<String, String> resultData) {
		Map<Integer, String> fields = new HashMap<Integer, String>();
		fields.put(R.id.h9_result_trans_type, "transType");
		fields.put(R.id.h9_result_mchnt_name, "mchntNm");
		fields.put(R.id.h9_result_card_no, "cardNm");
		fields.put(R.id.h9_result_date, "date");
		fields.put(R.id.h9_result_time, "Time");
		if ("IMT001".equalsIgnoreCase(resultData.get("transid"))) {
			return new TradeResultFragment(R.layout.h9_trade_result_balance, resultData, fields, false);
		}
		fields.put(R.id.h9_result_amount, "TranAmt");
		fields.put(R.id.h9_result_mchnt_code, "mchntCode");
		fields.put(R.id.h9_result_term_id, "termId");
		fields.put(R.id.h9_result_voucher_no, "imRefNo");
		fields.put(R.id.h9_result_ref_no, "refNo");
		fields.put(R.id.h9_result_auth_id, "AuthId");
		fields.put(R.id.h9_result_orig_voucher_no, "OimRefNo");
		return new TradeResultFragment(R.layout.h9_trade_result, resultData, fields, true);
	}
}
