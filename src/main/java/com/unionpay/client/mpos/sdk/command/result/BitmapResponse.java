/*
 * Parses a fixed 127-byte device reply, a 2-byte big-endian count followed by a 125-byte bitmap,
 * into a list of 1-based field numbers, one for each set bit. The stored count is then replaced by
 * the size of the decoded list.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;

import java.util.ArrayList;
import java.util.List;

public final class BitmapResponse extends ResponseBase {

    private int count;
    private List<Integer> fieldNumbers;

    /**
     * Null input or any length other than 127 is rejected with error code 4.
     */
    public BitmapResponse(byte[] data) throws MposException {
        if ((data == null) || (data.length != 127))
            throw new MposException((byte) 4, "应答报文长度错误");
        List<Integer> numbers = null;
        count = ((int) readNumber(data, 0, 2));
        byte[] bitmap = new byte[125];
        System.arraycopy(data, 2, bitmap, 0, 125);
        if (bitmap.length == 0) {
            numbers = null;
        } else {
            // Each set bit (most significant first) marks a 1-based field number
            int[] masks = {128, 64, 32, 16, 8, 4, 2, 1, 0};
            numbers = new ArrayList<>();
            // For example, byte 0 with bit 0x80 set gives field 1, and byte 1 with bit 0x01 set
            // gives field 16, so 125 bytes cover fields 1 to 1000.
            for (int i = 0; i < bitmap.length; ++i)
                for (int j = 0; j < 8; ++j)
                    if ((bitmap[i] & masks[j]) == masks[j])
                        numbers.add(Integer.valueOf(i * 8 + j + 1));
        }
        fieldNumbers = numbers;
        count = fieldNumbers.size();
    }

    public final List<Integer> getFieldNumbers() {
        return fieldNumbers;
    }
}
