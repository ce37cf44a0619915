/*
 * Shows a trade result page from a caller-supplied layout, with each TextView listed in
 * viewFieldMap filled from the matching dataMap field. Card numbers are masked, and amount fields
 * are formatted. IMT003 trades also show the original reference number. A logo from the session,
 * if present, replaces the default sign hint. The signature listener and bitmap can arrive before
 * or after the view exists: they are stored, and showSign applies them once rootView is set, with
 * onCreateView calling it at the end.
 */
package com.unionpay.client.mpos.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.util.StringUtils;

import java.util.Map;

/**
 * 交易结果Fragment
 *
 */
@SuppressLint("ValidFragment")
public class TradeResultFragment extends Fragment {
	/**
	 * ViewGroup 中 SignLogo Layout 相关设置
	 */
	public static int signLayoutId = R.id.layout_sign;
	/**
	 * showSign finds the signature image by this static id, so changing it affects every instance.
	 */
	public static int signImgId = R.id.result_img_sign;

	private int layoutId;
	private Map<String, String> dataMap;
	private Map<Integer, String> viewFieldMap;

	private Context context;
	private View rootView;
	private boolean signRequired;
	private View.OnClickListener listener;
	private Bitmap signBitmap;

	/**
	 * layoutId is shown with each TextView of viewFieldMap's ids filled from dataMap's field;
	 * signRequired tells whether the trade is signed on this page.
	 */
	public TradeResultFragment(int layoutId, Map<String, String> dataMap,
			Map<Integer, String> viewFieldMap, boolean signRequired) {
		this.layoutId = layoutId;
		this.dataMap = dataMap;
		this.viewFieldMap = viewFieldMap;
		this.signRequired = signRequired;
	}

	public boolean needsSign() {
		return signRequired;
	}

	/**
	 * Clicks on the signature image go to listener.
	 */
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
		// Before onCreateView this only stores the listener; showSign applies it once the view
		// exists.
		showSign();
	}

	/**
	 * Shows the signature in the signature image.
	 */
	public void setSignBitmap(Bitmap bitmap) {
		signBitmap = bitmap;
		showSign();
	}

	private void showSign() {
		// Before the view is inflated, the listener and bitmap are only stored; onCreateView calls
		// this again later.
		if (rootView == null) {
			return;
		}
		ImageView signView = (ImageView) rootView.findViewById(signImgId);
		if (signView == null) {
			return;
		}
		// Passing null leaves any earlier listener attached to the image.
		if (listener != null) {
			signView.setOnClickListener(listener);
		}
		// The image becomes visible only once a bitmap is set; until then its visibility is
		// whatever the layout gives it.
		if (signBitmap != null) {
			signView.setImageBitmap(signBitmap);
			signView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = container.getContext();
		
		rootView = inflater.inflate(layoutId, null);
		
		// 填充数据
		if (rootView != null && viewFieldMap != null && dataMap != null) {
			for (Integer id : viewFieldMap.keySet()) {
				TextView view = (TextView) rootView.findViewById(id);
				String field = viewFieldMap.get(id);
				// Skips view ids with no matching TextView in this layout, and entries whose field
				// name is empty.
				if (view == null || StringUtils.isEmpty(field)) {
					continue;
				}
				String text = dataMap.get(field);
				// Empty data leaves the layout's default text in place.
				if (StringUtils.isEmpty(text)) {
					continue;
				}
				if ("cardNm".equalsIgnoreCase(field)) {
					text = StringUtils.maskCardNo(text);
				}
				// Any field whose name ends in TranAmt is formatted as an amount, as are addLimit
				// and payLimitAt.
				if (field.endsWith("TranAmt") || "addLimit".equals(field)  || "payLimitAt".equals(field)) {
					text = StringUtils.formatAmount(text);
				}
				view.setText(text);
			}// for(Integer id : viewFieldMap.keySet())
			
			//IMT003 交易显示原单据号
			String transId = dataMap.get("transid");
			// The match ignores case, so "imt003" also shows the original reference number view.
			if ("IMT003".equalsIgnoreCase(transId)) {
				View v = rootView.findViewById(R.id.orig_imrefno);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			}			
		}// if (rootView != null && viewFieldMap != null && dataMap != null)

		// 填充Sign Logo
		if (rootView != null) {
			// Runs even without data. The session logo replaces the default sign hint text only
			// when both the logo and the image view exist.
			Drawable drawable = SessionManager.getInstance().getResultLogo();
			if (drawable != null) {
				View v = rootView.findViewById(R.id.imgSignLogo);
				if (v != null) {
					ImageView imageView = (ImageView)v;
					imageView.setImageDrawable(drawable);
					/**
					 * 隐藏默认提示
					 */
					v = rootView.findViewById(R.id.txtSignDefault);
					if (v != null) {
						v.setVisibility(View.GONE);
					}// if (v != null)
				}// if (v != null)
			}// if (drawable != null)
		}
		// Applies any listener or bitmap that was set before the view existed.
		showSign();
		
		return rootView;
	}
	
	
	
	
}
