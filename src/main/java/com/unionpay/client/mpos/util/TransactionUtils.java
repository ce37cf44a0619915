/*
 * Translates a TransactionType into the forms sent to or read from the server and printed on
 * receipts: IMT codes in both directions, numeric type ids, three-digit category codes,
 * descriptions and receipt labels. It also reads response maps, where the "code" entry carries the
 * result and "msg" a message. isSuccess and getResultText both rely on isSuccessCode, so the set
 * of success codes is kept in one place. The mappings do not always reverse: getImtCode followed
 * by fromImtCode does not always return the starting type.
 */
package com.unionpay.client.mpos.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and no state, so any method can be called at any time and in any
 * order.
 */
public final class TransactionUtils {
   /*
    * 获取一个交易类型对应的交易类型码
    * @param  type 交易类型
    * @return 交易类型码
    */
   public static String getImtCode(final TransactionType type) {
       // A null type gives null. A type with no branch below also gives null, for example
       // UPWALLETETICKETSREVOCATION, UPWALLETCONSUMEREVOCATION and ECASHBALANCEQUERY.
       if (type == null) {
           return null;
       }
       
       String code = null;
       if (type.equals(TransactionType.BALANCE)) {
           code = "IMT001";
       } 
       else if (type.equals(TransactionType.GATHERING)) {
           code = "IMT002";
       }
       else if (type.equals(TransactionType.REVOCATION) || type.equals(TransactionType.UPWALLETREVOCATION)) {
           code = "IMT003";
       }
       else if (type.equals(TransactionType.PAY)) {
           code = "IMT012";
       }
       else if (type.equals(TransactionType.RECHARGE)) {
           code = "IMT011";
       }
       else if (type.equals(TransactionType.PAYCONFIRM)) {
           code = "IMT013";
       }
       else if (type.equals(TransactionType.FARMERCASH)) {
           code = "IMT018";
       } 
       else if (type.equals(TransactionType.COUPONSCONSUME) || type.equals(TransactionType.ETICKETSCONSUME)) {
           code = "IMT031";
       }
       else if (type.equals(TransactionType.ELECTRONICCASH)) {
		   code = "IMT028";
       }
       else if (type.equals(TransactionType.COUPONSQUERY) || type.equals((TransactionType.ETICKETSQUERY))) {
           code = "IMT030";
       }
       else if (type.equals(TransactionType.TRANSFER)) {
           code = "IMT035";
       }
       else if (type.equals(TransactionType.ECASHASSIGNACCOUNTION)) {
           code = "IMT036";
       }
       return code;
   }
   
   /**
    * TextUtils.isEmpty is true for null or a zero-length string. An empty value therefore leaves
    * any existing entry for the key untouched rather than clearing it. A blank " " is not empty
    * and is stored.
    */
   public static void putIfNotEmpty(final Map<String, String> map, final String key, final String value) {
      if ((map == null) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
          return;
      }

      map.put(key, value);
   }

   /*
    * 根据应答消息的返回码判断交易是否成功
    * @param code 返回码
    * @return [true-成功 false-失败]
    */
   public static boolean isSuccess(final String code) {
       if (code == null) {
           return false;
       }

       // isSuccessCode compares without regard to case, so "a2" counts as success just as "A2"
       // does.
       if (isSuccessCode(code)) {
           return true;
       }

       return false;
   }
   
   public static boolean isSuccess(final Map<String, Object> in) {
       if (in == null) {
           return false;
       }
       
       // A missing "code" key gives null and so false. A non-String value under "code" makes the
       // cast throw ClassCastException.
       return isSuccess((String) in.get("code"));
   }

    /*
     * 获取一个交易类型对应的描述
     *
     * @param type
     *            交易类型
     * @return 交易类型描述
     */
    public static String getDescription(final TransactionType type) {
        // Returns null for a null type and for any type with no branch. COUPONSQUERY and
        // COUPONSCONSUME share one text, and ETICKETSQUERY and ETICKETSCONSUME share another.
        if (type == null) {
            return null;
        }

        String description = null;

        if (type.equals(TransactionType.BALANCE)) {
            description = "余额查询";
        } else if (type.equals(TransactionType.GATHERING)) {
            description = "消费";
        } else if (type.equals(TransactionType.REVOCATION)) {
            description = "消费撤销";
            
        } else if (type.equals(TransactionType.PAY)) {
            description = "实时代付";
        } else if (type.equals(TransactionType.RECHARGE)) {
            description = "额度充值";
        } else if (type.equals(TransactionType.PAYCONFIRM)) {
            description = "代付确认";

        } else if (type.equals(TransactionType.FARMERCASH)) {
            description = "助农取款";
        } else if (type.equals(TransactionType.ELECTRONICCASH)) {
        	description = "电子现金消费";
        } else if (type.equals(TransactionType.COUPONSQUERY)) {
            description = "优惠券消费";
        } else if (type.equals(TransactionType.COUPONSCONSUME)) {
            description = "优惠券消费";
        } else if (type.equals(TransactionType.ETICKETSQUERY)) {
            description = "电子票消费";
        } else if (type.equals(TransactionType.ETICKETSCONSUME)) {
            description = "电子票消费";
        } else if (type.equals(TransactionType.UPWALLETREVOCATION)) {
            description = "银联钱包消费撤销";
        } else if (type.equals(TransactionType.TRANSFER)) {
            description = "转账";
        } else if (type.equals(TransactionType.ECASHASSIGNACCOUNTION)) {
            description = "指定账户圈存";
        }
        return description;
    }
    
    /*
     * 将返回码转换为可读的结果描述
     * 
     * @param code
     *            返回码
     * @return 可读形式码
     */
    public static String getResultText(final String code) {
        // Checks run in order, so a success code wins first, then "CZ" in any case. Everything
        // else gives the failure text. A null code matches neither check and also yields the
        // failure text.
        if (isSuccessCode(code)) {
            return "成功";
        } else if ("CZ".equalsIgnoreCase(code)) {
            return "已冲正";
        }

        return "失败";
    }
    
    /**
     * Has the same cast as isSuccess(Map): a non-String "code" value throws, and a missing key
     * gives null.
     */
    public static String getCode(final Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        
        return (String) map.get("code");
    }
    
    public static int getTypeId(final TransactionType type) {
        // Remains -1 for null and for any type with no branch. Each check puts the constant on the
        // left, so a null type is handled without a NullPointerException.
        int id = -1;
        if (TransactionType.BALANCE.equals(type)) {
            id = 1;
        }
        else if (TransactionType.GATHERING.equals(type)) {
            id = 2;
        }
        else if (TransactionType.REVOCATION.equals(type)) {
            id = 3;
        }
        else if (TransactionType.PAY.equals(type)) {
            id = 14;
        }
        else if (TransactionType.PAYCONFIRM.equals(type)) {
            id = 13;
        }
        else if (TransactionType.RECHARGE.equals(type) || TransactionType.FARMERCASH.equals(type)) {
            id = 15;
        }
        else if (TransactionType.ELECTRONICCASH.equals(type)) {
			id = 30;
		}
        else if (TransactionType.ETICKETSCONSUME.equals(type)) {
            id = 37;
        }
        else if (TransactionType.TRANSFER.equals(type)) {
            id = 39;
        }
        else if (TransactionType.ECASHASSIGNACCOUNTION.equals(type)) {
            id = 40;
        }
        return id;
    }
    
    /**
     * Matching ignores case, so "imt002" gives GATHERING. Codes without a branch, such as
     * "IMT030", give null.
     */
    public static TransactionType fromImtCode(final String code) {
       if (code == null) {
           return null;
       }
       
       TransactionType type = null;
       if (code.equalsIgnoreCase("IMT001")) {
           type = TransactionType.BALANCE;
       }
       else if (code.equalsIgnoreCase("IMT002")) {
           type = TransactionType.GATHERING;
       }
       else if (code.equalsIgnoreCase("IMT003")) {
           type = TransactionType.REVOCATION;
       }
       else if (code.equalsIgnoreCase("IMT012")) {
           type = TransactionType.PAY;
       }
       else if (code.equalsIgnoreCase("IMT011")) {
           type = TransactionType.RECHARGE;
       }
       else if (code.equalsIgnoreCase("IMT013")) {
           type = TransactionType.PAYCONFIRM;
       }
       else if (code.equalsIgnoreCase("IMT018")) {
           type = TransactionType.FARMERCASH;
       }
       else if (code.equalsIgnoreCase("IMT028")) {
    	   type = TransactionType.ELECTRONICCASH;
       }
       else if (code.equalsIgnoreCase("IMT031")) {
           type = TransactionType.COUPONSCONSUME;
       }
       else if (code.equalsIgnoreCase("IMT033")) {
           type = TransactionType.UPWALLETREVOCATION;
       }
       else if (code.equalsIgnoreCase("IMT035")) {
           type = TransactionType.TRANSFER;
       }
       else if (code.equalsIgnoreCase("IMT036")) {
           type = TransactionType.ECASHASSIGNACCOUNTION;
       }
       return type;
    }
    
    public static String getMsg(final Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        
        return (String) map.get("msg");
    }
    
    public static String getCategoryCode(final TransactionType type) {
        // "000" is the result for null and for any type with no branch. Several types share a
        // code: RECHARGE, PAY and PAYCONFIRM all give "007", and ELECTRONICCASH and
        // ECASHASSIGNACCOUNTION both give "020".
        String general = "000";
        if (TransactionType.BALANCE.equals(type)) {
            general = "005";
        }
        else if (TransactionType.GATHERING.equals(type)) {
            general = "001";
        }
        else if (TransactionType.REVOCATION.equals(type)) {
            general = "004";
        }
        else if (TransactionType.RECHARGE.equals(type)) {
            general = "007";
        }
        else if (TransactionType.PAY.equals(type)) {
            general = "007";
        }
        else if (TransactionType.PAYCONFIRM.equals(type)) {
            general = "007";
        }
        else if (TransactionType.FARMERCASH.equals(type)) {
            general = "013";
        }
        else if (TransactionType.ETICKETSCONSUME.equals(type)) {
            general = "016";
        }
        else if (TransactionType.ETICKETSQUERY.equals(type)) {
            general = "016";
        }
        else if (TransactionType.UPWALLETREVOCATION.equals(type)) {
            general = "018";
        }
        else if (TransactionType.COUPONSQUERY.equals(type)) {
            general = "015";
        }
        else if (TransactionType.COUPONSCONSUME.equals(type)) {
            general = "015";
        }
        else if (TransactionType.ELECTRONICCASH.equals(type)) {
        	general = "020";
        }
        else if (TransactionType.ECASHASSIGNACCOUNTION.equals(type)) {
        	general = "020";
        }
        else if (TransactionType.TRANSFER.equals(type)) {
        	general = "021";
        }
        return general;
    }
    
    public static String getPrintLabel(final String code) {
       // Takes an IMT code rather than a type and resolves it through fromImtCode. An unknown code
       // therefore returns null, while a known type with no label returns "". For example,
       // "IMT003" gives "(VOID)", "IMT033" gives "", and "IMT036" gives "(EC LOAD)".
       TransactionType type = fromImtCode(code);
       if (type == null) {
           return null;
       }
       
       String label = "";
       if (type.equals(TransactionType.BALANCE)) {
           label = "";
       } 
       else if (type.equals(TransactionType.GATHERING)) {
           label = "(SALE)";
       }
       else if (type.equals(TransactionType.REVOCATION)) {
           label = "(VOID)";
       }
       else if (type.equals(TransactionType.PAY)) {
           label = "";
       }
       else if (type.equals(TransactionType.RECHARGE)) {
           label = "";
       }
       else if (type.equals(TransactionType.PAYCONFIRM)) {
           label = "";
       }
       else if (type.equals(TransactionType.ECASHASSIGNACCOUNTION)) {
           label = "(EC LOAD)";
       }
       return label;
    }
    
    public static Map<String, String> toStringMap(final Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        
        final Map<String, String> stringMap = new HashMap<String, String>();
        try {
            final Iterator<String> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                final String key = iter.next();
                // A null value passes the cast unchanged. A non-String value throws
                // ClassCastException, which the catch below swallows. The caller then gets only
                // the entries copied before that key, and which ones those are depends on the
                // unspecified key order of the input map.
                stringMap.put(key, (String)map.get(key));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return stringMap;
    }
    
    public static Map<String, Object> filterFields(final Map<String, String> map) {
        if (map == null) {
            return null;
        }

        // An anonymous ArrayList subclass fills itself in an instance initializer. The list is
        // rebuilt on every call, and its entries form the whitelist of keys that may appear in the
        // result.
        final List<String> fields = new ArrayList<String>() {
            {
                add("transOrdId");
                add("TranAmt");
                add("refNo");
                add("imRefNo");
                add("mchntCode");
                add("mchntNm");
                add("termId");
                add("cardNm");
                add("ICCdSeq");
                add("issNo");
                add("acqNo");
                add("date");
                add("Time");
                add("procInf");
                add("code");
                add("msg");
                add("AuthId");
                add("cerVer");
                add("OimRefNo");
                add("MsgSign");
                
                // These keys are copied the same way as the named ones above. A key is copied only
                // when the input holds exactly that spelling.
                add("9F06");
                add("9F26");
                add("9B");
                add("50");
                add("9F36");
                add("9F37");
                add("95");
                add("9F10");
                add("82");
                add("5F34");
                add("posSn");
            }
        };
        final Map<String, Object> filtered = new HashMap<String, Object>();
        for (String field : fields) {
            // containsKey is case-sensitive, so an input key "tranAmt" is not copied. A key
            // present with a null value is still copied, as null.
            if (map.containsKey(field)) {
                String value = (String) map.get(field);
                // Only the card number field is passed through StringUtils.maskCardNo before it is
                // stored. Every other value is copied unchanged.
                if ("cardNm".equalsIgnoreCase(field)) {
                    value = StringUtils.maskCardNo(value);
                }
                filtered.put(field, value);
            }
        }

        return filtered;
    }

    /*
     * 返回码为 00、10、11、16、A2、A4、A5、A6 时视为成功
     */
    private static boolean isSuccessCode(final String code) {
        // A null code fails every equalsIgnoreCase check and returns false. The comparison also
        // ignores case, so "a5" succeeds.
        if ("00".equalsIgnoreCase(code) || "10".equalsIgnoreCase(code) || "11".equalsIgnoreCase(code)
                || "16".equalsIgnoreCase(code) || "A2".equalsIgnoreCase(code) || "A4".equalsIgnoreCase(code)
                || "A5".equalsIgnoreCase(code) || "A6".equalsIgnoreCase(code)) {
            return true;
        }
        return false;
    }
    
    /**
     * 交易类型
     */
    public static enum TransactionType {
        /**
         * None of the methods above has a branch for UPWALLETETICKETSREVOCATION,
         * UPWALLETCONSUMEREVOCATION or ECASHBALANCEQUERY. For these three, each mapper returns its
         * default of null, -1, "000" or "".
         */
        BALANCE, GATHERING, REVOCATION, PAY, RECHARGE, PAYCONFIRM, FARMERCASH, ELECTRONICCASH, COUPONSQUERY, 
        COUPONSCONSUME, ETICKETSQUERY, ETICKETSCONSUME, UPWALLETREVOCATION, UPWALLETETICKETSREVOCATION, UPWALLETCONSUMEREVOCATION, TRANSFER, ECASHASSIGNACCOUNTION, ECASHBALANCEQUERY
    }
}
