/*
 * Plain holder for one batch summary: a batch number and four JSON arrays for the summary, debit,
 * credit and refund lists. Each field is set and read back unchanged through its own accessor
 * pair. No parsing or validation happens here, so any field stays null until its setter runs.
 */
package com.unionpay.client.mpos.model;

import org.json.JSONArray;

/**
 * 批次汇总数据
 */
public final class BatchData {
	private String batchNo;
	private JSONArray summaryList;
	private JSONArray debitList;
	private JSONArray creditList;
	private JSONArray refundList;
	public final JSONArray getSummaryList() {
		return summaryList;
	}
	public final void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public final void setSummaryList(JSONArray summaryList) {
		this.summaryList = summaryList;
	}
	public final JSONArray getDebitList() {
		return debitList;
	}
	public final void setDebitList(JSONArray debitList) {
		this.debitList = debitList;
	}
	public final JSONArray getCreditList() {
		return creditList;
	}
	public final void setCreditList(JSONArray creditList) {
		this.creditList = creditList;
	}
	public final JSONArray getRefundList() {
		return refundList;
	}
	public final void setRefundList(JSONArray refundList) {
		this.refundList = refundList;
	}
	public final String getBatchNo() {
		return batchNo;
	}
}
