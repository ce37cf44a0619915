/*
 * A process-wide singleton that connects an application context to the shared AlbumHelper and
 * flattens that helper's albums into one image list. init must run before getAllImages, because
 * dataSource is assigned only in init.
 */
package com.unionpay.client.mpos.widget.takepicture;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AlbumManager {
	private static AlbumManager instance;
	private Context context;
	private AlbumHelper dataSource;
	
	private AlbumManager() {
		
	}
	
	public static AlbumManager getInstance() {
		if (instance == null) {
			instance = new AlbumManager();
		}
		return instance;
	}

	/**
	 * Only the first context is kept, and the helper gets a context and resolver only if it has
	 * none yet, so later calls keep the earlier ones.
	 */
	public final void init(Context context) {
		if (this.context == null) {
			this.context = context;
		}
		dataSource = AlbumHelper.getHelper();
		// 初始化数据源
		if (dataSource.context == null) {
			dataSource.context = context;
			dataSource.contentResolver = context.getContentResolver();
		}
	}

	/**
	 * 获取所有图片
	 */
	public final List<ImageItem> getAllImages() {
		List<ImageItem> list = new ArrayList<ImageItem>();
		 // Albums are walked in the helper's order, so images stay grouped by album in the result.
		 for (AlbumInfo album : dataSource.getAlbums()) {
			 for (ImageItem item : album.images) {
				 list.add(item);
			 }
		 }
		 return list;
	}
}
