/*
 * Builds the picture albums from MediaStore with two queries. The first maps each image id to its
 * thumbnail path. The second reads every image, newest first, and adds each one to the album for
 * its bucket id. The singleton holds the contentResolver that both queries use, and getAlbums
 * returns an empty list until that resolver is set.
 */
package com.unionpay.client.mpos.widget.takepicture;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's pictures from MediaStore and groups them into albums by folder (bucket).
 * Process-wide singleton; AlbumManager sets context and contentResolver.
 */
public final class AlbumHelper {
	private static AlbumHelper instance;

	Context context;
	ContentResolver contentResolver;

	private AlbumHelper() {
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	/**
	 * Image id to thumbnail file path, from MediaStore's thumbnail table.
	 */
	private HashMap<String, String> queryThumbnails() {
		HashMap<String, String> thumbnails = new HashMap<String, String>();
		String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
		Cursor cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
				null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Column 0 is the image id and column 1 the thumbnail file path, in projection
					// order. A later row for the same image id replaces the earlier path.
					thumbnails.put(cursor.getString(0), cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}
		return thumbnails;
	}

	/**
	 * The albums in the order their first image appears, newest images first.
	 */
	public List<AlbumInfo> getAlbums() {
		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		if (contentResolver == null) {
			return albums;
		}
		HashMap<String, String> thumbnails = queryThumbnails();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return albums;
		}
		// LinkedHashMap keeps buckets in insertion order, so, given the DATE_ADDED DESC sort, each
		// album's position follows its newest image. For example, rows in buckets A, B, A give
		// album A with two images, then album B.
		LinkedHashMap<String, AlbumInfo> buckets = new LinkedHashMap<String, AlbumInfo>();
		try {
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.id = cursor.getString(0);
				item.path = cursor.getString(3);
				// An image with no thumbnail row gets a null thumbnailPath.
				item.thumbnailPath = thumbnails.get(item.id);
				String bucketId = cursor.getString(1);
				AlbumInfo album = buckets.get(bucketId);
				if (album == null) {
					album = new AlbumInfo();
					// The album name is taken from the first, newest, row seen for that bucket.
					album.name = cursor.getString(2);
					album.images = new ArrayList<ImageItem>();
					buckets.put(bucketId, album);
				}
				album.images.add(item);
			}
		} finally {
			cursor.close();
		}
		albums.addAll(buckets.values());
		return albums;
	}
}
