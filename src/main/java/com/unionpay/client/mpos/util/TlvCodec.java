/*
 * Converts between a map of hex tag strings to hex value strings and BER-style TLV bytes.
 * encodeTlv first sizes the output, then writes each tag, a length field and the value into one
 * array. decodeTlv walks the bytes with a TlvState machine and rebuilds the map, and parseHexTlv
 * turns hex text into bytes before handing it to decodeTlv. Decoded tags and values come back as
 * uppercase hex.
 */
package com.unionpay.client.mpos.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public final class TlvCodec {
	/**
	 * 编码tlv<BR>
	 * 如果value为null则len部分长度为1<p>
	 */
	public static byte[] encodeTlv(Map<String, String> data) throws Exception {
		// Counted in hex characters and halved when the array is allocated; e.g. key 9F02 with
		// value 000000000100 gives 4+2+12=18, so 9 bytes: 9F 02 06 followed by the six value
		// bytes.
		int len = 0;
		for (Entry<String, String> entry : data.entrySet()) {
			Logger.debug("len00:"+len);
			len += entry.getKey().length();
			Logger.debug("len01:"+len);
			if (entry.getValue() != null) {
				int vLen = entry.getValue().length();
				if (vLen == 0) {
					Logger.debug(entry.getKey()+":lenght =0");
					len += 2;
				} else if ((vLen/2) < 127 && vLen > 0) {
					Logger.debug(entry.getKey()+":lenght < 127 && lenght > 0");
					len += 2;
				} else if ((vLen/2) < 255){
					Logger.debug(entry.getKey()+"127<lenght<255");
					len += 4; 
				} else if ((vLen/2) < 65535){
					Logger.debug(entry.getKey()+"255<lenght<65535");
					len += 6; 
				} else {
					throw new Exception("参数错误");
				}
				Logger.debug("len02:"+len);
				Logger.debug(entry.getKey()+"value-len:"+entry.getValue().length());
				len += entry.getValue().length();
				Logger.debug("len03:"+len);
				Logger.debug(entry.getKey()+"len:"+len);
			} else {
				Logger.debug("entry.getValue() len += 2");
				len += 2;
			}
		}
		Logger.debug("len:"+len);
			
		byte[] tlvData = new byte[len/2];
		int pos = 0;
		for (Entry<String, String> entry : data.entrySet()) {
			byte[] tBytes = StringUtils.hexToBytes(entry.getKey());
			System.arraycopy(tBytes, 0, tlvData, pos, tBytes.length);
			pos += tBytes.length;
			if (entry.getValue() != null) {
				byte[] vBytes = StringUtils.hexToBytes(entry.getValue());
				int vLen = vBytes.length;
				Logger.debug(entry.getKey()+"length:"+vLen);
				
				// Length field forms: one byte below 127, 0x81 plus one byte below 255, 0x82 plus
				// two big-endian bytes below 65535; anything larger throws.
				if (vLen == 0){
					Logger.debug(entry.getKey()+"lenght=0");
					tlvData[pos] = (byte) 0;
					pos++;
				} else if (vLen < 127 && vLen > 0) {
					Logger.debug(entry.getKey()+"lenght < 127 && lenght > 0");
					tlvData[pos] = (byte) vBytes.length;
					pos++;
				} else if (vLen < 255) {
					Logger.debug(entry.getKey()+"127<lenght < 255");
					tlvData[pos] = (byte) 0x81;
					pos++;
					tlvData[pos] = (byte) vBytes.length;
					pos++;
				} else if (vLen < 65535) {
					Logger.debug(entry.getKey()+"255<lenght < 65535");
					tlvData[pos] = (byte) 0x82;
					pos++;
					tlvData[pos] = (byte)((vLen>>8) & 0xff);
					pos++;
					tlvData[pos] = (byte) (vLen & 0xff);
					pos++;
				} else {
					throw new Exception("参数错误");
				}
				System.arraycopy(vBytes, 0, tlvData, pos, vBytes.length);
				pos += vBytes.length;
			} else {
				// A null value is written as a zero length with no value bytes.
				Logger.debug("entry.getValue()==null \ttlvData[pos] = 0");
				tlvData[pos] = (byte) 0;
				pos++;
			}
		}
		
		return tlvData;
	}
	
	public static Map<String, String> parseHexTlv(String tlvStr) throws Exception {
		tlvStr = tlvStr.toUpperCase();
		byte[] tlvData = new byte[tlvStr.length() / 2];
		final String HEX = "0123456789ABCDEF";
		char[] ca = tlvStr.toCharArray(); 
		for (int i = 0; i < tlvData.length; i++) { 
			// Each pair of characters becomes one byte, high nibble first; an odd trailing
			// character is dropped because the array holds length/2 bytes.
			tlvData[i] = (byte) ((byte) HEX.indexOf(ca[2 * i]) << 4 | (byte) HEX.indexOf(ca[2 * i + 1]));
		}
		return TlvCodec.decodeTlv(tlvData);
	}
	
    /**
	 * 将tlv二进制数据解析为Map<String, String>
	 * 格式：Map<T,V>
	 */
	public static Map<String, String> decodeTlv(byte[] tlvData) throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		
		int lenLen = 0;
		int vLen = 0;
		int pos = 0;
		int index = 0;
		// offset of the first byte of the current tag
		int tagStart = 0;
		TlvState state = TlvState.start;
		// The extra condition keeps looping after the last byte when a zero-length value is
		// pending, so a final empty TLV is still stored.
		while (pos < tlvData.length || (state == TlvState.getValue && vLen == 0)) {
			if (state == TlvState.start) {
				index = 1;
				// A first tag byte whose low five bits are all set, such as 0x9F, means more tag
				// bytes follow.
				if ((tlvData[pos] & 0x1F) == 0x1F) {
					state = TlvState.getTag;
					tagStart = pos;
				} else {
					state = TlvState.getLenLen;
					tagStart = pos;
				}
			} else if (state == TlvState.getTag) {
				index++;
				// Further tag bytes continue while their high bit is set; index counts the tag
				// bytes.
				if ((tlvData[pos] & 0x80) != 0x80) {
					state = TlvState.getLenLen;
				}
			} else if (state == TlvState.getLenLen) {
				// With the high bit set, the low seven bits give how many length bytes follow,
				// accumulated big-endian in getLen; e.g. 82 01 00 gives 256.
				if ((tlvData[pos] & 0x80) == 0x80) {
					state = TlvState.getLen;
					lenLen = tlvData[pos] & 0x7F;
					vLen = 0;
				} else {
					vLen = (tlvData[pos] & 0x7F);
					state = TlvState.getValue;
				}
			} else if (state == TlvState.getLen) {
				vLen = vLen * 256 + (tlvData[pos] & 0xFF);
				lenLen--;
				if (lenLen == 0) {
					state = TlvState.getValue;
				}
			} else if (state == TlvState.getValue) {
				// Throws when the value would run past the end of the data.
				if (tlvData.length < pos+vLen) {
					throw new Exception("长度错误");
				}
				byte[] tag = new byte[index];
				byte[] value = new byte[vLen];
				System.arraycopy(tlvData, tagStart, tag, 0, index);
				System.arraycopy(tlvData, pos, value, 0, vLen);
				
				// A repeated tag overwrites the earlier value.
				data.put(bytesToHex(tag), bytesToHex(value));			
				state = TlvState.start;
				
				// pos jumps past the value, and continue skips the one-byte step the other states
				// share.
				pos += vLen;
				continue;
			} else {
				throw new Exception("错误的转换状态");
			}
			pos++;
		}
		
		return data;
	}
	
	/**
	 * Each byte becomes two hex digits, high nibble first.
	 */
	private static String bytesToHex(byte[] data) {
		String HEX = "0123456789abcdef";
		char[] hexs = HEX.toCharArray();
		byte[] bs = new byte[data.length * 2];
		StringBuffer s = new StringBuffer();
		int bit;
		for (int i = 0; i < data.length; i++) {
			bit = (data[i] >> 4) & 0x0f;
			bs[i*2] = (byte) bit;
			bit = data[i] & 0x0f;
			bs[i*2+1] = (byte) bit;
		}
		for (int i = 0; i < bs.length; i++) {
			s.append(hexs[bs[i]]);
		}
		return s.toString().toUpperCase();
	}


	
	/**
	 * States of decodeTlv; every state except getValue consumes one byte per step.
	 */
	enum TlvState {
		start,
		getTag,
		getLenLen,
		getLen,
		getValue
	}
}
