/*
 * Parses a key information reply through a running offset i. The fields in order are a 24-byte key
 * id string, three fixed hex fields, three hex fields each with a 1-byte length, an 8-byte MAC, a
 * TLV block with a 2-byte length, and a final flag byte. Before each variable part, the code
 * checks that the length prefix and the bytes it announces fit in the array, throwing code 4
 * otherwise. getTlvString turns the decoded map back into a tag string through TradeIcData.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.TlvCodec;

import java.util.Map;

public final class KeyInfoResponse extends ResponseBase {

    private String keyId;
    private String random;
    private String checkValue;
    private String serial;
    private String info;
    private String holder;
    private String auth;
    private String mac;
    private Map<String, String> tlvData;
    private byte flag;

    public KeyInfoResponse(byte[] data) throws MposException {
        // 59 covers the 46 fixed bytes, three zero length bytes, the MAC and the TLV length. The
        // trailing flag byte is checked separately at the end.
        if ((data == null) || (data.length < 59))
            throw new MposException((byte) 4, "应答报文长度错误");
        int i = 0;
        keyId = readString(data, i, 24);
        i += 24;
        random = readBcd(data, i, 7);
        i += 7;
        checkValue = readBcd(data, i, 7);
        i += 7;
        serial = readBcd(data, i, 8);
        i += 8;
        if (i + 1 > data.length)
            throw new MposException((byte) 4, "应答报文长度错误");
        int j = (int) readNumber(data, i, 1);
        i += 1;
        // The length is compared with the bytes left after the prefix. For example, with i = 47
        // and a 60-byte array, a length of 20 exceeds the 13 remaining and is rejected.
        if (j > data.length - i)
            throw new MposException((byte) 4, "应答报文长度错误");
        // A zero length reads an empty chunk for this field.
        info = readBcd(data, i, j);
        i += j;
        if (i + 1 > data.length)
            throw new MposException((byte) 4, "应答报文长度错误");
        j = (int) readNumber(data, i, 1);
        i += 1;
        if (j > data.length - i)
            throw new MposException((byte) 4, "应答报文长度错误");
        holder = readBcd(data, i, j);
        i += j;
        if (i + 1 > data.length)
            throw new MposException((byte) 4, "应答报文长度错误");
        j = (int) readNumber(data, i, 1);
        i += 1;
        if (j > data.length - i)
            throw new MposException((byte) 4, "应答报文长度错误");
        auth = readBcd(data, i, j);
        i += j;
        if (i + 8 > data.length)
            throw new MposException((byte) 4, "应答报文长度错误");
        mac = readBcd(data, i, 8);
        i += 8;
        if (i + 2 > data.length)
            throw new MposException((byte) 4, "应答报文长度错误");
        j = (int) readNumber(data, i, 2);
        i += 2;
        if (j > data.length - i)
            throw new MposException((byte) 4, "应答报文长度错误");
        // A zero TLV length leaves tlvData null, so getTlvString also returns null.
        if (j > 0) {
            byte[] tlvBytes = new byte[j];
            System.arraycopy(data, i, tlvBytes, 0, j);
            try {
                tlvData = TlvCodec.decodeTlv(tlvBytes);
            } catch (Exception e) {
                throw new MposException((byte) 4, "转换TLV格式错");
            }
            i += j;
        } else {
            tlvData = null;
        }
        // The flag byte must follow the TLV block; any bytes after it are ignored.
        if (i + 1 > data.length) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        flag = data[i];
    }

    public final String getKeyId() {
        return keyId;
    }

    public final String getRandom() {
        return random;
    }

    public final String getCheckValue() {
        return checkValue;
    }

    public final String getSerial() {
        return serial;
    }

    public final String getInfo() {
        return info;
    }

    public final String getMac() {
        return mac;
    }

    public final Map<String, String> getTlvData() {
        return tlvData;
    }

    /**
     * Rebuilds a tag string from the decoded TLV map, or returns null when the reply carried no
     * TLV block.
     */
    public final String getTlvString() {
        return tlvData == null ? null : TradeIcData.buildIcDaTags(tlvData);
    }

    public final byte getFlag() {
        return flag;
    }

}
