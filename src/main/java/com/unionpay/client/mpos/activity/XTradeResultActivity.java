/*
 * Shows the result of a card transaction, collects a handwritten signature when the result
 * fragment asks for one, and uploads that signature. onCreate reads the trade type, the return
 * flag and the result map from the launching intent, installs the result fragment and wires the
 * buttons. onClick opens the signature screen, and onActivityResult decodes the returned image
 * into signBitmap and sets signed. Pressing finish after signing registers a device callback; when
 * it reports the trade time, the handler packs the result fields, TLV data and a JBIG copy of the
 * signature into an IMT004 request, which is queued for resend if it times out. The back key is
 * consumed for every trade type except PAY, PAYCONFIRM and BALANCE.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.centerm.utils.Jbig;
import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.fragment.TradeResultFragment;
import com.unionpay.client.mpos.fragment.TradeResultFragmentFactory;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.ResendManager;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.sdk.device.DeviceCallback;
import com.unionpay.client.mpos.sdk.device.DeviceManager;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TlvCodec;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.signature.SignatureActivity;
import com.unionpay.client.mpos.sdk.widget.BitmapToBMP;
import com.unionpay.client.mpos.widget.signature.XSignatureUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class XTradeResultActivity extends MPOSActivity implements View.OnClickListener {

	private TransactionUtils.TransactionType tradeType;
	/**
	 * Set to true only when a signature image comes back with RESULT_OK. It decides whether finish
	 * starts the upload and which message the back key shows.
	 */
	private boolean signed;
	private HashMap<String, String> resultData;
	private TradeResultFragment resultFragment;
	private Bitmap signBitmap;
	/**
	 * Comes from GO_TO_MAIN_FLAG and defaults to true. When it is set, finishing after a signature
	 * also opens the main screen with CLEAR_TOP.
	 */
	private boolean goToMain;
	/**
	 * Holds the JBIG bytes that the handler builds with toJbig. It is null when the conversion
	 * fails.
	 */
	byte[] signData = null;
	/**
	 * Has the same value as the message code 10 that onTradeTime posts and that the handler treats
	 * as the upload trigger.
	 */
	private final int msgUploadSign = 10;
	/**
	 * onTradeTime stores this just before it posts message 10. The handler then uses it to split
	 * the resend times and to fill the request.
	 */
	String tradeTime;

	/**
	 * Shows or hides both the sign button and its shape background. Either view may be missing
	 * from the layout, so each one is null-checked.
	 */
	private void setSignButtonVisibility(int visibility) {
		View signBtn = findViewById(R.id.sign_button);
		View shapeBtn = findViewById(R.id.sign_button_shape);

		if (null != signBtn) {
			signBtn.setVisibility(visibility);
		}

		if (null != shapeBtn) {
			shapeBtn.setVisibility(visibility);
		}
	}

	private DeviceManager deviceManager;

	/**
	 * Crops the left 30 pixels, scales the signature to 300 by 100 and rotates it 180 degrees,
	 * then saves it as a BMP and has XSignatureUtils convert it to a JBIG file whose bytes are
	 * returned. It returns null when the conversion flag is not 0 or the read fails. The input
	 * must be wider than 30 pixels.
	 */
	private byte[] toJbig(Bitmap inBmp) {
		byte[] signData = null;
		Matrix matrix = new Matrix();
		// Example: an input 630 pixels wide gives 300 / 600 = 0.5, so the cropped width shrinks to
		// 300. A height of 200 gives 0.5 as well, so the result is 100 rows.
		float scaleW = 300 / (float) (inBmp.getWidth() - 30);
		matrix.postScale(scaleW, 100 / (float) inBmp.getHeight());
		// 180度旋转
		matrix.postRotate(180);
		Bitmap bmp;
		bmp = Bitmap.createBitmap(inBmp, 30, 0, inBmp.getWidth() - 30,
				inBmp.getHeight(), matrix, false);

		String dirPath = getFilesDir().getPath();
		String sign = dirPath + "/UPSig.pbm";
		String outFile = dirPath + "/UPJbig.jbig";
		String signatureFile = dirPath + "/UPSignature.bmp";
		Logger.log("signature path:" + signatureFile);
		BitmapToBMP.saveBmp(bmp, signatureFile);
		bmp.recycle();

		int flag = XSignatureUtils.getInstance().bmp2jbig(signatureFile, sign,
				outFile);
		Logger.log("ret:" + flag);
		if (flag == 0) {
			try {
				signData = Jbig.readFile2ByteArray(outFile);
			} catch (IOException e) {
				signData = null;
			}
		} else {
			signData = null;
		}
		// All three temporary files in the app's files directory are deleted, whether or not the
		// conversion worked.
		new File(signatureFile).delete();
		new File(sign).delete();
		new File(outFile).delete();
		return signData;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This request code matches the 1 that onClick passes to startActivityForResult.
		final int signatureRequest = 1;

		switch (requestCode) {

		case signatureRequest:

			if (resultCode == Activity.RESULT_OK) { // 电子签名交易

				byte[] byteArray = data.getByteArrayExtra("resultBMP");

				// Recycles the earlier bitmap, so signing again does not keep two images in
				// memory.
				if (null != signBitmap) {
					signBitmap.recycle();
					signBitmap = null;
				}

				signBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
						byteArray.length);
				resultFragment.setSignBitmap(signBitmap);
				signed = true;

				/* if has sign result, show finish sign button */

				if (TransactionUtils.TransactionType.BALANCE != tradeType) {
					// Once a signature exists, the finish button is shown for every trade type
					// except BALANCE.
					Button btnFinish = (Button) findViewById(R.id.btn_finish);
					btnFinish.setVisibility(View.VISIBLE);
					btnFinish.setOnClickListener(XTradeResultActivity.this);
				}

				/* hide sign button */

				setSignButtonVisibility(View.GONE);

			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {

		String refNo = resultData.get("refNo");
		int id = v.getId();

		switch (id) {

		case R.id.sign_button:
		case R.id.result_img_sign:

			// 启动手签界面
			Intent intent = new Intent(this, SignatureActivity.class);
			intent.putExtra("refNo",refNo);
			startActivityForResult(intent, 1);

			break;

		case R.id.btn_finish:

			// With a signature, only the device callback is set here. The request is built later
			// by the handler when onTradeTime posts message 10, which can happen after finish()
			// below has run.
			if (signed) {

				// 上送电子签名

				deviceManager.setCallback(new DeviceCallback() {

					@Override
					public void onError(int code, String errStr) {

						// Device errors go to the handler as message 1008, carrying errId and
						// errMsg.
						Message message = Message.obtain();
						message.what = 1008;
						Bundle data = new Bundle();
						data.putInt("errId", code);
						data.putString("errMsg", errStr);
						message.setData(data);
						handler.sendMessage(message);

					}

					@Override
					public void onTradeTime(String tradeTime) {

						XTradeResultActivity.this.tradeTime = tradeTime;
						handler.sendEmptyMessage(10);

					}
				});

				if (goToMain) { // 回退到主界面
					Intent it = null;
					// isFnt chooses FNTMainActivity instead of MainActivity as the screen to
					// return to.
					if (SessionManager.getInstance().isFnt()) {
						it = new Intent(this, FNTMainActivity.class);
					} else {
						it = new Intent(this, MainActivity.class);
					}
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
				}
				finish();

			} else if (TransactionUtils.TransactionType.PAY.equals(tradeType)
					|| TransactionUtils.TransactionType.PAYCONFIRM.equals(tradeType)) {
				// PAY and PAYCONFIRM can close without a signature. Any other type gets a toast
				// asking the user to sign.
				finish();
			} else {
				toast("请签名确认交易");
			}

			break;
		default:
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traderesult);

		signed = false;
		deviceManager = DeviceManager.getInstance();
		deviceManager.init(this);

		Intent intent = getIntent();
		if (null != intent) {
			tradeType = (TransactionUtils.TransactionType) intent
					.getSerializableExtra("type");
			goToMain = intent.getBooleanExtra("GO_TO_MAIN_FLAG", true);

			resultData = (HashMap<String, String>) intent
					.getSerializableExtra("result_datas");

			// For a balance inquiry, the formatted balance is stored in the device manager under
			// the MESSAGE_41 key.
			if (TransactionUtils.TransactionType.BALANCE == tradeType) {
				String balanceString = resultData.get("Balance");
				deviceManager.put(UiMessages.MESSAGE_41,
						StringUtils.parseAmount(balanceString));
			}

		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The fragment is built from the result map, and its needsSign result decides below
		// whether the signature controls appear.
		resultFragment = TradeResultFragmentFactory.create(resultData);
		transaction.replace(R.id.result_content, resultFragment);
		transaction.commit();

		Button btnFinish = (Button) findViewById(R.id.btn_finish);
		TextView tv = (TextView) findViewById(R.id.mpos_title_text);
		// The screen title comes from the transid code, mapped to a transaction type and then to
		// its description.
		String key = resultData.get("transid");
		tv.setText(TransactionUtils.getDescription(TransactionUtils.fromImtCode(key)));

		btnFinish.setOnClickListener(this);

		// PAY and PAYCONFIRM show the finish button at once and change the signature caption. For
		// other types, onActivityResult shows the button after a signature arrives, except for
		// BALANCE.
		if (TransactionUtils.TransactionType.PAY.equals(tradeType)
				|| TransactionUtils.TransactionType.PAYCONFIRM.equals(tradeType)) {

			btnFinish.setVisibility(View.VISIBLE);
			TextView signTitle = (TextView) findViewById(R.id.sign_text);
			if (signTitle != null) {
				signTitle.setText("付款人签名");
			}
		}
		findViewById(R.id.sign_button).setOnClickListener(this);

		if (resultFragment.needsSign()) {
			setSignButtonVisibility(View.VISIBLE);
			// The fragment gets this activity as its listener only when it needs a signature.
			// onClick also handles result_img_sign.
			resultFragment.setListener(this);
		} else {
			setSignButtonVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is consumed and a toast chosen by signed is shown, for every type other
		// than PAY, PAYCONFIRM and BALANCE.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !TransactionUtils.TransactionType.PAY.equals(tradeType)
				&& !TransactionUtils.TransactionType.PAYCONFIRM.equals(tradeType)
				&& !TransactionUtils.TransactionType.BALANCE.equals(tradeType)) {

			if (!signed) {
				toast(UiMessages.MESSAGE_56);
			} else {
				toast(UiMessages.MESSAGE_57);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created with the no-argument constructor while the activity is being built, so it handles
	 * messages on the main thread's looper. Message 10 builds and sends the signature upload, and
	 * message 1008 shows a device error.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 10:
				/*
				 * 比对日期
				 */
				ArrayList<String> list = StringUtils.splitTimeList(tradeTime,
						ResendManager.getInstance().size());
				// Queued uploads are resent first, each with its own time from tradeTime on.
				if (null != list && list.size() > 0) {
					ResendManager.getInstance().resendWithTimes(list);
				}

				String refno = resultData.get("refNo");
				String cardNm = resultData.get("cardNm");
				String orgTrKey = resultData.get("OrgTrKey");
				String orgTrDate = resultData.get("date");
				String orgTrTime = resultData.get("Time");
				String mName = resultData.get("mchntNm");
				String trAmt = resultData.get("TranAmt");
				String imRefNo = resultData.get("imRefNo");

				// TLV fields: FF00 is the merchant name as GBK hex, FF06 is the first four
				// characters of OrgTrKey followed by the date and the time, FF01 is the GBK hex of
				// the trade description, and FF02 is the fixed value 01.
				Map<String, String> strMap = new HashMap<String, String>();
				try {
					strMap.put("FF00",
							StringUtils.bytesToHex(mName.getBytes("GBK")));
					// mchntNm and OrgTrKey must be non-null, and the key must have at least four
					// characters, because only the encoding exception is caught here.
					strMap.put("FF06", orgTrKey.substring(0, 4) + orgTrDate
							+ orgTrTime);
					strMap.put("FF01", StringUtils.bytesToHex(TransactionUtils
							.getDescription(tradeType).getBytes("GBK")));
					strMap.put("FF02", "01");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				byte[] bytes = null;
				try {
					bytes = TlvCodec.encodeTlv(strMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String IcDa = StringUtils.bytesToHex(bytes);
				String posSn = SessionManager.getInstance().getString("posSn");

				Map<String, String> map = new HashMap<String, String>();

				String userID = SessionManager.getInstance().getUserId();
				// Adds the IMT004 fields. The operator id and the currency code 156 are fixed
				// values.
				map.put("transid", "IMT004");
				map.put("usrid", userID);
				map.put("posSn", posSn);
				map.put("tradeTime", tradeTime);
				map.put("OrgTrKey", orgTrKey);
				map.put("operId", "000001");
				map.put("trnsCurr", "156");
				map.put("refNo", refno);
				map.put("cardNm", cardNm);
				map.put("trnsCurr", "156");
				map.put("TranAmt", trAmt);
				signData = toJbig(signBitmap);
				// If the JBIG conversion returned null, signPic is left out and the request is
				// still sent.
				if (signData != null) {
					map.put("signPic", StringUtils.bytesToHex(signData));
				}
				map.put("IcDa", IcDa);
				map.put("imRefNo", imRefNo);
				// The request is retried up to 4 times. On timeout it is queued in
				// ResendManager.
				final NetworkRequest request = messageFactory
						.submitTrade("IMT004", map).setRetryCount(4);
				// On a timeout, the request is added to ResendManager. Its queued requests are
				// resent, each with its own time, the next time message 10 is handled.
				sendHttpRequest(request, new ApiRequest(request.getRequestId(),
						null, null, null, new TimeoutCallback() {

							@Override
							public void timeoutResponse(int reason) {
								ResendManager.getInstance().addRequest(
										request);
							}
						}), false);
				// The bitmap is recycled only after the JBIG bytes have been built from it.
				signBitmap.recycle();
				break;

			case 1008:
				Bundle data = msg.getData();
				String message = data.getString("errMsg");
				showInfoDialog(message);

				break;

			default:
				break;
			}
		}
	};

}
