/*
 * Shows one clerk's phone, name and description, taken from intent extras, and lets the user edit
 * the name and description or delete the clerk. The edit button switches between view mode and
 * edit mode. The visibility of the delete area is the only record of which mode is active. Saving
 * checks field lengths and sends a request through the shared SessionManager singleton. A
 * successful response shows a confirmation dialog whose button returns to ClerkManageActivity.
 * Deletion follows the same path behind a confirmation dialog.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

/**
 * 店员详情界面
 */
public class ClerkInfoDetailActivity extends MPOSActivity  {

	/**
	 * The phone number is shown in a TextView that cannot be edited, and it is sent as the account
	 * key for both the update request and the delete request.
	 */
	private TextView phoneText;     //电话
	private EditText nameEdit;      //姓名
	private EditText descEdit;      //描述
	/**
	 * Holds the delete button; its visibility also serves as the edit-mode flag read by the edit
	 * button's listener.
	 */
	private LinearLayout deleteLayout;
	private SessionManager requestManager;
	protected View loadingView;
    private TextView editButton;
   
	@Override
	protected int getCustomTitleResId() {
		return R.layout.clerk_detail_layout_title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestManager = SessionManager.getInstance();
		
		// The activity must be started with an extras bundle holding the "phone", "name" and
		// "desc" keys that ClerkManageActivity puts.
		Bundle bundle = getIntent().getExtras();
		
		setContentView(R.layout.activity_clerk_info_detail);
		
		phoneText = (TextView) findViewById(R.id.textClerkPhone);
		phoneText.setText(bundle.getString("phone"));
		
		nameEdit = (EditText) findViewById(R.id.clerkName);
		nameEdit.setText(bundle.getString("name"));
		// Both fields start disabled, so the screen opens in view mode.
		nameEdit.setEnabled(false);
		
		descEdit = (EditText) findViewById(R.id.clerkDesc);
		descEdit.setText(bundle.getString("desc"));
		descEdit.setEnabled(false);
		
		//把长按事件禁止，因为输入框不可编辑
		nameEdit.setLongClickable(false);
		descEdit.setLongClickable(false);
		
		deleteLayout = (LinearLayout) findViewById(R.id.contentClerkDelete);
		//默认不可见
		deleteLayout.setVisibility(View.GONE);

		loadingView = findViewById(R.id.layout_Loading);
		
		editButton = (TextView) findViewById(R.id.btn_edit);
		// The listener is attached only when a view with this id is found, so a layout without the
		// button simply has no edit mode.
		if (editButton != null) {
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isEdit is true while the delete area is hidden: the screen is still in view
					// mode and this tap switches to edit mode. While the area is visible, the tap
					// confirms the edit instead.
					boolean isEdit = (deleteLayout.getVisibility() == View.VISIBLE) == false;
					
					if (isEdit) {
						//进行编辑信息
						editButton.setText(UiMessages.MESSAGE_69);
						 //设为可编辑
						deleteLayout.setVisibility(View.VISIBLE);
						nameEdit.setEnabled(true);
						descEdit.setEnabled(true);
					} else {
						//确认编辑
						String account = phoneText.getText().toString();
						String name = nameEdit.getText().toString();
						String desc = descEdit.getText().toString();
						//检查信息是否合法,只允许编辑名称和描述
						if (!StringUtils.checkLength(name, 1, 40)) {
							toast(UiMessages.MESSAGE_70);
							return;
						}
						
						// 店员描述为选填
						if (!StringUtils.checkLength(desc, 0, 60)) {
							toast(UiMessages.MESSAGE_71);
							return;
						}
						
						//发起请求，确认编辑
						showProgressDialog(getProgressDialogMsg());
						// Saving calls addUser with the unchanged phone as the account, tagged
						// with request id 19.
						NetworkRequest request = MposApi.getInstance()
								.addUser(account, name, desc)
								.setRequestId(19);
						requestManager.sendRequest(request,
								new ApiRequest(request.getRequestId(), ClerkInfoDetailActivity.this,
										new CodeCallback() {
											@Override
											public void codeSuccessRsp(int reqCode,
													Map<String, Object> resp) {
												dismissDialog();
												// A response that reaches codeSuccessRsp can still
												// carry a failed result, so isSuccess is checked
												// before confirming. The progress dialog is
												// dismissed first on both paths.
												if (!TransactionUtils.isSuccess(resp)) {
													toast(TransactionUtils.getMsg(resp));
													return;
												}
												
												showInfoDialog(UiMessages.MESSAGE_65, new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														dismissDialog();
														
														// FLAG_ACTIVITY_CLEAR_TOP returns to the
														// ClerkManageActivity already in the task, clearing
														// activities above it. This screen is then finished
														// so it is not left behind.
														Intent intent = new Intent(ClerkInfoDetailActivity.this.context, ClerkManageActivity.class);
														intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(intent);
														
														ClerkInfoDetailActivity.this.finish();
													}
												});
											}
											
											@Override
											public void codeErrorRsp(int reqCode,
													Map<String, Object> resp) {
												// On error, the message comes from
												// TransactionUtils.getMsg after the progress dialog
												// is closed.
												dismissDialog();
												
												toast(TransactionUtils.getMsg(resp));
											}
										}, ClerkInfoDetailActivity.this));
					}				
				}
			});
		}
		
		View deleteButton = findViewById(R.id.btnClerkDelete);
		
		if (deleteButton != null) {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion is guarded by a confirmation dialog. Its listener receives
					// whichever dialog button was clicked and closes the dialog in every case.
					showAlertDialog(UiMessages.MESSAGE_67, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissDialog();
							// 对话框确认按钮
							if (v.getId() == 268435461) {
								showProgressDialog(getProgressDialogMsg());
								String phone = phoneText.getText().toString();
								NetworkRequest request = MposApi.getInstance()
										.deleteUser(phone)
										.setRequestId(20);
								requestManager.sendRequest(request, new ApiRequest(request.getRequestId(), ClerkInfoDetailActivity.this, 
										new CodeCallback() {
											
										@Override
										public void codeSuccessRsp(int reqCode,
												Map<String, Object> resp) {
											dismissDialog();
											
											if (!TransactionUtils.isSuccess(resp)) {
												toast(TransactionUtils.getMsg(resp));
												return;
											}
											
											
											showInfoDialog(UiMessages.MESSAGE_66, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dismissDialog();
													Intent intent = new Intent(ClerkInfoDetailActivity.this.context, ClerkManageActivity.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
													
													ClerkInfoDetailActivity.this.finish();
												}
											});
										}
											
										@Override
										public void codeErrorRsp(int reqCode,
												Map<String, Object> resp) {
											dismissDialog();
											// This error path reads the "msg" entry of the
											// response map directly and casts it to String.
											String msg = (String)resp.get("msg");
											toast(msg);
										}
									}, ClerkInfoDetailActivity.this));
							}
						}
					});
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		// The page name matches the one in onResume so the start and end calls pair up; the
		// analytics call runs before the super call in both methods.
		AnalyticsHelper.endPage(context, "UPMPage_ClerkInfoDetail");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_ClerkInfoDetail");
		super.onResume();
	}

}
