/*
 * Maps three-digit app ids to screen launches. invokeMethod appends the id to the AppMethod
 * prefix, looks up the public no-argument method with that name by reflection, logs a start event
 * and calls it. Each AppMethod handler builds an Intent on the shared context, sometimes adding a
 * "type" extra or a session flag, and then starts the activity. Callers get the object through
 * getInstance, which rebinds the single instance to the given context, so later handlers run
 * against whichever context was passed last.
 */
package com.unionpay.client.mpos.model;

import android.content.Context;
import android.content.Intent;

import com.unionpay.client.mpos.activity.Account2Activity;
import com.unionpay.client.mpos.activity.CardManageActivity;
import com.unionpay.client.mpos.activity.CheckInActivity;
import com.unionpay.client.mpos.activity.DepositWithdrawActivity;
import com.unionpay.client.mpos.activity.FNTAccountActivity;
import com.unionpay.client.mpos.activity.FNTInputAmtActivity;
import com.unionpay.client.mpos.activity.FNTPayActivity;
import com.unionpay.client.mpos.activity.GoodsActivity;
import com.unionpay.client.mpos.activity.LifePayActivity;
import com.unionpay.client.mpos.activity.Reverse01Activity;
import com.unionpay.client.mpos.activity.TransferActivity;
import com.unionpay.client.mpos.activity.UPActivityAllApp;
import com.unionpay.client.mpos.activity.UPWalletActivity;
import com.unionpay.client.mpos.fragment.FNTMainFragment;
import com.unionpay.client.mpos.fragment.FNTMchntInfoFragment;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.WebActivity;

import java.lang.reflect.Method;

public class AppMethodsInvoker {
	/**
	 * Created lazily by the first getInstance call and then shared by all callers; creation is not
	 * synchronized.
	 */
	private static AppMethodsInvoker instance;
	/**
	 * Replaced on every getInstance call. Every handler uses it both to build its Intent and to
	 * start the activity.
	 */
	private Context context;
	/**
	 * Ids must match the suffix of an AppMethod name exactly, so "001" reaches AppMethod001 while
	 * "1" finds nothing.
	 */
	public final static String APPID_SHOUKUAN = "001";
	public final static String APPID_ZHANGBEN = "002";
	public final static String APPID_HUOJIA = "003";
	public final static String APPID_CHEXIAO = "004";
	public final static String APPID_YUE = "005";
	public final static String APPID_FAXIAN = "006";
	public final static String APPID_NONGZI = "007";
	public final static String APPID_FUKUAN = "008";
	public final static String APPID_CHONGZHI = "009";
	public final static String APPID_SHANGHUINFO = "011";
	public final static String APPID_CHONGZHIMANAGE = "012";
	public final static String APPID_ZHUNONG = "013";
	public final static String APPID_UPWALLET = "014";
	public final static String APPID_WITHDRAW = "019";
	public final static String APPID_ECASH = "020";
	public final static String APPID_TRANSFER = "021";
	public final static String APPID_SHENGHUOJIAOFEI = "022";
	public final static String APPID_SHOUJICHONGZHI = "023";
	public final static String APPID_SHUIFEI = "024";
	public final static String APPID_DIANFEI = "025";
	public final static String APPID_RANGQIFEI = "026";
	/**
	 * Joined with the id to form the method name that invokeMethod looks up.
	 */
	public final static String APPMETHOD_PREFFIX = "AppMethod";

	/**
	 * Returns the same object every time but overwrites its context on each call.
	 */
	public static AppMethodsInvoker getInstance(Context context) {
		if (instance == null) {
			instance = new AppMethodsInvoker();
		}
		instance.context = context;
		return instance;

	}

	/**
	 * Opens CheckInActivity in gathering mode. AppMethod013 and AppMethod020 open the same screen
	 * with other type values.
	 */
	public void AppMethod001() {
		Intent shoukinIntent = new Intent(context, CheckInActivity.class);
		shoukinIntent.putExtra("type", TransactionUtils.TransactionType.GATHERING);
		context.startActivity(shoukinIntent);
	}

	public void AppMethod002() {
		context.startActivity(new Intent(context, Account2Activity.class));
	}

	public void AppMethod003() {
		context.startActivity(new Intent(context, GoodsActivity.class));
	}

	public void AppMethod004() {
		context.startActivity(new Intent(context, Reverse01Activity.class));
	}

	public void AppMethod005() {
		// Requires the context to be an MPOSActivity. Any other context makes this cast throw,
		// which invokeMethod catches and reports with the not-found message.
		ActionDispatcher.getInstance(context, null).queryBalance((MPOSActivity) context);
	}

	public void AppMethod006() {
		context.startActivity(new Intent(context, UPActivityAllApp.class));
	}

	public void AppMethod007() {
		context.startActivity(new Intent(context, FNTMainFragment.class));
	}

	public void AppMethod008() {
		Intent fukanIntent = new Intent(context, FNTPayActivity.class);
		fukanIntent.putExtra("type", TransactionUtils.TransactionType.RECHARGE);
		context.startActivity(fukanIntent);
	}

	public void AppMethod009() {
		context.startActivity(new Intent(context, FNTInputAmtActivity.class));
	}

	public void AppMethod010() {
		context.startActivity(new Intent(context, FNTAccountActivity.class));
	}

	public void AppMethod011() {
		context.startActivity(new Intent(context, FNTMchntInfoFragment.class));
	}

	public void AppMethod012() {
		context.startActivity(new Intent(context, CardManageActivity.class));
	}

	public void AppMethod013() {
	
		Intent chexiaoIntent = new Intent(context, CheckInActivity.class);
		chexiaoIntent.putExtra("type", TransactionUtils.TransactionType.FARMERCASH);
		context.startActivity(chexiaoIntent);
	}

	public void AppMethod014() {
		
		context.startActivity(new Intent(context, UPWalletActivity.class));
	}

	
	public void AppMethod019() {
		context.startActivity(new Intent(context, DepositWithdrawActivity.class));
	}

	public void AppMethod020() {
		Intent fukanIntent = new Intent(context, CheckInActivity.class);
		fukanIntent.putExtra("type", TransactionUtils.TransactionType.ELECTRONICCASH);
		context.startActivity(fukanIntent);
	}
	public void AppMethod021() {
		Intent transferIntent = new Intent(context, TransferActivity.class);
		context.startActivity(transferIntent);
	}
	public void AppMethod022() {
		Intent lifeIntent = new Intent(context, LifePayActivity.class); 
		// The flag is stored before startActivity, so it is already in the session when the new
		// screen starts.
		SessionManager.getInstance().put("IsUsrBussBmp", "isCheckMcht");
		context.startActivity(lifeIntent);
	}
	public void AppMethod023() {
		Intent lifeIntent = new Intent(context, WebActivity.class); 
		lifeIntent.putExtra("url", "https://mpay.vendor.example/recharge/wap/mpos");
		lifeIntent.putExtra("title", "手机充值");
		SessionManager.getInstance().put("IsUsrBussBmp", "isCheckMcht");
		// Recorded in addition to the UPMStartAPP event that invokeMethod logs before calling this
		// handler.
		AnalyticsHelper.trackEventWithParams(context, "UPMPhoneRecharge", "UPMPhoneRecharge", null);
		context.startActivity(lifeIntent);
	}
	
	public String invokeMethod(String appId) {
	
		// Kept as the result unless the lookup and the call both succeed.
		String ret = "应用未找到";
		
		try {
			
			// getMethod sees only public methods, so each handler must stay public, take no
			// arguments and keep its exact name. An id with no matching method throws
			// NoSuchMethodException, which lands in the catch.
			Method appMethod = this.getClass().getMethod(APPMETHOD_PREFFIX
					+ appId);
			// Logged after the method is found but before it runs, so a handler that then fails is
			// still counted as started.
			AnalyticsHelper
			.trackEvent(context, "UPMStartAPP", appId);
		    Object obj=appMethod.invoke(this);
		    // The handlers here return void, so invoke yields null and a successful call returns
		    // null. Only a String-returning handler would pass text back.
		    if(obj!=null&&obj.getClass()==String.class){
		    	ret=(String) obj;
		    } else {
		    	ret = null;
		    }
		} catch (Exception e1) {
			// unknown app id: the not-found message is returned
		}
		// Returns null on success, or the not-found message for a missing method or any exception,
		// including one thrown inside the handler.
		return ret;
	}
}
