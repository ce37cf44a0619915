/*
 * Process-wide session store. It holds a HashMap of named values (login, lock, check, upgrade and
 * FNT flags, session and user ids, lock pattern, last touch time, logo), the HttpEngine, and the
 * auto-lock timer. init must run before sendRequest can work or getNetworkClient can return a
 * client. saveState and restoreState move the map through a Bundle. The lock methods schedule
 * forceLock 300000 ms (five minutes) after the last touch and hand a lock Intent to the registered
 * LockListener. The lock pattern and the enable flag are mirrored into PreferenceStore.
 */
package com.unionpay.client.mpos.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.ResponseListener;
import com.unionpay.client.mpos.util.StringUtils;

/**
 * 当前会话管理单例类
 */
public final class SessionManager {
	
	// 本地局部静态变量
	public static SessionManager instance;				// 供外部使用的静态变量
	/**
	 * Set by init and kept until the next init call; SignDataHelper and HttpEngine lookups
	 * elsewhere depend on it being set.
	 */
	private Context context;							// 当前上下文，请注意销毁时处理！！！
	private HttpEngine networkClient;					// 网络操作实例
	private Timer lockTimer;							// 锁屏倒计时
	private LockListener lockListener = null;
	private HashMap<String, Object> model = null;		// 当前会话数据集合
	/**
	 * Stays 0 until refreshTouchTime or restoreState records a touch time. After that,
	 * restoreState no longer overwrites the current touch time.
	 */
	private int touchInitialized;						// 是否已经重置了触摸时间

	// 是否登录的Key
	static final String LOGIN_FLAG_KEY = "g_login_flag";
	
	// 是否支持使用查询
	static final String CHECK_FLAG_KEY = "g_check_flag";
	
	// 是否已锁屏的Key
	static final String LOCK_FLAG_KEY = "g_lock_flag";
	
	// 商户是否已升级的Key
	static final String UPGRADED_FLAG_KEY = "g_upgraded_flag";
	
	// 是否富农通商户的Key
	static final String FNT_FLAG_KEY = "g_fnt_flag";
	
	// 是否启用锁屏的Key
	static final String ENABLE_LOCK_KEY = "g_enable_lock";
	
	// 保存锁屏图案的Key
	private static final String LOCK_PATTERN_KEY = "g_lock_pattern";
	
	// 最后一次触屏时间的Key
	static final String LAST_TOUCH_TIME_KEY = "g_last_touch_time";
	
	// 当前会话ID键
	static final String SESSION_ID_KEY = "g_session_id";
	
	// 用户ID键
	static final String USER_ID = "usrid";
	
	/**
	 * Every new session starts with these two default entries. restoreState will not replace them,
	 * because it only fills keys whose current value is null.
	 */
	private SessionManager() {
		// 初始化会话状态
		model = new HashMap<String, Object>();
		
		// 添加默认参数
		model.put("operId", "000001");
		model.put("IsUsrBussBmp", "useMcht");
	}
	
	/**
	 * 获取当前会话实例
	 * @return
	 */
	public static synchronized SessionManager getInstance() {
		
		if(null == instance) {
			instance = new SessionManager();
		}
		
		return instance;
	}

	public interface LockListener {
		void onLockIntent(Intent intent);
	}

	/** 初始化上下文 */
	public final void init(Context ctx){
		
		context = ctx;
		// 初始化网络请求引擎
		networkClient = HttpEngine.getInstance(context);
	}
	
	/**
	 * 保存会话状态
	 * 
	 * @param toBundle
	 */
	public final void saveState(Bundle toBundle){
		
		// The live map itself is put into the Bundle, so every value in it must be Serializable
		// for the Bundle to be written out.
		toBundle.putSerializable("g_model", model);
	}
	
	public final void setLockListener(LockListener listener) {
		
		lockListener = listener;
	}
	
	/**
	 * 发起网络请求
	 * 
	 * @param request 请求对象
	 */
	public final void sendRequest(NetworkRequest request, ResponseListener listener) {
		
		// Needs init to have run; before that networkClient is null.
		networkClient.sendRequest(request, listener);
	}

	/**
	 * 取消锁屏计时
	 */
	public final synchronized void cancelLockTimer(){
		
		// Does nothing while the locked flag is set, so a running timer survives a cancel request
		// made during a lock.
		if(null != lockTimer
				&& true != isLocked()){
			lockTimer.cancel();
			lockTimer = null;
		}
	}
	
	/**
	 * When a timer fires, this runs on the Timer's own thread, so the listener receives the intent
	 * off the main thread. The "0" lock_type marks a timed lock. The locked flag is not set here.
	 */
	public final void forceLock(final Activity activity) {
		
		// 检查是否传递Activity
		if(null != activity){
			
			// 构造锁屏请求
			Intent intent = new Intent();
			intent.setAction("mpos_lock_action");
			
			// 标识为计时锁屏请求
			intent.putExtra("lock_type", "0");
			// 引发锁屏动作
			if(null != lockListener){
				// With no listener the intent is dropped. The timer reference is cleared either
				// way, so resetLockTimer does nothing until startLockCountdown creates a new
				// timer.
				lockListener.onLockIntent(intent);
			}
			// 清除已经使用的定时器
			lockTimer = null;
		}
		
	}

	public final void put(String key, Object value) {
		
		model.put(key, value);
	}
	
	/** 获取会话值 */
	public final Object get(String key){
		
		return model.get(key);
	}

	/**
	 * 获取当前集合模型，请慎用！
	 * 
	 * @return 返回的是当前会话用到的集合
	 */
	public final HashMap<String, Object> getModel() {
		
		// Returns the live map; writes to it bypass the helpers, which cast values to Boolean,
		// Long or String.
		return model;
	}

	/**
	 * 获取当前Session使用的网络引擎实例
	 * 
	 * @return 网络引擎实例
	 */
	public final HttpEngine getNetworkClient() {
		
		return networkClient;
	}

	public final void restoreState(Bundle savedInstanceState) {
		
		if(null != savedInstanceState){
			
			// 恢复已有状态到当前会话中
			HashMap<String, Object> md = (HashMap<String, Object>) savedInstanceState.getSerializable("g_model");

			if(null != md){
				if(null == model){
					model = new HashMap<String, Object>();
				}
				// Restored values fill only keys that are absent or null in the current map, so
				// values set since recreation take precedence.
				for (String item : md.keySet()) {
					if(null == model.get(item)){
						model.put(item, md.get(item));
					}
				}
				// 当且仅当没有处理过，且最后触屏时间存在时，重置触屏时间
				if(0 == touchInitialized
						&& null != md.get(LAST_TOUCH_TIME_KEY)){
					// This overwrites any current touch time, but only the first time a saved one
					// is available, and only if refreshTouchTime has not run yet.
					model.put(LAST_TOUCH_TIME_KEY, md.get(LAST_TOUCH_TIME_KEY));
					touchInitialized = 1;
				}
			}
		}
	}

	public final synchronized void refreshTouchTime() {
		
		Time time = new Time();
		time.setToNow();
		// The time is stored as a boxed Long, which startLockCountdown casts back.
		put(LAST_TOUCH_TIME_KEY, time.toMillis(true));
		touchInitialized = 1;
	}
	
	/**
	 * Restarts only an existing timer. If startLockCountdown never ran, or forceLock has already
	 * cleared the reference, nothing happens. Each restart refreshes the touch time, so the full
	 * five minutes count from this call.
	 */
	public final synchronized void resetLockTimer(final Activity activity){
		
		// 如果定时器存在且未锁屏，则重新开始五分钟计时
		if(null != lockTimer 
				&& true != isLocked()){
			
			refreshTouchTime();
			lockTimer.cancel();
			lockTimer = new Timer();
			TimerTask timertaskTemp = new TimerTask() {
				@Override
				public void run() {
					forceLock(activity);
				}
			};
			lockTimer.schedule(timertaskTemp, 300000L);
		}
	}

	/**
	 * Runs only when the user is logged in, not locked, and lock is enabled. If no lock pattern is
	 * set, it first sends a lock intent with lock_type "1". It then schedules the timed lock
	 * against the last touch time.
	 */
	public final synchronized void startLockCountdown(final Activity activity){
		
		// 检查是否已登录
		if(isLoggedIn()
				&& true != isLocked()
				&& isLockEnabled()){
			
			// 检查是否设置了锁屏密码
			if(isLockEnabled()
					&& TextUtils.isEmpty(getLockPattern())
					&&null != activity){ // 检查未设置锁屏时引发进入锁屏页
				
				// 构造锁屏请求
				Intent intent = new Intent();
				intent.setAction("mpos_lock_action");
				
				// 标识为非计时锁屏请求
				intent.putExtra("lock_type", "1");
				
				// 引发锁屏动作
				if(null != lockListener){
					lockListener.onLockIntent(intent);
				}
			}
			
			// Any value here that is not a Long throws ClassCastException.
			Long lastTouchTime = (Long) get(LAST_TOUCH_TIME_KEY);
			// 记录当前时间到最后一次触屏时间中，确保没被记录过
			long tempDiffTime = 0;
			Time time = new Time();
			time.setToNow();
			if(null == lastTouchTime){
				// 记录最后一次触屏时间
				put(LAST_TOUCH_TIME_KEY, time.toMillis(true));
			} else {
				// Elapsed time since the last touch. For example, a touch 120000 ms ago gives
				// 300000 - 120000 = 180000 ms until forceLock.
				tempDiffTime = time.toMillis(true) - lastTouchTime;
			}
			// The old timer is cancelled first so that at most one countdown runs at a time.
			if(null != lockTimer){
				lockTimer.cancel();
			}
			lockTimer = new Timer();
			
			// 检查是否五分钟后执行
			if(tempDiffTime >= 300000L){
				// Five minutes or more have already passed, so the lock fires at once. forceLock
				// then clears the Timer created just above.
				forceLock(activity);
			} else {
				TimerTask timertaskTemp = new TimerTask() {
					@Override
					public void run() {
						forceLock(activity);
					}
				};
				lockTimer.schedule(timertaskTemp, 300000L - tempDiffTime);
			}
		}
	}
	
	/**
	 * 设置是否已登录
	 * 
	 * @param flag 是否已登录
	 */
	public final void setLoggedIn(boolean flag) {
		put(LOGIN_FLAG_KEY, flag);
	}
	
	/**
	 * 返回当前登录状态
	 * 
	 * @return 是否登录
	 */
	public final boolean isLoggedIn() {
		
		// A flag that was never set counts as not logged in.
		Boolean isLoggedIn = (Boolean) model.get(LOGIN_FLAG_KEY);
		if(null == isLoggedIn){
			isLoggedIn = false; 
		}
		
		return isLoggedIn;
	}

	/**
	 * 返回当前锁屏状态
	 * @return 是否锁屏
	 */
	private boolean isLocked() {
		
		// A flag that was never set counts as not locked.
		Boolean flag = (Boolean) get(LOCK_FLAG_KEY);
		if(null == flag){
			flag = false;
		}
		
		return flag;
	}
    
	/**
	 * 设置锁屏标记
	 * 
	 * @param lockFlag 当前是否已锁屏
	 */
	public final void setLocked(boolean lockFlag) {
		
		put(LOCK_FLAG_KEY, lockFlag);
	}
    
    /**
     * 设置是否已使用查询
     * @param checkFlag
     */
    public final void setCheckFlag(boolean checkFlag) {
		
		put(CHECK_FLAG_KEY, checkFlag);
	}
    
    /**
     * 返回是否使用查询
     * @return 是否使用查询
     */
    public final boolean isCheckFlagSet(){
		
		Boolean flag = (Boolean) model.get(CHECK_FLAG_KEY);
		if(null == flag){
			flag = false;
		}
		
		return flag;
	}
    
    /**
     * 设置商户是否已升级
     * @param upgraded
     */
    public final void setUpgraded(boolean upgraded) {
		
		put(UPGRADED_FLAG_KEY, upgraded);
	}
    
    /**
     * 返回商户是否已升级；未设置时为false
     */
    public final boolean isUpgraded() {
		
		Boolean flag = (Boolean) model.get(UPGRADED_FLAG_KEY);
		// The null check avoids the NullPointerException that unboxing a missing flag would throw.
		return flag != null && flag;
	}
    
    /**
     * 返回是否富农通商户；未设置时为false，此时交易结果后回到普通主界面
     */
    public final boolean isFnt() {
		
		Boolean flag = (Boolean) model.get(FNT_FLAG_KEY);
		return flag != null && flag;
	}
    
    /**
     * 删除指定会话记录
     * 
     * @param key 键
     */
    public final void remove(String key){
		
		model.remove(key);
	}
    
    /**
	 * 设置当前Session标识用户ID
	 * 
	 * @param usrid 当前用户ID
	 */
	public final void setUserId(String usrid){
		
		// 为空则跳过
		if(!StringUtils.isEmpty(usrid)){
			// Null or empty ids are ignored, so the previous user id stays in place.
			put(USER_ID, usrid);
		}
	}
	
	/**
	 * 获取当前用户ID
	 * 
	 * @return 用户ID
	 */
	public final String getUserId(){
		
		return getString(USER_ID);
	}
	
	public final void setSessionId(String str){
		
		// 对于有效信息进行写入
		if(null != str){
			// Only null is ignored here; an empty string is stored, unlike in setUserId.
			put(SESSION_ID_KEY, str);
		}
	}
	
	public final String getSessionId(){
		
		return getString(SESSION_ID_KEY);
	}
	
	public final String getString(String key){
		
		Object obj = get(key);
		
		// A key holding a non-String value reads as null.
		return (obj instanceof String) ? (String)obj : null;
	}
	
	/**
	 * 设置锁屏图案
	 */
	public final void setLockPattern(String value) {
		
		// 操作会话
		put(LOCK_PATTERN_KEY, value);
		// 操作持久化存储
		PreferenceStore ps = PreferenceStore.getInstance();
		
		// 对空值进行特殊处理
		if(TextUtils.isEmpty(value)
				&& ps.contains(LOCK_PATTERN_KEY)){
			// An empty or null value removes a stored pattern. If no pattern is stored, the else
			// branch still calls putString with that empty or null value.
			ps.remove(LOCK_PATTERN_KEY);
		} else {
			ps.putString(LOCK_PATTERN_KEY, value);
		}
	}
	
	/**
	 * 获取锁屏图案
	 * @return
	 */
	public final String getLockPattern(){
		
		// 锁屏图案
		String pattern = (String) get(LOCK_PATTERN_KEY);
		
		// The session value is consulted first, and storage only on a miss. A cached null still
		// misses, so storage is read again on every call until a pattern exists.
		if(null == pattern){
			
			// 采用持久存储中的值
			PreferenceStore ps = PreferenceStore.getInstance();
			if(ps.contains(LOCK_PATTERN_KEY)){
				pattern = ps.getString(LOCK_PATTERN_KEY);
			}
			
			// 将值更新到会话中
			put(LOCK_PATTERN_KEY, pattern);
		}
		
		return pattern;
	}
	
	/**
	 * 判断当前是否启用锁屏
	 * 
	 * @return 是否启用锁屏服务
	 */
	public final boolean isLockEnabled(){
		
		Boolean enabled = (Boolean) get(ENABLE_LOCK_KEY);
		
		if(null == enabled){
			
			// 采用持久存储中的值
			PreferenceStore ps = PreferenceStore.getInstance();
			if(ps.contains(ENABLE_LOCK_KEY)){
				enabled = ps.getBoolean(ENABLE_LOCK_KEY);
			} else {
				// Lock defaults to enabled when the flag was never stored.
				enabled = true;
			}
			
			// 将值更新到会话中
			put(ENABLE_LOCK_KEY, enabled);
		}
		
		return enabled;
	}
	
	/**
	 * 设置是否启用锁屏
	 * 
	 * @param enabled
	 */
	public final void setLockEnabled(boolean enabled){
		
		// 设置会话值
		if(!enabled){
			// Disabling the lock also clears the pattern, in both the session and storage.
			setLockPattern(null);
		}
		put(ENABLE_LOCK_KEY, enabled);
		
		// 对于持久存储
		PreferenceStore preStore = PreferenceStore.getInstance();
		preStore.putBoolean(ENABLE_LOCK_KEY, enabled);
	}
	
	/***
	 * Logo相关
	 * 
	 */
	
	public synchronized Drawable getMainLogo() {
		
		Drawable d = null;
		
		// Logos are read from the "logoNew" entry; any value that is not a LogoInfo gives null.
		Object logo = model.get("logoNew");
		
		if(logo != null
				&& logo instanceof LogoInfo ) {
			LogoInfo info = (LogoInfo)logo;
			
			try {
				// Decode failures are swallowed, so a broken image simply yields no Drawable.
				d = info.getMainDrawable();
			} catch (Exception e) {
			}
		}
		
		return d;
	}
	
	public synchronized Drawable getWelcomeLogo() {
		
		Drawable d = null;
		
		Object logo = model.get("logoNew");
		
		if(logo != null
				&& logo instanceof LogoInfo ) {
			LogoInfo info = (LogoInfo)logo;
			
			try {
				d = info.getWelcomeDrawable();
			} catch (Exception e) {
			}
		}
		
		return d;
	}
	
	public synchronized Drawable getResultLogo() {
		
		Drawable d = null;
		
		Object logo = model.get("logoNew");
		
		if(logo != null
				&& logo instanceof LogoInfo ) {
			LogoInfo info = (LogoInfo)logo;
			
			try {
				d = info.getResultDrawable();
			} catch (Exception e) {
			}
		}
		
		return d;
	}
	
	public synchronized String getLogoVersion() {
		// Falls back to "00" when no logo is stored or its version is empty. For example, a logo
		// parsed without a version key has "" and yields "00".
		String result = "00";
		
		
		Object logo = model.get("logoNew");
		
		if(logo != null
				&& logo instanceof LogoInfo ) {
			LogoInfo info = (LogoInfo)logo;
			
			try {
				String as = info.getVersion();
				
				result = StringUtils.isEmpty(as) ? "00" : as;
			} catch (Exception e) {
				if(StringUtils.isEmpty(result))
					result = "00";

			} finally {
				if(StringUtils.isEmpty(result))
					result = "00";
			}
		}
		
		return result;
	}
	
	public static String joinIntegers(List<Integer> values){
		
		String result = null;
		
		// 非空二次检查
		if(values != null
				&& values.size() != 0){
			
			result = new String();
			for (Integer integer : values) {
				// Every value gets a trailing separator, the last one included: [3, 7] gives
				// "3|7|". A null element appends "null|". A null or empty list returns null, not
				// an empty string.
				result += integer + "|";
			}
		}
		
		return result;
	}
}
