/*
 * Shows transaction records as list rows. For each record it inflates a fresh view_reverse_item
 * and fills its entry area with label/value lines built by createLogRow. A record's isMarked flag
 * decides between a transaction row, which may carry a reverse or sign button, and a load-more
 * row. Clicks on the buttons and on the load-more row go out through two ItemActionListener
 * callbacks set by the caller, carrying the row's position. The failure highlight passes from
 * getView to createLogRow through the highlightFailure field, so it must be set before the result
 * line is created.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.TransLog;
import com.unionpay.client.mpos.util.TransactionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class TransactionLogAdapter extends BaseAdapter {

    private Context context;

    /**
     * Must be non-null: getCount, getItem and getView use it without checks.
     */
    private ArrayList<TransLog> records;
    
    /**
     * Written in getView just before the result line is built and read in createLogRow. It keeps
     * its value between rows, but each transaction row sets it before use.
     */
    private boolean highlightFailure = false;

    /**
     * Receives the position when a reverse button or the load-more row is clicked; while it is
     * null those clicks do nothing.
     */
    private ItemActionListener reverseListener;
    
    /**
     * Receives the position when the sign button of a successful record is clicked.
     */
    private ItemActionListener signListener;

    public interface ItemActionListener {
        /**
         * index is the record's position in records when its row was last bound.
         */
        void onItemAction(int index);
    }

    public TransactionLogAdapter(Context context, ArrayList<TransLog> records) {
        super();
        this.context = context;
        this.records = records;
    }

    @Override
    public boolean areAllItemsEnabled() {

        return true;
    }

    @Override
    public boolean isEnabled(int position) {

        // Rows themselves are not clickable; interaction happens only through the buttons and the
        // load-more entry area.
        return false;
    }

    @Override
    public int getCount() {

        return records.size();
    }

    @Override
    public Object getItem(int position) {

        return records.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final TransLog record = records.get(position);

        View rowView;
        // Unmarked records are ordinary transactions; a marked record is rendered as the load-more
        // row.
        if (!record.isMarked()) {

            // A fresh, parentless inflation on every call means the lines added below are never
            // appended to lines from an earlier bind.
            rowView = LayoutInflater.from(context).inflate(R.layout.view_reverse_item, null);
            final View row = rowView;
            LinearLayout entryLayout = (LinearLayout) row.findViewById(R.id.logEntry);

            View reverseButton = row.findViewById(R.id.img_btn_reverse);
            View signButton = row.findViewById(R.id.img_btn_sign);
            // If isSignedIn is false, the reverse button is hidden and the sign button appears
            // only for a successful code. Otherwise the reverse button is shown and the sign
            // button hidden.
            if (!record.isSignedIn()) {
                reverseButton.setVisibility(View.GONE);
                // 只有交易成功，才有可能需要补打
                if (TransactionUtils.isSuccess(record.getCode())) {
                    signButton.setVisibility(View.VISIBLE);
                    // position is captured as final, so the click reports the index this row was
                    // bound with.
                    signButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (signListener != null) {
                                signListener.onItemAction(position);
                            }
                        }
                    });
                    
                    // Flagged records relabel the sign button with the reprint text; unflagged
                    // ones keep the layout's own label.
                    if (record.isFlagged()) {
                        TextView label = (TextView) signButton.findViewById(R.id.tv_btn_sign);
                        label.setText("补打");
                    }
                } else {
                    // 交易不成功，没有补打
                    signButton.setVisibility(View.GONE);
                }
                
            } else {
                reverseButton.setVisibility(View.VISIBLE);
                signButton.setVisibility(View.GONE);

                reverseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (reverseListener != null) {
                            reverseListener.onItemAction(position);
                        }
                    }
                });
            }

            String timeString;

            String tradeTime = record.getTradeTime();
            String date = record.getDate();
            String time = record.getTime();
            try {
                // The year comes from tradeTime and the rest from date and time. A four-digit year
                // plus date plus time must fill the fourteen characters of yyyyMMddHHmmss, so date
                // and time must supply MMdd and HHmmss in that order.
                SimpleDateFormat srcDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                if (tradeTime == null) {
                    // A null tradeTime is turned into a ParseException so the catch block below
                    // handles it together with real parse failures.
                    throw new ParseException("tradeTime is null", 0);
                }
                Date dateTime = srcDateFormat.parse(tradeTime);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateTime);
                int year = calendar.get(Calendar.YEAR); // year of the recorded trade time
                String yearString = year + "";
                String dateTimeString = yearString + date + time;
                SimpleDateFormat dstDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                dateTime = dstDateFormat.parse(dateTimeString);
                dstDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                timeString = dstDateFormat.format(dateTime);
            } catch (ParseException e) {
                e.printStackTrace();

                // Fallback: tradeTime alone is reformatted. If that also fails, the raw string is
                // shown.
                if (tradeTime != null) {
                    SimpleDateFormat srcDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        Date dateTime = srcDateFormat.parse(tradeTime);
                        srcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        timeString = srcDateFormat.format(dateTime);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                        timeString = tradeTime;
                    }
                } else {
                    // timeString is null here, and the value text shows empty.
                    timeString = tradeTime;
                }
            }

            entryLayout.addView(createLogRow(context, "交易时间:", timeString));
            entryLayout.addView(createLogRow(context, "银行卡号:", record.getCardNo()));
            entryLayout.addView(createLogRow(context, "交易类型:",
                    getTransactionTypeString(record.getTransType(), record.getAppId())));

            // A failure result gets a reason appended: the card-rejected text for code U1,
            // otherwise the response code itself. For example, code 05 gives the failure text
            // followed by the response-code label and 05.
            String statusString = TransactionUtils.getResultText(record.getCode());
            if (statusString.equals("失败")) {
                if ("U1".equals(record.getCode())) {
                    statusString += " 卡片拒绝";
                } else {
                    statusString += " 应答码" + record.getCode();
                }
                this.highlightFailure = true; 
            } else if ("CZ".equalsIgnoreCase(record.getCode())) {
            	this.highlightFailure = true;
            } else {
            	this.highlightFailure = false;
            } 
            
            // highlightFailure was set just above, so this line is the only one createLogRow may
            // colour red.
            entryLayout.addView(createLogRow(context, "交易结果:", statusString));

            // The amount is shown as getTransAmt returns it, with the yuan suffix appended and no
            // formatting.
            entryLayout.addView(createLogRow(context, "交易金额:",
                                             record.getTransAmt() + "元"));

        } else {
            rowView = LayoutInflater.from(context).inflate(R.layout.view_reverse_item, null);
            final View row = rowView;

            // 隐藏两个button
            View signButton = row.findViewById(R.id.img_btn_sign);
            // Null checks let this branch tolerate a layout without the buttons.
            if (signButton != null) {
                signButton.setVisibility(View.GONE);
            }
            LinearLayout entryLayout = (LinearLayout) row.findViewById(R.id.logEntry);
            // Clicking the entry area fires the same reverseListener as the reverse button, so the
            // listener must tell the two apart by the record at that index.
            entryLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (reverseListener != null) {
                        reverseListener.onItemAction(position);
                    }
                }
            });

            View reverseButton = row.findViewById(R.id.img_btn_reverse);
            if (reverseButton != null) {
                reverseButton.setVisibility(View.GONE);
            }

            // 添加“更多”项

            LinearLayout loadMoreLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_log_item, entryLayout);
            ((TextView) loadMoreLayout.findViewById(R.id.label)).setText(R.string.load_more);
            ((TextView) loadMoreLayout.findViewById(R.id.value)).setVisibility(View.GONE);

        }

        return rowView;
    }

    // Display text of a transaction type; for wallet consumption and its revocation the app id tells coupon, e-ticket or wallet apart
    private static String getTransactionTypeString(String transType, String appId) {
        // null is returned for an unknown code, or for wallet consumption or revocation with a
        // null appId; createLogRow then shows an empty value.
        TransactionUtils.TransactionType type = TransactionUtils.fromImtCode(transType);
        if (type == null) {
            return null;
        }
        // Checks run in order and the first match wins. COUPONSQUERY and ETICKETSQUERY share the
        // display texts of the consumption types.
        if (type.equals(TransactionUtils.TransactionType.BALANCE)) {
            return "余额查询";
        } else if (type.equals(TransactionUtils.TransactionType.GATHERING)) {
            return "消费";
        } else if (type.equals(TransactionUtils.TransactionType.REVOCATION)) {
            return "消费撤销";
        } else if (type.equals(TransactionUtils.TransactionType.PAY)) {
            return "实时代付";
        } else if (type.equals(TransactionUtils.TransactionType.RECHARGE)) {
            return "额度充值";
        } else if (type.equals(TransactionUtils.TransactionType.PAYCONFIRM)) {
            return "代付确认";
        } else if (type.equals(TransactionUtils.TransactionType.FARMERCASH)) {
            return "助农取款";
        } else if (type.equals(TransactionUtils.TransactionType.ELECTRONICCASH)) {
            return "电子现金消费";
        } else if (type.equals(TransactionUtils.TransactionType.COUPONSQUERY)) {
            return "优惠券消费";
        } else if (type.equals(TransactionUtils.TransactionType.COUPONSCONSUME)) {
            if (appId == null) {
                return null;
            }
            // Example: an appId of 017 fails both tests and falls through to the wallet text.
            return appId.equals("015") ? "优惠券消费"
                    : appId.equals("016") ? "电子票消费"
                    : "银联钱包消费";
        } else if (type.equals(TransactionUtils.TransactionType.ETICKETSQUERY)) {
            return "电子票消费";
        } else if (type.equals(TransactionUtils.TransactionType.ETICKETSCONSUME)) {
            return "电子票消费";
        } else if (type.equals(TransactionUtils.TransactionType.UPWALLETREVOCATION)) {
            if (appId == null) {
                return null;
            }
            return appId.equals("015") ? "优惠券消费撤销"
                    : appId.equals("016") ? "电子票消费撤销"
                    : "银联钱包消费撤销";
        } else if (type.equals(TransactionUtils.TransactionType.TRANSFER)) {
            return "转账";
        }
        return null;
    }
    
    /**
     * Builds one unattached label/value line for the caller to add. Red is applied only when the
     * title matches the result label exactly and the flag is set, so colouring depends on getView
     * passing that same label text.
     */
    private LinearLayout createLogRow(Context context, String title, String content) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.view_log_item, null);
        ((TextView) layout.findViewById(R.id.label)).setText(title);
        TextView value = (TextView) layout.findViewById(R.id.value);
        value.setText(content);
        if (title.equals("交易结果:") && this.highlightFailure) {
        	value.setTextColor(Color.RED);
        }

        return layout;
    }

    public void setReverseListener(ItemActionListener listener) {

        // Click handlers read this field at click time, so a listener set after rows are built
        // still takes effect.
        reverseListener = listener;
    }
    
    public void setSignListener(ItemActionListener listener) {

        // Replaces any earlier listener, and like the reverse listener it is read at click time.
        signListener = listener;
    }

}
