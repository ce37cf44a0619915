package com.unionpay.client.mpos.model;

/**
 * A kind of verification the user can pick (person or firm).
 */
public final class VerifyOption extends VerifyItem {

	public VerifyOption(int iconResId, int titleResId, int detailResId) {
		super(iconResId, titleResId, detailResId);
	}
}
