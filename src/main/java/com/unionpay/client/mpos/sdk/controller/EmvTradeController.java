/*
 * Replaces the inherited flow with one fixed path. After prepareCommand sends the transaction
 * request, it always builds its own TLV set and performs one readTlv with 60, whatever status the
 * reader returned. Only the card type code depends on that status.
 */
package com.unionpay.client.mpos.sdk.controller;

import android.text.TextUtils;

import com.unionpay.client.mpos.sdk.command.MposCommand;
import com.unionpay.client.mpos.sdk.command.SerialCommand;
import com.unionpay.client.mpos.sdk.command.result.TransactionResponse;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.TlvCodec;

import java.util.HashMap;
import java.util.Map;

public final class EmvTradeController extends BaseTradeController{

	public EmvTradeController(MposCommand command) {
		super(command);
	}
	
	private byte[] buildEmvTlvData() throws MposException{
		Map<String,String> tags=new HashMap<String, String>();
		String amount=(String)params.get(ParamKey.amount);
		// Unlike the base builder, this one rejects an empty or all-F amount; the check runs only
		// after prepareCommand has already sent the transaction request.
		if(TextUtils.isEmpty(amount)||amount.equals("FFFFFFFFFFFF")){
			throw new MposException((byte) 0, "错误的金额");
		}
		tags.put("9F02", amount);
		tags.put("9F03", "000000000000");
		tags.put("9C", "00");
		
		tags.put("DF71", "06");
		tags.put("DF72", "00");
		tags.put("DF73", "00");
		
		// DF7C 25 and DF72 00 differ from the values the base builder sends.
		tags.put("DF7C", "25");
		device.setSignedIn(false);
		SerialCommand.getInstance();
		String prefix=Integer.toHexString(0x37);
		// DF74 is always "3700040C", so enableNoPin has no effect here.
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
		byte[] tlvData=buildEmvTlvData();//不取随机数，直接送金额
		TransactionResponse result=command.readTlv(tlvData,60);
		device.fillFromTransInfo(result);
		return device;
	}

}
