/*
 * Holds a page of transaction records parsed from a response map, together with the total count
 * and the time of the last record. fromMap parses the JSON array into TransInfo entries and then
 * applies the map's totalCount. A single placeholder entry can be appended to mark that more
 * records exist. hasMore, isPlaceholder and removePlaceholders take that placeholder into account.
 */
package com.unionpay.client.mpos.sdk.model;

import com.unionpay.client.mpos.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransLog implements Cloneable {
   private ArrayList<TransInfo> transList;
   private int totalCount;
   private String lastTradeTime;

   private TransLog() {
      this.transList = new ArrayList();
      // Before any record is parsed, the last trade time is the current date with a time of
      // 24:00:00.
      this.lastTradeTime = StringUtils.getCurrentDate() + " 24:00:00";
   }

   public static final TransLog create() {
      return new TransLog();
   }

   public static TransLog fromMap(Map<String, Object> map) {
      String count = (String)map.get("totalCount");
      Object transLog = map.get("transLog");
      // An empty string is treated as no records. Any other value that is not a JSONArray fails
      // the cast below.
      if(transLog != null && transLog.equals("")) {
         transLog = null;
      }

      TransLog log = parseTransList((JSONArray)transLog);
      // Applied after parsing, so a valid count in the map replaces any count read from the
      // records.
      log.parseTotalCount(count);
      return log;
   }

   private static TransLog parseTransList(JSONArray array) {
      TransLog log = new TransLog();
      if(array != null) {
         for(int index = 0; index < array.length(); ++index) {
            TransInfo trans = null;
            JSONObject json = null;

            // If getJSONObject throws, trans stays null and the element is skipped. If a later
            // step throws, the partly filled entry is still added.
            try {
               json = array.getJSONObject(index);
               trans = new TransInfo();
               trans.setTransType(json.optString("transType"));
               trans.setTransAmount(StringUtils.parseAmount(json.optString("transAmt")));
               trans.setCardNo(StringUtils.formatCardNo(json.optString("cardNo")));
               trans.setTradeTime(json.optString("tradeTime"));
               trans.setTransDtTm(json.optString("transDtTm"));
               trans.setRefNo(json.optString("refNo"));
               trans.setPosSn(json.optString("posSn"));
               trans.setCode(json.optString("code"));
               trans.setImRefNo(json.optString("imRefNo"));
               trans.markLoaded();
               trans.setAuthId(json.optString("authId"));
               // Only "0" gives false. A missing signIn field reads as an empty string through
               // optString and gives true.
               if("0".equalsIgnoreCase(json.optString("signIn"))) {
                  trans.setSignedIn(false);
               } else {
                  trans.setSignedIn(true);
               }

               log.parseTotalCount(json.optString("totalCount"));
            } catch (JSONException e) {
               e.printStackTrace();
            } catch (Exception e) {
               e.printStackTrace();
            }

            if(trans != null) {
               log.addTrans(trans);
               // Each added entry moves lastTradeTime forward, so it ends as the transDtTm of the
               // last entry.
               log.lastTradeTime = trans.getTransDtTm();
            }
         }
      }

      return log;
   }

   private void parseTotalCount(String count) {
      // Only 4-character strings are accepted: "0012" gives 12, while "12" is ignored and the old
      // count is kept. Four characters that are not digits make Integer.valueOf throw.
      if(count != null && count.length() == 4) {
         this.totalCount = Integer.valueOf(count).intValue();
      }

   }

   private boolean hasPlaceholder() {
      boolean found = false;
      Iterator iterator = this.transList.iterator();

      while(iterator.hasNext()) {
         TransInfo trans = (TransInfo)iterator.next();
         if(trans.isPlaceholder()) {
            found = true;
            break;
         }
      }

      return found;
   }

   public final void setTotalCount(int totalCount) {
      this.totalCount = totalCount;
   }

   public final void addTrans(TransInfo trans) {
      this.transList.add(trans);
   }

   public final void setLastTradeTime(String lastTradeTime) {
      this.lastTradeTime = lastTradeTime;
   }

   public final int getTotalCount() {
      return this.totalCount;
   }

   /**
    * An index at or past the end gives false; a negative index makes get throw.
    */
   public final boolean isPlaceholder(int index) {
      boolean placeholder = false;
      if(index < this.transList.size()) {
         placeholder = this.transList.get(index).isPlaceholder();
      }

      return placeholder;
   }

   public final String getLastTradeTime() {
      return this.lastTradeTime;
   }

   /**
    * Returns the live list, not a copy, so changes made through it affect this log.
    */
   public final ArrayList<TransInfo> getTransList() {
      return this.transList;
   }

   // True while fewer real entries are held than the total count
   public final boolean hasMore() {
      // Example: 10 records plus a placeholder with a total count of 12 gives a size of 10, so
      // hasMore is true. Only one placeholder is subtracted.
      int size;
      if(this.hasPlaceholder()) {
         size = this.transList.size() - 1;
      } else {
         size = this.transList.size();
      }

      return size < this.totalCount;
   }

   /**
    * Appends at most one placeholder, at the end of the list.
    */
   public final void addPlaceholderIfNeeded() {
      if(!this.hasPlaceholder()) {
         TransInfo placeholder = new TransInfo();
         placeholder.markPlaceholder();
         this.transList.add(placeholder);
      }

   }

   public final void removePlaceholders() {
      Iterator iterator = this.transList.iterator();

      // Entries are removed through the iterator so the list can change while it is being walked.
      while(iterator.hasNext()) {
         TransInfo trans = (TransInfo)iterator.next();
         if(trans.isPlaceholder()) {
            iterator.remove();
         }
      }

   }
}
