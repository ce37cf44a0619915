/*
 * Decodes a reply made of a status byte, a 7-byte serial and an 8-byte terminal number (both as
 * hex text), and a 2-byte-length TLV block decoded into a tag-to-value map. An 8-byte reference in
 * hex follows the TLV block. Only the TLV map has a getter.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.TlvCodec;

import java.util.Map;

public final class ExtendedResponse extends ResponseBase {

    private byte status;
    private String serialNo;
    private String terminalNo;
    private Map<String, String> tlvData;
    private String reference;

    public ExtendedResponse(byte[] data) throws MposException {
        // 26 is the 18-byte header plus the 8-byte reference when the TLV block is empty.
        if (data == null || data.length < 26) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        status = data[0];
        serialNo = readBcd(data, 1, 7);
        terminalNo = readBcd(data, 8, 8);
        int i = (int) readNumber(data, 16, 2);
        int j = 18;
        // The length is compared against the remaining bytes, so a TLV length too large for the
        // array is rejected before any copy.
        if (i > data.length - j) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        if (i > 0) {
            byte[] tlvBytes = new byte[i];
            System.arraycopy(data, j, tlvBytes, 0, i);
            try {
                tlvData = TlvCodec.decodeTlv(tlvBytes);
            } catch (Exception e) {
                throw new MposException((byte) 4, "转换TLV格式错");
            }
            j += i;
        }
        // The reference starts right after the TLV block, at 18 when there is none. readBcd still
        // rejects a reference that does not fit: for example, 30 bytes with a TLV length of 5
        // would need 31.
        reference = readBcd(data, j, 8);
    }

    public final Map<String, String> getTlvData() {
        return tlvData;
    }
}
