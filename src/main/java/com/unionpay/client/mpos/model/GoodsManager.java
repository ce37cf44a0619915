/*
 * Keeps an in-memory list of frequently used goods and persists it to PreferenceStore under
 * goods_list. The stored form is Base64 text of a JSON array of [name, price, imagePath] triples.
 * loadGoods appends stored entries whose image file still exists. addGoods, updateGoods and
 * removeGoods change the list and then rewrite the whole stored array. Empty rows from
 * addEmptyItem are selected items, and removeSelected drops them without touching storage.
 */
package com.unionpay.client.mpos.model;

import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;

/**
 * 常用商品管理类，单例模式
 */
public final class GoodsManager {

	private static GoodsManager instance = null;
	private ArrayList<GoodsItem> goods;

	private GoodsManager() {
		goods = new ArrayList<GoodsItem>();
	}

	public static GoodsManager getInstance() {

		if (null == instance) {
			instance = new GoodsManager();
		}

		return instance;
	}

	/**
	 * Returns null when nothing is stored. If the decoded text is not a valid JSON array, the
	 * stored value is replaced with an empty string, so the next load returns null straight away.
	 */
	private static JSONArray loadGoodsConfig() {

		JSONArray sJsonArray = null;

		PreferenceStore ps = PreferenceStore.getInstance();
		String value = ps.getString("goods_list");
		Logger.debug("src config =" + value);
		if (!StringUtils.isEmpty(value)) {
			try {
				byte[] tempByte = Base64.decode(value, Base64.DEFAULT);
				sJsonArray = new JSONArray(new String(tempByte));
			} catch (JSONException e) {
				// 非法商品记录从本地清除
				ps.putString("goods_list", "");
			}
		}
		Logger.debug("goods list = " + (null != sJsonArray ? sJsonArray.toString() : "null"));
		return sJsonArray;
	}

	private void saveGoodsConfig(){
		
		if(null != goods){
			JSONArray sJsonArray = new JSONArray();
			// Each item becomes a three-element array in the index order loadGoods reads back: 0
			// is the name, 1 the price and 2 the image path.
			for (int i = 0; i < goods.size(); i++) {
				JSONArray item = new JSONArray();
				item.put(goods.get(i).getName());
				item.put(goods.get(i).getPrice());
				item.put(goods.get(i).getImagePath());
				sJsonArray.put(item);
			}
			
			PreferenceStore ps = PreferenceStore.getInstance();
			String value = Base64.encodeToString(sJsonArray.toString().getBytes(), Base64.DEFAULT);
			Logger.debug("dest config =" + value);
			ps.putString("goods_list", value);
		}
	}
	
	/**
	 * 删除已经选择的商品
	 */
	public void removeSelected() {
		
		// Removal goes through the iterator because removing inside a for-each loop would throw
		// ConcurrentModificationException. The stored list is not rewritten here.
		if(hasSelected()){
			// 隐藏后必须要移除
			Iterator<GoodsItem> iterator = goods.iterator();
			while(iterator.hasNext()){
				if(iterator.next().isSelected()){
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * 判断是否有已选择项
	 * @return
	 */
	private boolean hasSelected(){
		
		boolean result = false;
		
		for(GoodsItem item : goods){
			if(item.isSelected()){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * 加载本地保存的常用商品
	 */
	public void loadGoods() {
		
		JSONArray sJsonArray = loadGoodsConfig();
		
		// The null check sits in the loop condition, so a missing config runs zero iterations.
		// Entries are appended to the existing list rather than replacing it.
		for (int i = 0; null != sJsonArray 
				&& i < sJsonArray.length(); i++) {
			try {
				JSONArray item = sJsonArray.getJSONArray(i);
				// 检查文件是否存在，若无效则过滤掉
				String filePath = item.getString(2);
				
				// An entry whose image file no longer exists is skipped in memory only. Storage
				// keeps that entry until the next save rewrites it.
				File file = new File(filePath);
				if(file.exists()){
					goods.add(new GoodsItem(item.getString(0), item.getString(1), filePath));
				}
			} catch (JSONException e) {
				// A malformed entry, such as one with fewer than three elements, is skipped, and
				// loading continues with the next one.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取商品对象
	 * 
	 * @param position 索引位置
	 * @return
	 */
	public GoodsItem getGoods(int position){
		
		// An out-of-range position returns null instead of throwing.
		if(0 <= position && position < goods.size()){
			return goods.get(position);
		}
		return null;
	}
	
	/**
	 * 添加商品
	 * @param item 商品实例
	 */
	public void addGoods(GoodsItem item){
		
		//最多添加12个商品
		if(goods.size() + 1 <= 12){
			// Reached only while fewer than 12 items exist. With 12 items, 12 + 1 <= 12 is false,
			// so the new item is dropped silently and nothing is saved.
			goods.add(item);
			
			saveGoodsConfig();
		}
	}

	public void updateGoods(int position, String name, String price, String imgPath) {
		
		if(0 <= position && position < goods.size()){
			// Name and price are overwritten unconditionally, null included. The image path
			// changes, and the item is marked changed, only when the new path is non-null and
			// differs ignoring case.
			goods.get(position).setName(name).setPrice(price).setImagePath(imgPath);
			saveGoodsConfig();
		}
	}
	
	/**
	 * 移除商品
	 * @param position 索引位置
	 */
	public void removeGoods(int position){
		
		if(0 <= position && position < goods.size()){
			goods.remove(position);
			
			saveGoodsConfig();
		}
	}
	
	/**
	 * 获取商品列表
	 * @return
	 */
	public ArrayList<GoodsItem> getGoodsList(){
		
		// Returns the live list, so edits by callers change the manager's state but reach storage
		// only at the next save.
		return goods;
	}
	
	/**
	 * 添加一行空商品
	 */
	public void addEmptyItem(){
		
		// 已经有选择项或已满12项则不添加
		if(!hasSelected()){
			// Empty rows are selected, so once one exists, hasSelected blocks further calls until
			// removeSelected drops it.
			if(goods.size() < 12){
				goods.add(new GoodsItem());
			}
		}
	}
	
	/**
	 * 重置未选择项的数量为0
	 */
	public void resetSelected() {
		// Clears both the quantity and the saved snapshot on unselected items only. Selected rows
		// keep their counts.
		for (GoodsItem item : goods) {
			if(!item.isSelected()){
				item.resetQuantity();
			}
		}
	}
}
