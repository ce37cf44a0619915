/*
 * Parses a response whose first byte picks the layout. Type 0 carries three 8-byte BCD keys in 25
 * bytes, type 1 carries two keys in 17 bytes, and any other type is turned into an MposException.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;

public final class StatusKeysResult extends ResponseBase {
   private byte resultType;
   private String firstKey;
   private String secondKey;
   private String thirdKey;

   public StatusKeysResult(byte[] data) throws MposException {
      // The 1-byte length only suits the error types, which throw below whatever their length.
      if(data == null || data.length != 1 && data.length != 17 && data.length != 25) {
         throw new MposException((byte)4, "应答报文长度错误");
      }

      this.resultType = data[0];
      if(this.resultType == 0) {
         if(data.length != 25) {
            throw new MposException((byte)4, "应答报文长度错误");
         }

         this.firstKey = this.readBcd(data, 1, 8);
         this.secondKey = this.readBcd(data, 9, 8);
         this.thirdKey = this.readBcd(data, 17, 8);
      } else if(this.resultType == 1) {
         if(data.length != 17) {
            throw new MposException((byte)4, "应答报文长度错误");
         }

         // Type 1 has no first key, so getFirstKey returns null for it.
         this.secondKey = this.readBcd(data, 1, 8);
         this.thirdKey = this.readBcd(data, 9, 8);
      } else {
         if(this.resultType == 2) {
            throw new MposException(2, (byte)16);
         }

         if(this.resultType == 3) {
            throw new MposException(2, (byte)12);
         }

         // Types other than 0 to 3 all share this exception code.
         throw new MposException(2, (byte)13);
      }

   }

   public final String getFirstKey() {
      return this.firstKey;
   }

   public final String getSecondKey() {
      return this.secondKey;
   }

   public final String getThirdKey() {
      return this.thirdKey;
   }
}
