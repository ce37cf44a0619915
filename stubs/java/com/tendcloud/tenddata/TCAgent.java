/*
 * Stand-in for TalkingData's analytics agent com.tendcloud.tenddata.TCAgent (a closed SDK, not
 * served by any registry). It sends nothing anywhere: each page and event call is written to the
 * Android log under the tag "TCAgent" while LOG_ON is true. Called members only:
 * LOG_ON, init, setReportUncaughtExceptions, onPageStart, onPageEnd, onEvent (2, 3 and 4 args).
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class TCAgent {

	public static boolean LOG_ON = true;

	private TCAgent() {
	}

	public static void init(Context context, String appId, String channel) {
		log("init appId=" + appId + " channel=" + channel);
	}

	public static void setReportUncaughtExceptions(boolean enabled) {
		log("reportUncaughtExceptions=" + enabled);
	}

	public static void onPageStart(Context context, String pageName) {
		log("pageStart " + pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		log("pageEnd " + pageName);
	}

	public static void onEvent(Context context, String eventId) {
		log("event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		log("event " + eventId + " label=" + label);
	}

	public static void onEvent(Context context, String eventId, String label, Map<String, Object> params) {
		log("event " + eventId + " label=" + label + " params=" + params);
	}

	private static void log(String text) {
		if (LOG_ON) {
			Log.d("TCAgent", text);
		}
	}
}
