/*
 * Signs a user in with a phone number and password, prefilling the name from a remembered user id.
 * onClick checks the inputs locally, stores the phone in the phone field and sends login request
 * 1001. codeSuccessRsp then handles the successful reply: it saves or forgets the remembered id
 * according to the checkbox and copies account fields from the response into SessionManager. The
 * register and forgot-password buttons share one handler that opens Passwd01Activity with a
 * pwdType of 1 or 2.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

public class LoginActivity extends MPOSActivity implements View.OnClickListener {

    private EditText userNameEdit;
    private EditText passwordEdit;
    private CheckBox rememberCheckBox;
    private String phone;

    /**
     * Relies on phone having been set by the login click; if it is empty, the user gets only a
     * message and nothing is stored.
     */
    @Override
    public void codeSuccessRsp(int requestId, Map<String, Object> response) {
        super.codeSuccessRsp(requestId, response);
        dismissDialog();
        if (StringUtils.isEmpty(phone)) {
            this.toast(UiMessages.MESSAGE_01);
        } else {
            // set user properties
            SessionManager.getInstance().setUserId(phone);

            // remember checkbox status
            if (rememberCheckBox.isChecked()) {
                // Saved under the same usrid key that onCreate reads to prefill the name field.
                String userid = phone;
                PreferenceStore.getInstance().putString("usrid", userid);
            } else {
                // remove the remembered user name
                if (!TextUtils.isEmpty("usrid")) {
                    PreferenceStore store = PreferenceStore.getInstance();
                    if (store.contains("usrid")) {
                        store.remove("usrid");
                    }
                }
            }

            // The UsrBussBmp string is kept in the session, and the check flag is true whenever
            // that string differs from the fixed literal it is compared with.
            if (response.containsKey("UsrBussBmp")) {
                String bmp = (String) response.get("UsrBussBmp");
                SessionManager.getInstance().put("UsrBussBmp", bmp);
                SessionManager.getInstance().setCheckFlag(!bmp.equals("00000000000000000000"));
            }
            // The session is marked logged in even when the optional fields below are absent; each
            // field is copied only when present.
            SessionManager.getInstance().setLoggedIn(true);

            if ((response.get("usrLvl")) != null) {
                SessionManager.getInstance().put("usrLvl", (response.get("usrLvl")));
            }

            // Fee fields go through parseMoney and fmrMaxAt through parseAmount before they are
            // stored; each value is cast to String first.
            if ((response.get("RealPayFee")) != null) {
                SessionManager.getInstance().put("RealPayFee",
                        StringUtils.parseMoney((String) (response.get("RealPayFee"))));
            }

            if ((response.get("PrepaidFee")) != null) {
                SessionManager.getInstance().put("PrepaidFee",
                        StringUtils.parseMoney((String) (response.get("PrepaidFee"))));
            }

            if ((response.get("fmrMaxAt")) != null) {
                SessionManager.getInstance().put("fmrMaxAt",
                        StringUtils.parseAmount((String) (response.get("fmrMaxAt"))));
            }

            if ((response.get("usrLvl")) != null) {
                SessionManager.getInstance().put("usrLvl", (response.get("usrLvl")));
            }
        }
    }

    @Override
    protected int getCustomTitleResId() {
        return R.layout.login_layout_title;
    }

    @Override
    protected String getProgressDialogMsg() {
        return UiMessages.MESSAGE_02;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        // 登录
        case R.id.btnLogin:
            // Checks run in order and the first failure shows its message: empty name or password
            // first, then a password length of 6 to 16 plus StringUtils.isValidPassword, then the
            // phone rule.
            if (userNameEdit != null && userNameEdit.getText().toString().length() > 0) {
                if(passwordEdit != null && passwordEdit.getText().toString().length() > 0) {
                    phone = userNameEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    if(password.length()>=6 && password.length()<=16 && StringUtils.isValidPassword(password)) {
                        // The phone must have at least 11 characters and begin with 1; for
                        // example, 1234567 is too short and shows MESSAGE_05.
                        if (phone.length() < 11 || !phone.startsWith("1")) {
                            this.toast(UiMessages.MESSAGE_05);
                        } else {
                            // 设置用户id
                            SessionManager.getInstance().setUserId(phone);

                            // Tags both the request and its ApiRequest with id 1001, with this
                            // activity passed as the listener.
                            NetworkRequest request = MposApi.getInstance()
                                    .login(phone, password).setRequestId(1001);
                            sendHttpRequest(request, new ApiRequest(request.getRequestId(), this));
                        }
                    } else {
                        this.toast(UiMessages.MESSAGE_21);
                    }
                } else {
                    this.toast(UiMessages.MESSAGE_03);
                }
            } else {
                this.toast(UiMessages.MESSAGE_03);
            }
            break;
        // 用户注册
        case R.id.btnUserRegister:
        // 忘记密码
        case R.id.btnForgetPWD:
            Intent intent = new Intent(this, Passwd01Activity.class);
            // Register sends pwdType 1 and forgot-password sends 2, so the shared screen is told
            // which button opened it.
            intent.putExtra("pwdType", id == R.id.btnUserRegister ? 1 : 2);
            startActivity(intent);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 登录
        View loginBtn = findViewById(R.id.btnLogin);
        if (loginBtn != null) {
            loginBtn.setOnClickListener(this);
        }

        // 用户注册
        View userRegisterBtn = findViewById(R.id.btnUserRegister);
        if (userRegisterBtn != null) {
            userRegisterBtn.setOnClickListener(this);
        }
        userRegisterBtn.setVisibility(View.VISIBLE);

        // 忘记密码
        View forgetPWDBtn = findViewById(R.id.btnForgetPWD);
        if (forgetPWDBtn != null) {
            forgetPWDBtn.setOnClickListener(this);
        }

        userNameEdit = (EditText) findViewById(R.id.userName);
        passwordEdit = (EditText) findViewById(R.id.userPWD);
        userNameEdit.setLongClickable(false);
        passwordEdit.setLongClickable(false);

        // Prefills the user name with the id saved at the last login made with the checkbox
        // ticked.
        String usrid = PreferenceStore.getInstance().getString("usrid");

        if (!StringUtils.isEmpty(usrid)) {
            userNameEdit.setText(usrid);
        }

        // The checkbox is read only in codeSuccessRsp; its starting state comes from the layout.
        rememberCheckBox = (CheckBox) findViewById(R.id.chkbox_remember);
        // 标题
        updateTitle("登录");

    }

}
