/*
 * Maps transaction types, request codes and page URLs to fixed page-name strings, and forwards
 * page-start, page-end, event and crash-report calls to the TCAgent analytics SDK. All state sits
 * in three static fields shared by every caller. Tracking works only in this order:
 * setEnabled(true), then init, which sets initialized. Each tracking method returns quietly unless
 * both flags are true, so calls made earlier are dropped, not queued. The lookup methods return
 * null for any input they do not list; callers that pass that null to startPage or endPage have it
 * skipped by the empty-name check.
 */
package com.unionpay.client.mpos.sdk.support;

import android.content.Context;

import com.tendcloud.tenddata.TCAgent;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the two flags and the extras map are one process-wide copy that every
 * screen using this helper reads and changes.
 */
public final class AnalyticsHelper {
	/**
	 * Stays null until the first accepted addExtra call, so getExtras can return null. Nothing in
	 * this class clears it, so entries last for the whole process.
	 */
	private static Map<String, Object> extras;

	/**
	 * Starts false, so init and every tracking call do nothing until setEnabled(true) is called.
	 */
	private static boolean enabled = false;
	/**
	 * Set to true only in init, after TCAgent.init returns, and never set back to false here.
	 * Tracking calls test it together with enabled, so both must hold.
	 */
	private static boolean initialized = false;

	/**
	 * Only the four listed request codes map to a name. Any other code returns null, for example
	 * 1003, or 27 written as 1027.
	 */
	public static String getResultPage(int requestCode) {
		if (requestCode == 1001) {
			return "UPMLogin_Result";
		} else if (requestCode == 1002) {
			return "UPMChgPwd_Result";
		} else if (requestCode == 1014) {
			return "UPMChgPhone_Result";
		} else if (requestCode == 27) {
			return "UPMOpenMchnt_Result";
		} else {
			return null;
		}
	}

	/**
	 * The chain compares with equals, so each type matches at most one branch and the first match
	 * wins. Six types are listed. Any other type, such as REVOCATION or BALANCE, falls through
	 * every branch and returns null.
	 */
	public static String getPaymentPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPage_Payment_Pay";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMPage_FNT_Recharge";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMPage_FNT_PaymentConfirm";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMPage_ElectronicCash_Pay";
		} else if (txnType.equals(TransactionType.COUPONSQUERY)) {
			pageName = "UPMPage_Wallet_CouponConsume";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMPage_FarmerCash_Pay";
		}

		return pageName;
	}

	/**
	 * Matching uses a case-sensitive endsWith in chain order, and the first suffix that fits wins.
	 * A query string stops the match: "x/login.html?a=1" returns null. The only exception is the
	 * complete.html entry, whose suffix already contains "?source=1". None of the listed suffixes
	 * ends with another one, for example "registernew.html" does not end with "register.html", so
	 * their order does not change the result today. A new suffix that ends with an existing one
	 * has to go above it.
	 */
	public static String getPageNameForUrl(String url) {
		if (StringUtils.isEmpty(url))
			return null;

		String pageName = null;

		if (url.endsWith("login.html")) {
			pageName = "UPMPage_Login";
		} else if (url.endsWith("register.html")) {
			pageName = "UPMPage_Register01";
		} else if (url.endsWith("registernew.html")) {
			pageName = "UPMPage_Register02";
		} else if (url.endsWith("information.html")) {
			pageName = "UPMPage_MchntInfo";
		} else if (url.endsWith("complete.html?source=1")) {
			pageName = "UPMPage_AmplifyMerchantInfo";
		} else if (url.endsWith("change.html")) {
			pageName = "UPMPage_ChgPwd";
		} else if (url.endsWith("loginModify.html")) {
			pageName = "UPMPage_ChgPhone";
		} else if (url.endsWith("newOpen-choose.html")) {
			pageName = "UPMPage_OpenMchntChoose";
		} else if (url.endsWith("newOpen.html")) {
			pageName = "UPMPage_OpenMchntPersonal";
		} else if (url.endsWith("newOpenC.html")) {
			pageName = "UPMPage_OpenMchntCompany";
		} else if (url.endsWith("message.html")) {
			pageName = "UPMPage_SysMessage";
		} else if (url.endsWith("funcintrolist_ios.html")) {
			pageName = "UPMPage_Question";
		} else if (url.endsWith("version2.0.html")) {
			pageName = "UPMPage_VerDescription";
		} else if (url.endsWith("function_intro.html")) {
			pageName = "UPMPage_ShowFunction";
		} else if (url.endsWith("serviceInfo.html")) {
			pageName = "UPMPage_ServiceInfo";
		}

		return pageName;
	}

	/**
	 * Returns the live static map, not a copy, so changes a caller makes show up for every later
	 * caller. It returns null if addExtra has never stored anything.
	 */
	public static Map<String, Object> getExtras() {
		return extras;
	}

	/**
	 * An empty name is rejected before the initialized check. If enabled is true but init has not
	 * run, the call is dropped with no error. Pair each call with endPage using the same name.
	 */
	public static void startPage(Context mContext, String pageName) {
		if (!enabled || StringUtils.isEmpty(pageName))
			return;

		if (initialized) {
			TCAgent.onPageStart(mContext, pageName);
		}
	}

	/**
	 * Sends eventId with its label through the three-argument TCAgent.onEvent. It passes the same
	 * gates as startPage.
	 */
	public static void trackEvent(Context mContext, String eventId, String label) {
		if (!enabled || StringUtils.isEmpty(eventId))
			return;

		if (initialized) {
			TCAgent.onEvent(mContext, eventId, label);
		}
	}

	/**
	 * When params is null or empty, the call falls back to the three-argument onEvent, so the
	 * event is still recorded without attributes.
	 */
	public static void trackEventWithParams(Context mContext, String eventId,
			String label, Map<String, Object> params) {
		if (!enabled || StringUtils.isEmpty(eventId)) {
			return;
		}

		if (initialized) {
			// The null test comes first so that size() is never called on a null map.
			if (null != params && params.size() != 0) {
				TCAgent.onEvent(mContext, eventId, label, params);
			} else {
				TCAgent.onEvent(mContext, eventId, label);
			}
		}
	}

	/**
	 * Empty names and null values are ignored, so the map never holds a null value. Adding a name
	 * that already exists replaces its earlier value. The map is created on the first accepted
	 * call.
	 */
	public static void addExtra(String extraName, Object value) {
		if (StringUtils.isEmpty(extraName) || value == null) {
			return;
		}

		if (extras == null) {
			extras = new HashMap<String, Object>();
		}

		extras.put(extraName, value);
	}

	/**
	 * Changes only the gate. Setting it to false after init stops later tracking but does not undo
	 * TCAgent.init. Setting it to true after an init call was skipped still leaves initialized
	 * false until init runs again.
	 */
	public static void setEnabled(boolean enabled) {
		AnalyticsHelper.enabled = enabled;
	}

	/**
	 * Lists eleven types, more than getPaymentPage does. BALANCE returns the same name that
	 * getShowSignPage returns for BALANCE, so both steps are reported under one page.
	 */
	public static String getWaitPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPage_Payment_Wait";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMPage_FNT_RechargeWait";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMPage_FNT_PaymentWait";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMPage_ElectronicCash_Wait";
		} else if (txnType.equals(TransactionType.COUPONSQUERY)) {
			pageName = "UPMPage_Wallet_CouponConsume_Query";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMPage_FarmerCash_Wait";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMPage_Void_Wait";
		} else if (txnType.equals(TransactionType.BALANCE)) {
			pageName = "UPMPage_BalanceQuery";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMPage_Wallet_CouponConsume_Wait";
		} else if (txnType.equals(TransactionType.ETICKETSQUERY)) {
			pageName = "UPMPage_Wallet_ElectonicTicket_Wait";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMPage_Wallet_Void_Wait";
		}

		return pageName;
	}

	/**
	 * This is a one-time switch that only works after init. Called before init or while disabled,
	 * it returns and is not retried later.
	 */
	public static void enableExceptionReporting() {
		if (!enabled || !initialized) {
			return;
		}

		TCAgent.setReportUncaughtExceptions(true);
	}

	/**
	 * Uses the same gates as startPage. If enabled changes between startPage and endPage, one half
	 * of the pair can be dropped.
	 */
	public static void endPage(Context mContext, String pageName) {
		if (!enabled || StringUtils.isEmpty(pageName)) {
			return;
		}

		if (initialized) {
			TCAgent.onPageEnd(mContext, pageName);
		}
	}

	/**
	 * setEnabled(true) must come first, or this returns and initialized stays false. Calling it
	 * again calls TCAgent.init again.
	 */
	public static void init(Context mContext, String appId, String channel) {
		if (!enabled) {
			return;
		}

		TCAgent.init(mContext, appId, channel);
		// The flag is set after the SDK call, so if TCAgent.init throws, initialized stays false
		// and tracking stays off.
		initialized = true;
	}

	/**
	 * This set uses COUPONSCONSUME and ETICKETSCONSUME, while getPaymentPage uses COUPONSQUERY. A
	 * coupon query therefore gets a payment page name here but null from this method.
	 */
	public static String getShowSignPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPage_Payment_ShowSign";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMPage_FNT_RechargeShowSign";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMPage_FNT_PaymentShowSign";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMPage_ElectronicCash_ShowSign";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMPage_Wallet_CouponConsume_ShowSign";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMPage_FarmerCash_ShowSign";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMPage_Void_ShowSign";
		} else if (txnType.equals(TransactionType.BALANCE)) {
			pageName = "UPMPage_BalanceQuery";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)) {
			pageName = "UPMPage_Wallet_ElectonicTicket_ShowSign";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMPage_Wallet_Void_ShowSign";
		}

		return pageName;
	}

	/**
	 * Unlike the other SDK calls, this is not gated by enabled or initialized. It writes TCAgent's
	 * static LOG_ON field directly, so it can run before init.
	 */
	public static void disableLog() {
		TCAgent.LOG_ON = false;
	}

	/**
	 * Uses the two-argument onEvent, so no label is sent. The gates are the same as in trackEvent.
	 */
	public static void trackSimpleEvent(Context mContext, String eventId) {
		if (!enabled || StringUtils.isEmpty(eventId)) {
			return;
		}

		if (initialized)
			TCAgent.onEvent(mContext, eventId);
	}

	/**
	 * Same types as getShowSignPage except BALANCE, which returns null here.
	 */
	public static String getSignPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPage_Payment_Sign";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMPage_FNT_RechargeSign";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMPage_FNT_PaymentSign";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMPage_ElectronicCash_Sign";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMPage_Wallet_CouponConsume_Sign";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMPage_FarmerCash_Sign";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMPage_Void_Sign";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)) {
			pageName = "UPMPage_Wallet_ElectonicTicket_Sign";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMPage_Wallet_Void_Sign";
		}

		return pageName;
	}

	/**
	 * These names lack the "UPMPage_" prefix used by the lookups above. The six types are the same
	 * as in getPaymentPage.
	 */
	public static String getAmountConfirmPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPay_AmountConfirm";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMFNTRecharge_AmountConfirm";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMFNTPay_AmountConfirm";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMElectronicCash_AmountConfirm";
		} else if (txnType.equals(TransactionType.COUPONSQUERY)) {
			pageName = "UPMWalletCouponConsume_AmountConfirm";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMFarmerCash_AmountConfirm";
		}

		return pageName;
	}

	/**
	 * Several types share one name. COUPONSCONSUME and COUPONSQUERY both return
	 * "UPMWalletCouponConsume_Terminate", and ETICKETSCONSUME and ETICKETSQUERY both return the
	 * electronic-ticket name. ECASHBALANCEQUERY is listed here but not in getPaymentResultPage.
	 */
	public static String getTerminatePage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPay_Terminate";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMFNTRecharge_Terminate";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMFNTPay_Terminate";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMElectronicCash_Terminate";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)
				|| txnType.equals(TransactionType.COUPONSQUERY)) {
			pageName = "UPMWalletCouponConsume_Terminate";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMFarmerCash_Terminate";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMVoid_Terminate";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)
				|| txnType.equals(TransactionType.ETICKETSQUERY)) {
			pageName = "UPMWalletElectonicTicket_Terminate";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMWalletVoid_Terminate";
		} else if (txnType.equals(TransactionType.BALANCE)) {
			pageName = "UPMBalanceQuery_Terminate";
		} else if (txnType.equals(TransactionType.TRANSFER)) {
			pageName = "UPMTransfer_Terminate";
		} else if (txnType.equals(TransactionType.ECASHBALANCEQUERY)) {
			pageName = "UPMElectronicCash_Quancun_BalanceQuery";
		}

		return pageName;
	}

	/**
	 * ETICKETSCONSUME and ETICKETSQUERY share one result name. ECASHASSIGNACCOUNTION is listed,
	 * but COUPONSQUERY and ECASHBALANCEQUERY return null.
	 */
	public static String getPaymentResultPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPay_Result";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMFNTRecharge_Result";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMFNTPay_Result";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMElectronicCash_Result";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMWalletCouponConsume_Result";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMFarmerCash_Result";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMVoid_Result";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)
				|| txnType.equals(TransactionType.ETICKETSQUERY)) {
			pageName = "UPMWalletElectonicTicket_Result";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMWalletVoid_Result";
		} else if (txnType.equals(TransactionType.BALANCE)) {
			pageName = "UPMBalanceQuery_Result";
		} else if (txnType.equals(TransactionType.TRANSFER)) {
			pageName = "UPMTransfer_Result";
		} else if (txnType.equals(TransactionType.ECASHASSIGNACCOUNTION)) {
			pageName = "UPMElectronicCash_Quancun_Result";
		}

		return pageName;
	}

	/**
	 * Covers nine types. ELECTRONICCASH, BALANCE and the query types return null, even though
	 * getSignPage lists ELECTRONICCASH.
	 */
	public static String getSignTransactionPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPay_Sign";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMFNTRecharge_Sign";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMFNTPay_Sign";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMWalletCouponConsume_Sign";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMFarmerCash_Sign";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMVoid_Sign";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)) {
			pageName = "UPMWalletElectonicTicket_Sign";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMWalletVoid_Sign";
		} else if (txnType.equals(TransactionType.TRANSFER)) {
			pageName = "UPMTransfer_Sign";
		}

		return pageName;
	}

	/**
	 * Covers the same nine types as getSignTransactionPage, with "_ReSign" in place of "_Sign". A
	 * type added to one of these should be checked in the other.
	 */
	public static String getReSignPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPay_ReSign";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMFNTRecharge_ReSign";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMFNTPay_ReSign";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMWalletCouponConsume_ReSign";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMFarmerCash_ReSign";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMVoid_ReSign";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)) {
			pageName = "UPMWalletElectonicTicket_ReSign";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMWalletVoid_ReSign";
		} else if (txnType.equals(TransactionType.TRANSFER)) {
			pageName = "UPMTransfer_ReSign";
		}

		return pageName;
	}

	/**
	 * Covers the same nine types again, with the suffix "_SignResult". For example, TRANSFER
	 * returns "UPMTransfer_SignResult" and ELECTRONICCASH returns null.
	 */
	public static String getSignResultPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPay_SignResult";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMFNTRecharge_SignResult";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMFNTPay_SignResult";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMWalletCouponConsume_SignResult";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMFarmerCash_SignResult";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMVoid_SignResult";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)) {
			pageName = "UPMWalletElectonicTicket_SignResult";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMWalletVoid_SignResult";
		} else if (txnType.equals(TransactionType.TRANSFER)) {
			pageName = "UPMTransfer_SignResult";
		}

		return pageName;
	}

	/**
	 * Adds ELECTRONICCASH and ECASHASSIGNACCOUNTION to the nine types of the sign lookups, so
	 * electronic-cash transactions get a print page but no sign-transaction page.
	 */
	public static String getSignPrintPage(TransactionType txnType) {
		if (txnType == null)
			return null;

		String pageName = null;

		if (txnType.equals(TransactionType.GATHERING)) {
			pageName = "UPMPay_SignPrint";
		} else if (txnType.equals(TransactionType.RECHARGE)) {
			pageName = "UPMFNTRecharge_SignPrint";
		} else if (txnType.equals(TransactionType.PAY)) {
			pageName = "UPMFNTPay_SignPrint";
		} else if (txnType.equals(TransactionType.COUPONSCONSUME)) {
			pageName = "UPMWalletCouponConsume_SignPrint";
		} else if (txnType.equals(TransactionType.FARMERCASH)) {
			pageName = "UPMFarmerCash_SignPrint";
		} else if (txnType.equals(TransactionType.REVOCATION)) {
			pageName = "UPMVoid_SignPrint";
		} else if (txnType.equals(TransactionType.ETICKETSCONSUME)) {
			pageName = "UPMWalletElectonicTicket_SignPrint";
		} else if (txnType.equals(TransactionType.UPWALLETREVOCATION)) {
			pageName = "UPMWalletVoid_SignPrint";
		} else if (txnType.equals(TransactionType.ELECTRONICCASH)) {
			pageName = "UPMElectronicCash_SignPrint";
		} else if (txnType.equals(TransactionType.TRANSFER)) {
			pageName = "UPMTransfer_SignPrint";
		} else if (txnType.equals(TransactionType.ECASHASSIGNACCOUNTION)) {
			pageName = "UPMElectronicCash_Quancun_SignPrint";
		}

		return pageName;
	}
}
