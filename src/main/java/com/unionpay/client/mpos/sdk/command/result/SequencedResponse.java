/*
 * Parses a reply made of an 8-byte sequence in hex, a 1-byte length, and exactly that many payload
 * bytes, also rendered as hex.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;

public final class SequencedResponse extends ResponseBase {

    private String sequence;
    private String payload;

    public SequencedResponse(byte[] data) throws MposException {
        if ((data == null) || (data.length < 9))
            throw new MposException((byte) 4, "应答报文长度错误");
        sequence = readBcd(data, 0, 8);
        int i = (int) readNumber(data, 8, 1);
        // For example, a length byte of 03 requires exactly 12 bytes in total; any extra or
        // missing byte is rejected.
        if (data.length != i + 9)
            throw new MposException((byte) 4, "应答报文长度错误");
        payload = readBcd(data, 9, i);
    }

    public final String getSequence() {
        return sequence;
    }

    public final String getPayload() {
        return payload;
    }
}
