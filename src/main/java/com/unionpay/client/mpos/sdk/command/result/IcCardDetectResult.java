package com.unionpay.client.mpos.sdk.command.result;

/**
 * Card status of an IC card detection, passed to TradeListener.onDetectIC_Card. No command of this
 * SDK builds it yet.
 */
public final class IcCardDetectResult extends ResponseBase {
	private byte cardStatus;

	public final byte getCardStatus() {
		return cardStatus;
	}
}
