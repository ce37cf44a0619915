/*
 * Runs the funds-withdrawal screen. On create it queries the draw info as request 32 and fills the
 * available amount, billing cycle, charge method and a card spinner from the reply. The user picks
 * a card, types an amount that amountWatcher keeps in shape, fetches a fee quote (request 34),
 * gets an SMS code by re-querying with type "1" (request 1003) and confirms the withdrawal
 * (request 35). Fields such as drawWay, drawAmount, phoneNumber, orderNo, trPriKey and
 * chargeDetail carry values from earlier replies into the withdraw call. A successful or timed-out
 * withdrawal opens DepositTransferActivity and closes this screen, while an error resets the form
 * and queries again.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.TimingTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepositWithdrawActivity extends MPOSActivity implements View.OnClickListener {

    Handler handler = new Handler();
    /**
     * The code typed by the user, read at commit and rejected unless it has exactly six
     * characters.
     */
    String checkNum = null;
    /**
     * Set to "1" or "0" from the spinner position and to "" when there is no draw info or no
     * selection; validateInput rejects it while empty.
     */
    String drawWay = null;
    String drawAmount = null;
    String phoneNumber = null;
    String orderNo = null;
    /**
     * Copied from each draw-info reply and sent with the withdrawal, or handed on when the
     * withdrawal times out.
     */
    String trPriKey = null;
    /**
     * The "chgDetl" value from the fee reply, sent unchanged in the withdraw request.
     */
    String chargeDetail = null;
    private Spinner cardSpinner;
    private EditText checkNumInput;
    private EditText drawAmountInput;
    private TextView commissionText;
    private TextView commissionFlagText;
    private ImageView commissionInfoIcon;
    private Button commitButton;
    private Button confirmDrawButton;
    private TextView registerButton;
    private TimingTextView smsTimerView;
    private TextView availableAmountText;
    private TextView useDayText;
    private TextView rePayDateText;
    private TextView chargeWayText;
    private SessionManager userInfo;
    private ArrayAdapter<String> cardAdapter;
    /**
     * Backs the spinner adapter; applyDrawInfo builds the adapter only while this list is empty,
     * so the error path clears it to force a rebuild.
     */
    private List<String> cardList = new ArrayList<String>();
    /**
     * Formatted fee from the last fee reply; once it is set, changing the card re-requests the
     * fee.
     */
    private String commissionAmount = null;
    /**
     * Compared with Float.parseFloat in validateInput, so until the first reply the limit is 0 and
     * any positive amount is refused.
     */
    private String availableAmount = "0000";
    private String useDay = null;
    private String repayDate = null;
    private JSONObject drawInfo = null;
    private String chargeWay = null;

    /**
     * Query types for queryStatement: "0" is sent with request id 32 and "1" (the SMS re-send)
     * with id 1003.
     */
    private final String typeQuery = "0";
    private final String typeSms = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_withdraw);
        userInfo = SessionManager.getInstance();
        updateTitle("资金提现");
        cardSpinner = (Spinner) findViewById(R.id.sp_card_list);
        checkNumInput = (EditText) findViewById(R.id.et_checkNum);
        drawAmountInput = (EditText) findViewById(R.id.et_inputDrawNum);
        commissionText = (TextView) findViewById(R.id.tv_commission);
        commissionFlagText = (TextView) findViewById(R.id.tv_commission_flag);
        commissionInfoIcon = (ImageView) findViewById(R.id.img_commission_info);
        commitButton = (Button) findViewById(R.id.btn_commit);
        confirmDrawButton = (Button) findViewById(R.id.bt_confirmDrawInfo);
        registerButton = (TextView) findViewById(R.id.btnUserRegister);
        smsTimerView = (TimingTextView) findViewById(R.id.btnReq4SMS);
        availableAmountText = (TextView) findViewById(R.id.tv_show_available_amount);
        useDayText = (TextView) findViewById(R.id.txt_show_useday);
        rePayDateText = (TextView) findViewById(R.id.txt_show_rePayDate);
        chargeWayText = (TextView) findViewById(R.id.txt_show_chargeWay);
        if (registerButton != null) {
            registerButton.setText("当日流水");
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(this);
        }
        smsTimerView.setOnClickListener(this);

        confirmDrawButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        drawAmountInput.addTextChangedListener(amountWatcher);

        requestDrawInfo(typeQuery);
    }

    /**
     * The two request ids let codeSuccessRsp tell a plain query from an SMS re-send, though both
     * replies end in applyDrawInfo.
     */
    private void requestDrawInfo(String type) {
        NetworkRequest request;
        if (type.equals(typeQuery))
            request = messageFactory.queryStatement(type).setRequestId(32);
        else
            request = messageFactory.queryStatement(type).setRequestId(1003);
        sendHttpRequest(request, new ApiRequest(request.getRequestId(), this, this, this, this));
    }

    /**
     * Copies the reply's limit, cycle, charge method and order fields into the shared state and
     * refreshes the labels.
     */
    private void applyDrawInfo(Map<String, Object> data) {

        if (data != null) {
            availableAmount = StringUtils.formatAmount((String) data.get("qkLimit"));
            useDay = StringUtils.formatNumber((String) data.get("useDay"));
            repayDate = (String) data.get("repayDate");
            chargeWay = (String) data.get("chargeWay");
            phoneNumber = (String) data.get("phoneNm");
            orderNo = (String) data.get("orderNo");
            trPriKey = (String) data.get("trPriKey");

            if (data.containsKey("drawInfo")) {
                Object obj = data.get("drawInfo");
                // An empty-string drawInfo is treated the same as a missing one.
                if (obj != null && obj.equals(""))
                    obj = null;
                drawInfo = (JSONObject) obj;
            } else
                drawInfo = null;

            // Without draw info a blank entry is added and drawWay is set to "", so validation
            // asks the user to choose a way.
            if (drawInfo == null) {
                cardList.add(" ");
                drawWay = "";
            } else if (cardList.isEmpty()) {//在重新请求报文时，不重复setAdapter
                try {

                    // Entries are added as key "1" then key "0", which matches the
                    // position-to-drawWay mapping in onItemSelected.
                    cardList.add(drawInfo.optString("1"));
                    cardList.add(drawInfo.optString("0"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                cardAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, cardList);
                //设置下拉列表的风格
                cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                cardSpinner.setAdapter(cardAdapter);

                //添加事件Spinner事件监听
                cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Position 0 holds the key "1" entry and position 1 the key "0" entry, so
                        // drawWay becomes the key of the chosen card.
                        switch (position) {
                            case 0:
                                drawWay = "1";
                                break;
                            case 1:
                                drawWay = "0";
                                break;
                        }
                        // Re-quotes only if a fee was already fetched and an amount is present, so
                        // switching cards refreshes a fee that is already shown.
                        if (!TextUtils.isEmpty(commissionAmount) && !TextUtils.isEmpty(drawAmountInput.getText().toString())) {
                            drawAmount = drawAmountInput.getText().toString();
                            requestCommission();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        drawWay = "";
                    }
                });
            }

            // Only non-empty values overwrite the labels, so a reply that lacks a field leaves the
            // old text in place.
            if (!TextUtils.isEmpty(availableAmount)) {
                availableAmountText.setText(availableAmount);
            }
            if (!TextUtils.isEmpty(useDay)) {
                useDayText.setText("计费周期:" + useDay + "天");
            }
            if (!TextUtils.isEmpty(chargeWay)) {
                chargeWayText.setText("服务费收取方式:" + chargeWay);
            }
        }
    }

    /*--------------------------按钮点击事件-------------------------------*/

    @Override
    public void onClick(View v) {
        // The SMS button starts its countdown and re-sends the draw-info query with type "1"; the
        // reply also refreshes the draw info.
        switch (v.getId()) {
            case R.id.btnReq4SMS:
                smsTimerView.startTiming();
                requestDrawInfo(typeSms);
                break;
            case R.id.bt_confirmDrawInfo:
                if (validateInput()) {
                    requestCommission();
                }
                break;
            case R.id.btn_commit:
                checkNum = checkNumInput.getText().toString();
                // Empty input or any length other than six stops the commit before the amount is
                // checked.
                if (TextUtils.isEmpty(checkNum) || checkNum.length() != 6) {
                    toast(UiMessages.MESSAGE_11);
                    break;
                }
                if (validateInput()) {
                    // An empty fee text means no quote exists for the current amount, because
                    // amountWatcher clears it on every edit.
                    if (!TextUtils.isEmpty(commissionText.getText().toString())) {
                        showAlertDialog("确定提现" + StringUtils.formatDisplayAmount(drawAmount) + "元，手续费" + commissionAmount + "元？", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case 268435461: // confirm
                                        dismissDialog();
                                        // The amount from the last validateInput call is converted
                                        // to request form; the withdraw call combines it with the
                                        // code and the values from the draw-info and fee replies.
                                        String amount = StringUtils.toRequestAmount(drawAmount);
                                        NetworkRequest request = messageFactory.withdraw(amount, drawWay, phoneNumber, orderNo, chargeDetail, checkNum, trPriKey).setRequestId(35);
                                        sendHttpRequest(request, new ApiRequest(request.getRequestId(), DepositWithdrawActivity.this));
                                        break;
                                    case 268435462: // cancel
                                        dismissDialog();
                                        break;
                                }
                            }
                        });
                    } else {
                        toast("请先获取手续费");
                    }
                }
                break;
            // This view is relabelled as the day's transaction list and opens
            // DepositTodayListActivity.
            case R.id.btnUserRegister: //当日流水
                Intent intent = new Intent(this, DepositTodayListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Each edit clears the fee display, so a fee quoted for an old amount cannot be committed.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            commissionText.setText("");
            commissionFlagText.setTextColor(getResources().getColor(R.color.gray));
            commissionInfoIcon.setImageResource(R.drawable.ic_show_info);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each setText below fires this watcher again, so every rule returns at once and the
            // next pass checks the corrected text.
            String lastStr = editable.toString();

            // A lone "." is cleared, so the amount can never start with a decimal point.
            if (lastStr.length() == 1 && lastStr.contains(".")) {
                drawAmountInput.setText("");
                return;
            }

            // A leading zero followed by a digit is dropped, for example "05" becomes "5", while
            // "0." is kept so decimals can be typed.
            if (lastStr.length() == 2 && lastStr.startsWith("0")) {
                String tempStr = lastStr.substring(1);
                if (tempStr.equals(".")) {
                    return;
                }
                drawAmountInput.setText(tempStr);
                drawAmountInput.setSelection(tempStr.length());
                return;
            }

            // Input is cut to ten characters, for example "12345678901" becomes "1234567890", with
            // the cursor moved to the end.
            if (lastStr.length() > 10) {
                drawAmountInput.setText(lastStr.substring(0, 10));
                drawAmountInput.setSelection(10);
                return;
            }

            // More than two decimals are cut: "12.345" splits into "12" and "345", and three
            // digits exceed two, so the text becomes "12.34"; "12." splits into one part and is
            // left alone.
            if (lastStr.contains(".")) {
                String[] strings = lastStr.split("\\.");
                if (strings.length == 2 && strings[1].length() > 2) {
                    String tempStr = strings[0] + "." + strings[1].substring(0, 2);
                    drawAmountInput.setText(tempStr);
                    drawAmountInput.setSelection(tempStr.length());
                    return;
                }
            }

        }
    };

    @Override
    protected void onPause() {
        // Ends the "UPMPage_Withdraw" analytics page here; onResume starts it, so each visible
        // period is timed.
        AnalyticsHelper.endPage(context, "UPMPage_Withdraw");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(context, "UPMPage_Withdraw");
        super.onResume();
    }

    /*---------------------------请求成功事件处理------------------------------*/

    @Override
    public void codeSuccessRsp(int requestId, Map<String, Object> response) {
        // Dispatches on the request id given when each request was sent.
        dismissDialog();
        if (response == null) {
            return;
        }
        switch (requestId) {
            case 1003:
                // The SMS re-send shows a success or failure message, and the draw info is applied
                // in either case.
                toast(TransactionUtils.isSuccess(response) ? UiMessages.MESSAGE_13
                        : UiMessages.MESSAGE_14);
                applyDrawInfo(response);
                break;
            case 32:
                applyDrawInfo(response);
                break;
            case 34:
                // The raw "qkCharge" is formatted as an amount and then for display; only a
                // non-empty result highlights the fee, otherwise commit keeps asking for it.
                commissionAmount = StringUtils.formatDisplayAmount(StringUtils.formatAmount((String) response.get("qkCharge")));
                chargeDetail = (String) response.get("chgDetl");
                if (!TextUtils.isEmpty(commissionAmount)) {
                    commissionText.setText(" " + commissionAmount + "元");
                    commissionText.setTextColor(getResources().getColor(R.color.color_main));
                    commissionFlagText.setText("手续费");
                    commissionFlagText.setTextColor(getResources().getColor(R.color.color_main));
                    commissionInfoIcon.setImageResource(R.drawable.ico_msg);
                }
                break;
            case 35:
                Intent intent = new Intent(DepositWithdrawActivity.this, DepositTransferActivity.class);
                intent.putExtra("drawResult", "success");
                // An empty-string "qkRst" counts as absent; otherwise each array element is passed
                // on as a string.
                Object result = response.get("qkRst");
                if (result != null && result.equals(""))
                    result = null;
                JSONArray recipient = (JSONArray) result;
                if (recipient != null) {
                    ArrayList<String> jsonResult = new ArrayList<String>();
                    try {
                        for (int i = 0; i < recipient.length(); i++) {
                            String str = recipient.getString(i);
                            jsonResult.add(str);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putStringArrayListExtra("qkRst", jsonResult);
                    // "procInf" is forwarded only when "qkRst" was present.
                    if (response.containsKey("procInf")) {
                        intent.putExtra("procInf", (String) response.get("procInf"));
                    }
                }
                startActivity(intent);
                // Finishing stops the user from going back to an already submitted form.
                finish();
                break;
        }
    }

    @Override
    public void codeErrorRsp(int requestId, Map<String, Object> response) {
        // Only withdraw errors are handled here; other ids go to the base class.
        if (requestId == 35) {
            dismissDialog();
            showInfoDialog(TransactionUtils.getCode(response) + "," + TransactionUtils.getMsg(response), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    // Closing the dialog resets the inputs and labels, empties cardList so
                    // applyDrawInfo builds the spinner again, and re-sends the draw-info query.
                    commissionText.setText("");
                    commissionFlagText.setTextColor(getResources().getColor(R.color.gray));
                    commissionInfoIcon.setImageResource(R.drawable.ic_show_info);
                    checkNumInput.setText("");
                    drawAmountInput.setText("");
                    availableAmountText.setText("000");
                    useDayText.setText("计费周期");
                    chargeWayText.setText("服务费收取方式");
                    cardList.clear();
                    cardAdapter.notifyDataSetChanged();
                    requestDrawInfo(typeQuery);
                }
            });
        } else {
            super.codeErrorRsp(requestId, response);
        }
    }

    /**
     * 超时处理
     */
    @Override
    public void timeoutResponse(int requestId) {
        // The result of a timed-out withdrawal is unknown, so the order identifiers and draw way
        // go to DepositTransferActivity marked "timeout".
        if (requestId == 35) {
            dismissDialog();
            Intent intent = new Intent(DepositWithdrawActivity.this, DepositTransferActivity.class);
            intent.putExtra("drawResult", "timeout");
            intent.putExtra("phoneNm", phoneNumber);
            intent.putExtra("orderNo", orderNo);
            intent.putExtra("trPriKey", trPriKey);
            intent.putExtra("drawWay", drawWay);
            startActivity(intent);
            finish();
        } else {
            super.timeoutResponse(requestId);
        }
    }

    /*---------------------------验证提现交易信息------------------------------*/

    private boolean validateInput() {
        // Also stores the current input in drawAmount, which requestCommission and the commit
        // dialog use later.
        boolean result = false;
        drawAmount = drawAmountInput.getText().toString();

        // The checks run in order: card, empty amount, limit, zero. For example "0" with a limit
        // of 100 passes the limit check and fails as zero.
        if (TextUtils.isEmpty(drawWay)) {
            toast("请选择提现方式");
        } else if (TextUtils.isEmpty(drawAmount)) {
            toast("请输入提现金额");
        } else if (Float.parseFloat(drawAmount) > Float.parseFloat(availableAmount)) {
            toast("对不起，您的提现额度不足");
        } else if (0.0f == Float.parseFloat(drawAmount)) {
            toast("取款金额不能为0");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Works from the drawAmount stored by the last validateInput call or spinner change, and sends
     * the billing cycle with the amount and draw way.
     */
    private void requestCommission() {
        String amount = StringUtils.toRequestAmount(drawAmount);
        String drawWay = this.drawWay;
        String useDay = this.useDay;

        if (TextUtils.isEmpty(amount)) {
            toast("请您输入取款金额");
        } else if (TextUtils.isEmpty(drawWay)) {
            toast("请选择提现的银行卡");
        } else {
            NetworkRequest request = messageFactory.queryFee(amount, useDay, drawWay).setRequestId(34);
            sendHttpRequest(request, new ApiRequest(request.getRequestId(), this));
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On touch-down, if an EditText has focus and the touch falls outside its bounds in the
        // window, the soft keyboard is hidden; touches on the exact edge count as outside.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // 焦点在EditText上且点击落在其区域外时隐藏软键盘
            boolean shouldHideInput = false;
            if (v != null && (v instanceof EditText)) {
                int[] l = {0, 0};
                v.getLocationInWindow(l);
                int left = l[0];
                int top = l[1];
                int bottom = top + v.getHeight();
                int right = left + v.getWidth();
                if (!(ev.getX() > left && ev.getX() < right
                        && ev.getY() > top && ev.getY() < bottom)) {
                    shouldHideInput = true;
                }
            }
            if (shouldHideInput) {
                IBinder token = v.getWindowToken();
                if (token != null) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        // The event is always passed on, so hiding the keyboard does not consume the tap.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void httpErrorHappened(int requestId, VolleyError error) {
        super.httpErrorHappened(requestId, error);
    }

}
