/*
 * Robolectric tests of SignatureActivity, opened with a reference number and driven by a vertical
 * stroke down the middle column of its SignatureView. They check three things. Confirm refuses an
 * empty or reset pad and otherwise returns a PNG. The pad still works after its surface is
 * destroyed and recreated. The screen cancels itself after two minutes without a touch.
 */
package com.unionpay.client.mpos.widget.signature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the pad's hit area is the measured background text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

  private SignatureActivity screen;
  /** the column of the stroke: the middle of the text */
  private int x;

  @Before
  public void setUp() {
    TestHost.phone();
    Intent intent = new Intent().putExtra("refNo", "123456789012");
    screen = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
    int width = screen.signatureView.getLayoutParams().width;
    // This is half the layout width; the result pixels are read at this column and 100 pixels to
    // its left.
    x = width / 2;
  }

  /** A stroke down the pad's whole height, through the background text. */
  private void sign() {
    SignatureView pad = screen.signatureView;
    long t = SystemClock.uptimeMillis();
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
    for (int y = 1; y < pad.getLayoutParams().height; y++) {
      pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
    }
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
  }

  @Test
  public void confirmReturnsTheSignatureAsPngOnceSigned() {
    screen.findViewById(R.id.confirm).performClick();
    // Confirm on an untouched pad leaves the screen open, and so does confirm after reset clears a
    // stroke.
    assertFalse(screen.isFinishing());
    sign();
    screen.findViewById(R.id.reset).performClick();
    screen.findViewById(R.id.confirm).performClick();
    assertFalse(screen.isFinishing());

    sign();
    screen.findViewById(R.id.confirm).performClick();
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    byte[] png = shadowOf(screen).getResultIntent().getByteArrayExtra("resultBMP");
    // A PNG file starts with one signature byte followed by the ASCII letters PNG, so bytes 1 to 3
    // identify the format.
    assertEquals("PNG", new String(png, 1, 3));
    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
    // Row 20 at x lies on the stroke and is black; 100 pixels to the left nothing was drawn, so
    // that pixel is white.
    assertEquals(Color.BLACK, image.getPixel(x, 20));
    assertEquals(Color.WHITE, image.getPixel(x - 100, 20));
  }

  @Test
  public void signsAfterLeavingAndComingBack() {
    SignatureView pad = screen.signatureView;
    pad.surfaceDestroyed(pad.getHolder());
    pad.surfaceCreated(pad.getHolder());
    sign();
    screen.findViewById(R.id.confirm).performClick();
    // A surface destroy after confirm must leave the OK result already set.
    pad.surfaceDestroyed(pad.getHolder());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void closesAfterTwoIdleMinutesCountedFromTheLastTouch() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    sign();
    // The stroke restarts the idle count: 180 seconds have passed, but only 90 since the touch, so
    // the screen stays open; 30 more make 120, and it finishes as cancelled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    assertFalse(screen.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
  }
}
