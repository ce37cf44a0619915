/*
 * Nests the RefreshState enum: idle, reset, pulling, release-ready, refreshing, a deprecated
 * loading value, and no more data.
 */
package com.unionpay.client.mpos.widget;

public interface RefreshStates {
  enum RefreshState {
    /**
     * 无状态
     */
    NONE, 
    /**
     * 重置状态
     */
    RESET, 
    /**
     * 下拉状态
     */
    PULL_TO_REFRESH, 
    /**
     * 释放状态
     */
    RELEASE_TO_REFRESH, 
    /**
     * 刷新状态
     */
    REFRESHING, 
    /**
     * 加载状态
     */
    @Deprecated
    LOADING, 
    /**
     * 没有数据
     */
    NO_MORE_DATA,
  }
}
