/*
 * Sends the transaction request and then only fetches a random value: by card for status 0x05 or
 * 0x07, by track for 0x00. No amount authorization or TLV read follows, and any other status
 * fetches nothing.
 */
package com.unionpay.client.mpos.sdk.controller;

import com.unionpay.client.mpos.sdk.command.MposCommand;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.exception.MposException;

public final class MagneticTradeController extends BaseTradeController{

	public MagneticTradeController(MposCommand command) {
		super(command);

	}

	@Override
	protected final TradeIcData execute() throws MposException{
		prepareCommand();
		byte mode=(Byte)params.get(ParamKey.readerMode);
        device.setCardTypeCode(convertReaderMode(mode));
		if(mode==0x05||mode==0x07){
			//获取随机数
			fetchRandomCard();
		}else if(mode==(byte)0x00){
			fetchRandomTrack();
		}
		return device;
	}

}
