/*
 * Base for fragments that share a layout with a navigation bar and a content area. onCreateView
 * inflates that layout, fills the title text and image from getTitle and getTitleImageRes, then
 * passes the content area to setupContent for the subclass to fill. When the view is destroyed,
 * any dialog still shown by the hosting activity is dismissed. onComplete is a no-op default for
 * CompleteCallback.
 */
package com.unionpay.client.mpos.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.CompleteCallback;
import com.unionpay.client.mpos.widget.MPOSActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseFragment extends Fragment implements CompleteCallback{
	/**
	 * context, navBar and contentLayout are only assigned when onCreateView receives a non-null
	 * container.
	 */
	protected Context context;
	protected RelativeLayout contentLayout;
	protected RelativeLayout navBar;
	protected LayoutInflater layoutInflater;
	
	protected SessionManager userSession = SessionManager.getInstance();
	
	/**
	 * Hook for subclasses; it is called once per onCreateView with the content area and does
	 * nothing by default.
	 */
	protected void setupContent(RelativeLayout layout) {

	}

	/**
	 * 0 means no image, and the image view is then left with its layout visibility.
	 */
	public int getTitleImageRes() {
		return 0;
	}

	/**
	 * An empty title hides the title text view.
	 */
	public String getTitle() {
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.layoutInflater = inflater;
		View layout = inflater.inflate(
				R.layout.layout_fragment, null);
		// Without a container the bare layout is returned: no title is set, setupContent is not
		// called and context stays unset.
		if (container == null) {
			return layout;
		}

		context = container.getContext();
		navBar = (RelativeLayout) layout.findViewById(R.id.nav_bar);
		contentLayout = (RelativeLayout) layout.findViewById(R.id.content);

		navBar.setVisibility(View.VISIBLE);

		// title
		TextView title = (TextView) navBar.findViewById(R.id.nav_title);
		ImageView titleImg = (ImageView) navBar
				.findViewById(R.id.nav_title_img);
		if (title != null) {
			String titleString = getTitle();
			if (!TextUtils.isEmpty(titleString)) {
				title.setText(titleString);
			} else {
				title.setVisibility(View.GONE);
			}
		}
		if (titleImg != null) {
			int resId = getTitleImageRes();
			if (resId != 0) {
				titleImg.setVisibility(View.VISIBLE);
				titleImg.setImageResource(resId);
			}
		}

		setupContent(contentLayout);

		return layout;
	}

	@Override
	public void onComplete() {
		
	}
	
	@Override
	public void onDestroyView() {
		// The dialog is dismissed before super.onDestroyView so it does not outlive the fragment's
		// view.
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.dismissDialog();
		}
		super.onDestroyView();
	}
}
