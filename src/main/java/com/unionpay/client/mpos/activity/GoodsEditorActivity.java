/*
 * Lets the user add a new goods item, or edit or delete an existing one, in the shared
 * GoodsManager list, then closes the screen. The launching screen passes gd_index, gd_name and
 * gd_price extras for an existing item. isGoodsDataMissing reads the name and price extras to
 * choose add mode or edit mode, both in onCreate (to prefill the fields and the stored picture)
 * and in onClick (to choose between addGoods and updateGoods). Delete and update touch the list
 * only when gd_index lies inside the current list size, so an out-of-range index is skipped rather
 * than thrown on.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.GoodsItem;
import com.unionpay.client.mpos.model.GoodsManager;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.takepicture.SelectPictureLayout;

import java.math.BigDecimal;
import java.util.List;

public class GoodsEditorActivity extends MPOSActivity implements View.OnClickListener {
    /** 产品图片 */
    private SelectPictureLayout photoLayout;
    /**
     * 产品名称+编辑
     */
    private EditText nameEdit;

    /** 产品单价+编辑 */
    private EditText priceEdit;

    /** 完成按钮 */

    private Button submitButton;
    /** 删除按钮 */
    private View deleteButton;

    @Override
    protected int getCustomTitleResId() {
        return R.layout.title_devices;
    }

    /**
     * Returns true when either the name or the price extra is absent or empty, which means add
     * mode; an item opened from the list with both extras counts as edit mode.
     */
    private boolean isGoodsDataMissing() {
        String name = getIntent().getStringExtra("gd_name");
        String price = getIntent().getStringExtra("gd_price");
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(price)) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if (viewID == R.id.imgBtnDel) {// 删除商品
            int count = 0;
            // Defaults to -1 when no index was passed, which fails the range check below, so
            // nothing is removed, but the screen still finishes.
            int index = getIntent().getIntExtra("gd_index", -1);
            List<GoodsItem> goodsList = GoodsManager.getInstance().getGoodsList();
            count = goodsList.size();

            if (index >= 0 && index < count) {
                GoodsManager.getInstance().removeGoods(index);
            }

        } else if (viewID == R.id.button_title_right) {

            String picPath = photoLayout.getPicturePath();

            // Both add and edit require a picture; without one the user sees a message and the
            // screen stays open.
            if (StringUtils.isEmpty(picPath)) {
                toast(UiMessages.MESSAGE_27);
                return;
            }

            String name = nameEdit.getText().toString();
            String price = priceEdit.getText().toString();

            if (name.length() > 0) {

                // The price must parse as a BigDecimal strictly above zero: "12.50" passes, "0"
                // gives compareTo 0 and fails, and "abc" or an empty field throws and fails.
                boolean valid = false;
                try {
                    BigDecimal d = new BigDecimal(price);
                    if (BigDecimal.ZERO.compareTo(d) == -1) {// 大于零
                        valid = true;
                    }
                } catch (Exception e) {
                    valid = false;
                }

                if (valid) {

                    // In add mode a new item is built from the typed values and the chosen picture
                    // path; in edit mode the existing entry at gd_index is updated in place.
                    if (isGoodsDataMissing()) {
                        GoodsItem gd = new GoodsItem(name, price);
                        gd.setImagePath(photoLayout.getPicturePath());
                        GoodsManager.getInstance().addGoods(gd);
                    } else {
                        int index = getIntent().getIntExtra("gd_index", -1);
                        int count = 0;
                        List<GoodsItem> goodsList = GoodsManager.getInstance().getGoodsList();
                        count = goodsList.size();
                        if (index >= 0 && index < count) {
                            GoodsManager.getInstance().updateGoods(index, name, price, picPath);
                        }
                    }

                } else {
                    this.toast(UiMessages.MESSAGE_26);
                    return;
                }

            } else {

                this.toast(UiMessages.MESSAGE_25);
                return;
            }

        }
        // Reached after a delete or a successful save; every validation failure returns before
        // this line.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goodseditor);

        photoLayout = (SelectPictureLayout) findViewById(R.id.takePhoto);

        // The picture widget's inner image, text and background views are styled only when the
        // layout contains them, hence the null checks.
        ImageView img = (ImageView) photoLayout.findViewById(R.id.img_view);
        if (img != null) {
            img.setBackgroundResource(R.drawable.icon_camera);
        }

        TextView txt = (TextView) photoLayout.findViewById(R.id.text_view);

        if (txt != null) {
            txt.setText(getString(R.string.good_editor_add));
            txt.setTextColor(getResources().getColor(R.color.color_479ccf));
        }

        View root = (View) photoLayout.findViewById(R.id.takepic_layout);
        if (root != null) {
            root.setBackgroundColor(0xffd8d8d8);
        }

        nameEdit = (EditText) findViewById(R.id.edtName);
        priceEdit = (EditText) findViewById(R.id.edtPrice);
        nameEdit.setLongClickable(false);
        priceEdit.setLongClickable(false);

        submitButton = (Button) findViewById(R.id.button_title_right);
        submitButton.setText(UiMessages.MESSAGE_36);
        submitButton.setTextColor(getResources().getColor(R.color.white));
        submitButton.setOnClickListener(this);

        deleteButton = (View) findViewById(R.id.imgBtnDel);
        deleteButton.setOnClickListener(this);

        String name = getIntent().getStringExtra("gd_name");
        String price = getIntent().getStringExtra("gd_price");

        // Prefills the fields from the extras and puts the cursor after the name.
        if (name != null && name.length() > 0) {
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
        }

        if (price != null && price.length() > 0) {
            priceEdit.setText(price);
        }

        // In edit mode, when the stored item has an image, its bitmap and path are loaded into the
        // picture widget, so onClick reads that path back if the user saves without choosing a new
        // picture.
        if (!isGoodsDataMissing()) {
            int index = getIntent().getIntExtra("gd_index", -1);
            int count = 0;
            List<GoodsItem> goodsList = GoodsManager.getInstance().getGoodsList();
            count = goodsList.size();
            if (index >= 0 && index < count) {
                GoodsItem gd = GoodsManager.getInstance().getGoods(index);

                if (gd.getImage() != null) {
                    photoLayout.showBitmap(gd.getImage());
                    photoLayout.setPicturePath(gd.getImagePath());
                }

            }
        }
    }
}
