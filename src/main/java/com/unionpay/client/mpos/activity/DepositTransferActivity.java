/*
 * Shows the outcome of a direct transfer, chosen by the "drawResult" intent extra. On "success" it
 * shows the result lines and optional process info from the intent. On "timeout" it shows a
 * timeout message and a check button. The button queries the payment again with the phone number,
 * order number, key and draw way saved from the intent. A successful query (request id 33) turns
 * the JSON "qkRst" array into strings and shows them through showResult. Back leads to
 * DepositWithdrawActivity.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * 直接划款结果页
 */
public class DepositTransferActivity extends MPOSActivity implements
		View.OnClickListener {
	private Button checkResultButton;
	private String phoneNumber;
	private String orderNumber;
	private String transferKey;
	private String drawWay;

	private TextView transferInfoText;
	private TextView returnText;
	private TextView resultText;
	private ImageView successImage;
	private View lineLayout;

	/**
	 * Switches the page to the result layout and builds the text block, one line per result entry,
	 * each followed by a newline.
	 */
	private void showResult(List<String> results, String info) {
		// With no info, the divider and return text are hidden; otherwise the info is shown as
		// multi-line text.
		if (StringUtils.isEmpty(info)) {
			lineLayout.setVisibility(View.GONE);
			returnText.setVisibility(View.GONE);
		} else {
			lineLayout.setVisibility(View.VISIBLE);
			returnText.setVisibility(View.VISIBLE);
			returnText.setText(info);
			returnText.setSingleLine(false);
		}

		checkResultButton.setVisibility(View.GONE);
		successImage.setVisibility(View.VISIBLE);
		transferInfoText.setVisibility(View.VISIBLE);
		resultText.setVisibility(View.VISIBLE);
		// An empty list is treated like null, leaving the transfer text empty.
		if (results == null || results.size() == 0) {
			results = null;
		}
		StringBuilder message = new StringBuilder();
		if (results != null) {
			// Only the second entry is reformatted: everything from its first digit onward is
			// treated as a number. For example, with "Tel 12345678901" the first digit is at index
			// 4. That gives text1 = "Tel", since the character just before the digit is dropped,
			// and a tail of 11 characters.
			if (results.size() > 1) {
				String text = results.get(1);
				Pattern p = Pattern.compile("[0-9]");
				Matcher m = p.matcher(text);
				if (m.find()) {
					// Math.max handles an entry that begins with a digit: m.start() is 0, so text1
					// becomes empty instead of substring(0, -1) throwing.
					String text1 = text.substring(0, Math.max(0, m.start() - 1));
					String text2 = text.substring(m.start());
					// A tail of exactly 11 characters is formatted as a phone number; any other
					// length is formatted as an account number.
					if (text2.length() == 11) {
						text2 = StringUtils.formatPhoneNumber(text2);
					} else {
						text2 = StringUtils.formatAccountNumber(text2);
					}

					// The formatted entry replaces the original in the list passed in, so the
					// caller's list is changed.
					results.set(1, text1 + text2);
				}
			}

			for (int i = 0; i < results.size(); i++) {
				message.append((String) results.get(i)).append("\n");
			}
		}

		transferInfoText.setText(message.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_deposit_transfer);

		transferInfoText = (TextView) findViewById(R.id.txt_transfer_information);
		returnText = (TextView) findViewById(R.id.txt_return);
		checkResultButton = (Button) findViewById(R.id.btn_check_result);
		successImage = (ImageView) findViewById(R.id.img_success);
		lineLayout = (LinearLayout) findViewById(R.id.layout_include_line);
		resultText = (TextView) findViewById(R.id.txt_transfer_result);

		Intent intent = getIntent();
		String drawResult = intent.getStringExtra("drawResult");
		// drawResult must be present. Values other than "success" and "timeout" leave the layout
		// as it was inflated.
		if (drawResult.equals("success")) {
			ArrayList<String> transferInfo = intent
					.getStringArrayListExtra("qkRst");
			String info = null;
			if (intent.hasExtra("procInf")) {
				info = intent.getStringExtra("procInf");
			}
			showResult(transferInfo, info);
		} else if (drawResult.equals("timeout")) {
			// These four values are saved in fields so the check button's query can reuse them.
			phoneNumber = intent.getStringExtra("phoneNm");
			orderNumber = intent.getStringExtra("orderNo");
			transferKey = intent.getStringExtra("trPriKey");
			drawWay = intent.getStringExtra("drawWay");

			successImage.setVisibility(View.GONE);
			transferInfoText.setVisibility(View.GONE);
			lineLayout.setVisibility(View.GONE);
			checkResultButton.setVisibility(View.VISIBLE);
			returnText.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
			returnText.setText("应答超时");
			// The activity is the button's listener; its onClick sends the payment query.
			checkResultButton.setOnClickListener(this);

		}
	}

	@Override
	public void codeErrorRsp(int reqCode, Map<String, Object> resp) {

		super.codeErrorRsp(reqCode, resp);
	}

	@Override
	public void codeSuccessRsp(int reqCode, Map<String, Object> resp) {
		dismissDialog();

		// Only request id 33, sent from onClick, is handled. A null response is ignored after the
		// dialog is dismissed.
		if (reqCode == 33) {
			if (resp == null) {
				return;
			}

			// The "qkRst" entry is cast to JSONArray and copied as strings. An exception while
			// reading stops the copy, but the lines collected so far are still shown.
			JSONArray transferInfo = (JSONArray) resp.get("qkRst");
			ArrayList<String> results = new ArrayList<String>();
			try {
				for (int i = 0; i < transferInfo.length(); i++) {
					results.add(transferInfo.getString(i));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			String info = null;
			// The process info is optional; without it showResult hides the return text.
			if (resp.containsKey("procInf")) {
				info = (String) resp.get("procInf");
			}
			showResult(results, info);

		}
	}

	@Override
	public void onSuccess(Map<String, Object> response) {

		super.onSuccess(response);
	}

	@Override
	public void onBackPressed() {
		// Back always opens DepositWithdrawActivity and finishes this screen instead of returning
		// to the previous one.
		Intent intent = new Intent(this, DepositWithdrawActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Each click sends a new query with the same saved values.
		NetworkRequest request = MposApi.getInstance()
				.queryPayment(phoneNumber, orderNumber, transferKey, drawWay)
				.setRequestId(33);
		
		sendHttpRequest(request, new ApiRequest(request.getRequestId(), this,
				this, this, this));
	}

}
