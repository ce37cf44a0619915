/*
 * Robolectric tests of the merchant information screens against the test server. setUp signs the
 * merchant in and fills that merchant's record on the server, so each screen fetches those values
 * and lists them. The first test reads the list rows, then follows the upgrade button into
 * McntUpgradeActivity, checks its form validation and submission, and reads the server record back
 * to see what was stored. The second test builds FNTMchntInfoFragment the same way and checks its
 * prepaid limit row.
 */
package com.unionpay.client.mpos.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.fragment.FNTMchntInfoFragment;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.widget.takepicture.SelectPictureLayout;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class McntInfoActivityTest extends TestHost.WithServer {

  /**
   * The server's own record for the signed-in merchant. Values put here before a screen is built
   * are what that screen's request gets back, and values the app sends are read from it
   * afterwards.
   */
  private Map<String, String> merchant;

  @Before
  public void setUp() throws Exception {
    // Mounted external storage and a granted camera permission are set before any screen is built,
    // so the photo step of the upgrade form can run.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Merchant.signIn(server);
    SessionManager.getInstance().setLockEnabled(false);
    merchant = server.state().user(Merchant.PHONE).merchant;
    merchant.put("mchntCode", "898110000000001");
    merchant.put("mchntNm", "便民小店");
    merchant.put("corpName", "张三");
    merchant.put("corpIDCard", "110101199001011234");
    merchant.put("mchntAddr", "北京市西城区");
  }

  /**
   * The list's data arrives from the server asynchronously, so this waits up to ten seconds for
   * the list with id mcntLayout to hold exactly count rows, then returns each row's text. A
   * different count fails the assertion instead of returning.
   */
  private static List<String> rows(android.app.Activity screen, int count) throws Exception {
    ListView list = (ListView) screen.findViewById(R.id.mcntLayout);
    assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == count, 10000));
    return TestHost.rows(list.getAdapter(), list);
  }

  @Test
  public void merchantDataAndLimitsAreListedAndTheUpgradeIsSent() throws Exception {
    // Only these two fields are set here. The other amounts checked in row 7 come from what the
    // server already holds for this merchant.
    merchant.put("cTrAtLmt", "-000000000001");
    merchant.put("upPhoBmp", "00010000000000000000");
    McntInfoActivity info = Robolectric.buildActivity(McntInfoActivity.class).setup().get();
    // Eight rows are expected, and rows 0, 3, 6 and 7 are checked. Row 6 is a label shown without
    // a value.
    List<String> rows = rows(info, 8);
    assertEquals("商户代码 898110000000001", rows.get(0));
    assertEquals("法人姓名 张三", rows.get(3));
    assertEquals("账户号码", rows.get(6));
    assertTrue(rows.get(7), rows.get(7).contains("借记卡: 5000.00 元/笔\n贷记卡: 不限制/笔"));
    assertTrue(rows.get(7), rows.get(7).contains("贷记卡: 100000.00 元/月"));

    info.findViewById(R.id.btn_mcnt_upgrade).performClick();
    McntUpgradeActivity upgrade = TestHost.open(McntUpgradeActivity.class).get();
    SelectPictureLayout licence =
        (SelectPictureLayout) upgrade.findViewById(R.id.select_picture_identity_buscertpic);
    // The licence picker is already marked as uploaded before any photo is taken, which follows
    // from the merchant record served above.
    assertEquals("添加营业执照照片（已上传）",
        ((TextView) licence.findViewById(R.id.text_view)).getText().toString());
    // A nine-digit licence number is refused with a toast. The fifteen-digit number typed next is
    // accepted.
    TestHost.type(upgrade, R.id.edit_busCertNo, "110000001");
    upgrade.findViewById(R.id.btnApply).performClick();
    assertEquals("营业执照号码错误", ShadowToast.getTextOfLatestToast());

    TestHost.type(upgrade, R.id.edit_busCertNo, "110000000000001");
    TestHost.type(upgrade, R.id.edit_busCertNo_addr, "北京市西城区一号");
    TestHost.type(upgrade, R.id.edit_Phone, "01066666666");
    GoodsActivityTest.takePhoto(
        (SelectPictureLayout) upgrade.findViewById(R.id.select_picture_identity_buscertpic_door));
    upgrade.findViewById(R.id.btnApply).performClick();
    TestHost.awaitDialog("申请成功", 10000);
    // After the success dialog, the server record holds the typed licence number, the address as
    // bussAddr and a non-empty doorwayPic.
    assertEquals("110000000000001", merchant.get("busCertNo"));
    assertEquals("北京市西城区一号", merchant.get("bussAddr"));
    assertFalse(merchant.containsKey("taxRegNo") || merchant.containsKey("busCertPic"));
    assertFalse(merchant.get("doorwayPic").isEmpty());
    TestHost.confirmDialog();
    Intent main = TestHost.next(MainActivity.class);
    // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, with no other flag set.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
  }

  @Test
  public void fntMerchantInfoListsTheMerchantAndItsPrepaidLimits() throws Exception {
    // PrepaidLmt is an amount in cents, so 000000010000 shows as 100.00元 in the last row. The fee
    // lines come from the server's own values.
    merchant.put("PreDayLmt", "5");
    merchant.put("PrepaidLmt", "000000010000");
    FNTMchntInfoFragment info = Robolectric.buildActivity(FNTMchntInfoFragment.class).setup().get();
    List<String> rows = rows(info, 6);
    assertEquals("商户编号 898110000000001", rows.get(0));
    assertEquals("营业地址 北京市西城区", rows.get(4));
    // startsWith is used, so any text after the two fee lines is not checked.
    assertTrue(rows.get(5), rows.get(5).startsWith("充值额度 每日充值笔数上限: 5笔\n单笔充值金额下限: 100.00元\n"
        + "实时代付交易手续费:2.00元/笔\n额度充值交易手续费:1.00元/笔"));
  }
}
