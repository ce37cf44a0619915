/*
 * Wraps a single string so it can be used where a KeyedItem is expected, with the string itself as
 * the key.
 */
package com.unionpay.client.mpos.model;

import com.unionpay.client.mpos.common.KeyedItem;

public final class ValueHolder implements KeyedItem {
    private String  value;

    @Override
    public final String getKey() {
        return value;
    }

    public ValueHolder() {
    }

    public ValueHolder(String value) {
        this();
        this.value = value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
