/*
 * Exposes a content view and paired setters and getters for header and footer heights.
 */
package com.unionpay.client.mpos.widget;

import android.view.View;

public interface RefreshHost {

	View getContentView();

	void setHeaderHeight(int height);

	int getHeaderHeight();
	
	void setFooterHeight(int height);
	
	int getFooterHeight();
	
}
