/*
 * Holds one sales-slip record: label, code, time and total strings plus a JSON array of items.
 * Each field is set on its own, and items is the only one read back in this class.
 */
package com.unionpay.client.mpos.model;

import org.json.JSONArray;

/**
 * 签购单流水记录
 */
public final class ReportRecord {
	private String label;		
	private String code;
	private String time;
	private String total;
	private JSONArray items;
	public final JSONArray getItems() {
		return items;
	}
	public final void setLabel(String label) {
		this.label = label;
	}
	public final void setItems(JSONArray items) {
		this.items = items;
	}
	public final void setCode(String code) {
		this.code = code;
	}
	public final void setTime(String time) {
		this.time = time;
	}
	public final void setTotal(String total) {
		this.total = total;
	}
}
