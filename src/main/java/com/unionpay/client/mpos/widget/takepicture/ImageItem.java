/*
 * A serializable record of one gallery image, identified by its id and paths, with a selection
 * flag.
 */
package com.unionpay.client.mpos.widget.takepicture;

import java.io.Serializable;

public final class ImageItem implements Serializable {
	public String id;
	public String thumbnailPath;
	public String path;
	public boolean checked = false;
}
