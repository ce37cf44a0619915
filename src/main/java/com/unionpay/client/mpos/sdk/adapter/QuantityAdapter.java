/*
 * Lists TerminalConfig items as code-built rows, one of them selected. Every row shows an icon and
 * the item's device address. Unselected rows show the timeout value plus "张" at the right. The
 * selected row hides it and shows a decrease button, the retry count and an increase button on a
 * tinted background. The buttons change the retry count of the bound TerminalConfig itself, within
 * 1 and its timeout value. setSelectedPosition moves the selection and makes visible rows rebind.
 */
package com.unionpay.client.mpos.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.model.TerminalConfig;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.List;

public final class QuantityAdapter extends BaseAdapter {

    private Context context;
    private List<TerminalConfig> items;
    /**
     * Starts at 0, so the first row is selected until setSelectedPosition runs. The value is not
     * checked against the list size.
     */
    private int selectedPosition = 0;

    /**
     * Stores the list reference; the quantity buttons write into its elements.
     */
    public QuantityAdapter(Context context, List<TerminalConfig> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Builds the tree only for a fresh row; recycled rows are reused and found again by id
        // below.
        if (rowView == null) {
            RelativeLayout layout = new RelativeLayout(
                    this.context);
            DialogLayoutFactory.applyBackgroundAndPadding(layout,
                    new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            Dimens.ITEM_HEIGHT_SMALL),
                    AbsListView.LayoutParams.MATCH_PARENT, new int[]{
                            Dimens.TEXT_SIZE_SMALL, 0,
                            Dimens.TEXT_SIZE_SMALL, 0});
            rowView = layout;
            // 0x10 is Gravity.CENTER_VERTICAL.
            layout.setGravity(0x10);

            ImageView ivIcon = new ImageView(
                    this.context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            DialogLayoutFactory.applyMarginBackgroundPadding(ivIcon, params,
                    0, null, null);
            ivIcon.setImageDrawable(ResourceLoader.getInstance(this.context).getDrawable(
                    1023));
            ivIcon.setId(0x1000000);
            layout.addView(ivIcon);

            TextView tvName = new TextView(
                    this.context);
            RelativeLayout.LayoutParams paramName = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Places the name right of the icon, which relies on the icon id set above.
            paramName.addRule(RelativeLayout.RIGHT_OF, 0x1000000);
            DialogLayoutFactory.applyMarginBackgroundPadding(tvName,
                    paramName, 0,
                    new int[]{Dimens.SPACING_SMALL, 0, 0, 0},
                    null);
            tvName.setGravity(Gravity.CENTER_VERTICAL);
            DialogLayoutFactory.applyTextStyle(tvName, "",
                    Color.BLACK, Dimens.GAP_SMALL, false);
            tvName.setId(0x1000001);
            layout.addView(tvName);

            LinearLayout llQuantity = new LinearLayout(
                    this.context);
            RelativeLayout.LayoutParams paramQuantity = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The quantity controls and the timeout text both align to the parent's right edge.
            // The selection check at the end shows only one of them per row.
            paramQuantity.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            DialogLayoutFactory.applyMarginBackgroundPadding(llQuantity,
                    paramQuantity, 0, new int[]{0, 0,
                            Dimens.SPACING_SMALL, 0}, null);
            llQuantity.setOrientation(LinearLayout.HORIZONTAL);
            llQuantity.setGravity(Gravity.CENTER_VERTICAL);
            llQuantity.setId(0x1000006);
            layout.addView(llQuantity);

            ImageButton ivDecrease = new ImageButton(
                    this.context);
            DialogLayoutFactory.createMarginLayoutParams(ivDecrease,
                    Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL,
                    0, null, null);
            ivDecrease.setImageDrawable(ResourceLoader.getInstance(
                    this.context).getDrawable(
                    1011));
            ivDecrease.setId(0x1000003);
            llQuantity.addView(ivDecrease);

            TextView tvQuantity = new TextView(
                    this.context);
            DialogLayoutFactory.createMarginLayoutParams(tvQuantity,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, new int[]{
                            Dimens.CORNER_RADIUS_MEDIUM, 0,
                            Dimens.CORNER_RADIUS_MEDIUM, 0},
                    null);
            DialogLayoutFactory.applyTextStyle(tvQuantity, "",
                    ThemeColors.BLACK_TEXT, Dimens.GAP_SMALL, false);
            tvQuantity.setGravity(Gravity.CENTER_VERTICAL);
            tvQuantity.setId(0x1000005);
            llQuantity.addView(tvQuantity);

            ImageButton ivIncrease = new ImageButton(
                    this.context);
            DialogLayoutFactory.createMarginLayoutParams(ivIncrease,
                    Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL,
                    0, null, null);
            ivIncrease.setImageDrawable(ResourceLoader.getInstance(
                    this.context).getDrawable(
                    1014));
            ivIncrease.setId(0x1000004);
            llQuantity.addView(ivIncrease);

            TextView tvMaxQuantity = new TextView(
                    this.context);
            RelativeLayout.LayoutParams paramMaxQuantity = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            paramMaxQuantity
                    .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            DialogLayoutFactory.applyMarginBackgroundPadding(tvMaxQuantity,
                    paramMaxQuantity, 0, new int[]{0, 0,
                            Dimens.SPACING_SMALL, 0}, null);
            tvMaxQuantity.setGravity(Gravity.CENTER_VERTICAL);
            DialogLayoutFactory.applyTextStyle(tvMaxQuantity, "",
                    ThemeColors.GRAY_MEDIUM, Dimens.GAP_SMALL,
                    false);
            tvMaxQuantity.setId(0x1000002);
            layout.addView(tvMaxQuantity);
        }

        // Looked up on every bind, because a recycled row may have been built for another
        // position.
        TextView tvName = (TextView) rowView.findViewById(0x1000001);
        TextView tvMaxQuantity = (TextView) rowView.findViewById(0x1000002);
        // Final so the click listeners below can read and rewrite the shown count.
        final TextView tvQuantity = (TextView) rowView.findViewById(0x1000005);
        ImageButton ibDecrease = (ImageButton) rowView.findViewById(0x1000003);
        ImageButton ibIncrease = (ImageButton) rowView.findViewById(0x1000004);

        final TerminalConfig item = items.get(position);
        if (tvName != null)
            tvName.setText(item.getDeviceAddress());

        if (tvMaxQuantity != null)
            tvMaxQuantity.setText(item.getTimeoutSeconds() + "张");

        if (tvQuantity != null)
            tvQuantity.setText(String.valueOf(item.getRetryCount()));

        if (ibDecrease != null) {
            // Listeners are replaced on each bind so they capture this row's item and count label,
            // not those of an earlier position.
            ibDecrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is read back from the label, which was set from getRetryCount, so
                    // the label and item stay in step. For example, 3 becomes 2 on screen and in
                    // the item; at 1 or below nothing changes.
                    int quantity = Integer.valueOf(tvQuantity.getText().toString());
                    if (quantity > 1) {
                        quantity--;
                        tvQuantity.setText(String.valueOf(quantity));
                        item.setRetryCount(quantity);
                    }
                }
            });
        }

        if (ibIncrease != null) {
            ibIncrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int quantity = Integer.valueOf(tvQuantity.getText().toString());
                    // The upper bound is the item's timeout value. For example, with timeout 5 and
                    // count 4, one tap gives 5 and later taps do nothing.
                    if (quantity < item.getTimeoutSeconds()) {
                        quantity++;
                        tvQuantity.setText(String.valueOf(quantity));
                        item.setRetryCount(quantity);
                    }
                }
            });
        }

        View llQuantity = rowView.findViewById(0x1000006);
        // Both branches set visibility and background, because a recycled row may carry the other
        // state.
        if (position == selectedPosition) {
            if (tvMaxQuantity != null)
                tvMaxQuantity.setVisibility(TextView.INVISIBLE);

            if (llQuantity != null)
                llQuantity.setVisibility(LinearLayout.VISIBLE);
            rowView.setBackgroundColor(ThemeColors.BLUE_TINT);

        } else {
            if (tvMaxQuantity != null)
                tvMaxQuantity.setVisibility(TextView.VISIBLE);

            if (llQuantity != null)
                llQuantity.setVisibility(LinearLayout.INVISIBLE);
            rowView.setBackgroundColor(Color.WHITE);
        }
        return rowView;
    }

    public TerminalConfig getSelectedItem() {
        // Returns null when the selection lies outside the list, for example position 0 with an
        // empty list, or any negative position.
        return selectedPosition >= 0 && selectedPosition < items.size() ? items
                .get(selectedPosition) : null;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Makes visible rows rebind so the highlight and quantity controls move to the new
        // position.
        notifyDataSetChanged();
    }
}
