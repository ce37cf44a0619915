/*
 * Parses a 4-byte status response, a status byte plus a 3-byte string, and turns statuses 3 and 4
 * into their own MposException codes.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;

public final class StatusCodeResult extends ResponseBase {
   private byte status;
   private String statusInfo;

   public StatusCodeResult(byte[] data) throws MposException {
      if(data == null || data.length != 4) {
         throw new MposException((byte)4, "应答报文长度错误");
      }

      this.status = data[0];
      this.statusInfo = this.readString(data, 1, 3);
      if(this.status == 4) {
         throw new MposException(4, (byte)52);
      }

      if(this.status == 3) {
         throw new MposException(4, (byte)51);
      }

      // Only 0, 5, 6 and 7 produce an object, so getStatus returns one of those four values.
      if(this.status != 5 && this.status != 7 && this.status != 6 && this.status != 0) {
         throw new MposException((byte)0, "错误的状态码");
      }
   }

   public final byte getStatus() {
      return this.status;
   }
}
