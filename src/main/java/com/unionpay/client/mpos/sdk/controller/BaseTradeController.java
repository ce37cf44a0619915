/*
 * Drives one card trade against the reader through MposCommand. startTrade stores the caller's
 * arguments in the params map, and prepareCommand turns them into bytes and sends the transaction
 * request. The status the reader returns becomes readerMode, which execute uses to choose between
 * one TLV read or a random-value fetch followed by an amount authorization. Results build up in
 * the single TradeIcData that the constructor creates and every execute returns. Subclasses
 * replace execute or buildTlvData to change this flow.
 */
package com.unionpay.client.mpos.sdk.controller;

import android.text.TextUtils;

import com.unionpay.client.mpos.sdk.command.MposCommand;
import com.unionpay.client.mpos.sdk.command.SerialCommand;
import com.unionpay.client.mpos.sdk.command.result.DetailedResult;
import com.unionpay.client.mpos.sdk.command.result.LengthPrefixedResult;
import com.unionpay.client.mpos.sdk.command.result.StatusCodeResult;
import com.unionpay.client.mpos.sdk.command.result.StatusKeysResult;
import com.unionpay.client.mpos.sdk.command.result.TransactionResponse;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TlvCodec;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

//默认实现
public class BaseTradeController {
	/**
	 * readerMode and random are written by the controller itself; startTrade writes every other
	 * key.
	 */
	public static enum ParamKey{
		confirmFlag,readMode,enableNoPin,amount,transTp,cardFlg,customData,customShowData,customEncryptData,readerMode,random
	};
	/**
	 * Created once in the constructor and returned by every execute, so repeated trades on one
	 * controller fill the same object.
	 */
	protected TradeIcData device;
	protected MposCommand command;
	/**
	 * Values persist between calls, so a key that a later trade does not overwrite keeps its
	 * earlier value.
	 */
	protected Map<ParamKey,Object> params;
	
	public BaseTradeController(MposCommand command){
		this.command=command;
		this.params=new HashMap<ParamKey, Object>();
		device=new TradeIcData();
	}
	
	/**
	 * Maps the reader status to a card type code: 0x05 gives 1, 0x07 gives 3, and any other value,
	 * including 0x06 and 0x00, gives 0.
	 */
	public static int convertReaderMode(byte readerMode){
		int mode=0;
		if(readerMode==(byte)0x05){
			mode=1;
		}else if(readerMode==(byte)0x07){
			mode=3;
		}
		return mode;
	}
	
	/**
	 * random must already be set by fetchRandomCard or fetchRandomTrack; both hex strings become
	 * bytes for authAmount, and its result is merged into device.
	 */
	private void sendRandomAndAmount() throws MposException{
		String random=(String)params.get(ParamKey.random);
		String amount=(String)params.get(ParamKey.amount);
		StatusKeysResult result=command.authAmount(StringUtils.hexToBytes(random), StringUtils.hexToBytes(amount));
		device.fillFromTransExt(result);
	}
	
	protected TradeIcData execute() throws MposException{
		prepareCommand();
		// readerMode is the status stored by prepareCommand, so this read must come after that
		// call.
		byte mode=(Byte)params.get(ParamKey.readerMode);
        device.setCardTypeCode(convertReaderMode(mode));
		// 0x05 and 0x07 run one TLV read with 120 passed to readTlv; 0x06 and 0x00 fetch a random
		// value and then authorize the amount; any other status leaves device with only the card
		// type code.
		if(mode==(byte)0x05||mode==(byte)0x07){
			//进行一次交易
			byte[] tlvData=buildTlvData(((Byte)params.get(ParamKey.readerMode)).byteValue());
			TransactionResponse result=command.readTlv(tlvData,120);
			device.fillFromTransInfo(result);
		}else if(mode==(byte)0x06){
			//获取随机数
			fetchRandomCard();
			//送金额
			sendRandomAndAmount();
		}else if(mode==(byte)0x00){
			//获取随机数
			fetchRandomTrack();
			//送金额
			sendRandomAndAmount();
		}
		return device;
	}
	
	/**
	 * Every parameter is written before execute, which replaces the previous trade's values; the
	 * two bytes are boxed because prepareCommand casts them back to Byte.
	 */
	public final TradeIcData startTrade(boolean isCheckNoSignFlag,
			byte readMode, boolean enableNoPin, String amount,
			String transactionType, byte readerFlags, String customData,
			String customShowData, String customEncryptData) throws MposException {
		params.put(ParamKey.confirmFlag, isCheckNoSignFlag);
		params.put(ParamKey.readMode, new Byte(readMode));
		params.put(ParamKey.enableNoPin, enableNoPin);
		params.put(ParamKey.amount, amount);//不作长度检查
		params.put(ParamKey.transTp, transactionType);
		params.put(ParamKey.cardFlg, new Byte(readerFlags));
		params.put(ParamKey.customData, customData);
		params.put(ParamKey.customShowData, customShowData);
		params.put(ParamKey.customEncryptData, customEncryptData);
		return execute();
	}
	
	public final void prepareCommand() throws MposException{
		// A missing confirmFlag counts as true; true is sent as 0 and false as 1 in the last
		// argument of transactionRequest.
		Boolean needAuth=params.get(ParamKey.confirmFlag)==null?Boolean.valueOf(true):(Boolean)params.get(ParamKey.confirmFlag);
		byte[] customData=null,customShowData=null,customEncryptData=null;
		if(params.get(ParamKey.customData)!=null){
			customData=StringUtils.hexToBytes((String)params.get(ParamKey.customData));
		}
		if(params.get(ParamKey.customShowData)!=null){
			customShowData=StringUtils.hexToBytes((String)params.get(ParamKey.customShowData));
		}
		if(params.get(ParamKey.customEncryptData)!=null){
			customEncryptData=StringUtils.hexToBytes((String)params.get(ParamKey.customEncryptData));
		}
		String amount=(String)params.get(ParamKey.amount);
		//十六进制金额字符串转为字节
		byte[] amtBytes=new byte[amount.length()/2];
		char[] temp=amount.toCharArray();
		for(int i=0;i<amtBytes.length;i++){
			amtBytes[i]=(byte) (("0123456789ABCDEF".indexOf(temp[i*2])<<4)|(byte)"0123456789ABCDEF".indexOf(temp[i*2+1]));
		}
		byte[] transTp=null;
		try {
			// The transaction type is sent as GBK bytes; an unsupported charset surfaces as
			// MposException code 4.
			transTp=((String)params.get(ParamKey.transTp)).getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			throw new MposException((byte) 4, "非法参数：交易类型");
		}
		StatusCodeResult result=command.transactionRequest(
				(Byte)params.get(ParamKey.cardFlg),
				(Byte)params.get(ParamKey.readMode),
				transTp,
				amtBytes,
				customData, customShowData,customEncryptData,(byte)(needAuth==true?0:1));
		// The reader's status is stored for execute to branch on.
		params.put(ParamKey.readerMode, result.getStatus());
	}
	
	//默认支持的tags
	public byte[] buildTlvData(byte readerMode) throws MposException{
		Map<String,String> tags=new HashMap<String, String>();
		String amount=(String)params.get(ParamKey.amount);
		// An empty amount or twelve F characters is sent as twelve zeros.
		tags.put("9F02",(TextUtils.isEmpty(amount)||amount.equals("FFFFFFFFFFFF"))?"000000000000":amount);
		tags.put("9F03", "000000000000");
		tags.put("9C", "00");
		
		tags.put("DF71", "06");
		tags.put("DF72", "01");
		tags.put("DF73", "00");
		// Only status 0x07 marks device as signed in and sends DF7C 02; every other status sends
		// 01.
		if(readerMode==0x07){
			tags.put("DF7C", "02");
			device.setSignedIn(true);
		}else{
			tags.put("DF7C", "01");
			device.setSignedIn(false);
		}
		SerialCommand.getInstance();
		// prefix is "37", so DF74 becomes "3737040C01" with no-PIN enabled and "3737040C" without
		// it.
		String prefix=Integer.toHexString(0x37);
		tags.put("DF74", ((Boolean)params.get(ParamKey.enableNoPin))==true?(prefix+prefix+"040C01"):(prefix+prefix+"040C"));
		try {
			return TlvCodec.encodeTlv(tags);
		} catch (Exception e) {
			throw new MposException((byte) 0,e.getMessage());
		}
	}
	
	public final void fetchRandomCard() throws MposException{
		LengthPrefixedResult result=command.queryRandom();
		// This code becomes the random value that sendRandomAndAmount sends later.
		params.put(BaseTradeController.ParamKey.random, result.getCode());
		device.fillFromTransHeader(result);
	}
	
	public final void fetchRandomTrack() throws MposException{
		DetailedResult result=command.queryResult();
		// Here the terminal number is stored as the random value.
		params.put(BaseTradeController.ParamKey.random, result.getTerminalNumber());
		device.fillFromTransDetail(result);
	}
	
}
