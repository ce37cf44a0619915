/*
 * Holds one transaction-log entry, either filled by TransLog from a JSON record or left empty as a
 * placeholder. TransLog appends a placeholder to mark a list that has more records to load. All
 * values are kept exactly as given; the setters do no checks or formatting.
 */
package com.unionpay.client.mpos.sdk.model;

public final class TransInfo {
   private String transType;
   private String transAmount;
   private String cardNo;
   private String tradeTime;
   private String transDtTm;
   private String refNo;
   private String posSn;
   private String code;
   /**
    * True unless the record's signIn field was "0"; see TransLog.
    */
   private boolean signedIn;
   /**
    * Set to true by markLoaded for every entry parsed from JSON; placeholders stay false.
    */
   private boolean loaded;
   // 1 marks an entry that carries no transaction data
   private int placeholderFlag;
   private String authId;
   private String imRefNo;

   public final String getAuthId() {
      return this.authId;
   }

   public final void setAuthId(String authId) {
      this.authId = authId;
   }

   public final void setSignedIn(boolean signedIn) {
      this.signedIn = signedIn;
   }

   public final void markLoaded() {
      this.loaded = true;
   }

   public final void setTransType(String transType) {
      this.transType = transType;
   }

   public final String getTransType() {
      return this.transType;
   }

   public final void setTransAmount(String transAmount) {
      this.transAmount = transAmount;
   }

   public final String getTransAmount() {
      return this.transAmount;
   }

   public final void setCardNo(String cardNo) {
      this.cardNo = cardNo;
   }

   public final String getCardNo() {
      return this.cardNo;
   }

   public final void setTradeTime(String tradeTime) {
      this.tradeTime = tradeTime;
   }

   public final String getTradeTime() {
      return this.tradeTime;
   }

   public final void setTransDtTm(String transDtTm) {
      this.transDtTm = transDtTm;
   }

   public final String getTransDtTm() {
      return this.transDtTm;
   }

   public final void setRefNo(String refNo) {
      this.refNo = refNo;
   }

   public final String getCode() {
      return this.code;
   }

   public final void setPosSn(String posSn) {
      this.posSn = posSn;
   }

   public final void setCode(String code) {
      this.code = code;
   }

   /**
    * Only the exact value 1 counts, and markPlaceholder is the only method here that sets it.
    */
   public final boolean isPlaceholder() {
      boolean placeholder = false;
      if(this.placeholderFlag == 1) {
         placeholder = true;
      }

      return placeholder;
   }

   public final void markPlaceholder() {
      this.placeholderFlag = 1;
   }

   public final void setImRefNo(String imRefNo) {
      this.imRefNo = imRefNo;
   }

   public final String getImRefNo() {
      return this.imRefNo;
   }
}
