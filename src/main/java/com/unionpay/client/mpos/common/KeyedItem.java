/*
 * Supplies the string key that ItemList uses to find and remove items.
 */
package com.unionpay.client.mpos.common;

public abstract interface KeyedItem {
  public abstract String getKey();
}
