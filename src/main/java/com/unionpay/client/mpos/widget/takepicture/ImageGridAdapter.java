/*
 * Feeds the picture grid. Position 0 is a fixed launcher-icon cell that the activity treats as the
 * camera button, and every other position shows its ImageItem through BitmapCache, which reports
 * back via loadCallback. Each row view keeps a ViewHolder in its tag, while the ImageView's own
 * tag holds the path it should currently show; loadCallback checks that path before drawing,
 * because views are reused.
 */
package com.unionpay.client.mpos.widget.takepicture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.Logger;

import java.util.List;

public final class ImageGridAdapter extends BaseAdapter {
	/**
	 * Used as the log tag in loadCallback.
	 */
	final String tag = getClass().getSimpleName();
		
	List<ImageItem> items;
	BitmapCache imageCache;
	Activity activity;

	public ImageGridAdapter(Activity activity, List<ImageItem> items) {
		super();
		this.activity = activity;
		this.items = items;
		this.imageCache = new BitmapCache();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; the activity reads images.get(position) directly
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(activity, R.layout.item_image_grid, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (position == 0) {
			// 打开照相机
			holder.imageView.setTag(null);
			holder.imageView.setImageResource(R.drawable.ic_launcher);
		} else {
			ImageItem item = items.get(position);
			// The tag is set before display so the callback can match the result against it.
			holder.imageView.setTag(item.path);
			imageCache.display(holder.imageView,
					item.thumbnailPath, item.path, loadCallback);
		}
		return convertView;
	}
	
	/**
	 * 加载后显示
	 */
	BitmapCache.ImageCallback loadCallback = new BitmapCache.ImageCallback() {

		@Override
		public void imageLoaded(ImageView imageView, Bitmap bmp, Object... params) {
			if (imageView != null && bmp != null) {
				String url = (String) params[0];
				// The first param must equal the view's current tag; a reused view that now shows
				// another item keeps its image.
				if (url != null && url.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bmp);
				} else {
					Logger.debug(tag, "callback, bmp not match");
				}
			} else {
				Logger.debug(tag, "callback, bmp null");
			}
		}
	};


    final class ViewHolder {
        private ImageView imageView;
    }
}
