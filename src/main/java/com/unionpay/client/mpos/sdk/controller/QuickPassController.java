/*
 * Keeps the base execute flow and replaces only the TLV builder. Its tags are therefore used when
 * the reader returns 0x05 or 0x07, while 0x06 and 0x00 still take the random-and-amount path.
 */
package com.unionpay.client.mpos.sdk.controller;

import android.text.TextUtils;

import com.unionpay.client.mpos.sdk.command.MposCommand;
import com.unionpay.client.mpos.sdk.command.SerialCommand;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.TlvCodec;

import java.util.HashMap;
import java.util.Map;

public final class QuickPassController extends BaseTradeController{

	public QuickPassController(MposCommand command) {
		super(command);
	}
	
	@Override
	public final byte[] buildTlvData(byte readerMode) throws MposException{
		Map<String,String> tags=new HashMap<String, String>();
		String amount=(String)params.get(ParamKey.amount);
		tags.put("9F02",(TextUtils.isEmpty(amount)||amount.equals("FFFFFFFFFFFF"))?"000000000000":amount);
		tags.put("9F03", "000000000000");
		tags.put("9C", "00");
		
		tags.put("DF71", "06");
		tags.put("DF72", "01");
		tags.put("DF73", "00");
		// DF7C is always 21, and device is never marked signed in, even for status 0x07, unlike in
		// the base builder.
		tags.put("DF7C", "21");
		device.setSignedIn(false);
		SerialCommand.getInstance();
		String prefix=Integer.toHexString(0x37);
		// enableNoPin is unboxed here; startTrade always stores it, so it is present whenever
		// execute runs through startTrade.
		tags.put("DF74", ((Boolean)params.get(ParamKey.enableNoPin))==true?(prefix+prefix+"040C01"):(prefix+prefix+"040C"));
		try {
			return TlvCodec.encodeTlv(tags);
		} catch (Exception e) {
			throw new MposException((byte) 0,e.getMessage());
		}
	}

}
