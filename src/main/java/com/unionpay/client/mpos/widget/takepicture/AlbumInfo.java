/*
 * Holds one album's name, its images and a selected position.
 */
package com.unionpay.client.mpos.widget.takepicture;

import java.util.List;

public final class AlbumInfo {
	public String name;
	public List<ImageItem> images;
	public int selectedIndex = 0;
}
