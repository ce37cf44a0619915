/*
 * Keeps the current user's app catalogue in memory: a JSON array read from preferences, or from a
 * bundled asset when none is stored, is parsed into an id-keyed map in array order plus a list of
 * ids whose items report isSeniorMain. It also reads and writes per-user shortcut lists, the last
 * transaction time and the system message switch, all under preference keys ending with the user
 * id SessionManager returns at call time. The singleton loads the catalogue once in its
 * constructor and saveAppList replaces it; successful parses and shortcut saves call each
 * registered ChangeListener synchronously.
 */
package com.unionpay.client.mpos.common;

import android.content.Context;
import android.text.TextUtils;

import com.unionpay.client.mpos.model.AppItem;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.model.ValueHolder;
import com.unionpay.client.mpos.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppListEngine {
	/**
	 * Result of the constructor's load; false when the asset could not be read or the JSON did not
	 * parse.
	 */
	private boolean loaded;
	private Context context;
	// 应用列表
	private LinkedHashMap<String, AppItem> appMap = new LinkedHashMap<String, AppItem>();
	/**
	 * Ids of apps flagged isSeniorMain, in catalogue order; rebuilt together with appMap on every
	 * parse.
	 */
	private ArrayList<ValueHolder> quickApps = new ArrayList<ValueHolder>();
	// 变更监听器列表
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	// 单例对象
	private static AppListEngine instance = null;
	// 首选项包装
	PreferenceStore prefs;

	/**
	 * 私有构造方法
	 */
	private AppListEngine(Context context) {
		Logger.debug("new UPDataEngine " + this);
		this.context = context;
		// PreferenceStore.getInstance() does not call init, so the store must already be
		// initialised with a context before this engine is first built; otherwise the load below
		// reads from a null SharedPreferences and throws.
		prefs = PreferenceStore.getInstance();
		loaded = loadAppInfo();
	}

	/**
	 * 获得应用列表信息单例
	 */
	public static final synchronized AppListEngine getInstance(Context context) {
		// The context passed on the first call is kept for asset reads; later calls ignore their
		// argument.
		if (instance == null) {
			instance = new AppListEngine(context);
		}
		return instance;
	}

	/**
	 * 读取输入流
	 */
	private static String readStream(InputStream in) throws IOException {
		StringWriter sw = null;
		InputStreamReader r = null;
		try {
			sw = new StringWriter();
			// Decodes as UTF-8 in 1024-char chunks until read returns -1; closing the reader in
			// finally also closes the given stream.
			r = new InputStreamReader(in, "UTF-8");
			char[] buf = new char[1024];
			for (;;) {
				int rd = r.read(buf);
				if (-1 == rd) {
					break;
				}
				sw.write(buf, 0, rd);
			}
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (r != null) {
				r.close();
			}
			sw.close();
		}
	}

	/**
	 * 解析应用列表
	 */
	private boolean parseAppList(String appListData) {
		boolean successed = true;
		// Both collections are emptied first, so a parse always replaces the catalogue and never
		// merges into it.
		appMap.clear();
		quickApps.clear();
		try {
			JSONArray ja = new JSONArray(appListData);
			for (int i = 0; i < ja.length(); i++) {
				AppItem ai = new AppItem(ja.getJSONObject(i));
				// 获得应用ID
				String appId = ai.getAppId();
				// A repeated appId overwrites the earlier item but keeps its original map
				// position, while quickApps would then hold that id twice.
				appMap.put(appId, ai);
				// 加入快捷应用
				if (ai.isSeniorMain()) {
					ValueHolder h = new ValueHolder();
					h.setValue(ai.getAppId());
					quickApps.add(h);
				}
			}
			// Listeners hear only about successful parses; during construction the listener list
			// is still empty.
			notifyListeners();
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSONException leaves both collections empty and deletes the stored list, so the
			// next load falls back to the asset.
			appMap.clear();
			quickApps.clear();
			prefs.remove("AppList" + SessionManager.getInstance().getUserId());
			successed = false;
		}
		return successed;
	}

	/**
	 * 根据应用ID寻找应用
	 */
	private synchronized AppItem findApp(String appId) {
		AppItem ai = appMap.get(appId);
		if (ai == null)
			return null;
		else
			return ai;
	}

	/**
	 * 加载应用信息列表。优先加载首选项中保存的，否则加载本地资源文件
	 */
	private final synchronized boolean loadAppInfo() {
		boolean successed = false;
		Logger.debug("initAppInfo " + this);
		appMap.clear();
		quickApps.clear();
		// The stored per-user list wins; only a missing or empty value falls back to the asset.
		String appListData = prefs.getString("AppList" + SessionManager.getInstance().getUserId());
		if (appListData == null || TextUtils.isEmpty(appListData)) {
			try {
				InputStream in = context.getAssets().open("local_wallet_all_apps");
				appListData = readStream(in);
			} catch (IOException e) {
				e.printStackTrace();
				Logger.debug("initAppInfo asset file read failed " + this);
				// An unreadable asset returns false with appMap and quickApps already cleared.
				return successed;
			}
		}
		if (!TextUtils.isEmpty(appListData)) {
			successed = parseAppList(appListData);
		} else {
			appMap.clear();
			prefs.remove("AppList" + SessionManager.getInstance().getUserId());
		}
		return successed;
	}

	/**
	 * 通知应用变更监听器
	 */
	private void notifyListeners() {
		// Runs on the caller's thread while its lock is held; a listener that adds or removes
		// listeners from onChanged would change the list mid-iteration and throw
		// ConcurrentModificationException.
		if (listeners != null) {
			for (ChangeListener l : listeners) {
				l.onChanged();
			}
		}
	}

	/**
	 * 获取应用映射(应用ID-应用信息)
	 */
	public synchronized LinkedHashMap<String, AppItem> getAppMap() {
		// Returns the live map, not a copy, so callers see later reloads and any change they make
		// alters the engine's catalogue.
		return appMap;
	}

	/**
	 * 新增一个应用变更的监听器
	 */
	public synchronized void addListener(ChangeListener l) {
		// Registration is idempotent by equals, so one listener is notified once per change.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * 设置系统消息开关
	 */
	public synchronized void setSysMsgEnabled(boolean enabled) {
		String v = enabled ? "1" : "0";
		prefs.putString("SysMsgStatus" + SessionManager.getInstance().getUserId(), v);
	}

	/**
	 * 保存快捷列表到首选项中
	 */
	public synchronized boolean saveShortCutList(ItemList<? extends KeyedItem> list) {
		boolean successed = false;
		JSONArray ja = new JSONArray();
		// Only each item's key is stored, e.g. keys A and B become ["A","B"]; loadShortCuts reads
		// them back as ValueHolders together with the list's timestamp.
		for (int i = 0; i < list.size(); i++) {
			ja.put(list.getItem(i).getKey());
		}
		String json = ja.toString();
		if (!TextUtils.isEmpty(json)) {
			prefs.remove("ShortCut" + SessionManager.getInstance().getUserId());
			prefs.putString("ShortCut" + SessionManager.getInstance().getUserId(), json);
			prefs.putString("ShortCutTime" + SessionManager.getInstance().getUserId(),
					list.getTimestamp());
			notifyListeners();
			successed = true;
		}
		return successed;
	}

	/**
	 * 保存应用列表到首选项中
	 */
	public synchronized boolean saveAppList(String appListData) {
		boolean successed = false;
		if (!TextUtils.isEmpty(appListData)) {
			// The raw text is stored before parsing; if parsing fails, parseAppList removes it
			// again and false is returned.
			prefs.remove("AppList" + SessionManager.getInstance().getUserId());
			prefs.putString("AppList" + SessionManager.getInstance().getUserId(), appListData);
			successed = parseAppList(appListData);
		} else {
			// Empty input clears the map and the stored list and returns false.
			appMap.clear();
			prefs.remove("AppList" + SessionManager.getInstance().getUserId());
		}
		return successed;
	}

	/**
	 * 保存快捷列表及其时间戳到首选项中
	 */
	public synchronized boolean saveShortCuts(String data, String timestamp) {
		boolean successed = false;
		if (!TextUtils.isEmpty(data)) {
			prefs.remove("ShortCut" + SessionManager.getInstance().getUserId());
			// The text is stored unvalidated; loadShortCuts expects a JSON array of strings.
			prefs.putString("ShortCut" + SessionManager.getInstance().getUserId(), data);
			prefs.putString("ShortCutTime" + SessionManager.getInstance().getUserId(), timestamp);
			notifyListeners();
			successed = true;
		}
		return successed;
	}

	/**
	 * 从首选项中加载快捷列表
	 */
	public synchronized ItemList<ValueHolder> loadShortCuts() {
		ItemList<ValueHolder> list = new ItemList<ValueHolder>();
		String json = prefs.getString("ShortCut" + SessionManager.getInstance().getUserId());
		// With nothing stored, an empty list carrying ItemList's default timestamp is returned.
		if (json == null || TextUtils.isEmpty(json)) {
		} else {
			ArrayList<ValueHolder> items = new ArrayList<ValueHolder>();
			JSONArray ja = null;
			try {
				ja = new JSONArray(json);
				for (int i = 0; i < ja.length(); i++) {
					items.add(new ValueHolder(ja.getString(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list.addAll(items.toArray(new ValueHolder[items.size()]));
			String timestamp = prefs.getString("ShortCutTime"
					+ SessionManager.getInstance().getUserId());
			// Null when no timestamp was ever saved for this user.
			list.setTimestamp(timestamp);
		}
		return list;
	}

	/**
	 * 根据应用ID获取启用的应用
	 */
	public synchronized AppItem getEnabledApp(String appId) {
		AppItem ai = findApp(appId);
		// Only apps flagged isSeniorMain count as enabled, the same test that fills quickApps.
		if (ai != null && ai.isSeniorMain()) {
			return ai;
		} else {
			return null;
		}
	}

	/**
	 * 移除一个应用变更监听器
	 */
	public synchronized void removeListener(ChangeListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * 保存最近一次交易时间
	 */
	public synchronized void saveLastTransTime(String timestamp) {
		prefs.putString("LastTransTime" + SessionManager.getInstance().getUserId(), timestamp);
	}

	/**
	 * 获得快捷应用列表
	 */
	public synchronized ValueHolder[] getQuickApps() {
		// Returns a new array, so later reloads do not change what the caller holds.
		return quickApps.toArray(new ValueHolder[quickApps.size()]);
	}

	/**
	 * 获取最近一次交易时间
	 */
	public synchronized String getLastTransTime() {
		return prefs.getString("LastTransTime" + SessionManager.getInstance().getUserId());
	}

	/**
	 * 检测系统消息是否开启
	 */
	public synchronized boolean isSysMsgEnabled() {
		String status = prefs.getString("SysMsgStatus" + SessionManager.getInstance().getUserId());
		// An unset value means enabled; once a value exists only the exact text "1" counts as on,
		// so "0" or "true" both read as off.
		if (!TextUtils.isEmpty(status)) {
			return status.equals("1") ? true : false;
		} else {
			return true;
		}
	}

	/**
	 * 应用变更监听器接口
	 */
	public interface ChangeListener {
		void onChanged();
	}
}
