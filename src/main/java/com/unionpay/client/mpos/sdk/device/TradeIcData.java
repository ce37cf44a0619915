/*
 * Holds the result of an IC card transaction from the reader and turns its tag/value data into hex
 * TLV strings. The fill methods copy fields from reader results into this object. Several fields
 * are written by more than one fill method, so the last call decides what is kept. icData holds
 * the whole TLV as hex; getIcDataMap decodes it, and getTransIcData re-encodes a fixed subset of
 * its tags. Both static tag builders go through buildTlvHex, which keeps only tags that have
 * non-empty values.
 */
package com.unionpay.client.mpos.sdk.device;

import android.text.TextUtils;

import com.unionpay.client.mpos.sdk.command.result.DetailedResult;
import com.unionpay.client.mpos.sdk.command.result.LengthPrefixedResult;
import com.unionpay.client.mpos.sdk.command.result.StatusKeysResult;
import com.unionpay.client.mpos.sdk.command.result.TransactionResponse;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TlvCodec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TradeIcData implements Serializable {
   /**
    * Log tag shared by every log call in the class.
    */
   private static String logTag = "TradeOutputParams";
   /**
    * Set from the response status in fillFromTransInfo and read back through getOfflineResult.
    */
   private byte cardSeqBytes;
   /**
    * Returned by getIcFlag; stays 0 until setCardTypeCode is called.
    */
   private int cardTypeCode = 0;
   private boolean signedIn = false;
   private String icAuthCode;
   private String icAuthResp;
   private int serialNo;
   private String termSn;
   private String termInfo;
   private String icData;
   private String icExpiry;
   private String icTransType;
   private String transDate;
   private String icCdSeq;
   private String transCode;
   private String transCurrency;
   private String icEncryptedData;
   private String icRefNo;
   /**
    * Holds "0", "1" or null; see setCardFlag.
    */
   private String cardFlag;
   private byte pinFlag;
   private byte signFlag;

   // Encodes the non-empty values of the given tags as TLV and returns it as hex
   private static String buildTlvHex(List<String> tags, Map<String, String> values) {
      // Stays null, and is returned as null, when either argument is null or encoding throws.
      String hex = null;
      if(null != tags && null != values) {
         // The tag list only decides which tags go in. A HashMap does not keep the list's order,
         // so any order in the output comes from TlvCodec and not from the list.
         Map selected = new HashMap();
         Iterator iterator = tags.iterator();

         while(iterator.hasNext()) {
            String tag = (String)iterator.next();
            // Absent and empty values are both skipped, so a listed tag that is missing from the
            // map adds nothing.
            if(!TextUtils.isEmpty((CharSequence)values.get(tag))) {
               selected.put(tag, values.get(tag));
            }
         }

         byte[] tlvBytes = null;

         try {
            tlvBytes = TlvCodec.encodeTlv((Map)selected);
         } catch (Exception e) {
            return hex;
         }

         Logger.log(logTag, "StringUtil.byte2HexStr(byteTLV):" + StringUtils.byte2HexStr(tlvBytes));
         hex = StringUtils.byte2HexStr(tlvBytes);
      }

      return hex;
   }

   /**
    * Encodes 23 fixed tags. Unlike formatIcDa, it includes 9F74 and 8A and leaves out 91, 71, 72
    * and DF32 to DF34.
    */
   public static String buildIcDaTags(Map<String, String> tlvMap) {
      ArrayList tags = new ArrayList<String>() {
         {
            this.add("9F26");
            this.add("9F27");
            this.add("9F10");
            this.add("9F37");
            this.add("9F36");
            this.add("95");
            this.add("9A");
            this.add("9C");
            this.add("9F02");
            this.add("5F2A");
            this.add("82");
            this.add("9F1A");
            this.add("9F03");
            this.add("9F33");
            this.add("9F1E");
            this.add("84");
            this.add("9F09");
            this.add("9F41");
            this.add("9F34");
            this.add("9F35");
            this.add("9F63");
            this.add("9F74");
            this.add("8A");
         }
      };
      return buildTlvHex(tags, tlvMap);
   }

   /**
    * Encodes 27 fixed tags; only getTransIcData uses this list.
    */
   private static String formatIcDa(Map<String, String> tlvMap) {
      ArrayList tags = new ArrayList<String>() {
         {
            this.add("9F26");
            this.add("9F27");
            this.add("9F10");
            this.add("9F37");
            this.add("9F36");
            this.add("95");
            this.add("9A");
            this.add("9C");
            this.add("9F02");
            this.add("5F2A");
            this.add("82");
            this.add("9F1A");
            this.add("9F03");
            this.add("9F33");
            this.add("9F34");
            this.add("9F35");
            this.add("9F1E");
            this.add("84");
            this.add("9F09");
            this.add("9F41");
            this.add("9F63");
            this.add("91");
            this.add("71");
            this.add("72");
            this.add("DF32");
            this.add("DF33");
            this.add("DF34");
         }
      };
      Logger.log(logTag, "formatIcDa(transFld, mapTlv):" + buildTlvHex(tags, tlvMap));
      return buildTlvHex(tags, tlvMap);
   }

   public final String getCardType() {
      return this.cardFlag;
   }

   /**
    * Only 0 and 1 are mapped. Any other byte leaves cardFlag as it was, which is null if it was
    * never set.
    */
   public final void setCardFlag(byte flag) {
      if(flag == 0) {
         this.cardFlag = "0";
      } else if(flag == 1) {
         this.cardFlag = "1";
      }

   }

   public final void setCardTypeCode(int cardTypeCode) {
      this.cardTypeCode = cardTypeCode;
   }

   /**
    * Does nothing for a null response. cardSeqBytes is set first, so it already holds the new
    * status if a later step throws.
    */
   public final void fillFromTransInfo(TransactionResponse transactionResponse) {
      if(transactionResponse != null) {
         this.cardSeqBytes = transactionResponse.getStatus();
         Map<String, String> tlvMap = transactionResponse.getTlvData();
         String icDataHex = null;

         // If encoding throws, icDataHex stays null and the previous icData is kept.
         try {
            icDataHex = StringUtils.byte2HexStr(TlvCodec.encodeTlv(tlvMap));
         } catch (Exception e) {
         }

         // 5F34 is read as a decimal number and zero-padded to three digits, so "1" and "01" both
         // give "001". A non-numeric value makes Integer.valueOf throw out of this method, and
         // every field assigned after this point keeps its old value.
         if(tlvMap != null && tlvMap.get("5F34") != null) {
            this.icCdSeq = String.format("%03d", new Object[]{Integer.valueOf(Integer.valueOf((String)tlvMap.get("5F34")).intValue())});
         }

         // The fields below are assigned from the response unconditionally. transCode, transDate,
         // transCurrency, termSn and termInfo therefore replace whatever an earlier fill method
         // stored.
         this.transDate = transactionResponse.getReference();
         if(icDataHex != null) {
            this.icData = icDataHex;
         }

         this.icEncryptedData = transactionResponse.getExtraData();
         this.transCode = transactionResponse.getTraceNo();
         this.transCurrency = transactionResponse.getMerchantId();
         this.termSn = transactionResponse.getDate();
         this.termInfo = transactionResponse.getTime();
         this.icExpiry = transactionResponse.getTerminalNo();
         this.serialNo = transactionResponse.getSerialNo();
         this.signFlag = transactionResponse.getFlag1();
         this.pinFlag = transactionResponse.getFlag2();
      }
   }

   /**
    * Needs a non-null result. Besides icRefNo, it overwrites the same five shared fields as
    * fillFromTransDetail, so the order of calls decides which source is kept.
    */
   public final void fillFromTransHeader(LengthPrefixedResult lengthPrefixedResult) {
      this.transCode = lengthPrefixedResult.getHeader();
      this.icRefNo = lengthPrefixedResult.getFirstValue();
      this.transDate = lengthPrefixedResult.getTrailer();
      this.transCurrency = lengthPrefixedResult.getCode();
      this.termSn = lengthPrefixedResult.getSecondValue();
      this.termInfo = lengthPrefixedResult.getThirdValue();
   }

   /**
    * Needs a non-null result. It also sets icTransType and signFlag, and signFlag then replaces
    * the value that fillFromTransInfo took from getFlag1.
    */
   public final void fillFromTransDetail(DetailedResult detailedResult) {
      this.transCode = detailedResult.getDateTime();
      this.icTransType = detailedResult.getFirstValue();
      this.transDate = detailedResult.getTrailer();
      this.transCurrency = detailedResult.getTerminalNumber();
      this.termSn = detailedResult.getSecondValue();
      this.termInfo = detailedResult.getThirdValue();
      this.signFlag = detailedResult.getStatus();
   }

   /**
    * Writes only the three fields read by getAmtTrack, getKeyMac and getPinData.
    */
   public final void fillFromTransExt(StatusKeysResult statusKeysResult) {
      this.icExpiry = statusKeysResult.getFirstKey();
      this.icAuthCode = statusKeysResult.getSecondKey();
      this.icAuthResp = statusKeysResult.getThirdKey();
   }

   public final void setIcCdSeq(String icCdSeq) {
      this.icCdSeq = icCdSeq;
   }

   public final void setSignedIn(boolean signedIn) {
      this.signedIn = signedIn;
   }

   public final String getIcCardSeq() {
      return this.icCdSeq;
   }

   public final void setTransCode(String transCode) {
      this.transCode = transCode;
   }

   /**
    * Returns transCode, which the fill methods take from getTraceNo, getHeader or getDateTime.
    */
   public final String getTradeTime() {
      return this.transCode;
   }

   public final void setTransCurrency(String transCurrency) {
      this.transCurrency = transCurrency;
   }

   public final int getIcFlag() {
      return this.cardTypeCode;
   }

   public final void setIcEncryptedData(String icEncryptedData) {
      this.icEncryptedData = icEncryptedData;
   }

   /**
    * Returns transCurrency, filled from getMerchantId, getCode or getTerminalNumber.
    */
   public final String getMacRandom() {
      return this.transCurrency;
   }

   public final void setIcTransType(String icTransType) {
      this.icTransType = icTransType;
   }

   public final String getKeyTag() {
      return this.icEncryptedData;
   }

   public final void setTransDate(String transDate) {
      this.transDate = transDate;
   }

   public final String getIcTransType() {
      return this.icTransType;
   }

   public final void setIcData(String icData) {
      this.icData = icData;
   }

   public final String getAmtTrack() {
      return this.icExpiry;
   }

   public final void setIcAuthCode(String icAuthCode) {
      this.icAuthCode = icAuthCode;
   }

   /**
    * Returns transDate, filled from getReference or getTrailer.
    */
   public final String getMac() {
      return this.transDate;
   }

   public final void setIcAuthResp(String icAuthResp) {
      this.icAuthResp = icAuthResp;
   }

   public final void setIcExpiry(String icExpiry) {
      this.icExpiry = icExpiry;
   }

   public final void setIcRefNo(String icRefNo) {
      this.icRefNo = icRefNo;
   }

   public final String getCardTlvData() {
      return this.icData;
   }

   // Decodes the hex TLV of the IC data into a tag/value map
   public final Map<String, String> getIcDataMap() {
      // Null is returned both when icData is null and when decoding throws, so callers cannot tell
      // the two cases apart.
      Map tlvMap = null;
      if(this.icData != null) {
         try {
            Map decoded = TlvCodec.decodeTlv(StringUtils.hexStr2Bytes(this.icData));
            Logger.log(logTag, "TlvUtil.tlvToMap:" + decoded);
            tlvMap = decoded;
         } catch (Exception e) {
         }
      }

      return tlvMap;
   }

   /**
    * The result is null when icData is null. It is also null when decoding fails, because
    * buildTlvHex returns null for a null map.
    */
   public final String getTransIcData() {
      String result = null;
      if(this.icData != null) {
         Map tlvMap = this.getIcDataMap();
         Logger.log(logTag, "formatTransIcDa(totalTlv):" + formatIcDa(tlvMap));
         result = formatIcDa(tlvMap);
      }

      return result;
   }

   public final String getAmtEnc() {
      return this.icRefNo;
   }

   public final String getKeyMac() {
      return this.icAuthCode;
   }

   public final String getPinData() {
      return this.icAuthResp;
   }

   public final int getSerialNo() {
      return this.serialNo;
   }

   public final byte getOfflineResult() {
      return this.cardSeqBytes;
   }

   /**
    * Returns termSn, filled from getDate or getSecondValue.
    */
   public final String getAmtInfo() {
      return this.termSn;
   }

   // The third value the reader returns: the card info block (credenNo, holderName, inAccount)
   public final String getCredNum() {
      return this.termInfo;
   }

   public final byte getNoSignFlag() {
      return this.signFlag;
   }

   public final byte getPinFreeFlag() {
      return this.pinFlag;
   }

   @Override
   public final String toString() {
      // Shows only the IC data, card sequence, encrypted data, card flag and card type; null
      // fields print as "null".
      String text = "";
      text = text + "ICData:" + this.icData + " ICCdSeq:" + this.icCdSeq + " ICEncryData:" + this.icEncryptedData + " cardFlag:" + this.cardFlag + " cardType:" + this.cardTypeCode;
      return text + "";
   }

   /**
    * Returns the flag set through setSignedIn; nothing else in this class sets it.
    */
   public final boolean isSecondPbocSkipped() {
      return this.signedIn;
   }

}
