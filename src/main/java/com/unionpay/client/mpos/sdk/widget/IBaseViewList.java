/*
 * Declares last-in access to BaseView items: append, read the latest, remove the latest.
 */
package com.unionpay.client.mpos.sdk.widget;

public abstract interface IBaseViewList
{
  public abstract void addView(BaseView paramBaseView);

  public abstract BaseView getLastView();

  public abstract void rmLastView();
}
