/*
 * Parses a response made of a 7-byte BCD header, an 8-byte BCD code, three values each preceded by
 * a one-byte length, and an 8-byte BCD trailer. The variable offsets are computed one after
 * another from the preceding lengths. Each step checks the remaining bytes before reading and
 * throws MposException when the message is too short, and nothing after the trailer is read.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;

public final class LengthPrefixedResult extends ResponseBase {
   private String header;
   private String code;
   private String firstValue;
   private String secondValue;
   private String thirdValue;
   private String trailer;

   public LengthPrefixedResult(byte[] data) throws MposException {
      // 16 covers the header, the code and the first length byte; with all three lengths zero the
      // whole message needs at least 15 + 3 + 8 = 26 bytes.
      if(data == null || data.length < 16) {
         throw new MposException((byte)4, "应答报文长度错误");
      }

      this.header = this.readBcd(data, 0, 7);
      this.code = this.readBcd(data, 7, 8);
      int firstLength = (int)this.readNumber(data, 15, 1);
      int secondLengthOffset;
      // For example, firstLength 4 reads bytes 16 to 19 and places the second length byte at 20.
      if(firstLength > data.length - 16) {
         throw new MposException((byte)4, "应答报文长度错误");
      } else {
         this.firstValue = this.readBcd(data, 16, firstLength);
         secondLengthOffset = 16 + firstLength;
         // Rejects a message that ends before the second length prefix.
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
                     // Extra bytes after the trailer are accepted and ignored.
                     if(trailerOffset + 8 > data.length) {
                        throw new MposException((byte)4, "应答报文长度错误");
                     } else {
                        this.trailer = this.readBcd(data, trailerOffset, 8);
                     }
                  }
               }
            }
         }
      }
   }

   public final String getHeader() {
      return this.header;
   }

   public final String getCode() {
      return this.code;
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
}
