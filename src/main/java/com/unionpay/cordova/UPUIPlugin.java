/*
 * Routes JavaScript calls from the Cordova web page to native UI on the hosting activity: toasts,
 * alert and loading dialogs, and opening or closing another web page. execute matches the action
 * name and hands the raw argument array to one private handler. Most handlers parse that array
 * into a string map with QueryParser and fail the callback when the array is empty or parsing
 * returns null. Navigation spans two activities: startNewPageForResult puts the JavaScript
 * callback id into the new page's intent and registers a broadcast receiver, and
 * finishPageWithResult, called in that child page, broadcasts a JSON result and finishes it.
 */
package com.unionpay.cordova;

import android.content.Intent;

import com.unionpay.client.mpos.utils.QueryParser;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPUIPlugin extends CordovaPlugin {

	/**
	 * Returning false for an unknown action lets Cordova report it as an invalid action; every
	 * matched action returns true, even when its handler reports an error through the callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean tag = true;
		if (action.equals("showToast")) {
			showToast(args, callbackContext);
		} else if (action.equals("showAlert")) {
			showAlertDialog(args, callbackContext);
		} else if (action.equals("showLoading")) {
			showLoadingDialog(args, callbackContext);
		} else if(action.equals("dismissLoading")) {
			dismissLoadingDialog(args, callbackContext);
		} else if (action.equals("openNewPage")) {
			startNewPage(args, callbackContext);
		} else if (action.equals("openNewPageForResult")) {
			startNewPageForResult(args, callbackContext);
		} else if (action.equals("finishPageWithResult")) {
			finishPageWithResult(args, callbackContext);
		} else {
			tag = false;
		}
		return tag;
	}
	
	/**
	 * The toast appears only when the Cordova interface is exactly MPOSCordovaActivity, because
	 * getClass().equals excludes subclasses. A missing message or another host class still reports
	 * success; only an empty array or unparsable parameters report an error.
	 */
	private void showToast(final JSONArray args, CallbackContext callbackContext) {
		if (args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo != null) {
				String message = paramsInfo.get("message");
				if (message != null) {
					if(cordova.getClass().equals(MPOSCordovaActivity.class)) {
						((MPOSCordovaActivity)cordova).toast(message);
					}
				}
				callbackContext.success();
			} else {
				callbackContext.error("Invalid parameters for 'showToast' action");
			}
		} else {
			callbackContext.error("Missing arguments when calling 'showToast' action.");
		}
	}
	
	/**
	 * Follows the showToast pattern with the activity's alert dialog; the error texts name
	 * 'showAlertDialog', not the JavaScript action name 'showAlert'.
	 */
	private void showAlertDialog(JSONArray args, CallbackContext callbackContext) {
		if (args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo != null) {
				String message = paramsInfo.get("message");
				if (message != null) {
					if(cordova.getClass().equals(MPOSCordovaActivity.class)) {
						((MPOSCordovaActivity)cordova).showAlertDialog(message);
					}
				}
				callbackContext.success();
			} else {
				callbackContext.error("Invalid parameters for 'showAlertDialog' action");
			}
		} else {
			callbackContext.error("Missing arguments when calling 'showAlertDialog' action.");
		}
	}
	
	/**
	 * Same pattern with the activity's progress dialog, which stays up until a later
	 * dismissLoading call.
	 */
	private void showLoadingDialog(JSONArray args, CallbackContext callbackContext) {
		if (args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo != null) {
				String message = paramsInfo.get("message");
				if (message != null) {
					if(cordova.getClass().equals(MPOSCordovaActivity.class)) {
						((MPOSCordovaActivity) cordova).showProgressDialog(message);
					}
				}
				callbackContext.success();
			} else {
				callbackContext.error("Invalid parameters for 'showLoadingDialog' action");
			}
		} else {
			callbackContext.error("Missing arguments when calling 'showLoadingDialog' action.");
		}
	}
	
	/**
	 * Takes no parameters and ignores args; success is reported whether or not a dialog was
	 * showing.
	 */
	private void dismissLoadingDialog(JSONArray args, CallbackContext callbackContext) {
		if(cordova.getClass().equals(MPOSCordovaActivity.class)) {
			((MPOSCordovaActivity) cordova).dismissDialog();
		}
		callbackContext.success();
	}
	
	private void startNewPage(JSONArray args, CallbackContext callbackContext) {
		if (args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo != null) {
				String pageURL = paramsInfo.get("pageURL");
				String title = paramsInfo.get("title");
				// The page URL goes into the extra 'initUrl' and the title into
				// 'initCordovaTitle'; each extra is left out when its parameter is absent.
				Intent intent = new Intent((MPOSCordovaActivity)cordova, MPOSCordovaActivity.class);
				if(cordova.getClass().equals(MPOSCordovaActivity.class)) {
					if(pageURL != null)
						intent.putExtra("initUrl", pageURL);
					if(title != null)
						intent.putExtra("initCordovaTitle", title);
				}
				// Success is sent before startActivity, so the current page's callback fires as
				// the new page launches.
				callbackContext.success();
				((MPOSCordovaActivity)cordova).startActivity(intent);
			} else {
				callbackContext.error("Invalid parameters for 'startNewPage' action");
			}
		} else {
			callbackContext.error("Missing arguments when calling 'startNewPage' action.");
		}
	}
	
	private void startNewPageForResult(JSONArray args, CallbackContext callbackContext) {
		if (args.length() > 0) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			if (paramsInfo != null) {
				String pageURL = paramsInfo.get("pageURL");
				String title = paramsInfo.get("title");
				Intent intent = new Intent((MPOSCordovaActivity)cordova, MPOSCordovaActivity.class);
				if(cordova.getClass().equals(MPOSCordovaActivity.class)) {
					if(pageURL != null)
						intent.putExtra("initUrl", pageURL);
					if(title != null)
						intent.putExtra("initCordovaTitle", title);
				}
				// No success is sent here; the callback stays open, and its id travels with the
				// intent. The receiver is registered before the child starts, so it is already in
				// place when the child broadcasts its result.
				intent.putExtra("newPageCallBackID", callbackContext.getCallbackId());
				((MPOSCordovaActivity)cordova).registNewPageBroadcastReceiver();
				((MPOSCordovaActivity)cordova).startActivity(intent);
			} else {
				callbackContext.error("Invalid parameters for 'startNewPage' action");
			}
		} else {
			callbackContext.error("Missing arguments when calling 'startNewPage' action.");
		}
	}
	
	/**
	 * Runs in the child page. It copies only bnkcode and lname into the JSON result. org.json
	 * drops a key whose value is null, so an absent parameter gives no key, and an unparsable
	 * argument array gives an empty object. The result is broadcast before finish, so it goes out
	 * while the page still exists.
	 */
	private void finishPageWithResult(JSONArray args, CallbackContext callbackContext) {
		MPOSCordovaActivity activity = (MPOSCordovaActivity)cordova;
		if(activity != null) {
			Map<String, String> paramsInfo = QueryParser.parseParams(args);
			JSONObject jsonInfo = new JSONObject();
			try {
				if (paramsInfo != null) {
					jsonInfo.put("bnkcode", paramsInfo.get("bnkcode"));
					jsonInfo.put("lname", paramsInfo.get("lname"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			activity.sendNewPageBroadcast(jsonInfo);
			activity.finish();
		}
	}
	
}
