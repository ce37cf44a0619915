/*
 * Collects a card number and an amount for a transfer and checks them. It then makes sure a card
 * reader is connected over Bluetooth, reads the reader's time, and queries the server with that
 * time, the stored POS serial and the card number. A successful reply opens
 * TransferConfirmActivity, and that screen returning RESULT_OK closes this one. cardNumber and
 * amount keep the values from the last confirm press for the later callbacks. A web view shows the
 * transfer fee page while a certificate checker watches it.
 */
package com.unionpay.client.mpos.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.common.MPOSPlugin;
import com.unionpay.client.mpos.sdk.common.ResultCallback;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.utils.CertificateChecker;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransferActivity extends MPOSActivity implements View.OnClickListener {
	
	EditText cardNoInput;
	EditText amountInput;
	Button confirmButton;
	TextView cardManagerLink;
	MposController deviceManager;
	MPOSPlugin mposPlugin;
	/**
	 * Set on each confirm press and read later by verifyAccount and codeSuccessRsp.
	 */
	String cardNumber;
	String amount;
	View moreLayout;
	boolean moreExpanded = false;
	WebView feeWebView;
	CertificateChecker certChecker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer);
		deviceManager = MposController.getInstance(this);
		mposPlugin = MPOSPlugin.getInstance(this);
		updateTitle("转账");
		cardNoInput = (EditText)findViewById(R.id.edTxt_transfer_cardno);
		amountInput = (EditText)findViewById(R.id.edTxt_transfer_amount);		
		confirmButton = (Button)findViewById(R.id.btn_confirmInfo);
		cardManagerLink = (TextView)findViewById(R.id.btn_transfer_card_manager);
		feeWebView = (WebView)findViewById(R.id.web_show_fee);
		confirmButton.setOnClickListener(this);
		cardManagerLink.setOnClickListener(this);
		amountInput.addTextChangedListener(amountWatcher);
        moreLayout = findViewById(R.id.layout_more);
        moreLayout.setOnClickListener(this);
        // A certificate error shows a toast, stops the checker and destroys the web view, so the
        // fee page is no longer shown.
        certChecker = new CertificateChecker(feeWebView, new CertificateChecker.CertificateErrorListener(){

            @Override
            public void onCheckWebViewCertificateError(SslCertificate certificate) {
                Toast.makeText(TransferActivity.this, "请求地址证书非法",  Toast.LENGTH_LONG).show();
                certChecker.stopChecking();
                feeWebView.destroy();
            }});
        // Loading every link in this web view and returning true keeps navigation inside the app
        // instead of handing it to a browser.
        feeWebView.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url)  {  
                view.loadUrl(url);  
               return true;  
            } });
        feeWebView.loadUrl(MposApi.getInstance()
                .getPageUrl("Service/transfer_fee.html"));
        // Checking starts once the fee page load is issued; it restarts in onResume and stops in
        // onStop.
        certChecker.startChecking();
	}
    
    /**
     * Keeps the amount field to at most 10 characters and two decimals. Each setText fires this
     * watcher again, but the new text no longer meets the rule that changed it, so the calls come
     * to an end.
     */
    private final TextWatcher amountWatcher = new TextWatcher(){
        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // A lone "." is cleared.
            if( str.length()==1 && str.contains(".")){
                amountInput.setText("");
            }else {
                
                // Drops a leading zero once a second character is typed, so "05" becomes "5",
                // while "0." is kept to allow "0.x".
                if (str.length()==2 && str.startsWith("0")){
                    String fStr = str.substring(1);
                    if (!fStr.equals(".")){
                        amountInput.setText(fStr);
                        amountInput.setSelection(fStr.length());                       
                    }
                }
                else if (str.length()<=10 && str.contains(".")){
                    // Cuts the fraction to two digits, so "12.345" becomes "12.34"; "12." splits
                    // into one part and is left alone.
                    String arr[] = str.split("\\.");
                    if (arr.length==2 && arr[1].length()>2){
                        String fStr = arr[0]+"."+arr[1].substring(0, 2);
                        amountInput.setText(fStr);
                        amountInput.setSelection(fStr.length());                        
                    }
                } else if (str.length()>10){
                    // Text longer than 10 characters, such as a paste, is cut to its first 10 and
                    // the cursor is moved to the end.
                    amountInput.setText(str.substring(0,10));
                    amountInput.setSelection(10);                    
                }
                
            }
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }     
    };
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down outside the focused text field, the soft keyboard is hidden; the
		// event is still dispatched so the touch reaches its target.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				IBinder windowToken = v.getWindowToken();
				if (windowToken != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(windowToken,
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isShouldHideInput(View v, MotionEvent event) {
		if ((v != null) && (v instanceof EditText)) {
			// The field's bounds come from its window position and size. The comparisons are
			// strict, so a touch exactly on an edge counts as outside: for a field at left 20 and
			// width 100, only x strictly between 20 and 120 keeps the keyboard.
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击编辑框时不隐藏输入法键盘
				return false;
			} else {
				return true;
			}
		}
		// 如果焦点不是EditText则忽略
		return false;
	}
	
	protected void onResume() {
		super.onResume();
		certChecker.startChecking();
	}
	
	protected void onStop() {
		super.onStop();
		certChecker.stopChecking();
	}
	
	@Override
    public void onClick(View v) {
	    switch(v.getId()) {
        case R.id.btn_confirmInfo:
            boolean canProceed = false;
            // The card number is trimmed and must have 13 to 19 characters; the amount is passed
            // to checkAmount untrimmed.
            cardNumber = cardNoInput.getText().toString().trim();
            amount = amountInput.getText().toString();
            if (StringUtils.isEmpty(cardNumber)) {
                toast("卡号不能为空");
            } else if (cardNumber.length()<13 || cardNumber.length()>19) {
                toast("卡号格式错误");
            } else if (!checkAmount(amount)) {
                toast("非法金额");
            } else {
                canProceed = true;
            }
            if (canProceed){
                // The progress dialog stays up through the connection and the time request. It is
                // dismissed when device choice returns anything but "00", on a reader error, or on
                // a successful server reply.
                showProgressDialog("正在连接设备");
                if(!MposController.isBluetoothConnected()){
                    // Falls back to the application context if the plugin was not obtained in
                    // onCreate.
                    if (mposPlugin==null) mposPlugin = MPOSPlugin.getInstance(getApplicationContext());
                    mposPlugin.startDevChoose(new ResultCallback(){
                        @Override
                        public void onResult(String retNo, String retMsg) {
                            if ("00".equals(retNo)){
                                verifyAccount();
                            } else {
                                dismissDialog();
                            }
                        }});
                } else {
                    verifyAccount();
                }
            }
            break;
        case R.id.layout_more:
            // Toggles the fee web view container; moreExpanded tracks whether it is shown.
            if(!moreExpanded) {
                findViewById(R.id.layout_webview).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layout_webview).setVisibility(View.GONE);
            }
            moreExpanded = !moreExpanded;
            break;
        case R.id.btn_transfer_card_manager:
            Intent toManager = new Intent(context, TransferCardManageActivity.class);
            context.startActivity(toManager);
            break;
        default:
            break;

	    }
	}
	
	/**
	 * Reads the reader's time and, on success, sends request 38 with the stored posSn, that time
	 * and the card number. This activity is passed as the receiver of the reply.
	 */
	final void verifyAccount(){
	    TradeListener tradeListener = new TradeListener(){

            @Override
            public void onError(int errorCode, String errorMsg) {
                dismissDialog();
                toast(errorMsg);
            }

            @Override
            public void onGetTimeSuc(String cmdTime) {
                String sn = SessionManager.getInstance().getString("posSn");
                NetworkRequest req = MposApi.getInstance()
                        .queryCardTradesByDate(sn, cmdTime,cardNumber)
                        .setRequestId(38);
                sendHttpRequest(req, new ApiRequest(req.getRequestId(),TransferActivity.this));
            }};
        deviceManager.getTime(tradeListener);
	}
	
	    /**
	     * Accepts a non-empty amount of at most 13 characters whose integer part is a single 0 or
	     * has no leading zero, with an optional one- or two-digit fraction. "0.5" and "12.34"
	     * pass; "01", "1." and "1.234" fail. The value after formatAmount must then be above zero
	     * and at most 999999999999.
	     */
	    private boolean checkAmount(String amount) {
        if (amount != null && !amount.equals("") && amount.length() <= 13) {
            String regex = "^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,2})?$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(amount);         
            if (matcher.matches()) {
                String formatedAmt = StringUtils.formatAmount(amount);
                return (Double.parseDouble(formatedAmt) > Double.parseDouble("000000000000")
                    && Double.parseDouble(formatedAmt) <= Double.parseDouble("999999999999"));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the confirm screen is started for a result here, so the request code is not
        // checked; RESULT_OK from it closes this screen.
        switch (resultCode) {
            case RESULT_OK:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void codeErrorRsp(int inputType, Map<String, Object> paramsData) {
        super.codeErrorRsp(inputType, paramsData);
        // Records the failed verification, with the server's msg, after the base error handling.
        AnalyticsHelper.trackEventWithParams(context, "UPMTransfer_VerifyAccount", "UPMTransfer_VerifyAccount", constructTData("Fail",(String)paramsData.get("msg")));
    }

    @Override
    public void codeSuccessRsp(int inputType, Map<String, Object> paramsData) {
        // Passes the card number, the formatted amount and, when the server sent one, the holder
        // name to the confirm screen, which is started with request code 1.
        dismissDialog();
        Intent intent = new Intent(this, TransferConfirmActivity.class);
        intent.putExtra("cardNo", cardNumber);
        intent.putExtra("amount", StringUtils.formatAmount(amount));
        if (paramsData.containsKey("holderName"))intent.putExtra("holderName", (String)paramsData.get("holderName"));
        startActivityForResult(intent, 1);
        AnalyticsHelper.trackEventWithParams(context, "UPMTransfer_VerifyAccount", "UPMTransfer_VerifyAccount", constructTData("Success",null));
    }
}
