/*
 * Holds an ordered list of KeyedItem values with a text timestamp, used for shortcut lists and the
 * time they last changed; keys must be non-null for lookup and removal.
 */
package com.unionpay.client.mpos.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class ItemList<T extends KeyedItem> {
	private List<T> items = new ArrayList<T>();
	/**
	 * Default used until a timestamp is set; updateTimestamp writes the same yyyy-MM-dd HH:mm:ss
	 * shape.
	 */
	private String timestamp = "0001-01-01 00:00:00";

	/**
	 * 根据下标获取项
	 */
	public T getItem(int index) {
		return items.get(index);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * 在项列表中，移动某个项
	 */
	public void move(int from, int to) {
		// The target index applies to the shortened list, e.g. [A,B,C] with move(0,2) gives
		// [B,C,A].
		T t = items.remove(from);
		items.add(to, t);
	}

	/**
	 * 添加一项
	 */
	public void add(T item) {
		items.add(item);
	}

	/**
	 * 根据Key删除项
	 */
	public void removeById(String key) {
		// Removes every item with the key, not just the first; the key itself must not be null.
		for (Iterator<T> i = items.iterator();; ) {
			if (!i.hasNext())
				return;
			if (key.equals(((KeyedItem) i.next()).getKey())) {
				i.remove();
			}
		}
	}

	/**
	 * 添加多个项
	 */
	public void addAll(T[] newItems) {
		for (T item : newItems) {
			add(item);
		}
	}

	/**
	 * 获取项个数
	 */
	public int size() {
		return items.size();
	}

	/**
	 * 根据项索引来删除项
	 */
	public void removeAt(int index) {
		items.remove(index);
	}

	/**
	 * 在列表头部插入一项（Key已存在时不插入）
	 */
	public void addToFront(T item) {
		// Items whose key is already present are ignored, so a front insert never creates a
		// duplicate key.
		if (!contains(item.getKey())) {
			if (items.size() > 0)
				items.add(0, item);
			else
				items.add(item);
		}
	}

	/**
	 * 根据Key判断该项是否存在
	 */
	public boolean contains(String key) {
		Iterator<T> i = items.iterator();
		T t;
		do {
			if (!i.hasNext())
				return false;
			t = i.next();
		} while (!key.equals(t.getKey()));
		return true;
	}

	/**
	 * 获取时间戳
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * 设置时间戳
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 更新时间戳
	 */
	public void updateTimestamp() {
		long time = System.currentTimeMillis();
		// Formats the current time in the device's default time zone.
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);  
		timestamp=format.format(calendar.getTime());
	}
}
