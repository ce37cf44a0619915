/*
 * Collects the documents needed for a merchant upgrade and submits them. onCreate reads a
 * per-document flag string and prefill fields from the launching intent. It then registers five
 * text fields and eight photo pickers as FormItem entries in list, in display order, and marks as
 * already uploaded each picker whose flag position holds '1'. On submit, entries are validated in
 * list order, non-empty values are gathered under their keys and sent in one update request. A
 * successful reply may mark the session upgraded and returns the user to MainActivity.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.BitmapUtils;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.takepicture.SelectPictureLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class McntUpgradeActivity extends MPOSActivity {

    // 上送图片的资质标识
    private String picFlags;

    // 是否已经补齐商户基本信息
    private boolean isPrefilled;

    /**
     * Form entries in the order they are validated on submit; the first entry that fails stops the
     * submission.
     */
    ArrayList<FormItem> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mcntinfo_upgrade);

        list = new ArrayList<FormItem>();

        isPrefilled = false;

        Intent i = getIntent();
        if (i != null) {
            picFlags = i.getStringExtra("upPhoBmp");
            // Any value that is not exactly 20 characters is replaced by twenty '0' characters, so
            // applyPicFlag can read positions 1 to 20 and no picture is marked uploaded.
            if (StringUtils.isEmpty(picFlags) || picFlags.length() != 20)
                picFlags = "00000000000000000000";
            String dDayAddLmt = i.getStringExtra("dDayAddLmt");
            String mchntCode = i.getStringExtra("mchntCode");
            String corpName = i.getStringExtra("corpName");
            String acctNo = i.getStringExtra("acctNo");

            // isPrefilled becomes true only when the daily limit, merchant code and legal-person
            // name are all present and the account number is absent; codeSuccessRsp uses it to
            // decide whether the session is flagged as upgraded.
            if (!StringUtils.isEmpty(dDayAddLmt) && !StringUtils.isEmpty(mchntCode) && !StringUtils.isEmpty(corpName)
                    && StringUtils.isEmpty(acctNo))
                isPrefilled = true;
        }

        EditText view = (EditText) findViewById(R.id.edit_busCertNo);
        // Lengths are counted in GBK bytes by TextItem.isValid, so the minimum of 10 is met by ten
        // ASCII characters or by five Chinese characters.
        FormItem formItem = new TextItem(view).setMinLengthTen().setMaxLength(70);
        formItem.optional = false;
        formItem.errorMsg = "营业执照号码错误";
        formItem.key = "busCertNo";
        list.add(formItem);

        view = (EditText) findViewById(R.id.edit_taxRegNo);
        formItem = new TextItem(view).setMinLengthTen().setMaxLength(70);
        formItem.optional = false;
        formItem.errorMsg = "税务登记代码错误";
        formItem.key = "taxRegNo";
        list.add(formItem);

        view = (EditText) findViewById(R.id.edit_busCertNo_addr);
        // No minimum is set here, so minLength stays 0 and only the 90-byte ceiling applies.
        formItem = new TextItem(view).setMaxLength(90);
        formItem.optional = false;
        formItem.errorMsg = "营业执照登记地址错误";
        formItem.key = "bussAddr";
        list.add(formItem);

        view = (EditText) findViewById(R.id.edit_busCertNo_range);
        formItem = new TextItem(view).setMaxLength(40);
        formItem.optional = false;
        formItem.errorMsg = "经营范围输入错误";
        formItem.key = "bussRange";
        list.add(formItem);

        view = (EditText) findViewById(R.id.edit_Phone);
        formItem = new TextItem(view).setMaxLength(40);
        formItem.optional = false;
        formItem.errorMsg = "电话号码输入错误";
        formItem.key = "phone";
        list.add(formItem);

        SelectPictureLayout layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_buscertpic);
        layout.setLabel("添加营业执照照片");
        // Position 4 of picFlags (string index 3) controls this picker; across all photo pickers,
        // positions 4 to 11 are used.
        applyPicFlag(layout, 4);
        // Photo entries always pass isValid; their value is the picture as Base64 text, and it is
        // left out of the request when it is null or empty.
        PictureItem formItem1 = new PictureItem(layout);
        formItem1.optional = false;
        formItem1.errorMsg = "营业执照未拍照";
        formItem1.key = "busCertPic";
        list.add(formItem1);

        layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_taxRegNo);
        layout.setLabel("添加税务登记证照");
        applyPicFlag(layout, 5);
        PictureItem formItem2 = new PictureItem(layout);
        formItem2.optional = false;
        formItem2.errorMsg = "税务登记证照未拍照";
        formItem2.key = "taxRegPic";
        list.add(formItem2);

        layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_buscertpic_cashier);
        layout.setLabel("添加收银台照片");
        applyPicFlag(layout, 8);
        PictureItem formItem3 = new PictureItem(layout);
        formItem3.optional = false;
        formItem3.errorMsg = "收银台未拍照";
        formItem3.key = "cashierPic";
        list.add(formItem3);

        layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_buscertpic_door);
        layout.setLabel("添加门头照照片");
        applyPicFlag(layout, 6);
        PictureItem formItem4 = new PictureItem(layout);
        formItem4.optional = false;
        formItem4.errorMsg = "门头照未拍照";
        formItem4.key = "doorwayPic";
        list.add(formItem4);

        layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_buscertpic_shop);
        layout.setLabel("添加店内照照片");
        applyPicFlag(layout, 7);
        PictureItem formItem5 = new PictureItem(layout);
        formItem5.optional = false;
        formItem5.errorMsg = "店内照未拍照";
        formItem5.key = "shopPic";
        list.add(formItem5);

        layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_buscertpic_other1);
        layout.setLabel("添加其它照片");
        applyPicFlag(layout, 9);
        PictureItem formItem6 = new PictureItem(layout);
        formItem6.optional = false;
        formItem6.errorMsg = "其它照片1未拍照";
        formItem6.key = "otherData1";
        list.add(formItem6);

        layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_buscertpic_other2);
        layout.setLabel("添加其它照片");
        applyPicFlag(layout, 10);
        PictureItem formItem7 = new PictureItem(layout);
        formItem7.optional = false;
        formItem7.errorMsg = "其它照片2未拍照";
        formItem7.key = "otherData2";
        list.add(formItem7);

        layout = (SelectPictureLayout) findViewById(R.id.select_picture_identity_buscertpic_other3);
        layout.setLabel("添加其它照片");
        applyPicFlag(layout, 11);
        PictureItem formItem8 = new PictureItem(layout);
        formItem8.optional = false;
        formItem8.errorMsg = "其它照片3未拍照";
        formItem8.key = "otherData3";
        list.add(formItem8);

        Button submit = (Button) findViewById(R.id.btnApply);
        if (submit != null) {
            submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Empty and null values are skipped, so a blank field or a missing photo sends
                    // no key at all.
                    HashMap<String, String> params = new HashMap<String, String>();
                    for (FormItem formItem : list) {
                        // The first invalid entry toasts its own errorMsg and returns before any
                        // request is built.
                        if (!formItem.isValid()) {
                            toast(formItem.errorMsg);
                            return;
                        } else {
                            if (!StringUtils.isEmpty(formItem.getValue())) {
                                params.put(formItem.key, formItem.getValue());
                            }

                        }
                    }

                    // 提交商户升级申请请求
                    final NetworkRequest request = messageFactory.updateMerchant(params).setRequestId(1008);
                    // The activity receives the reply itself, and codeSuccessRsp below handles the
                    // success case.
                    sendHttpRequest(request, new ApiRequest(request.getRequestId(),
                            McntUpgradeActivity.this));
                }
            });
        }
    }

    /**
     * 设置照片资质标识
     * 
     * @param picLayout 拍照View
     * @param index 拍照顺序
     */
    private void applyPicFlag(SelectPictureLayout picLayout, int index) {
        // The index is 1-based: index 4 reads the single character at string position 3. A '1'
        // there marks the picker as already uploaded; any other character leaves it unchanged.
        if (picLayout != null && index >= 0 && index <= 20) {
            String subFlag = picFlags.substring(index - 1, index);
            if ("1".equalsIgnoreCase(subFlag))
                picLayout.markUploaded();
        }
    }

    @Override
    public void codeSuccessRsp(int reqCode, Map<String, Object> resp) {
        super.codeSuccessRsp(reqCode, resp);

        dismissDialog();

        // Only a merchant whose intent carried the prefill fields is flagged as upgraded in the
        // model.
        if (isPrefilled)
            getModel().setUpgraded(true);

        showInfoDialog("申请成功", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                // 回到主帐户界面
                Intent i = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing
                // MainActivity, and finish() closes this screen, so Back does not return to the
                // form.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * A text entry checked against minLength and maxLength in GBK bytes; both limits are 0 until
     * the chained setters run.
     */
    private final class TextItem extends FormItem {

        private EditText editText;
        private int maxLength;
        private int minLength;

        public TextItem(EditText editText) {
            this.editText = editText;
            this.minLength = 0;
            this.maxLength = 0;
        }

        public TextItem setMinLengthTen() {
            minLength = 10;
            return this;
        }

        public TextItem setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        @Override
        public boolean isValid() {
            // The length is the GBK byte count, e.g. "A1大街" gives 1 + 1 + 2 + 2 = 6 bytes. If
            // encoding throws, len stays 0.
            String text = getValue();
            int len = 0;
            if (text != null) {
                try {
                    byte[] bytes = text.getBytes("GBK");
                    if (bytes != null)
                        len = bytes.length;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An optional entry passes only when it is non-empty and falls between minLength and
            // maxLength bytes inclusive.
            if (optional) {
                if (len > 0 && len >= minLength && len <= maxLength)
                    return true;
            } else {
                if (len <= 0 || (len >= minLength && len <= maxLength))
                    return true;
            }
            return false;
        }

        @Override
        public String getValue() {
            return editText.getText().toString();
        }
    }

    /**
     * A picture entry that never blocks submission; its value is the current picture encoded by
     * BitmapUtils, or null when the encoder returns nothing.
     */
    private final class PictureItem extends FormItem {

        public SelectPictureLayout pictureLayout;

        public PictureItem(SelectPictureLayout pictureLayout) {
            this.pictureLayout = pictureLayout;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String getValue() {
            byte[] data = BitmapUtils.encodeBitmapToBase64(pictureLayout.getPicture());
            return data != null ? new String(data) : null;
        }
    }

    /**
     * Common shape of a form entry: key names the request parameter, errorMsg is toasted when
     * isValid fails, and optional selects the validation branch in TextItem.
     */
    private abstract class FormItem {

        public String key;
        public boolean optional;
        public String errorMsg;

        public abstract boolean isValid();

        public abstract String getValue();
    }
}
