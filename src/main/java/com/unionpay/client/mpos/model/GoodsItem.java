/*
 * Models one goods entry in a selectable list. It keeps the name and price as strings, a local
 * image path with an optional decoded Bitmap, a current quantity with a saved snapshot of it, and
 * a changed flag. The no-argument constructor builds an empty row with status 1, so it counts as
 * selected, while the named constructors leave status at 0. Setters return this so calls can be
 * chained.
 */
package com.unionpay.client.mpos.model;

import android.graphics.Bitmap;

import com.unionpay.client.mpos.util.Logger;

public final class GoodsItem {
	
	private String name;
	private String price;
	/**
	 * There is no setter for this field, so getUnit always returns this initial value.
	 */
	private String unit = "元";
	private int status;
	private int quantity;
	private int savedQuantity;
	private boolean changed;
	
	private String imagePath;
	private Bitmap image;
	
	public GoodsItem() {
		// 空商品项默认状态为可选
		status = 1;
	}
	
	public GoodsItem(String name, String price) {
		this(name, price, null);
	}
	
	public GoodsItem(String name, String price, String imagePath) {
		this.name = name;
		this.price = price;
		this.imagePath = imagePath;
		this.quantity = 0;
		this.savedQuantity = 0;
		this.image = null;
		this.changed = false;
	}

	public String getName() {
		return name;
	}

	public GoodsItem setName(String name) {
		this.name = name;
		return this;
	}

	public String getPrice() {
		return price;
	}

	public GoodsItem setPrice(String price) {
		this.price = price;
		return this;
	}

	public String getUnit() {
		return unit;
	}

	/**
	 * 设置图片路径
	 * 
	 * @param imgPath
	 *            图片在本地文件系统中的路径
	 * @return 返回当前对象实例
	 */
	public GoodsItem setImagePath(String imgPath) {
		Logger.debug("isChanged 1 = " + changed);
		Logger.debug("imgPath = " + imgPath + ",mImgPath = " + this.imagePath);
		// The comparison ignores case, so a path that differs only in letter case leaves changed
		// false. A null argument is ignored and never clears the stored path.
		if (imgPath != null && !imgPath.equalsIgnoreCase(this.imagePath)) {
			this.imagePath = imgPath;
			this.changed = true;
		}
		Logger.debug("isChanged 2 = " + changed);
		return this;
	}

	/**
	 * 获取商品图片路径
	 * 
	 * @return 返回商品在本地文件系统中的路径
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * 递增数量
	 * 
	 * @return
	 */
	public int increaseQuantity() {

		return ++quantity;
	}

	/**
	 * 递减数量
	 * 
	 * @return 返回当前数量
	 */
	public int decreaseQuantity() {

		// Clamps at zero, so decreasing from 0 stays at 0 and returns 0.
		quantity--;
		if (quantity < 0) {
			quantity = 0;
		}
		return quantity;
	}

	/**
	 * 将数量重置为0
	 * 
	 * @return
	 */
	public int resetQuantity() {

		// Unlike decreaseQuantity, this also clears the saved snapshot.
		this.quantity = 0;
		this.savedQuantity = 0;
		return quantity;
	}

	public int getQuantity() {

		return quantity;
	}

	public int saveQuantity() {

		// Copies the current quantity into the snapshot and returns it. resetQuantity is the only
		// method that clears the snapshot again.
		savedQuantity = quantity;
		return savedQuantity;
	}

	public int getSavedQuantity() {

		return savedQuantity;
	}

	public Bitmap getImage() {
		return image;
	}

	public GoodsItem setImage(Bitmap image) {
		this.image = image;
		return this;
	}

	/* 清除已修改标记 */
	public GoodsItem clearChanged() {
		this.changed = false;
		return this;
	}

	/* 获取修改标识 */
	public boolean isChanged() {
		return changed;
	}

	/* 判断是否已选择 */
	public boolean isSelected() {

		// Only status 1 counts as selected. In this class, only the no-argument constructor sets
		// that value.
		return status == 1;
	}

}
