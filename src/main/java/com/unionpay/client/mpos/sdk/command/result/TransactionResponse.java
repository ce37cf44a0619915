/*
 * Decodes a transaction reply and then raises exceptions for failure outcomes. The header holds
 * the status, a 2-byte serial, a 7-byte trace number and an 8-byte merchant id (both in hex), and
 * an error code. An 8-byte terminal number follows only when the error code is 0, which shifts
 * every later field. Next come three hex fields each with a 1-byte length, an 8-byte reference, a
 * TLV block with a 2-byte length, and up to two optional flag bytes. Every field is parsed before
 * the status and error checks run.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.TlvCodec;

import java.util.Map;

public final class TransactionResponse extends ResponseBase {

    private byte status;
    private int serialNo;
    private String traceNo;
    private String merchantId;
    private byte errorCode;
    private String terminalNo;
    private String extraData;
    private String date;
    private String time;
    private String reference;
    private Map<String, String> tlvData;
    private byte flag1;
    private byte flag2;

    public TransactionResponse(byte[] data) throws MposException {
        // 28 is the 19-byte header, the 8-byte terminal number and the first length byte. It
        // applies even when the terminal number is absent.
        if (data == null || data.length < 28) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        status = data[0];
        serialNo = (int) readNumber(data, 1, 2);
        traceNo = readBcd(data, 3, 7);
        merchantId = readBcd(data, 10, 8);
        errorCode = data[18];
        int i = 19;
        // Terminal number is only present when the error code is zero
        if (errorCode == 0) {
            terminalNo = readBcd(data, 19, 8);
            // The first length byte is therefore at 27 with a terminal number, or at 19 without
            // one.
            i = 27;
        }
        if (i + 1 > data.length) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        int j = (int) readNumber(data, i, 1);
        i += 1;
        // Each variable field repeats this pattern: check that the length byte exists, read it,
        // then check that the announced bytes fit in what remains.
        if (j > data.length - i) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        extraData = readBcd(data, i, j);
        i += j;
        if (i + 1 > data.length) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        j = (int) readNumber(data, i, 1);
        i += 1;
        if (j > data.length - i) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        date = readBcd(data, i, j);
        i += j;
        if (i + 1 > data.length) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        j = (int) readNumber(data, i, 1);
        i += 1;
        if (j > data.length - i) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }

        time = readBcd(data, i, j);
        i += j;
        // The reference and the 2-byte TLV length are fixed-width, so only their presence is
        // checked.
        if (i + 8 > data.length) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        reference = readBcd(data, i, 8);
        i += 8;
        if (i + 2 > data.length) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        j = (int) readNumber(data, i, 2);
        i += 2;
        if (j > data.length - i) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        if (j > 0) {
            byte[] tlvBytes = new byte[j];
            System.arraycopy(data, i, tlvBytes, 0, j);
            try {
                tlvData = TlvCodec.decodeTlv(tlvBytes);
            } catch (Exception e) {
                throw new MposException((byte) 4, "转换TLV格式错");
            }
        } else {
            // A zero TLV length leaves the map null.
            tlvData = null;
        }
        i += j;
        // Each flag defaults to 0 when the reply ends early. A reply ending right after the TLV
        // block gives 0 for both, and one extra byte sets only flag1.
        flag1 = 0;
        if (i < data.length) {
            flag1 = data[i];
            i += 1;
        }
        flag2 = 0;
        if (i < data.length) {
            flag2 = data[i];
        }
        // A status of -1 (byte FF) or 2 throws with code 0, and this check runs before the error
        // code is examined.
        if ((status == -1) || (status == 2)) {
            throw new MposException((byte) 0, "交易失败");
        }
        // Error codes 2 and 3 throw with different arguments. Any other nonzero code passes
        // through, leaving terminalNo null.
        if (errorCode == 2) {
            throw new MposException(2, (byte) 16);
        }
        if (errorCode == 3) {
            throw new MposException(2, (byte) 12);
        }
    }

    public final byte getStatus() {
        return status;
    }

    public final int getSerialNo() {
        return serialNo;
    }

    public final String getTraceNo() {
        return traceNo;
    }

    public final String getMerchantId() {
        return merchantId;
    }

    public final String getTerminalNo() {
        return terminalNo;
    }

    public final String getExtraData() {
        return extraData;
    }

    public final String getDate() {
        return date;
    }

    public final String getTime() {
        return time;
    }

    public final String getReference() {
        return reference;
    }

    public final Map<String, String> getTlvData() {
        return tlvData;
    }

    public final byte getFlag1() {
        return flag1;
    }

    public final byte getFlag2() {
        return flag2;
    }
}
