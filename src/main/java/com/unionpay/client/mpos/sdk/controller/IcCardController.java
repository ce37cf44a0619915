/*
 * Follows the same fixed path as the EMV controller: the transaction request, then one readTlv
 * with 60 using a TLV set built here, whatever status the reader returns. It differs in sending
 * DF7C 23 and in passing the amount through without any check.
 */
package com.unionpay.client.mpos.sdk.controller;

import com.unionpay.client.mpos.sdk.command.MposCommand;
import com.unionpay.client.mpos.sdk.command.SerialCommand;
import com.unionpay.client.mpos.sdk.command.result.TransactionResponse;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.TlvCodec;

import java.util.HashMap;
import java.util.Map;

public final class IcCardController extends BaseTradeController {

	public IcCardController(MposCommand command) {
		super(command);
	}

	private byte[] buildIcTlvData() throws MposException{
		Map<String,String> tags=new HashMap<String, String>();
		// The amount is passed through unchecked; an empty or all-F string reaches the encoder as
		// given.
		tags.put("9F02", (String)params.get(ParamKey.amount));
		tags.put("9F03", "000000000000");
		tags.put("9C", "00");
		
		tags.put("DF71", "06");
		tags.put("DF72", "00");
		tags.put("DF73", "00");
		tags.put("DF7C", "23");
		device.setSignedIn(false);
		SerialCommand.getInstance();
		String prefix=Integer.toHexString(0x37);
		// DF74 is always "3700040C" and ignores enableNoPin.
		tags.put("DF74", prefix+"00"+"040C");
		try {
			return TlvCodec.encodeTlv(tags);
		} catch (Exception e) {
			throw new MposException((byte) 0,e.getMessage());
		}
	}
	
	@Override
	protected final TradeIcData execute() throws MposException {
		prepareCommand();
		byte mode=(Byte)params.get(ParamKey.readerMode);
		device.setCardTypeCode(convertReaderMode(mode));
		byte[] tlvData=buildIcTlvData();//不取随机数，直接送金额
		TransactionResponse result=command.readTlv(tlvData,60);
		device.fillFromTransInfo(result);
		return device;
	}

}
