/*
 * Builds the home screen: a pull-to-refresh, three-column grid of app shortcuts, a banner pager
 * with page dots, and a system-message bar the user can dismiss. setupContent builds the views,
 * seeds the shortcut list and shows placeholder banners. It then sends three requests: 1011
 * uploads the app list, 1012 fetches banners and 1013 fetches messages. Replies return by request
 * id through codeSuccessRsp, codeErrorRsp, httpErrorHappened and timeoutResponse, and they move
 * appListState and bannerLoadState so that finishRefreshIfDone can end the refresh spinner.
 * shortcutList and dataManager's app map are the shared state: refreshGridFromStore rebuilds the
 * grid from them, and deletes, drags and server updates write back through dataManager.
 */
package com.unionpay.client.mpos.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.activity.AttachMchntActivity;
import com.unionpay.client.mpos.activity.UPActivityAllApp;
import com.unionpay.client.mpos.common.AppListEngine;
import com.unionpay.client.mpos.common.ItemList;
import com.unionpay.client.mpos.model.AppItem;
import com.unionpay.client.mpos.model.AppMethodsInvoker;
import com.unionpay.client.mpos.model.AppVersionInfo;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.PicInfo;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.model.ValueHolder;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.HttpErrorCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.PreProcessCallback;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.utils.DeviceUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.UPPullToRefreshLifeMainView;
import com.unionpay.client.mpos.widget.UPUrlImageView;
import com.unionpay.cordova.MPOSCordovaActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the error, code-result and timeout callbacks so the fragment itself can be passed as
 * all three handlers of every ApiRequest it sends.
 */
public class MainFragment extends BaseFragment
        implements HttpErrorCallback, CodeCallback, TimeoutCallback {

    /**
     * Store for the app map, the shortcut list and the system-message flags, fetched in
     * setupContent; every save and reload in this class goes through it.
     */
    AppListEngine dataManager;

    /**
     * Holds the hosting activity as a PreProcessCallback; it is passed as the second argument of
     * each ApiRequest.
     */
    private PreProcessCallback mposActivity;
    private UPPullToRefreshLifeMainView refreshView;
    DynamicGridView gridView;
    org.askerov.dynamicgrid.b gridAdapter;

    /**
     * Stays null until updateBanners runs; BannerPagerAdapter reports zero pages while it is null.
     */
    private PicInfo[] banners = null;
    /**
     * Fallback images for the first three banner slots; slots from index 3 onward use
     * ic_image_loading instead.
     */
    private int[] bannerDrawables = new int[]{R.drawable.lunbo_pic1, R.drawable.lunbo_pic2, R.drawable.lunbo_pic3};
    private ViewPager bannerPager;
    private BannerPagerAdapter bannerAdapter;
    private LinearLayout dotsLayout;
    /**
     * -1 means no dot is highlighted yet, so selectDot has no earlier dot to clear.
     */
    private int currentDot = -1;

    RelativeLayout sysMsgLayout;
    private TextView sysMsgText;
    private ImageView sysMsgDel;

    /**
     * Ordered shortcut ids. The reference is replaced whenever refreshGridFromStore or the
     * drag-save callback reloads it from dataManager, so code must not keep an old copy of it.
     */
    ItemList<ValueHolder> shortcutList;
    boolean refreshing = false;
    /**
     * -1 means no position has been recorded, and getView then hides every delete icon; any other
     * value is compared with gridView.a() * 3 plus the cell position.
     */
    int dragPosition = -1;
    boolean dragStarted = false;
    boolean dropPending = false;
    /**
     * -1 until the first normal cell is measured in getView; after that the trailing add cell is
     * given this same height.
     */
    private int cellHeight = -1;
    /**
     * Starts true and is false only between onResume and onPause; dataChangeListener reloads the
     * grid only while it is true.
     */
    private boolean paused = true;

    // 0 = request running, 1 = loaded, 2 = failed or placeholder
    private int bannerLoadState = -1;
    /**
     * Uses the same codes as bannerLoadState, with -1 meaning no request has started yet.
     */
    private int appListState = -1;

    /**
     * Keeps the highlighted dot in step with the page the user swipes to.
     */
    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int sel) {
            selectDot(sel);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The grid index is used for the adapter, and the app id for shortcutList, since
            // disabled shortcuts have no cell and the two need not be index-aligned.
            int pos = (Integer) v.getTag();
            Object del = gridAdapter.getItem(pos);
            gridAdapter.b(del);
            gridView.b();
            shortcutList.removeById(((AppItem) del).getAppId());
            // The shortcut list gets a new timestamp before it is saved, so the stored copy
            // carries the time of this removal.
            shortcutList.updateTimestamp();
            dataManager.saveShortCutList(shortcutList);
        }
    };

    private OnClickListener cellClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // While gridView.c() holds, a tap only calls gridView.b() and opens nothing.
            if (gridView.c()) {
                gridView.b();
                return;
            }

            // When the session's UsrBussBmp equals this fixed value and IsUsrBussBmp is not
            // isCheckMcht, the tap opens AttachMchntActivity instead of the app.
            if (SessionManager.getInstance().getString("UsrBussBmp")
                    .equals("00000000000000000000") && !SessionManager.getInstance()
                    .get("IsUsrBussBmp").equals("isCheckMcht")) {
                Intent intent = new Intent(context, AttachMchntActivity.class);
                context.startActivity(intent);
            } else {
                // The tag stored under cell_life_shortcut is the adapter position set in getView.
                // invokeMethod runs the app by its id and returns either a message to toast or
                // null.
                int startPosition = ((Integer) v.getTag(R.layout.cell_life_shortcut)).intValue();
                AppItem item = (AppItem) gridAdapter.getItem(startPosition);
                String tipMsg = AppMethodsInvoker.getInstance(context).invokeMethod(item.getAppId());
                if (null != tipMsg) {
                    ((MPOSActivity) getActivity()).toast(tipMsg);
                }
            }
        }
    };
    private OnLongClickListener cellLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (!gridView.c()) {
                int pos = ((Integer) v.getTag(R.layout.cell_life_shortcut)).intValue();
                // Cell position is turned into the absolute position by gridView.a() times the
                // three columns set in setupContent; for example a() = 2 and pos = 1 give 7. The
                // add cell (view type 1) is never passed on.
                int absPos = gridView.a() * 3 + pos;
                if (gridAdapter.getItemViewType(pos) == 0) {
                    gridView.a(absPos);
                }
            }
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };

    private AppListEngine.ChangeListener dataChangeListener = new AppListEngine.ChangeListener() {

        @Override
        public void onChanged() {
            // Changes reported while the fragment is resumed are not reloaded here; the grid is
            // rebuilt only while paused is true.
            if (paused) {
                refreshGridFromStore();
            }
        }
    };
    private OnClickListener bannerClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.iv_view_pager_cell:
                    PicInfo info = (PicInfo) v.getTag();
                    // The tag is the PicInfo set in instantiateItem. Only a banner with a
                    // non-empty picUrl opens that URL in the Cordova activity and sends the
                    // UPMHome_Ad analytics event.
                    if (null != info && !TextUtils.isEmpty(info.getPicUrl())) {
                        Intent intent = new Intent(context, MPOSCordovaActivity.class);
                        intent.putExtra("initUrl", info.getPicUrl());
                        AnalyticsHelper.trackEvent(context, "UPMHome_Ad", info.getPicUrl());
                        startActivity(intent);
                    }
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Moves the pager to position, sets the previously highlighted dot back to ic_dot_none, and
     * marks the dot at position as selected, recording it in currentDot.
     */
    private void selectDot(int position) {
        if (position >= 0 || position < dotsLayout.getChildCount()) {
            bannerPager.setCurrentItem(position);
            if (currentDot >= 0) {
                ImageView view = (ImageView) dotsLayout.getChildAt(currentDot);
                view.setImageResource(R.drawable.ic_dot_none);
            }
            currentDot = position;
            ImageView view = (ImageView) dotsLayout.getChildAt(position);
            view.setImageResource(R.drawable.ic_dot_selected);
        }
    }

    /**
     * Shared by httpErrorHappened and timeoutResponse, which differ only in the text shown. The
     * dialog appears only while an activity is attached. A failed app-list request falls back to
     * the stored grid, and every failure is recorded as state 2 so the refresh spinner can end.
     */
    private void handleRequestError(int requestId, String errorRsp) {
        MPOSActivity activity = (MPOSActivity) this.getActivity();
        if (null != activity) {
            activity.dismissDialog();
            activity.showInfoDialog(errorRsp);
            Logger.logError(errorRsp);
        }
        switch (requestId) {
            case 1011: {
                appListState = 2;
                refreshGridFromStore();
                finishRefreshIfDone();
                break;
            }
            case 1012: {
                bannerLoadState = 2;
                finishRefreshIfDone();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Merges the server's app list into dataManager's map and adjusts the shortcuts, saves both,
     * and only after a successful save marks the list loaded and redraws.
     */
    private void updateAppList(JSONArray data) {
        LinkedHashMap<String, AppItem> itemMap = dataManager.getAppMap();
        // If a JSONException stops parsing at entry i, slots i onward stay null and the loop below
        // skips them.
        AppItem[] newInfo = new AppItem[data.length()];
        try {
            for (int i = 0; i < data.length(); i++) {
                newInfo[i] = new AppItem(data.getJSONObject(i));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ArrayList<AppItem> newlyAddedItems = new ArrayList<AppItem>();
        boolean shortcutsChanged = false;

        for (AppItem item : newInfo) {
            if (item == null) {
                continue;
            }

            String key = item.getAppId();
            AppItem existingItem = itemMap.get(key);
            if (null == existingItem) {
                // A brand-new app is queued for the front of the shortcuts only when isSeniorMain
                // is true; other new apps just enter the map.
                if (item.isSeniorMain()) {
                    newlyAddedItems.add(item);
                }
                itemMap.put(key, item);
            } else {
                // When an app changes to senior-main it is queued for the front. When it stops
                // being senior-main it is removed from the shortcuts. When it stays senior-main
                // and is active but missing, it is appended at the end.
                if (!existingItem.isSeniorMain() && item.isSeniorMain()) {
                    newlyAddedItems.add(item);
                } else if (existingItem.isSeniorMain() && !item.isSeniorMain()) {
                    shortcutList.removeById(item.getAppId());
                    shortcutsChanged = true;
                } else if (existingItem.isSeniorMain() && item.isSeniorMain()) {
                    if (!shortcutList.contains(item.getAppId()) && item.isActive()) {
                        ValueHolder holder = new ValueHolder(item.getAppId());
                        shortcutList.add(holder);
                    }
                }

                // The existing map entry is kept and updated through copyFrom rather than
                // replaced, so insertion order in the LinkedHashMap is preserved.
                itemMap.put(key, existingItem.copyFrom(item));
            }
        }

        if (newlyAddedItems.size() > 0) {
            Collections.sort(newlyAddedItems);
            // Walking the sorted list backwards with addToFront leaves it in sorted order at the
            // front; sorted [A, B, C] adds C, then B, then A, so the list begins A, B, C.
            for (int i = newlyAddedItems.size() - 1; i >= 0; i--) {
                ValueHolder holder = new ValueHolder(newlyAddedItems.get(i).getAppId());
                shortcutList.addToFront(holder);
            }
            shortcutList.updateTimestamp();
            dataManager.saveShortCutList(shortcutList);
        } else if (shortcutsChanged) {
            shortcutList.updateTimestamp();
            dataManager.saveShortCutList(shortcutList);
        }

        // The whole map, including apps the server did not send, is serialized and stored as the
        // new app list.
        JSONArray allList = new JSONArray();

        Iterator<Entry<String, AppItem>> iterator = itemMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, AppItem> entry = iterator.next();

            allList.put(entry.getValue().toJson());
        }

        // appListState stays 0 unless saveAppList returns true.
        if (dataManager.saveAppList(allList.toString())) {
            appListState = 1;
            refreshGridFromStore();
            finishRefreshIfDone();
        }
    }

    /**
     * Rebuilds banners from picList using each slot's fallback drawable, recreates one dot per
     * banner, resets to page 0, and then records state for finishRefreshIfDone.
     */
    private void updateBanners(JSONArray picList, int state) {

        banners = new PicInfo[picList.length()];
        try {
            for (int i = 0; i < picList.length(); i++) {
                int resid;
                if (i < 3) {
                    resid = bannerDrawables[i];
                } else {
                    resid = R.drawable.ic_image_loading;
                }
                banners[i] = new PicInfo((JSONObject) picList.get(i), resid);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        dotsLayout.removeAllViews();
        // An empty list hides the pager entirely; the dots were already cleared just above.
        if (banners == null || banners.length <= 0) {
            bannerPager.setVisibility(View.GONE);
        } else {
            currentDot = 0;

            bannerPager.setVisibility(View.VISIBLE);
            int count = banners.length;
            for (int i = 0; i < count; i++) {
                View v = View.inflate(context, R.layout.cell_dot, null);
                ImageView view = (ImageView) v;
                view.setImageResource(R.drawable.ic_dot_none);
                dotsLayout.addView(view);
            }
            // A single banner shows no dots; two or more show the row.
            dotsLayout.setVisibility(1 < count ? View.VISIBLE : View.GONE);

            bannerAdapter.notifyDataSetChanged();
            bannerPager.setCurrentItem(0);
            selectDot(0);
        }
        // The state is recorded even when the list was empty, so an empty reply still counts as
        // finished.
        bannerLoadState = state;
        finishRefreshIfDone();
    }

    /**
     * With initial true, only redraws from storage. Otherwise it marks the list as running and
     * uploads the id and version of each active app as request 1011.
     */
    private void loadAppList(boolean initial) {
        if (initial) {
            refreshGridFromStore();
        } else {
            appListState = 0;

            LinkedHashMap<String, AppItem> itemMap = dataManager.getAppMap();
            JSONArray list = new JSONArray();

            Iterator<Entry<String, AppItem>> iterator = itemMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, AppItem> entry = iterator.next();
                AppItem item = entry.getValue();

                // Apps for which isStatusActive is false are left out of the upload.
                if (item.isStatusActive()) {
                    list.put(new AppVersionInfo(item.getAppId(), item.getAppVer()).toJson());
                }
            }

            NetworkRequest request = MposApi.getInstance()
                    .uploadAppList(list)
                    .setRequestId(1011);

            ((MPOSActivity) this.getActivity()).sendHttpRequest(request,
                    new ApiRequest(request.getRequestId(), mposActivity, this, this, this));
        }
    }

    /**
     * Three empty JSON objects give three slots that fall back to the bundled lunbo images. State
     * 2 marks them as placeholders.
     */
    private void showPlaceholderBanners() {
        JSONArray picList = new JSONArray();
        for (int i = 0; i < 3; i++) {
            picList.put(new JSONObject());
        }
        updateBanners(picList, 2);
    }

    final void requestBanners() {
        // Set to 0 before sending, so finishRefreshIfDone waits for this reply.
        bannerLoadState = 0;
        MPOSActivity activity = (MPOSActivity) this.getActivity();
        NetworkRequest request = MposApi.getInstance().queryTermInfo()
                .setRequestId(1012);

        activity.sendHttpRequest(request,
                new ApiRequest(request.getRequestId(), mposActivity, this, this, this));
    }

    /**
     * Request 1013 does not touch either load state, so the refresh spinner never waits for
     * messages; only codeSuccessRsp handles its reply.
     */
    final void requestMessages() {
        String today = StringUtils.getToday();
        String endTime = today + " 24:00:00";

        NetworkRequest request = MposApi.getInstance().queryTermList("01", endTime)
                .setRequestId(1013);
        ((MPOSActivity) this.getActivity()).sendHttpRequest(request,
                new ApiRequest(request.getRequestId(), mposActivity, this, this, this));
    }

    /**
     * Ends the refresh only while refreshing is true. It ends when both loads succeeded, or when
     * one failed and the other is not running. For example, app list 2 and banners 1 ends it, but
     * app list 2 and banners 0 waits. Since -1 is not 0, a failure before the other request has
     * started also ends it.
     */
    private void finishRefreshIfDone() {
        if (1 == appListState && 1 == bannerLoadState) {
            if (refreshing) {
                refreshView.onRefreshComplete();
                refreshing = false;
            }
        } else if ((2 == appListState && bannerLoadState != 0) || (2 == bannerLoadState && appListState != 0)) {
            if (refreshing) {
                refreshView.onRefreshComplete();
                refreshing = false;
            }
        }
    }

    /**
     * Reloads shortcutList from storage and gives the adapter the enabled app for each id in
     * order. Ids whose app is not enabled get no cell, so grid indices and shortcut indices may
     * differ.
     */
    private void refreshGridFromStore() {
        ArrayList<AppItem> appList = new ArrayList<AppItem>();

        shortcutList = dataManager.loadShortCuts();

        for (int i = 0; i < shortcutList.size(); i++) {
            ValueHolder item = shortcutList.getItem(i);
            AppItem appItem = dataManager.getEnabledApp(item.getKey());
            if (null != appItem) {
                appList.add(appItem);
            }
        }

        gridAdapter.b(appList);
        bannerPager.requestFocus();
        refreshView.requestChildFocus(bannerPager, gridView);
    }

    @Override
    protected void setupContent(RelativeLayout root) {
        View container = layoutInflater.inflate(R.layout.activity_life, root);

        dataManager = AppListEngine.getInstance(context);
        shortcutList = dataManager.loadShortCuts();
        // When the stored list carries this fixed timestamp, it is replaced with dataManager's
        // quick apps and saved with a fresh timestamp.
        if ("0001-01-01 00:00:00".equals(shortcutList.getTimestamp())) {
            shortcutList.clear();
            shortcutList.addAll(dataManager.getQuickApps());
            shortcutList.updateTimestamp();
            dataManager.saveShortCutList(shortcutList);
        }
        // Registered here and removed in onDestroy.
        dataManager.addListener(dataChangeListener);

        mposActivity = (MPOSActivity) this.getActivity();

        sysMsgLayout = (RelativeLayout) container.findViewById(R.id.sys_msg_layout);
        sysMsgLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MPOSCordovaActivity.class);
                intent.putExtra("initUrl", MposApi.getInstance().getPageUrl("More/message/message.html"));
                intent.putExtra("initCordovaTitle", "系统消息");
                startActivity(intent);
            }
        });

        sysMsgText = (TextView) container.findViewById(R.id.sys_msg_text);
        sysMsgDel = (ImageView) container.findViewById(R.id.sys_msg_del);
        sysMsgDel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sysMsgLayout.setVisibility(View.GONE);
                // Also clears the stored flag, so the 1013 handler shows the bar again only when a
                // message arrives with a new transDtTm.
                dataManager.setSysMsgEnabled(false);
            }
        });

        refreshView = (UPPullToRefreshLifeMainView) container.findViewById(R.id.view_content_container);
        refreshView.setShowIndicator(false);
        ViewCompat.setOverScrollMode(refreshView, ViewCompat.OVER_SCROLL_NEVER);

        gridView = (DynamicGridView) refreshView.getRefreshableView();
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setHorizontalFadingEdgeEnabled(false);
        ViewCompat.setOverScrollMode(gridView, ViewCompat.OVER_SCROLL_NEVER);

        // Three columns; the position arithmetic in the long-click listener, getView and the
        // adapter's a(int) multiplies by this same 3.
        gridView.setNumColumns(3);
        gridView.b(getResources().getColor(R.color.lightgray));

        gridView.setHorizontalSpacing(0);
        gridView.setVerticalSpacing(0);

        RelativeLayout bannerLayout = new RelativeLayout(context);

        bannerPager = new ViewPager(context);
        bannerPager.setOnPageChangeListener(pageChangeListener);
        ViewCompat.setOverScrollMode(bannerPager, ViewCompat.OVER_SCROLL_NEVER);
        bannerAdapter = new BannerPagerAdapter();
        bannerPager.setAdapter(bannerAdapter);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        bannerLayout.addView(bannerPager, bannerParams);

        dotsLayout = new LinearLayout(context);
        dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        dotParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        dotParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bannerLayout.addView(dotsLayout, dotParams);

        // Banner height follows screen width; a 1080 px wide screen gives 1080 × 0.34375 = 371.25,
        // cast to 371 px.
        bannerLayout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (DeviceUtils.getScreenWidth() * 0.34375F)));

        gridView.a(bannerLayout);

        // The adapter must exist before showPlaceholderBanners and loadAppList(true) run below,
        // since both touch it through refreshGridFromStore and updateBanners.
        gridAdapter = new ShortcutGridAdapter(context);
        gridView.setAdapter(gridAdapter);

        // The first callback records the position, sets dragStarted and redraws so getView sees
        // the flag. The second records the position and sets dropPending.
        gridView.a(new org.askerov.dynamicgrid.DynamicGridView.d() {
            @Override
            public void a(int position) {
                dragStarted = true;
                dragPosition = position;
                gridAdapter.notifyDataSetChanged();
            }

            @Override
            public void b(int position) {
                dragPosition = position;
                dropPending = true;
            }
        });
        gridView.a(new org.askerov.dynamicgrid.DynamicGridView.e() {

            @Override
            public void a() {
                // Runs the save only when the first callback above fired.
                if (dragStarted) {
                    ArrayList currentAppList = (ArrayList) gridAdapter.c();
                    if (null != currentAppList) {
                        StringBuffer shownBuilder = new StringBuffer("[");
                        // Writes the grid's app ids in their current order as a JSON array text;
                        // cells A and B give ["A","B".
                        for (int i = 0; i < currentAppList.size() - 1; i++) {
                            shownBuilder.append("\"" + ((AppItem) currentAppList.get(i)).getAppId() + "\",");
                        }
                        shownBuilder.append("\""
                                + ((AppItem) currentAppList.get(currentAppList.size() - 1)).getAppId() + "\"");

                        // Shortcuts without an enabled app have no cell, so their ids are appended
                        // after the visible ones to keep them stored; with a disabled C the text
                        // becomes ["A","B","C"].
                        for (int i = 0; i < shortcutList.size(); i++) {
                            ValueHolder holder = shortcutList.getItem(i);
                            if (null == dataManager.getEnabledApp(holder.getKey())) {
                                shownBuilder.append(",\"" + holder.getKey() + "\"");
                            }
                        }
                        shownBuilder.append("]");
                        String shownString = shownBuilder.toString();
                        Logger.log("shownString", shownString);
                        shortcutList.updateTimestamp();
                        dataManager.saveShortCuts(shownString, shortcutList.getTimestamp());
                        Logger.log("timestamp", shortcutList.getTimestamp());
                        // Reloading makes shortcutList match the order just saved.
                        shortcutList = dataManager.loadShortCuts();
                    }
                    if (dropPending) {
                        if (gridView.c()) {
                            gridView.b();
                        }
                    }
                }
                // Both flags are cleared whether or not a save ran, and the redraw lets getView
                // drop its drag state.
                dropPending = false;
                dragStarted = false;
                gridAdapter.notifyDataSetChanged();
            }
        });
        gridView.a(new org.askerov.dynamicgrid.DynamicGridView.f() {
            @Override
            public void a() {
                gridAdapter.notifyDataSetChanged();
            }
        });
        // The first callback highlights the view with the long-clicked colour and hides its badge;
        // the second restores the white background.
        gridView.a(new org.askerov.dynamicgrid.DynamicGridView.g() {
            @Override
            public void a(View view) {
                view.findViewById(R.id.view_container)
                        .setBackgroundColor(getResources().getColor(R.color.life_long_clicked_bg));
                view.findViewById(R.id.iv_badge).setVisibility(View.GONE);
            }

            @Override
            public void b(View view) {
                view.findViewById(R.id.view_container)
                        .setBackgroundColor(getResources().getColor(R.color.white));
            }
        });

        refreshView.setOnRefreshListener(new OnRefreshListener2<DynamicGridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<DynamicGridView> refreshView) {
                // refreshing is set before the three requests so their replies may end the spinner
                // through finishRefreshIfDone.
                refreshing = true;
                requestMessages();
                requestBanners();
                loadAppList(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<DynamicGridView> refreshView) {
            }
        });

        // Startup order: placeholder banners (state 2), the grid from storage, then the live
        // requests. The banner and app-list requests set their states to 0, so the placeholder
        // state is overwritten before any reply arrives.
        showPlaceholderBanners();
        loadAppList(true);
        // Kept false so that startup replies never call onRefreshComplete; only a pull-down sets
        // it.
        refreshing = false;
        requestBanners();
        loadAppList(false);
        requestMessages();
    }

    @Override
    public int getTitleImageRes() {
        return R.drawable.logo_title;
    }

    /**
     * Also called from onResume. Replaces the navigation title image with the session's main logo
     * when one is set; the drawable is read as a BitmapDrawable.
     */
    @Override
    public void onComplete() {
        ImageView view = (ImageView) navBar.findViewById(R.id.nav_title_img);
        Drawable bmp = this.userSession.getMainLogo();

        if (bmp != null) {
            view.setImageBitmap(((BitmapDrawable) bmp).getBitmap());
        }
    }

    /**
     * Same state handling as handleRequestError, but it shows no dialog and logs nothing; the 1013
     * code is ignored.
     */
    @Override
    public void codeErrorRsp(int requestId, Map<String, Object> data) {
        MPOSActivity activity = (MPOSActivity) this.getActivity();
        if (null != activity) {
            activity.dismissDialog();
        }
        switch (requestId) {
            case 1011: {
                appListState = 2;
                refreshGridFromStore();
                finishRefreshIfDone();
                break;
            }
            case 1012: {
                bannerLoadState = 2;
                finishRefreshIfDone();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each case reads its list from data only when the value's class is exactly JSONArray;
     * anything else counts as missing.
     */
    @Override
    public void codeSuccessRsp(int requestId, Map<String, Object> data) {
        MPOSActivity activity = (MPOSActivity) this.getActivity();
        if (null != activity) {
            activity.dismissDialog();
        }

        switch (requestId) {
            case 1012: {
                Object obj = data.get("picList");
                JSONArray picList = null;
                if (null != obj && obj.getClass().equals(JSONArray.class)) {
                    picList = (JSONArray) obj;
                } else {
                    // A missing picList becomes three empty placeholders, yet it is recorded as
                    // state 1 through updateBanners.
                    picList = new JSONArray();
                    for (int i = 0; i < 3; i++) {
                        picList.put(new JSONObject());
                    }
                }
                updateBanners(picList, 1);
                break;
            }
            case 1011: {
                Object appObj = data.get("AppList");
                JSONArray appList = null;
                if (null != appObj && appObj.getClass().equals(JSONArray.class)) {
                    appList = (JSONArray) appObj;
                } else {
                    // A missing AppList becomes an empty array, so updateAppList changes no apps
                    // but still saves the map and marks the list loaded.
                    appList = new JSONArray();
                }
                updateAppList(appList);

                break;
            }
            case 1013: {
                Object msgListObj = data.get("msgList");
                JSONArray msgList = null;
                if (null != msgListObj && msgListObj.getClass().equals(JSONArray.class)) {
                    msgList = (JSONArray) msgListObj;
                } else {
                    msgList = new JSONArray();
                }
                try {
                    if (null != msgList && msgList.length() > 0) {
                        // Only the first message in the list is considered.
                        JSONObject msgObj = msgList.getJSONObject(0);
                        if (null !=  msgObj) {
                            String msg = msgObj.optString("Title");
                            String transTime = msgObj.optString("transDtTm");
                            // The bar is updated when it was last left enabled or when this
                            // message's transDtTm differs from the saved one. After a dismiss, the
                            // same message stays hidden, while a new transDtTm shows it again.
                            if (dataManager.isSysMsgEnabled()
                                    || !transTime .equals(dataManager.getLastTransTime())) {
                                if (!TextUtils.isEmpty(msg)) {
                                    sysMsgLayout.setVisibility(View.VISIBLE);
                                    dataManager.setSysMsgEnabled(true);
                                    sysMsgText.setText(msg);
                                    if (!TextUtils.isEmpty(transTime)) {
                                        dataManager.saveLastTransTime(transTime);
                                    }
                                } else {
                                    // An empty title hides the bar and clears the flag.
                                    sysMsgLayout.setVisibility(View.GONE);
                                    dataManager.setSysMsgEnabled(false);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            default:

                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before the superclass teardown, so the store stops calling this fragment.
        dataManager.removeListener(dataChangeListener);
        super.onDestroy();
    }

    @Override
    public void httpErrorHappened(int requestId, VolleyError error) {
        handleRequestError(requestId, "网络错误，请确认网络连接状态");
    }

    /**
     * Pages are built from banners. Each page is an image view tagged with its PicInfo, and
     * bannerClickListener reads that tag.
     */
    private final class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return (null == banners) ? 0 : banners.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = View.inflate(getActivity(), R.layout.cell_main_top_image_ad, null);
            UPUrlImageView token = (UPUrlImageView) v;

            // A null slot, left by a parse failure in updateBanners, shows the loading image
            // instead of a URL.
            if (null != banners[position]) {
                token.loadUrl(banners[position].getDownloadUrl(), banners[position].getResId());
            } else {
                token.setBackgroundResource(R.drawable.ic_image_loading);
            }

            token.setOnClickListener(bannerClickListener);
            token.setTag(banners[position]);
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page count as changed, so notifyDataSetChanged in
            // updateBanners rebuilds all pages from the new banners.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Adds one extra cell after the parent's items for opening the full app list, and wires the
     * shortcut cells to this fragment's listeners and drag state.
     */
    private final class ShortcutGridAdapter extends org.askerov.dynamicgrid.b {

        protected ShortcutGridAdapter(Context context) {
            super(context);
        }

        @Override
        public void a(int from, int to) {
            super.a(from, to);
            // shortcutList is moved only when the target is below the parent's count, never onto
            // the add cell.
            if (to < super.getCount()) {
                shortcutList.move(from, to);
                shortcutList.updateTimestamp();
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // the extra last cell is the "add" entry
        @Override
        public int getItemViewType(int position) {
            return position == super.getCount() ? 1 : 0;
        }

        @Override
        public int getCount() {
            // One more than the parent's items; the extra last index is the add cell.
            return super.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getItemViewType(position) == 0 ? super.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The add cell uses Integer.MAX_VALUE as its id, since it has no parent item.
            return getItemViewType(position) == 0 ? super.getItemId(position) : Integer.MAX_VALUE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                ShortcutHolder holder;
                // Shortcut cells are inflated fresh on every call and never reuse convertView, so
                // listeners, tags and visibility are all set again each time.
                convertView = LayoutInflater.from(d()).inflate(R.layout.cell_life_shortcut, null);
                holder = new ShortcutHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.iconView = (UPUrlImageView) convertView.findViewById(R.id.iv_icon);
                holder.badgeView = (UPUrlImageView) convertView.findViewById(R.id.iv_badge);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.iv_del);
                holder.deleteView.setOnClickListener(deleteClickListener);
                holder.containerView = (View) convertView.findViewById(R.id.view_container);

                convertView.setOnClickListener(cellClickListener);
                convertView.setOnLongClickListener(cellLongClickListener);
                convertView.setTag(holder);

                // Measured once, on the first shortcut cell built: width without constraint,
                // height exact when the layout gives a positive height and otherwise
                // unconstrained.
                if (-1 == cellHeight) {
                    LayoutParams lp = convertView.getLayoutParams();
                    if (null == lp) {
                        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    int mhSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
                    int mhHeight = lp.height;
                    int mHeightSpec;

                    if (mhHeight > 0) {
                        mHeightSpec = MeasureSpec.makeMeasureSpec(mhHeight, MeasureSpec.EXACTLY);
                    } else {
                        mHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    }
                    convertView.measure(mhSpec, mHeightSpec);
                    cellHeight = convertView.getMeasuredHeight();
                }
                // The delete icon's tag is the grid position, which deleteClickListener reads
                // back.
                holder.deleteView.setTag(Integer.valueOf(position));
                AppItem item = (AppItem) getItem(position);

                convertView.setTag(R.layout.cell_life_shortcut, Integer.valueOf(position));
                holder.nameView.setText(item.getAppName());

                holder.iconView.loadUrl(item.getIconUrl(), item.getIconRes());

                // For hidden apps the badge image is loaded from getRemark; otherwise the badge is
                // hidden.
                if (item.isHidden()) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                    holder.badgeView.loadUrl(item.getRemark(), 0);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
                int absPos;

                // With no recorded position every delete icon is hidden. Otherwise only the cell
                // whose absolute position equals dragPosition, while gridView.c() holds and no
                // drag is running, can show its delete icon, and only if the app is inactive; for
                // an active app gridView.b() is called.
                if (-1 == dragPosition) {
                    holder.deleteView.setVisibility(View.GONE);
                } else {
                    absPos = gridView.a() * 3 + position;
                    if (gridView.c() && (absPos == dragPosition) && !dragStarted) {
                        if (item.isInactive()) {

                            holder.deleteView.setVisibility(View.VISIBLE);
                            holder.badgeView.setVisibility(View.GONE);
                            holder.containerView
                                    .setBackgroundColor(getResources().getColor(R.color.lightgray));
                        } else {
                            gridView.b();
                        }
                    } else {

                        holder.deleteView.setVisibility(View.GONE);
                        holder.containerView
                                .setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }

            } else {

                // The add cell reuses convertView when one is supplied, so it is inflated and
                // wired only once.
                if (null == convertView) {
                    convertView = LayoutInflater.from(d()).inflate(R.layout.cell_life_add, null);
                    convertView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), UPActivityAllApp.class));
                        }
                    });
                }
                // Before any shortcut cell has been measured, the add cell keeps its inflated
                // size.
                if (-1 != cellHeight) {
                    convertView
                            .setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                                    cellHeight));
                }
            }
            return convertView;
        }

        /**
         * Turns the absolute position back into a cell index by subtracting gridView.a() * 3. It
         * answers true only for an inactive app and false for the add cell, whose item is null.
         */
        @Override
        public boolean a(int position) {
            boolean result = false;
            AppItem item = (AppItem) getItem(position - gridView.a() * 3);
            if (null != item) {
                result = item.isInactive();
            }
            return result;
        }

        private final class ShortcutHolder {
            private UPUrlImageView iconView;
            private UPUrlImageView badgeView;
            private TextView nameView;
            private ImageView deleteView;
            private View containerView;
        }
    }

    /**
     * Marks the fragment paused so store changes reload the grid. It calls gridView.d() if a drag
     * was running and gridView.b() if gridView.c() holds.
     */
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.endPage(context, "UPMPage_Home");
        paused = true;
        if (dragStarted) {
            gridView.d();
        }
        if (gridView.c()) {
            gridView.b();
        }
    }

    /**
     * Clears paused, which stops dataChangeListener's reloads while visible, and refreshes the
     * title logo.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.startPage(context, "UPMPage_Home");
        paused = false;
        onComplete();
    }

    @Override
    public void timeoutResponse(int requestId) {
        // Same handling as an HTTP error, with the timeout text.
        handleRequestError(requestId, "网络超时，请确认网络连接状态");
    }

}
