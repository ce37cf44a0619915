package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.stub.common.ReaderCrypto;
import com.unionpay.stub.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader set up from DeviceActivity, as FNTMainActivity opens it ("connectDevice"). */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

  private ReaderFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = ReaderFixture.signedIn();
    fixture.startReader();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  private static DeviceActivity open() {
    Intent intent = new Intent().putExtra("stateDevice", "connectDevice");
    return Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
  }

  /** Waits for the scan to list the reader, then taps its row. */
  static void choose(Activity screen) throws Exception {
    // Rows are rebuilt from the adapter on each check until one whose 0x100000 view reads READER
    // appears. That row is kept in a one-element array so the lambda can pass it out, and its
    // 0x100002 view is clicked after the wait.
    ListView list = (ListView) screen.findViewById(R.id.listview_devices);
    View[] row = new View[1];
    assertTrue(TestHost.idleUntil(() -> {
      ListAdapter adapter = list.getAdapter();
      for (int i = 0; i < adapter.getCount(); i++) {
        View view = adapter.getView(i, null, list);
        TextView name = (TextView) view.findViewById(0x100000);
        if (name != null && ReaderFixture.READER.contentEquals(name.getText())) {
          row[0] = view;
          return true;
        }
      }
      return false;
    }, 15000));
    row[0].findViewById(0x100002).performClick();
  }

  @Test
  public void connectingKeysBindsAndLoadsTheReaderThenOpensVerify01() throws Exception {
    DeviceActivity screen = open();
    choose(screen);
    TestHost.next(Verify01Activity.class);

    ServerState state = fixture.server.state();
    ServerState.Terminal terminal = state.terminal(ReaderFixture.POS_SN);
    // All three terminal requests must have been received; containsAll does not check their order.
    assertTrue(state.received().containsAll(Arrays.asList("term/IMA007", "term/IMA003", "term/IMA002")));
    assertEquals(ReaderFixture.USER, terminal.boundTo);
    // The reader holds, in hex, the MAC key the server stored for this terminal, and it displayed
    // the bind prompt followed by ReaderFixture.USER.
    assertEquals(ReaderCrypto.toHex(terminal.macKey), fixture.reader.getMacKey());
    assertEquals(Arrays.asList("确认绑定设备？", ReaderFixture.USER), fixture.reader.getDisplayed());
    // The AID and CA parameter lists loaded into the reader must equal the server's lists.
    assertEquals(state.aids, fixture.reader.getAidParams());
    assertEquals(state.caKeys, fixture.reader.getCaParams());
    assertEquals(ReaderFixture.ADDRESS, PreferenceStore.getInstance().getString("deviceAddress"));
  }

  /** The update message (1018) that no code sends: download resumes from the part left, then 010C. */
  @Test
  public void firmwareUpdateResumesTheDownloadAndLoadsTheReader() throws Exception {
    // A 5000-byte image from a seeded Random, so the bytes are the same on every run.
    byte[] image = new byte[5000];
    new Random(3).nextBytes(image);
    fixture.server.state().firmware = image;
    DeviceActivity screen = open();
    choose(screen);
    // The first connection must finish and start its next activity before the update message is
    // sent.
    assertTrue(TestHost.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 60000));

    // a part left by an earlier attempt: its bytes stay, only the rest is fetched (Range)
    File dir = new File(Environment.getExternalStorageDirectory(), "upmpos/firmware");
    dir.mkdirs();
    // Writes 1200 zero bytes as the partial file. If the download keeps them and fetches only
    // bytes 1200 to 4999, the reader ends up with the image whose first 1200 bytes are zeros,
    // which is how expected is built.
    byte[] part = new byte[1200];
    try (FileOutputStream out = new FileOutputStream(new File(dir, "test.part"))) {
      out.write(part);
    }
    screen.uiHandler.sendEmptyMessage(1018);
    // Each dialog is awaited by its text prefix. String.valueOf turns a missing dialog's null into
    // "null", so startsWith never throws.
    assertTrue(TestHost.idleUntil(() -> String.valueOf(TestHost.dialogText()).startsWith("发现当前的mPOS终端程序需要升级"), 5000));
    TestHost.confirmDialog();
    assertTrue(TestHost.idleUntil(() -> String.valueOf(TestHost.dialogText()).startsWith("下载完成"), 30000));
    byte[] expected = image.clone();
    System.arraycopy(part, 0, expected, 0, part.length);
    assertArrayEquals(expected, fixture.reader.getFirmware());
  }

  /** The reader answers this command with error 5: the error is shown and no next screen opens. */
  private void readerErrorIsShown(String command) throws Exception {
    fixture.reader.failWith(command, 0x05);
    DeviceActivity screen = open();
    choose(screen);
    TestHost.awaitDialog("设备指令执行错误(2-5)", 20000);
    // No next screen may have been started after the error.
    assertNull(shadowOf(screen).peekNextStartedActivity());
  }

  @Test
  public void aReaderErrorLoadingTheKeysStopsTheBindingAndIsShown() throws Exception {
    readerErrorIsShown("0202");
    // After a failure on 0202, IMA002 is never received, and the terminal stays unbound.
    assertFalse(fixture.server.state().received().contains("term/IMA002"));
    assertNull(fixture.server.state().terminal(ReaderFixture.POS_SN).boundTo);
  }

  @Test
  public void aReaderErrorLoadingTheAidsIsShown() throws Exception {
    // A failure on 0502 must show the same error dialog, with no next screen opened.
    readerErrorIsShown("0502");
  }
}
