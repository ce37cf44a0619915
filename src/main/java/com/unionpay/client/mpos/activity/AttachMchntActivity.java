/*
 * Lets a signed-in user bind an existing merchant by its code and an ID card number, or start
 * opening a new merchant in a web page. The bind button stays disabled until both inputs have
 * accepted lengths, checked again on every text change. A bind reply stores business settings and
 * fee values in SessionManager and restarts at MainActivity in a fresh task. Opening a merchant
 * goes through ActionDispatcher.connect, whose callback shows progress, reports errors or launches
 * MPOSCordovaActivity.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.common.PluginProcessCallback;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.cordova.MPOSCordovaActivity;

import java.util.Map;

public class AttachMchntActivity extends MPOSActivity implements View.OnClickListener {
    private EditText mchntCodeInput;
    private EditText idCardInput;

    private View attachButton;

    /**
     * The merchant code must be exactly 15 characters and the ID card 15 or 18; for example a
     * 15-character code with a 17-character card keeps the button disabled.
     */
    private void updateAttachButtonState() {
        int mchntCodeInputLength = mchntCodeInput.getText().length();
        int idCardInputLength = idCardInput.getText().length();
        final boolean validMchntCodeLength = mchntCodeInputLength == 15;
        final boolean validIdCardLength = idCardInputLength == 15 || idCardInputLength == 18;
        if (validMchntCodeLength && validIdCardLength) {
            if (!attachButton.isEnabled()) {
                attachButton.setEnabled(true);
            }
        } else {
            if (attachButton.isEnabled()) {
                attachButton.setEnabled(false);
            }
        }
    }

    @Override
    public void codeSuccessRsp(int responseCode, Map<String, Object> resultMap) {
        // The only request this screen sends through sendHttpRequest is 1009, so any reply
        // arriving here is handled as the bind result.
        super.codeSuccessRsp(responseCode, resultMap);
        dismissDialog();

        boolean flag = false;
        // A present UsrBussBmp is stored and sets the check flag: false only when it equals the
        // 20-character string of zeros, true for any other value. When the key is absent a fixed
        // default is stored and the check flag is left as it was.
        if (resultMap.containsKey("UsrBussBmp")) {
            String sUsrBussBmp = (String) resultMap.get("UsrBussBmp");
            SessionManager.getInstance().put("UsrBussBmp", sUsrBussBmp);
            if (sUsrBussBmp.equals("00000000000000000000")) {
                flag = false;
            } else {
                flag = true;
            }
            SessionManager.getInstance().setCheckFlag(flag);
        } else {
            SessionManager.getInstance().put("UsrBussBmp", "10000000000000000000");
        }

        // Fee values are converted with StringUtils.toFen before being stored; a key that is
        // missing or null leaves the earlier session value in place.
        if (resultMap.get("RealPayFee") != null) {
            String realPayFee = (String) resultMap.get("RealPayFee");
            String SSLRealPayFee = StringUtils.toFen(realPayFee);
            SessionManager.getInstance().put("RealPayFee", SSLRealPayFee);
        }
        if (resultMap.get("PrepaidFee") != null) {
            String prepaidFee = (String) resultMap.get("PrepaidFee");
            String SSLPrepaidFee = StringUtils.toFen(prepaidFee);
            SessionManager.getInstance().put("PrepaidFee", SSLPrepaidFee);
        }
        // fmrMaxAt is stored through normalizeAmount; CheckInActivity later reads it as the
        // per-transaction limit for farmer cash.
        if (resultMap.get("fmrMaxAt") != null) {
            String fmrMaxAt = (String) resultMap.get("fmrMaxAt");
            String SfmrMaxAt = StringUtils.normalizeAmount(fmrMaxAt);
            SessionManager.getInstance().put("fmrMaxAt", SfmrMaxAt);
        }

        Intent gotoMain = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a new task and clears the existing one,
        // so back does not return to this screen.
        gotoMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(gotoMain);
        finish();
    }

    @Override
    protected int getCustomTitleResId() {
        return R.layout.attach_mchnt_layout_title;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAttachMchnt: {
                // 绑定商户
                final String midStr = mchntCodeInput.getText().toString();
                final String sfsIdn = idCardInput.getText().toString();
                // No checks are made here beyond the length rule that enabled the button; the
                // request id 1009 marks the reply for codeSuccessRsp.
                NetworkRequest req = MposApi.getInstance().bindMerchant(midStr, sfsIdn);
                req = req.setRequestId(1009);
                sendHttpRequest(req, new ApiRequest(req.getRequestId(), this));
                break;
            }
            case R.id.btnOpenMchnt: {
                // notifyProcess shows a progress dialog with the given message, and each of
                // success, error and cancel closes it.
                ActionDispatcher.create(this, null).connect(new PluginProcessCallback() {
					@Override
					public void onSuccess(Map<String, Object> resultMap) {
						dismissDialog();

						Intent intent = new Intent(AttachMchntActivity.this, MPOSCordovaActivity.class);
						intent.putExtra("initUrl", MposApi.getInstance().getPageUrl("Service/newOpen-choose.html"));
						intent.putExtra("initCordovaTitle", "开通收款");
						startActivity(intent);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						dismissDialog();
						// 未登录
						if (errCode == 3001) {
							goToLogin();
						} else if (errDesc != null) {
							Toast.makeText(AttachMchntActivity.this, errDesc, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onCancel() {
						dismissDialog();
					}

					@Override
					public void notifyProcess(String message) {
						showProgressDialog(message);

					}
				});

                break;
            }
            case R.id.attach_mchnt_about: {
                // Shows MESSAGE_63 in ShowInfoActivity under the SHOW_INFO extra.
                Intent intent = new Intent(context,ShowInfoActivity.class);
                intent.putExtra("SHOW_INFO",UiMessages.MESSAGE_63);
                context.startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_mchnt);

        attachButton = findViewById(R.id.btnAttachMchnt);
        if (attachButton != null) {
            attachButton.setOnClickListener(this);
        }

        View openButton = findViewById(R.id.btnOpenMchnt);
        if (openButton != null) {
            openButton.setOnClickListener(this);
        }
        View aboutButton = findViewById(R.id.attach_mchnt_about);
        if(aboutButton != null){
            aboutButton.setOnClickListener(this);
        }
        mchntCodeInput = (EditText) findViewById(R.id.mpos_mchnt_cd);
        idCardInput = (EditText) findViewById(R.id.id_card);
        mchntCodeInput.setLongClickable(false);
        idCardInput.setLongClickable(false);
        // Run once before the watcher is attached so the button starts in the right state, which
        // for empty inputs is disabled.
        updateAttachButtonState();
        TextWatcher inputMonitor = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAttachButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The same watcher serves both fields, because the rule needs both lengths whichever field
        // changed.
        mchntCodeInput.addTextChangedListener(inputMonitor);
        idCardInput.addTextChangedListener(inputMonitor);

    }

    @Override
    protected void onPause() {
        AnalyticsHelper.endPage(context, "UPMPage_OpenMchnt");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(context, "UPMPage_OpenMchnt");
        super.onResume();
    }


}
