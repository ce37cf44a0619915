/*
 * Robolectric tests of UPServicePlugin actions against the stub server. setUp resets the reader
 * fixture, signs in a user, keeps that user's server record and opens the service page. Each test
 * seeds ServerState (messages, trades, banks, merchant fields), calls an action, and checks either
 * the JSON answer or what the server stored on the user. ok() turns a successful answer into JSON,
 * and json() builds seed records from key, value pairs.
 */
package com.unionpay.cordova;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.stub.reader.ReaderStandIn;
import com.unionpay.stub.server.ServerState;

import org.apache.cordova.PluginResults;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UPServicePluginTest extends TestHost.WithServer {
  private static final String PHONE = "13800000018";

  /**
   * This is the server-side record itself: a test's writes to it show in later replies, and the
   * actions' writes show up in it.
   */
  private ServerState.User user;
  private MPOSCordovaActivity page;

  @Before
  public void setUp() throws Exception {
    // Resetting the reader fixture first keeps reader choices from an earlier test out of this
    // one.
    ReaderFixture.reset();
    Pages.signIn(server, PHONE, "abc123");
    user = server.state().user(PHONE);
    page = Pages.open("Service/service.html");
  }

  /** The JSON of an OK result "S01 <json>". */
  private JSONObject ok(String action, String args) throws Exception {
    String result = Pages.exec(page, "UPServicePlugin", action, args);
    assertTrue(result, result.startsWith("S01 "));
    // Wrapping the payload under "r" lets one parse serve both object answers and array answers
    // such as getServiceInfo's.
    return new JSONObject("{\"r\":" + result.substring(4) + "}");
  }

  /**
   * Pairs alternate key and value, so json("a","1","b","2") gives {"a":"1","b":"2"}. An odd count
   * throws at pairs[i + 1].
   */
  private static JSONObject json(String... pairs) throws Exception {
    JSONObject object = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) {
      object.put(pairs[i], pairs[i + 1]);
    }
    return object;
  }

  @Test
  public void systemMessageGivesTheNewestFirst() throws Exception {
    server.state().messages.add(json("Title", "旧消息", "transDtTm", "2024-01-02 08:00:00"));
    server.state().messages.add(json("Title", "新消息", "transDtTm", "2024-03-04 09:00:00"));
    // The messages were added oldest first but come back newest first. totalCount is a string and
    // counts both.
    JSONObject r = ok("systemMessage", "[]").getJSONObject("r");
    assertEquals("新消息", r.getJSONArray("msgList").getJSONObject(0).getString("Title"));
    assertEquals("2", r.getString("totalCount"));
    // A transDtTm argument keeps only messages before that time, so only the older message is
    // listed.
    r = ok("systemMessage", "[\"transDtTm=2024-03-01 00:00:00\"]").getJSONObject("r");
    assertEquals("旧消息", r.getJSONArray("msgList").getJSONObject(0).getString("Title"));
    assertEquals(1, r.getJSONArray("msgList").length());
  }

  @Test
  public void getKLineSumsTheRecordedTradesPerDay() throws Exception {
    // Two of this user's trades on the same day, 1000 and 500, should sum to 1500, padded to 12
    // digits as "000000001500".
    server.state().addTrade("1", "002", "SN", "20240301101010", PHONE, json("TranAmt", "000000001000"));
    server.state().addTrade("2", "002", "SN", "20240301111111", PHONE, json("TranAmt", "000000000500"));
    // another user's trade
    server.state().addTrade("3", "002", "SN", "20240302090000", "13900000000", json("TranAmt", "1"));
    JSONArray days = ok("getKLine", "[]").getJSONObject("r").getJSONArray("userCount");
    // The other user's trade is left out, so only one day is listed.
    assertEquals(1, days.length());
    // The day is the first 8 characters of the trade time, and count is a string.
    assertEquals("20240301", days.getJSONObject(0).getString("date"));
    assertEquals("2", days.getJSONObject(0).getString("count"));
    assertEquals("000000001500", days.getJSONObject(0).getString("amount"));
  }

  @Test
  public void searchBankBranchFindsByTypeAndKeyword() throws Exception {
    server.state().banks.add(json("bnkcode", "102100", "lname", "工商银行北京分行", "banktp", "1"));
    server.state().banks.add(json("bnkcode", "105100", "lname", "建设银行北京分行", "banktp", "1"));
    server.state().banks.add(json("bnkcode", "102200", "lname", "工商银行上海分行", "banktp", "2"));
    // Both filters apply: 105100 fails the keyword and 102200 fails banktp=1, which leaves 102100.
    JSONArray banks = ok("searchBankBranch", "[\"banktp=1&keyWord=工商\"]")
        .getJSONObject("r").getJSONArray("bankList");
    assertEquals(1, banks.length());
    assertEquals("102100", banks.getJSONObject(0).getString("bnkcode"));
    // Without arguments, searchBankBranch fails with status 9.
    assertEquals("F09 sMissing arguments when calling 'searchBankBranch' action.",
        Pages.exec(page, "UPServicePlugin", "searchBankBranch", "[]"));
  }

  @Test
  public void merchantInfoAndServiceInfoComeFromTheServer() throws Exception {
    user.merchant.put("mchntNm", "小店");
    user.merchant.put("corpName", "张三");
    JSONObject info = ok("merchantInfo", "[]").getJSONObject("r");
    assertEquals("小店", info.getString("mchntNm"));
    assertEquals("张三", info.getString("corpName"));
    // The test never sets cTrAtLmt, so this value comes from the server's own merchant data.
    assertEquals("000000500000", info.getString("cTrAtLmt"));

    user.insNm = "某收单机构";
    JSONObject service = ok("getServiceInfo", "[]").getJSONArray("r").getJSONObject(0);
    assertEquals("某收单机构", service.getString("InsNm"));
    // ServiceInfo must match whatever servInfo the server record holds.
    assertEquals(user.servInfo, service.getString("ServiceInfo"));
  }

  @Test
  public void upgradeMerchantLevelStoresTheDataAndReturnsHome() throws Exception {
    // Only call is used; the outcome is checked through the dialog, the started MainActivity and
    // the stored merchant fields.
    Pages.call(page, "UPServicePlugin", "upgradeMerchantLevel",
        "[\"mchntNm=新店&mchntAddr=北京&source=page\"]");
    TestHost.awaitDialog("提交成功", 10000);
    TestHost.confirmDialog();
    // Confirming the success dialog starts MainActivity.
    TestHost.next(MainActivity.class);
    assertEquals("新店", user.merchant.get("mchntNm"));
    assertEquals("北京", user.merchant.get("mchntAddr"));
    // The page-only key source=page is not stored among the merchant fields.
    assertFalse(user.merchant.containsKey("source"));
  }

  /** The reader is chosen and connected first, then its time and the account it encrypts go. */
  @Test
  public void openMerchantConnectsTheReaderThenOpensCollection() throws Exception {
    ReaderStandIn reader = new ReaderStandIn(RuntimeEnvironment.getApplication(),
        ReaderFixture.READER, ReaderFixture.ADDRESS).start();
    try {
      String id = Pages.call(page, "UPServicePlugin", "openMerchant", "[\"mchntNm=新店&mchntAddr=北京"
          + "&corpName=张三&corpIDCard=110101199001011234&acctNmNo=6222020000000001&acctName=张三"
          + "&ktStatus=1&acctType=2&AcctBnkNo=102100&AcctBnkNm=工商银行&idCardPicP=p&idCardPicN=n\"]");
      // The reader has to be chosen on the open screens before the action can go on, which is why
      // the action's id is taken before this step.
      ReaderFixture.choose(ReaderFixture.openScreens(), ReaderFixture.READER);
      // Connecting to the reader and its steps take longer, so the wait here is 60 s instead of
      // the default 10 s.
      String result = Pages.result(PluginResults.webView(page), id, 60000);
      assertTrue(result, result.startsWith("S01 "));
      assertEquals("10000000000000000000", new JSONObject(result.substring(4)).getString("UsrBussBmp"));
      assertEquals("10000000000000000000", SessionManager.getInstance().getString("UsrBussBmp"));
      // The last two lines the reader displayed are the confirmation prompt and the account
      // number.
      assertEquals(Arrays.asList("确认开通收款？", "6222020000000001"),
          reader.getDisplayed().subList(reader.getDisplayed().size() - 2, reader.getDisplayed().size()));
      assertEquals(ReaderFixture.POS_SN, user.merchant.get("posSn"));
      assertEquals("新店", user.merchant.get("mchntNm"));
      assertEquals("110101199001011234", user.merchant.get("corpIDCard"));
      // tradeTime is the reader time as yyyyMMddHHmmss (14 digits), and MACrandCd is the 8-byte
      // random in hex (16 characters).
      assertEquals(14, user.merchant.get("tradeTime").length());
      assertEquals(16, user.merchant.get("MACrandCd").length());
    } finally {
      reader.stop();
    }
  }
}
