/*
 * Parses a fixed 27-byte response: a status byte, a 2-byte string code, a 20-byte BCD label and a
 * 4-byte number at offset 23. The caller picks the number's byte order with the bigEndian flag.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;

public final class SequenceResult extends ResponseBase {
   private byte status;
   private String code;
   private String label;
   private long value;

   public SequenceResult(byte[] data, boolean bigEndian) throws MposException {
      if(data == null || data.length != 27) {
         throw new MposException((byte)4, "应答报文长度错误");
      }

      this.status = data[0];
      this.code = this.readString(data, 1, 2);
      this.label = this.readBcd(data, 3, 20);
      if(bigEndian) {
         this.value = this.readNumber(data, 23, 4);
      } else {
         // read the last four bytes as a little-endian int
         byte[] raw = new byte[4];
         System.arraycopy(data, 23, raw, 0, 4);
         // Each byte is masked into its own 8-bit slot, so 01 02 00 00 gives 513; a last byte of
         // 0x80 or more yields a negative int, which stays negative when widened to long.
         int littleEndianValue = raw[0] & 255 | raw[1] << 8 & '\uffff' | raw[2] << 16 & 16777215 | raw[3] << 24 & -1;
         this.value = (long)littleEndianValue;
      }

   }

   public final byte getStatus() {
      return this.status;
   }

   public final String getCode() {
      return this.code;
   }

   public final long getValue() {
      return this.value;
   }
}
