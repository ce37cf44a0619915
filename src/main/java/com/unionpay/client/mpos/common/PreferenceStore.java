/*
 * Wraps the private SharedPreferences file unionpayConfig as a process-wide singleton. init must
 * run before any read, write or removal, since prefs and editor stay null until then; every write
 * and removal commits synchronously.
 */
package com.unionpay.client.mpos.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore
{
	// SharedPreferences对象
	private SharedPreferences prefs;

	// Editor对象
	private SharedPreferences.Editor editor;

	// 首选包装实例
	private static PreferenceStore instance = null;

	// 应用上下文
	private Context context;

	/**
	 * 私有构造方法
	 */
	private PreferenceStore()
	{
	}

	/**
	 * 获取实例
	 */
	public static PreferenceStore getInstance()
	{
		if (instance == null)
		{
			instance = new PreferenceStore();
		}
		return instance;
	}

	/**
	 * 使用应用上下文获取实例
	 */
	public PreferenceStore init(Context context)
	{
		this.context = context;
		this.prefs = this.context.getSharedPreferences("unionpayConfig",
				Context.MODE_PRIVATE);
		this.editor = this.prefs.edit();
		return this;
	}

	/**
	 * 根据键获取值。默认值为空
	 */
	public String getString(String key)
	{
		// Returns null when the key is absent.
		return this.prefs.getString(key, null);
	}

	/**
	 * 存储Boolean值
	 */
	public void putBoolean(String key, Boolean value)
	{
		this.editor = this.prefs.edit();
		this.editor.putBoolean(key, value);
		this.editor.commit();
	}
	
	/**
	 * 以键值对的方式存储
	 */
	public void putString(String key, String value)
	{
		// A fresh editor per write limits each commit to this one key.
		this.editor = this.prefs.edit();
		this.editor.putString(key, value);
		this.editor.commit();
	}

	/**
	 * 根据键获取Boolean值。默认值为false
	 */
	public boolean getBoolean(String key)
	{
		return this.prefs.getBoolean(key, false);
	}

	/**
	 * 是否存在该键值
	 */
	public boolean contains(String key)
	{
		return this.prefs.contains(key);
	}

	public void remove(String key)
	{
		// Reuses the editor from init or the last put, committing immediately.
		this.editor.remove(key);
		this.editor.commit();
	}
}
