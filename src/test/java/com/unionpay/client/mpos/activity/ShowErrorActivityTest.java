package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.util.TransactionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** ShowErrorActivity and ShowInfoActivity: the message they are given. */
@RunWith(RobolectricTestRunner.class)
public class ShowErrorActivityTest {

  private static String text(android.app.Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void errorShowsTheMessageUnderTheTradeTitle() {
    TestHost.phone();
    Intent intent = new Intent().putExtra("ERR_MSG", "余额不足")
        .putExtra("TRADETYPE", TransactionUtils.TransactionType.GATHERING);
    ShowErrorActivity screen = Robolectric.buildActivity(ShowErrorActivity.class, intent).setup().get();
    assertEquals("余额不足", text(screen, R.id.tv_err_msg));
    assertEquals("消费失败", text(screen, R.id.mpos_title_text));
  }

  @Test
  public void infoShowsTheMessage() {
    TestHost.phone();
    Intent intent = new Intent().putExtra("SHOW_INFO", "已提交");
    ShowInfoActivity screen = Robolectric.buildActivity(ShowInfoActivity.class, intent).setup().get();
    assertEquals("已提交", text(screen, R.id.tv_err_msg));
  }
}
