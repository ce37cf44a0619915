/*
 * Shows every enabled app from AppListEngine with a checkbox marking whether it is in the user's
 * saved shortcut list, and saves changes when the user leaves. onCreate loads the app map and
 * saved shortcuts, then builds one inner AppItem row per enabled app, with checked set from the
 * saved list. Tapping a row flips AppItem.checked and the row's checkbox. onBackPressed compares
 * each row's checked flag with addedApps, adds or removes the differing ids, saves the list, and
 * only then lets the activity close. The inner AppItem is a row model and is distinct from the
 * model class of the same name used to read the map.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.common.ItemList;
import com.unionpay.client.mpos.common.AppListEngine;
import com.unionpay.client.mpos.model.ValueHolder;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.UPCheckBox;
import com.unionpay.client.mpos.widget.UPUrlImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  全部应用页面
 *
 */
public class UPActivityAllApp extends MPOSActivity {

    /**
     * 已经添加的应用集合
     */
    private ItemList<ValueHolder> addedApps = null;

    /**
     * 全部应用集合
     */
    private HashMap<String, com.unionpay.client.mpos.model.AppItem> appMap;

    /**
     * 全部应用列表
     */
    private ListView appListView;

    /**
     * 列表适配器
     */
    private BaseAdapter appAdapter;

    /**
     * 应用管理器
     */
    private AppListEngine appManager;

    /**
     * 全部应用数组
     */
    private ArrayList<AppItem> appItems = new ArrayList<AppItem>();

    /**
     * 选中改变监听事件
     */
    private UPCheckBox.OnCheckedChangeListener checkChangeListener = new UPCheckBox.OnCheckedChangeListener() {

        // The checkbox tag is the row position set in getView, which indexes straight into
        // appItems, so row order and tag must stay in step.
        @Override
        public void onCheckedChanged(UPCheckBox checkbox, boolean isChecked) {
            Object obj = checkbox.getTag();

            // A checkbox without a position tag is ignored.
            if (obj != null) {
                final int index = (Integer) obj;
                appItems.get(index).checked = isChecked;
                // Forces getView to rebind every row so checkbox state matches the updated model.
                appAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onBackPressed() {

        // 保存已选中列表
        for (int i = 0; i < appAdapter.getCount(); i++) {
            AppItem item = (AppItem) appAdapter.getItem(i);
            // Rows with appId "-1" are never saved; isEnabled also makes them non-selectable.
            if (!"-1".equals(item.appId)) {
                boolean existed = addedApps.contains(item.appId);
                // Only a real difference changes the list: checked and already saved, or unchecked
                // and not saved, leave addedApps and its timestamp untouched.
                if (item.checked && !existed) {
                    // 添加应用
                    ValueHolder appValue = new ValueHolder();
                    appValue.setValue(item.appId);
                    addedApps.add(appValue);
                    addedApps.updateTimestamp();
                }
                else if (!item.checked && existed) {
                    // 删除应用
                    addedApps.removeById(item.appId);
                    addedApps.updateTimestamp();
                }
            }
        }

        // 保存应用集合
        appManager.saveShortCutList(addedApps);
        // The save happens before super.onBackPressed so it is done before the activity finishes.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_app);
        updateTitle("发现");

        // apps数据
        appManager = AppListEngine.getInstance(getApplicationContext());
        // The app map supplies the keys; the row data itself comes from getEnabledApp below.
        appMap = appManager.getAppMap();
        // 已添加的应用列表
        addedApps = appManager.loadShortCuts();

        // 全部应用列表绑数据
        appListView = (ListView) findViewById(R.id.list_app);
        appListView.setDivider(null);
        appAdapter = new AppListAdapter(); // 应用列表适配器
        appListView.setAdapter(appAdapter);
        ViewCompat.setOverScrollMode(appListView, ViewCompat.OVER_SCROLL_NEVER);

        // 更新应用数据
        appItems.clear();
        AppItem item = null;

        // HashMap iteration order is unspecified, so row order follows the map's internal order,
        // not insertion order.
        for (String key : appMap.keySet()) {
            com.unionpay.client.mpos.model.AppItem value = appManager.getEnabledApp(key);

            // Keys for which getEnabledApp returns null get no row.
            if (value != null) {
                item = new AppItem();
                item.appId = value.getAppId();
                item.appTitle = value.getAppName();
                item.iconUrl = value.getIconUrl();
                item.iconType = value.getIconRes();
                // Inactive apps still get a row, but getView draws them grey and without a
                // checkbox.
                item.enabled = value.isActive();

                // The initial tick comes from the saved shortcut list, so reopening the page shows
                // what was saved last time.
                item.checked = addedApps.contains(value.getAppId());
                appItems.add(item);
            }

        }

        // 全部应用列表更新
        appAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.endPage(context, "UPMPage_FindNew");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(context, "UPMPage_FindNew");
        super.onResume();
    }

    /**
     * 全部应用列表适配器
     * 
     */
    public final class AppListAdapter extends BaseAdapter {

        /**
         * LayoutInflater实例
         */
        private LayoutInflater inflater = LayoutInflater.from(UPActivityAllApp.this);

        @Override
        public final int getCount() {
            return appItems.size();
        }

        @Override
        public final Object getItem(int position) {
            return appItems.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            // 获取ConvertView
            convertView = inflater.inflate(R.layout.cell_all_app_item, null);
            // 获取ViewHoder
            AppViewHolder holder = new AppViewHolder();
            // 获取ViewHolder属性
            holder.icon = (UPUrlImageView) convertView.findViewById(R.id.app_icon);
            holder.checkBox = (UPCheckBox) convertView.findViewById(R.id.check_add);
            holder.disabledIcon = (ImageView) convertView.findViewById(R.id.check_disable);
            holder.checkBox.setOnCheckedChangeListener(checkChangeListener);
            holder.title = (TextView) convertView.findViewById(R.id.app_title);

            convertView.setTag(holder);
            // 更新ViewHolder子控件的数据
            final AppItem item = appItems.get(position);
            holder.title.setText(item.appTitle);
            // Boxed position read back by checkChangeListener to find the AppItem.
            holder.checkBox.setTag(Integer.valueOf(position));
            holder.icon.loadUrl(item.iconUrl, item.iconType);

            // The checkbox itself does not take taps; toggling goes through the row's click
            // listener.
            holder.checkBox.setClickable(false);

            if (!item.enabled) {
                // 未开通：显示灰色不可选图标，隐藏复选框
                holder.disabledIcon.setBackgroundResource(R.drawable.checked_icon_disable);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.disabledIcon.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(getResources().getColor(R.color.bg_add_app_gray));
            }
            else {
                // 已开通：显示复选框，按是否选中设置状态
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.disabledIcon.setVisibility(View.INVISIBLE);
                holder.checkBox.setChecked(item.checked);
                holder.checkBox.setBackgroundResource(R.drawable.btn_checkbox);
                convertView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            // Captured so the row click can update this row's checkbox directly without a full
            // rebind.
            final UPCheckBox checkBox = holder.checkBox;
            // listItem点击事件
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // 切换选中状态
                    if (item.enabled) {
                        // Flips the model first and then the checkbox; taps on disabled rows
                        // change nothing.
                        item.checked = !item.checked;
                        checkBox.setChecked(item.checked);
                    }

                }
            });

            return convertView;
        }

        @Override
        public final boolean isEnabled(int position) {
            AppItem item = appItems.get(position);
            return !"-1".equals(item.appId);
        }
    }

    /**
     * 应用项ViewHolder
     * 
     *
     */
    private final class AppViewHolder {

        /**
         * 应用icon对象
         */
        private UPUrlImageView icon = null;

        /**
         * 应用名称对象
         */
        private TextView title = null;

        /**
         * 复选框对象
         */
        private UPCheckBox checkBox = null;

        /**
         * 灰色icon对象
         */
        private ImageView disabledIcon = null;
    }

    /**
     * 应用项数据结构
     * 
     *
     */
    private final class AppItem {

        /**
         * 应用ID
         */
        private String appId = null;

        /**
         * 应用名称
         */
        private String appTitle = null;

        /**
         * 应用icon地址
         */
        private String iconUrl = null;

        /**
         * 应用icon类型
         */
        private int iconType = 0;

        /**
         * 是否已开通
         */
        private boolean enabled = false;
        /**
         * 是否已选中
         */
        private boolean checked = false;
    }

}
