/*
 * Builds the "个人" tab: it shows the session user id in the phone field and wires a click handler
 * to each settings entry. Every entry view is checked for null before use, so the layout may leave
 * any of them out; the phone field is the one exception. Logout asks for confirmation through the
 * host activity's alert dialog. The gesture-lock entry opens only when a pattern is stored. The
 * attach-merchant entry is hidden for users whose usrLvl is "2".
 */
package com.unionpay.client.mpos.fragment;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.activity.AboutActivity;
import com.unionpay.client.mpos.activity.AttachMchntActivity;
import com.unionpay.client.mpos.activity.LockActivity;
import com.unionpay.client.mpos.activity.PwdMgrActivity;
import com.unionpay.client.mpos.model.EmvConfig;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.WebHttpsActivity;
import com.unionpay.cordova.MPOSCordovaActivity;

public class SettingFragment extends BaseFragment {
	@Override
	public final String getTitle() {
		return "个人";
	}

	@Override
	protected final void setupContent(RelativeLayout container) {
		// With container passed as root, the inflated layout is attached to it and content is the
		// container itself, so the lookups below search the whole container.
		View content = layoutInflater.inflate(R.layout.tab_setting_content,	container);

		// 手机号
		TextView userPhoneView = (TextView) content.findViewById(R.id.userPhone);
		String phoneNumber = SessionManager.getInstance().getUserId();
		userPhoneView.setText(phoneNumber);

		// 退出
		View exitAppView = content.findViewById(R.id.exitApp);
		if (exitAppView != null) {
			exitAppView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast assumes the host activity is an MPOSActivity. It is read at click
					// time, not when the view is set up.
					final MPOSActivity activity = (MPOSActivity) getActivity();
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 对话框确认按钮
							if (v.getId() == 268435461) {
								activity.goToLogin();
							} else {
								activity.dismissDialog();
							}
						}
					};
					activity.showAlertDialog("确定要注销退出", listener);
				}
			});
		}

		// 清除
		View btnClear = content.findViewById(R.id.setting_clear);
		if (btnClear != null) {
			btnClear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PwdMgrActivity.class);
					startActivity(intent);
				}
			});
		}

		// 关于
		View btnAbout = content.findViewById(R.id.setting_about);
		if (btnAbout != null) {
			btnAbout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AboutActivity.class);
					startActivity(intent);
				}
			});
		}

		View btnDev = content.findViewById(R.id.devMger);
		if (btnDev != null) {
			btnDev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final MPOSActivity activity = (MPOSActivity)getActivity();
					// Hands the device action to ActionDispatcher with the host activity. The
					// dispatcher is obtained with a null second argument.
					ActionDispatcher.getInstance(context, null).openDevice(false, activity);
				}
			});
		}

		// 常见问题
		View btnFaq = content.findViewById(R.id.faq);
		if (btnFaq != null) {
			btnFaq.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, WebHttpsActivity.class);
					intent.putExtra("title", "常见问题");
					// The page address comes from EmvConfig under the "faq" key and opens in
					// WebHttpsActivity with the given title.
					intent.putExtra("url", EmvConfig.getInstance().getUrl("faq"));
					startActivity(intent);
				}
			});
		}

		View btnLock = content.findViewById(R.id.setting_lock);
		if (btnLock != null) {
			btnLock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a stored lock pattern, a toast asks the user to set one first and
					// LockActivity is not opened.
					Object lockPattern = SessionManager.getInstance().getLockPattern();
					if (lockPattern == null) {
						((MPOSActivity)getActivity()).toast("手势密码还未设置,请至账号与安全进行设置");
					} else {
						Intent intent = new Intent(context,LockActivity.class);
						startActivity(intent);
					}				}
			});
		}
		
		View messageView = content.findViewById(R.id.setting_message);
		if (messageView != null) {
			messageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,MPOSCordovaActivity.class);
					// The page path is resolved to a full URL by MposApi.getPageUrl and shown in
					// the Cordova activity with its title.
					intent.putExtra("initUrl", MposApi.getInstance().getPageUrl("More/message/message.html"));
					intent.putExtra("initCordovaTitle", "系统消息");
					startActivity(intent);
				}
			});			
		}

		View btnAttachMchnt = content.findViewById(R.id.setting_attach_mchnt);
		String userLevel = SessionManager.getInstance().getString("usrLvl");
		// Hidden for level "2" users. The listener below is attached either way, but a GONE view
		// receives no clicks.
		if (userLevel.equals("2") && btnAttachMchnt != null) {
			btnAttachMchnt.setVisibility(View.GONE);
		}
		if (btnAttachMchnt != null) {
			btnAttachMchnt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AttachMchntActivity.class);
					context.startActivity(intent);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// endPage here and startPage in onResume use the same page name.
		AnalyticsHelper.endPage(context, "UPMPage_Manage");
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.startPage(context, "UPMPage_Manage");
	}
}
