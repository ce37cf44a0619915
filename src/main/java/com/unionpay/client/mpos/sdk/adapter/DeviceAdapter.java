/*
 * Builds Bluetooth device rows entirely in code. Each row shows the device name, or its address
 * when the name is null, then a state area whose icon and label come from the adapter-wide state,
 * and an update area below. getView creates the view tree once per row and tags children with
 * fixed ids. On every bind it looks those children up again, sets the text and attaches listeners.
 * The state area reports the row position to DeviceSelectListener; the update area calls
 * UpdateClickListener with no position.
 */
package com.unionpay.client.mpos.sdk.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothDeviceInfo;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.List;

public final class DeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * May be null; clicks on the state area then do nothing.
     */
    private DeviceSelectListener selectListener;
    private List<BluetoothDeviceInfo> devices;
    /**
     * 0 selects the disconnect label and its icon and shows the update row. Any other value
     * selects the connect label and hides the update row. It is read only while a new row is
     * built.
     */
    private int state = 0;
    /**
     * May be null, in which case the update area does nothing when clicked.
     */
    private UpdateClickListener updateListener;

    public DeviceAdapter(Context context, List<BluetoothDeviceInfo> devices,
                         DeviceSelectListener selectListener) {
        // Passes state 1, so rows show the connect label and no update row, and there is no update
        // listener.
        this(context, devices, 1, selectListener, null);
    }

    public interface DeviceSelectListener {
        /**
         * Receives the adapter position of the row whose state area was tapped.
         */
        void OnClicked(int position);
    }

    public interface UpdateClickListener {
        void OnClicked();
    }

    /**
     * Stores the list reference itself, so later changes to it appear after notifyDataSetChanged.
     */
    public DeviceAdapter(Context context, List<BluetoothDeviceInfo> devices,
                         int state, DeviceSelectListener selectListener,
                         UpdateClickListener updateListener) {
        this.context = context;
        this.selectListener = selectListener;
        this.devices = devices;
        this.state = state;
        this.updateListener = updateListener;
    }

    @Override
    public int getCount() {
        // devices must not be null; an empty list yields no rows.
        return this.devices.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list check isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 0 is reported as disabled, and every later row as enabled.
        return position != 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        TextView tvName;
        LinearLayout layoutState;
        LinearLayout layoutUpdate;

        Logger.debug("DeviceAdapter position=" + position);
        // The tree is built only for a fresh row. A recycled convertView already holds the same
        // tree, which is found again below by id.
        if (rowView == null) {
            LinearLayout llDeviceItem = new LinearLayout(
                    this.context);
            DialogLayoutFactory.applyBackgroundAndPadding(llDeviceItem,
                    new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT),
                    AbsListView.LayoutParams.MATCH_PARENT, null);
            rowView = llDeviceItem;
            // 0x11 is Gravity.CENTER and 1 is LinearLayout.VERTICAL, so the name row sits above
            // the update row.
            llDeviceItem.setGravity(0x11);
            llDeviceItem.setOrientation(1);

            LinearLayout llName = new LinearLayout(
                    this.context);
            DialogLayoutFactory.applyBackgroundAndPadding(llName,
                    new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            Dimens.ITEM_HEIGHT_SMALL),
                    AbsListView.LayoutParams.MATCH_PARENT, new int[]{
                            Dimens.TEXT_SIZE_MEDIUM, 0, Dimens.TEXT_SIZE_MEDIUM, 0});
            // 0 is LinearLayout.HORIZONTAL, which places the icon, name and state area side by
            // side.
            llName.setOrientation(0);
            llName.setGravity(0x11);
            llDeviceItem.addView(llName);

            ImageView image = new ImageView(
                    this.context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            image.setScaleType(ImageView.ScaleType.CENTER);
            DialogLayoutFactory.applyMarginBackgroundPadding(image, params,
                    0, null, null);
            image.setBackgroundDrawable(ResourceLoader.getInstance(
                    this.context).getDrawable(1025));
            llName.addView(image);

            tvName = new TextView(
                    this.context);
            DialogLayoutFactory.createMarginLayoutParams(tvName,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, new int[]{
                            Dimens.SPACING_SMALL, 0, 0, 0},
                    null);
            tvName.setGravity(Gravity.CENTER_VERTICAL);
            DialogLayoutFactory.applyTextStyle(tvName, "",
                    ThemeColors.BLACK_TEXT, Dimens.GAP_SMALL, false);
            // The fixed ids 0x100000, 0x100002 and 0x100004 let the bind step find these views in
            // any row. They only need to be unique within one row.
            tvName.setId(0x100000);
            llName.addView(tvName);

            layoutState = new LinearLayout(
                    this.context);
            layoutState.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layoutState.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            layoutState.setOrientation(LinearLayout.HORIZONTAL);
            layoutState.setId(0x100002);
            llName.addView(layoutState);

            ImageView ivState = new ImageView(
                    this.context);
            // The state icon and label are chosen once, at creation, from the adapter-wide state.
            // A recycled row keeps what it was built with.
            if (state == 0) {
                DialogLayoutFactory.createMarginLayoutParams(ivState,
                        Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL, 0,
                        null, null);
                ivState.setBackgroundDrawable(ResourceLoader.getInstance(this.context).getDrawable(1012));
            } else {
                DialogLayoutFactory.createMarginLayoutParams(ivState,
                        Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL, 0,
                        null, null);
                ivState.setBackgroundDrawable(ResourceLoader.getInstance(this.context).getDrawable(1027));
            }
            layoutState.addView(ivState);

            TextView tvState = new TextView(
                    this.context);
            DialogLayoutFactory.createMarginLayoutParams(tvState,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, new int[]{
                            Dimens.SPACING_XXS, 0, 0, 0},
                    null);

            DialogLayoutFactory.applyTextStyle(tvState,
                    state == 0 ? "断开"
                            : "连接",
                    ThemeColors.BLUE_SKY, Dimens.GAP_SMALL, false);
            tvState.setId(0x100001);
            layoutState.addView(tvState);

            layoutUpdate = new LinearLayout(
                    this.context);
            layoutUpdate.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Dimens.ITEM_HEIGHT_SMALL));
            layoutUpdate.setPadding(0, 0, Dimens.TEXT_SIZE_MEDIUM, 0);
            layoutUpdate.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            layoutUpdate.setOrientation(LinearLayout.HORIZONTAL);
            layoutUpdate.setId(0x100004);
            llDeviceItem.addView(layoutUpdate);

            // The update row is visible only when state is 0.
            if (state == 0) {
                layoutUpdate.setVisibility(LinearLayout.VISIBLE);
            } else {
                layoutUpdate.setVisibility(LinearLayout.GONE);
            }

            ImageView ivUpdate = new ImageView(
                    this.context);
            DialogLayoutFactory.createMarginLayoutParams(ivUpdate,
                    Dimens.ICON_SIZE_SMALL, Dimens.ICON_SIZE_SMALL, 0,
                    null, null);
            ivUpdate.setBackgroundDrawable(ResourceLoader.getInstance(
                    this.context).getDrawable(1020));
            layoutUpdate.addView(ivUpdate);

            TextView tvUpdate = new TextView(
                    this.context);
            DialogLayoutFactory.createMarginLayoutParams(tvUpdate,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, new int[]{
                            Dimens.SPACING_XXS, 0, 0, 0},
                    null);

            DialogLayoutFactory.applyTextStyle(tvUpdate, "更新",
                    ThemeColors.BLUE_SKY, Dimens.GAP_SMALL, false);
            layoutUpdate.addView(tvUpdate);
        }

        // Runs for new and recycled rows alike, so the text and listeners always match the current
        // position.
        tvName = (TextView) rowView.findViewById(0x100000);
        layoutState = (LinearLayout) rowView.findViewById(0x100002);
        BluetoothDeviceInfo deviceInfo = this.devices.get(position);
        // Falls back to the address, so a device with a null name shows its address instead.
        if (deviceInfo.getName() != null) {
            if (tvName != null)
                tvName.setText(deviceInfo.getName());
        } else if (tvName != null)
            tvName.setText(deviceInfo.getAddress());

        // Each bind attaches a new listener that captures the current position, so a recycled row
        // never reports the position it was first built for.
        layoutState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.OnClicked(position);
                }
            }
        });

        layoutUpdate = (LinearLayout) rowView.findViewById(0x100004);

        // The update callback takes no argument, so its receiver cannot tell which row was tapped.
        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateListener != null) {
                    updateListener.OnClicked();
                }
            }
        });

        return rowView;
    }

    @Override
    public int getItemViewType(int position) {

        // All rows share one layout, so any recycled view fits any position.
        return 0;
    }

    @Override
    public int getViewTypeCount() {

        return 1;
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when items are inserted or removed.
        return position;
    }
}
