/*
 * Keeps the whole response as a hex string and decodes it into a tag-to-value map with TlvCodec,
 * wrapping any decoding failure in an MposException.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TlvCodec;
import java.util.Map;

public final class TlvResult extends ResponseBase {
   private String hexData;
   private Map<String, String> tlvMap;

   public TlvResult(byte[] data) throws MposException {
      this.hexData = StringUtils.bytesToHex(data);

      try {
         this.tlvMap = TlvCodec.decodeTlv(data);
      } catch (Exception e) {
         throw new MposException((byte)4, "错误的应答,无法转成TLV结构");
      }
   }

   public final String getHexData() {
      return this.hexData;
   }

   public final String getTlvValue(String tag) {
      // Returns null both for an unknown tag and when no map was produced.
      return this.tlvMap == null?null:this.tlvMap.get(tag);
   }
}
