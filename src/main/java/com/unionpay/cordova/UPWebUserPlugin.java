/*
 * Handles account actions from the Cordova web pages: login, registration, password recovery and
 * change, and phone number change. Each action sends a request through SessionManager with an
 * MPOSCordovaPluginHTTPCallback bound to the JavaScript callback. Login takes two steps. First the
 * arguments and callback are kept in fields and ActionDispatcher initialises a plugin, reporting
 * back through the PluginInitListener methods. Only on success does startLogin parse the saved
 * arguments and send the request. Registration and password recovery read the phone number and SMS
 * details from static MPOSCordovaData fields set earlier, and take only the password from the
 * page.
 */
package com.unionpay.cordova;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.utils.QueryParser;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class UPWebUserPlugin extends MPOSCordovaPlugin implements ActionDispatcher.PluginInitListener {
	//登录操作将涉及到插件的异步启动，所以需要定义成员变量保存请求数据
	private CallbackContext loginCallback;	//供异步启动插件后登录调用
	/**
	 * Each login call overwrites both fields, so a second login before initialisation finishes
	 * replaces the first call's arguments and callback.
	 */
	private JSONArray loginArgs;	//供异步启动插件后登录调用
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean tag = true;
		if (action.equals("login")) {
			login(args, callbackContext);
		} else if (action.equals("registe")) {
			// The action string 'registe' must match the JavaScript side exactly; it records a
			// UPMRegister_Click event before register runs.
			AnalyticsHelper.trackSimpleEvent((MPOSCordovaActivity) cordova, "UPMRegister_Click");
			register(args, callbackContext);
		} else if (action.equals("getBackPassword")) {
			getBackPassword(args, callbackContext);
		} else if (action.equals("resetPassword")) {
			resetPassword(args, callbackContext);
		} else if (action.equals("changePhone")) {
			changePhone(args, callbackContext);
		} else {
			tag = false;
		}
		return tag;
	}
	
	/**
	 * Sends no request itself. It stores the state and asks ActionDispatcher to initialise plugin
	 * "B" with this object as listener. onUPMposPluginInitResult then either continues with
	 * startLogin or offers a retry.
	 */
	private void login(final JSONArray args, final CallbackContext callbackContext) {
		if (args.length() > 0) {
			loginCallback = callbackContext;
			loginArgs = args;
			ActionDispatcher.create((MPOSCordovaActivity)cordova, this).initPlugin("B");
		} else {
			callbackContext.error("Missing arguments when calling 'login' action.");
		}
	}
	
	/*
	 * action "registe" 对应的注册方法
	 */
	private void register(JSONArray args, final CallbackContext callbackContext) {
		if(args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo == null) {
				callbackContext.error("Invalid arguments when calling 'register' action.");
				return;
			}
			// The phone, SMS code and type, and the merchant fields come from static
			// MPOSCordovaData, not from args, so an earlier step in the same process must have set
			// them.
			final String userId = MPOSCordovaData.phone;
			String pwd = paramsInfo.get("password");
			String smsCode = MPOSCordovaData.SMSCode;
			String smsFor = MPOSCordovaData.SMSType;
			String hasMchntCd = MPOSCordovaData.hasMchntCd;
			String rMchntCode = MPOSCordovaData.rMchntCode;
			String rCoIDCard = MPOSCordovaData.rCoIDCard;

			// hasMchntCd must be non-null here; only the value "1" sends true, and any other value
			// sends false.
			NetworkRequest networkRequest = MposApi.getInstance().registerUser(userId, pwd, smsCode, smsFor, hasMchntCd.equals("1"), rMchntCode, rCoIDCard).setRequestId(1005);
			// Only the success response is overridden; other outcomes are left to
			// MPOSCordovaPluginHTTPCallback, which holds the same callbackContext.
			SessionManager.getInstance().sendRequest(networkRequest, new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext) {
				@Override
				public void codeSuccessRsp(int reqCode, Map<String, Object> rspData) {
					((MPOSCordovaActivity)cordova).dismissDialog();
					((MPOSCordovaActivity)cordova).showInfoDialog(rspData.get("msg").toString(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((MPOSCordovaActivity)cordova).dismissDialog();
							Intent intent = new Intent((MPOSCordovaActivity)cordova, MPOSCordovaActivity.class);
							// The registered phone is appended as usrId for the login page; for
							// example a userId of 123 gives
							// getPageUrl("Login/login.html?usrId=123").
							intent.putExtra("initUrl", MposApi.getInstance().getPageUrl("Login/login.html?usrId="+userId));
							// NEW_TASK together with CLEAR_TASK clears the whole task, so Back
							// cannot return to the registration pages.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("initCordovaTitle", "NONE");
							((MPOSCordovaActivity)cordova).startActivity(intent);
						}
					});
				}
			}));
		}
		else {
			callbackContext.error("Missing arguments when calling 'register' action.");
		}
	}
	
	/*
	 * action "getBackPassword" 对应的找回密码方法
	 */
	private void getBackPassword(JSONArray args, final CallbackContext callbackContext) {
		if(args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo == null) {
				callbackContext.error("Invalid arguments when calling 'getBackPassword' action.");
				return;
			}
			// Reads the same static phone and SMS fields as register, but sends no merchant data.
			String userId = MPOSCordovaData.phone;
			String pwd = paramsInfo.get("password");
			String smsCode = MPOSCordovaData.SMSCode;
			String smsFor = MPOSCordovaData.SMSType;
			
			NetworkRequest networkRequest = MposApi.getInstance().resetPassword(userId, pwd, smsCode, smsFor).setRequestId(1006);
			SessionManager.getInstance().sendRequest(networkRequest, new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext) {
				@Override
				public void codeSuccessRsp(int reqCode, Map<String, Object> rspData) {
					((MPOSCordovaActivity)cordova).dismissDialog();
					((MPOSCordovaActivity)cordova).showInfoDialog(rspData.get("msg").toString(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((MPOSCordovaActivity)cordova).dismissDialog();
							Intent intent = new Intent((MPOSCordovaActivity)cordova, MPOSCordovaActivity.class);
							// Unlike register, this opens the login page without a usrId
							// parameter.
							intent.putExtra("initUrl", MposApi.getInstance().getPageUrl("Login/login.html"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("initCordovaTitle", "NONE");
							((MPOSCordovaActivity)cordova).startActivity(intent);
						}
					});
				}
			}));
		}
		else {
			callbackContext.error("Missing arguments when calling 'getBackPassword' action.");
		}
	}
	
	private void resetPassword(JSONArray args, final CallbackContext callbackContext) {
		if(args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo == null) {
				callbackContext.error("Invalid arguments when calling 'resetPassword' action.");
				return;
			}
			// The old and new passwords come from the page keys prePaswd and newPaswd. On success
			// only the current page is finished, and the task is not cleared.
			String pwd = paramsInfo.get("prePaswd");
			String newPwd = paramsInfo.get("newPaswd");
			NetworkRequest networkRequest = MposApi.getInstance().changePassword(pwd, newPwd).setRequestId(1002);
			SessionManager.getInstance().sendRequest(networkRequest, new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext) {
				@Override
				public void codeSuccessRsp(int reqCode, Map<String, Object> rspData) {
					((MPOSCordovaActivity)cordova).dismissDialog();
					((MPOSCordovaActivity)cordova).showInfoDialog(rspData.get("msg").toString(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((MPOSCordovaActivity)cordova).dismissDialog();
							((MPOSCordovaActivity)cordova).finish();
						}
					});
					// collectData runs as soon as the dialog is shown, not when the user clicks
					// it.
					this.collectData(reqCode, "Success", null);
				}
			}));
		}
		else {
			callbackContext.error("Missing arguments when calling 'getBackPassword' action.");
		}
	}
	
	private void changePhone(JSONArray args, final CallbackContext callbackContext) {
		if(args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo == null) {
				callbackContext.error("Invalid arguments when calling 'changePhone' action.");
				return;
			}
			// Sends nothing yet: the native dialog first asks for the login password, and the
			// request goes out only from its listener.
			final String phone = paramsInfo.get("phone");
			final String smsCode = paramsInfo.get("smsCode");
			
			((MPOSCordovaActivity)cordova).dismissDialog();
			((MPOSCordovaActivity)cordova).showInputPasswordDialog(new MPOSActivity.PasswordInputListener() {
				@Override
				public void onBackPassword(final String pwd) {
					if (TextUtils.isEmpty(pwd)) {
						((MPOSCordovaActivity)cordova).toast("请输入登录密码");
					} else if (pwd.length() >= 6 && pwd.length() <= 16) {
						((MPOSCordovaActivity)cordova).dismissDialog();
						((MPOSCordovaActivity)cordova).showProgressDialog("正在处理");
						NetworkRequest networkRequest = MposApi.getInstance().resetPhonePassword(phone, smsCode, "4", pwd).setRequestId(1014);
						Logger.log("changephone","changephone");
						SessionManager.getInstance().sendRequest(networkRequest, new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(UPWebUserPlugin.this, callbackContext) {
							@Override
							public void codeSuccessRsp(int reqCode, Map<String, Object> rspData) {
								// Records the success and then removes the session value 'oriOldP'
								// before the user is sent back to log in.
								this.collectData(reqCode, "Success", null);
								SessionManager.getInstance().remove("oriOldP");
								((MPOSCordovaActivity)cordova).dismissDialog();
								((MPOSCordovaActivity)cordova).showInfoDialog("修改成功，请重新登录", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										((MPOSCordovaActivity)cordova).dismissDialog();
										Intent intent = new Intent((MPOSCordovaActivity)cordova, MPOSCordovaActivity.class);
										// Prefills the login page with the new phone number, not
										// the old one.
										intent.putExtra("initUrl", MposApi.getInstance().getPageUrl("Login/login.html?usrId="+phone));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										intent.putExtra("initCordovaTitle", "NONE");
										((MPOSCordovaActivity)cordova).startActivity(intent);
									}
								});
							}
						}));
					} else {
						((MPOSCordovaActivity)cordova).toast("您输入的原始密码错误");
					}
				}
			});
		}
		else {
			callbackContext.error("Missing arguments when calling 'changePhone' action.");
		}
	}
	
	/**
	 * A successful result skips the login request entirely and goes straight to MainActivity
	 * through gotoNext; a failure only shows errMsg as a toast.
	 */
	@Override
	public void onUPMposPluginResult(boolean isSuccess, String id, String errMsg) {
		if (isSuccess) {
			gotoNext();
		} else {
			((MPOSCordovaActivity)cordova).toast(errMsg);
		}
	}
	
	/**
	 * Each failed initialisation shows the dialog again, so the retry can repeat for as long as
	 * initialisation keeps failing.
	 */
	@Override
	public void onUPMposPluginInitResult(boolean isSuccess, String errMsg) {
		//插件启动失败时弹框提示，点击对应按钮重新启动插件，否则退出
		if (isSuccess) {
			startLogin();
		} else {
			((MPOSCordovaActivity)cordova).showAlertDialog("应用初始化失败，请重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MPOSCordovaActivity)cordova).dismissDialog();
					// Only the view with id 0x10000005 retries, reusing this listener and the
					// saved login fields; any other button ends the process with System.exit(0).
					if (v.getId() == 0x10000005) {
						ActionDispatcher.create((MPOSCordovaActivity)cordova, UPWebUserPlugin.this).initPlugin("B");
					} else {
						System.exit(0);
					}
				}
			});
		}
	}
	
	/**
	 * Behaves like onUPMposPluginResult: success goes to MainActivity without a login request, and
	 * failure shows a toast.
	 */
	public void onUPMposPluginLinkResult(boolean isSuccess, String errMsg) {
		if (isSuccess) {
			gotoNext();
		} else {
			((MPOSCordovaActivity)cordova).toast(errMsg);
		}
	}
	
	
	//插件启动成功后，用保存的参数发起登录请求
	private void startLogin() {
		// Runs only after successful initialisation, so loginArgs and loginCallback must have been
		// set by an earlier login call.
		final Map<String, String> paramsInfo = QueryParser.parseParams(loginArgs);
		if (paramsInfo == null) {
			loginCallback.error("Invalid arguments when calling 'login' action.");
			return;
		}
		final String userId = paramsInfo.get("userName");
		String pwd = paramsInfo.get("password");

		NetworkRequest networkRequest = MposApi.getInstance().login(userId, pwd).setRequestId(1001);
		SessionManager.getInstance().sendRequest(networkRequest, new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, loginCallback) {
			@Override
			public void codeSuccessRsp(int reqCode, Map<String, Object> rspData) {
				((MPOSCordovaActivity)cordova).dismissDialog();
				// The user id is stored before AnalyticsHelper.init below, which receives the same
				// id.
				SessionManager.getInstance().setUserId(userId);
				if (rspData.containsKey("UsrBussBmp")) {
					String usrBussBmp = (String) rspData.get("UsrBussBmp");
					SessionManager.getInstance().put("UsrBussBmp", usrBussBmp);
					// The check flag is true for any UsrBussBmp other than the twenty-zero string.
					// When the key is absent, neither the value nor the flag is changed.
					SessionManager.getInstance().setCheckFlag(!usrBussBmp.equals("00000000000000000000"));
				}
				
				// 初始化统计平台和崩溃统计
				String tdAppId = MposApi.getInstance().getConfig("td_appid");
				// Log output is disabled before init, and exception reporting is turned on after
				// it.
				AnalyticsHelper.disableLog();
				AnalyticsHelper.init(((MPOSCordovaActivity)cordova).getApplicationContext(), tdAppId, userId);
				AnalyticsHelper.enableExceptionReporting();
				this.collectData(reqCode, "Success", null);
				// The logged-in flag is set once the analytics setup is done. The optional fee and
				// amount fields below are stored formatted, and skipped when absent.
				SessionManager.getInstance().setLoggedIn(true);
				if (rspData.get("usrLvl") != null) {
					SessionManager.getInstance().put("usrLvl", rspData.get("usrLvl"));
				}
				if (rspData.get("RealPayFee") != null) {
					SessionManager.getInstance().put("RealPayFee", StringUtils.formatFee((String)rspData.get("RealPayFee")));
				}
				if (rspData.get("PrepaidFee") != null) {
					SessionManager.getInstance().put("PrepaidFee", StringUtils.formatFee((String)rspData.get("PrepaidFee")));
				}
				if (rspData.get("fmrMaxAt") != null) {
					SessionManager.getInstance().put("fmrMaxAt", StringUtils.formatAmount((String)rspData.get("fmrMaxAt")));
				}
				if (rspData.get("usrLvl") != null) {
					SessionManager.getInstance().put("usrLvl", rspData.get("usrLvl"));
				}
				// Navigation comes last, after every session value has been stored.
				gotoNext();
			}
		}));
	}

	/**
	 * Opens MainActivity and finishes the current web page, so Back does not return to it.
	 */
	private void gotoNext() {
		Intent intent = new Intent((MPOSCordovaActivity)cordova, MainActivity.class);
		((MPOSCordovaActivity)cordova).startActivity(intent);
		((MPOSCordovaActivity)cordova).finish();
	}
}
