/*
 * Sends the transaction request and then fetches a random value by card, whatever status the
 * reader returns. Unlike the other controllers, it skips the reader-mode branch and leaves the
 * card type code unset.
 */
package com.unionpay.client.mpos.sdk.controller;

import com.unionpay.client.mpos.sdk.command.MposCommand;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.exception.MposException;

/**
 * 读卡交易：发送交易请求后只取随机数。
 */
public final class ReadCardController extends BaseTradeController {

	public ReadCardController(MposCommand command) {
		super(command);
	}

	@Override
	public final TradeIcData execute() throws MposException {
		prepareCommand();
		fetchRandomCard();
		return device;
	}

}
