/*
 * Parses a device response made of a fixed 60-byte header, three BCD values each preceded by a
 * one-byte length, an 8-byte BCD trailer and an optional status byte, reading each part through
 * the inherited readString, readBcd and readNumber helpers. Each variable field's offset depends
 * on the lengths before it, so parsing runs strictly in order. Every step checks that the
 * remaining bytes can hold what comes next and throws MposException on any shortfall.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;

public final class DetailedResult extends ResponseBase {
   private String header;
   private String dateTime;
   private String terminalNumber;
   private String reserved;
   private String firstValue;
   private String secondValue;
   private String thirdValue;
   private String trailer;
   private byte status;

   public DetailedResult(byte[] data) throws MposException {
      // 61 is the fixed header plus the first length byte; with all three lengths zero the whole
      // message needs at least 60 + 3 + 8 = 71 bytes, which the later checks enforce.
      if(data == null || data.length < 61) {
         throw new MposException((byte)4, "应答报文长度错误");
      }

      this.header = this.readString(data, 0, 19);
      this.dateTime = this.readBcd(data, 19, 7);
      this.terminalNumber = this.readBcd(data, 26, 8);
      this.reserved = this.readString(data, 34, 26);
      if(60 > data.length) {
         throw new MposException((byte)4, "应答报文长度错误");
      }

      // The first value starts right after this prefix, at offset 61.
      int firstLength = (int)this.readNumber(data, 60, 1);
      int secondLengthOffset;
      // The value must fit in the bytes after its prefix; for example firstLength 3 reads bytes 61
      // to 63 and puts the next prefix at 64.
      if(firstLength > data.length - 61) {
         throw new MposException((byte)4, "应答报文长度错误");
      } else {
         this.firstValue = this.readBcd(data, 61, firstLength);
         secondLengthOffset = firstLength + 61;
         // Fails when no byte is left for the second length prefix.
         if(secondLengthOffset >= data.length) {
            throw new MposException((byte)4, "应答报文长度错误");
         } else {
            int secondLength = (int)this.readNumber(data, secondLengthOffset, 1);
            int secondOffset = secondLengthOffset + 1;
            if(secondLength > data.length - secondOffset) {
               throw new MposException((byte)4, "应答报文长度错误");
            } else {
               this.secondValue = this.readBcd(data, secondOffset, secondLength);
               int thirdLengthOffset = secondOffset + secondLength;
               if(thirdLengthOffset >= data.length) {
                  throw new MposException((byte)4, "应答报文长度错误");
               } else {
                  int thirdLength = (int)this.readNumber(data, thirdLengthOffset, 1);
                  int thirdOffset = thirdLengthOffset + 1;
                  if(thirdLength > data.length - thirdOffset) {
                     throw new MposException((byte)4, "应答报文长度错误");
                  } else {
                     this.thirdValue = this.readBcd(data, thirdOffset, thirdLength);
                     int trailerOffset = thirdOffset + thirdLength;
                     // The trailer is always 8 bytes, so a shorter remainder is rejected rather
                     // than read partially.
                     if(trailerOffset + 8 > data.length) {
                        throw new MposException((byte)4, "应答报文长度错误");
                     } else {
                        this.trailer = this.readBcd(data, trailerOffset, 8);
                        int statusOffset = trailerOffset + 8;
                        // the status byte is optional
                        this.status = 0;
                        // Status stays 0 when the message ends right after the trailer; bytes
                        // after the status byte are ignored.
                        if(statusOffset < data.length) {
                           this.status = data[statusOffset];
                        }

                     }
                  }
               }
            }
         }
      }
   }

   public final String getDateTime() {
      return this.dateTime;
   }

   public final String getTerminalNumber() {
      return this.terminalNumber;
   }

   public final String getFirstValue() {
      return this.firstValue;
   }

   public final String getSecondValue() {
      return this.secondValue;
   }

   public final String getThirdValue() {
      return this.thirdValue;
   }

   public final String getTrailer() {
      return this.trailer;
   }

   public final byte getStatus() {
      return this.status;
   }
}
