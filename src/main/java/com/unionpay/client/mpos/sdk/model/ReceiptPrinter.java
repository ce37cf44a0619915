/*
 * Builds a printable receipt script from a map of transaction values keyed by names and tag codes.
 * Every value goes through readParam, which turns missing or empty entries into empty strings and
 * formats amount and card-number keys. buildReceipt writes the same receipt body twice, with feed
 * and pause commands between the copies. Each copy gets a balance line only when the map has an
 * ECASH_BALANCE key.
 */
package com.unionpay.client.mpos.sdk.model;

import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.util.StringUtils;

import java.util.Map;

public final class ReceiptPrinter {
   /**
    * May be null. readParam copes with a null map, but buildReceipt calls containsKey on it
    * directly and so needs a non-null map.
    */
   Map<String, String> params;

   public ReceiptPrinter(Map<String, String> p) {
      this.params = p;
   }

   /**
    * Never returns null: a null map, an empty key, or a missing or empty value all give an empty
    * string.
    */
   private String readParam(String key) {
      String r = "";
      if(this.params != null && !StringUtils.isEmpty(key)) {
         r = (String)this.params.get(key);
         if(StringUtils.isEmpty(r)) {
            r = "";
         } else if(!StringUtils.isEmpty(key)) {
            // The "TranAmt" test matches any key that ends with it, such as "OrgTranAmt". The 9F02
            // match ignores case.
            if(key.endsWith("TranAmt") || "addLimit".equals(key) || "payLimitAt".equals(key) || "9F02".equalsIgnoreCase(key)) {
               r = StringUtils.formatAmount(r);
            }

            // For card number 5A, one trailing F or f pad digit is removed before formatting, so
            // "1234F" reaches formatReceiptCardNo as "1234".
            if("5A".equalsIgnoreCase(key)) {
               if(r.endsWith("F") || r.endsWith("f")) {
                  r = r.substring(0, r.length() - 1);
               }

               r = StringUtils.formatReceiptCardNo(r);
            }
         }
      }

      return r;
   }

   /**
    * Any failure while reading or parsing ProgVer is printed and ignored, so the receipt is still
    * built.
    */
   public final String buildReceipt() {
      try {
         String fullVer = (String)SessionManager.getInstance().get("ProgVer");
         if(fullVer != null && fullVer.length() >= 4) {
            // the parsed value is not used
            Integer.valueOf(fullVer.substring(2, 4)).intValue();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // First copy. The label text is fixed; only the readParam values change from receipt to
      // receipt.
      String receipt = "!hz n\n!asc n\n!gray 10\n*text c \u4e2d\u56fd\u94f6\u8054mPOS\u7b7e\u8d2d\u5355\n!hz s\n!asc s\n!gray 5\n*text l \u7ec8\u7aef\u5e8f\u5217\u53f7(TERM ID)\uff1a" + this.readParam("posSn") + "\n*line\n*text l \u5361\u53f7(CARD ID)\uff1a\n!hz n \n!asc n \n*text l " + this.readParam("5A") + "\n!hz s \n!asc s\n*text l \u4ea4\u6613\u7c7b\u578b(TRANS TYPE)\uff1a\n!hz n \n!asc n \n*text l \u7535\u5b50\u73b0\u91d1\u6d88\u8d39\n!hz s \n!asc s\n*text l \u7ec8\u7aef\u4ea4\u6613\u65f6\u95f4(TIME)\uff1a" + this.readParam("ECASH_TIME") + "\n*text l \u91d1\u989d(AMOUNT)\uff1a\n!hz n \n!asc n \n*text l " + this.readParam("9F02") + "\n!hz s \n!asc s\n";
      // Checks for the key, not the value, so a present but empty balance still prints the label
      // with an empty value.
      if(this.params.containsKey("ECASH_BALANCE")) {
         receipt = receipt + "*text l \u7535\u5b50\u73b0\u91d1\u4f59\u989d(CASH BALANCE)\uff1a" + this.readParam("ECASH_BALANCE") + "\n";
      }

      receipt = receipt + "*line\n*text l \u6709\u6548\u671f\uff1a" + this.readParam("EXPIRY_DATE") + "\n*text l \u7ec8\u7aef\u56fd\u5bb6\u4ee3\u7801\uff1a" + this.readParam("9F1A") + "\n*text l \u4ea4\u6613\u8d27\u5e01\u4ee3\u7801\uff1a" + this.readParam("5F2A") + "\n*text l \u4ea4\u6613\u65e5\u671f\uff1a" + this.readParam("ECASH_DATE") + "\n*text l \u4ea4\u6613\u7c7b\u578b\uff1a" + this.readParam("9C") + "\n*text l \u5361\u7247\u5e8f\u5217\u53f7(CSN)\uff1a" + this.readParam("5F34");
      // TermCap is a fixed value written into the text, not read from the map.
      receipt = receipt + "\n*text l UNPR NUM\uff1a" + this.readParam("9F37") + "   ATC\uff1a" + this.readParam("9F36") + "   TVR\uff1a" + this.readParam("95") + "\n*text l AIP\uff1a" + this.readParam("82") + "   TermCap\uff1ae0e1c8   TC\uff1a" + this.readParam("9F26") + "\n*text l IAD\uff1a" + this.readParam("9F10");
      // The feed and pause separate the first copy from the second, which repeats the same fields
      // in the same order.
      receipt = receipt + "\n*feedline 5\n*pause 3\n!hz n\n!asc n\n!gray 10\n*text c \u4e2d\u56fd\u94f6\u8054mPOS\u7b7e\u8d2d\u5355\n!hz s\n!asc s\n!gray 5\n*text l \u7ec8\u7aef\u5e8f\u5217\u53f7(TERM ID)\uff1a" + this.readParam("posSn") + "\n*line\n*text l \u5361\u53f7(CARD ID)\uff1a\n!hz n \n!asc n \n*text l " + this.readParam("5A") + "\n!hz s \n!asc s\n*text l \u4ea4\u6613\u7c7b\u578b(TRANS TYPE)\uff1a\n!hz n \n!asc n \n*text l \u7535\u5b50\u73b0\u91d1\u6d88\u8d39\n!hz s \n!asc s\n*text l \u7ec8\u7aef\u4ea4\u6613\u65f6\u95f4(TIME)\uff1a" + this.readParam("ECASH_TIME") + "\n*text l \u91d1\u989d(AMOUNT)\uff1a\n!hz n \n!asc n \n*text l " + this.readParam("9F02") + "\n!hz s \n!asc s\n";
      if(this.params.containsKey("ECASH_BALANCE")) {
         receipt = receipt + "*text l \u7535\u5b50\u73b0\u91d1\u4f59\u989d(CASH BALANCE)\uff1a" + this.readParam("ECASH_BALANCE") + "\n";
      }

      receipt = receipt + "*line\n*text l \u6709\u6548\u671f\uff1a" + this.readParam("EXPIRY_DATE") + "\n*text l \u7ec8\u7aef\u56fd\u5bb6\u4ee3\u7801\uff1a" + this.readParam("9F1A") + "\n*text l \u4ea4\u6613\u8d27\u5e01\u4ee3\u7801\uff1a" + this.readParam("5F2A") + "\n*text l \u4ea4\u6613\u65e5\u671f\uff1a" + this.readParam("ECASH_DATE") + "\n*text l \u4ea4\u6613\u7c7b\u578b\uff1a" + this.readParam("9C") + "\n*text l \u5361\u7247\u5e8f\u5217\u53f7(CSN)\uff1a" + this.readParam("5F34");
      receipt = receipt + "\n*text l UNPR NUM\uff1a" + this.readParam("9F37") + "   ATC\uff1a" + this.readParam("9F36") + "   TVR\uff1a" + this.readParam("95") + "\n*text l AIP\uff1a" + this.readParam("82") + "   TermCap\uff1ae0e1c8   TC\uff1a" + this.readParam("9F26") + "\n*text l IAD\uff1a" + this.readParam("9F10") + "\n";
      // This final feed follows only the second copy.
      receipt = receipt + "*feedline 5\n";
      return receipt;
   }
}
