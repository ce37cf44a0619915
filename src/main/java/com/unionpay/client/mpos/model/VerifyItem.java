package com.unionpay.client.mpos.model;

/**
 * A row of the verification list: icon, title and detail, as resource ids.
 */
public abstract class VerifyItem {

	private final int iconResId;
	private final int titleResId;
	private final int detailResId;

	protected VerifyItem(int iconResId, int titleResId, int detailResId) {
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.detailResId = detailResId;
	}

	public final int getIconResId() {
		return iconResId;
	}

	public final int getTitleResId() {
		return titleResId;
	}

	public final int getDetailResId() {
		return detailResId;
	}
}
