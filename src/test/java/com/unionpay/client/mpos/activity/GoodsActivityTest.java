/*
 * Exercises the goods shelf, its manager and editor, and the picture picker that fills an editor's
 * photo box, with Robolectric playing camera, crop and media store. Pictures are real PNG files
 * written to the shadowed external storage, either where the camera intent asks or as album files
 * listed by the Pictures provider. The editor test moves the screens through their lifecycles by
 * hand, pausing and restarting controllers as a user would move between them. It also checks that
 * goods persist through GoodsManager after its singleton is dropped and reloaded. The checkout
 * test adds goods directly, sets counts through the item popup and ends in the shared card flow
 * from CheckInActivityTest.
 */
package com.unionpay.client.mpos.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.GoodsItem;
import com.unionpay.client.mpos.model.GoodsManager;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.widget.takepicture.ImageGridActivity;
import com.unionpay.client.mpos.widget.takepicture.SelectPictureLayout;
import com.unionpay.stub.server.StubServer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoodsActivityTest {

  @Before
  public void setUp() {
    // Storage is mounted so pictures can be written, and the camera permission is granted so the
    // picker may start the camera; GoodsManager's singleton is dropped so goods from an earlier
    // test do not carry over.
    TestHost.phone();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ReflectionHelpers.setStaticField(GoodsManager.class, "instance", null);
    // The gesture lock stays off for every test here.
    SessionManager.getInstance().setLockEnabled(false);
  }

  /** A picture file of that size, as a camera or the album holds. */
  static void png(File file, int width, int height) throws Exception {
    // Parent folders are made so the write has a folder to go into; a new TYPE_INT_RGB image is
    // all black at the given size.
    file.getParentFile().mkdirs();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
        java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
  }

  /**
   * Returns the text of each grid cell as TestHost.rows renders it, for comparing against a
   * string.
   */
  private static List<String> cells(Activity screen) {
    GridView grid = (GridView) screen.findViewById(R.id.gridview_goods);
    return TestHost.rows(grid.getAdapter(), grid);
  }

  /** The camera: the picker takes a photo, has it cropped and sends it back; its path. */
  static String takePhoto(SelectPictureLayout photo) throws Exception {
    // Tapping the box starts the picker; isHaveAlbum false means the camera-only path.
    photo.performClick();
    Intent pick = shadowOf((Activity) photo.getContext()).getNextStartedActivity();
    assertFalse(pick.getBooleanExtra("isHaveAlbum", true));
    ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
    ShadowActivity shadow = shadowOf(picker);
    Intent capture = shadow.getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // The picker names the file the camera must write; the test plays the camera by writing a
    // 640x480 picture there.
    File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    png(file, 640, 480);
    // Returning OK for the capture makes the picker ask for a crop of that same file.
    shadow.receiveResult(capture, Activity.RESULT_OK, null);
    Intent crop = shadow.getNextStartedActivityForResult().intent;
    assertEquals("com.android.camera.action.CROP", crop.getAction());
    assertEquals(Uri.fromFile(file), crop.getData());
    // The test plays the crop by overwriting the same file with a 480x480 square.
    png(file, 480, 480);
    shadow.receiveResult(crop, Activity.RESULT_OK, null);
    assertTrue(picker.isFinishing());
    // The picker's result reaches the photo box only after the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    return file.getPath();
  }

  private static void save(GoodsEditorActivity editor, String name, String price) {
    TestHost.type(editor, R.id.edtName, name);
    TestHost.type(editor, R.id.edtPrice, price);
    editor.findViewById(R.id.button_title_right).performClick();
  }

  @Test
  public void goodsAreAddedEditedAndDeletedFromTheManager() throws Exception {
    ActivityController<GoodsActivity> shelf = Robolectric.buildActivity(GoodsActivity.class).setup();
    // With no goods yet, the empty layout shows and checkout is disabled.
    assertEquals(View.VISIBLE, shelf.get().findViewById(R.id.layoutEmpty).getVisibility());
    assertFalse(shelf.get().findViewById(R.id.btnCheckIn).isEnabled());
    shelf.get().findViewById(R.id.button_title_right).performClick();
    // The shelf is paused and stopped by hand because starting another screen does not move it on
    // here; the manager below is handled the same way.
    shelf.pause().stop();
    ActivityController<GoodsMgerActivity> manager = TestHost.open(GoodsMgerActivity.class);
    // While there are no goods, only the add cell is shown.
    assertEquals("[添加商品]", cells(manager.get()).toString());
    ((GridView) manager.get().findViewById(R.id.gridview_goods)).performItemClick(null, 0, 0);
    manager.pause().stop();
    GoodsEditorActivity editor = TestHost.open(GoodsEditorActivity.class).get();

    save(editor, "苹果", "2.5");
    // The editor validates in this order: picture, then a non-empty name, then a price above 0;
    // each failure keeps the editor open.
    assertEquals("商品图片未添加", ShadowToast.getTextOfLatestToast());
    SelectPictureLayout photo = (SelectPictureLayout) editor.findViewById(R.id.takePhoto);
    String path = takePhoto(photo);
    assertEquals(path, photo.getPicturePath());
    // The 480x480 crop comes back 320 wide, so the box holds a scaled picture rather than the
    // file's own size.
    assertEquals(320, photo.getPicture().getWidth());
    save(editor, "", "2.5");
    assertEquals("商品名称不能为空", ShadowToast.getTextOfLatestToast());
    save(editor, "苹果", "0");
    assertEquals("商品金额应大于0", ShadowToast.getTextOfLatestToast());
    assertFalse(editor.isFinishing());
    save(editor, "苹果", "2.5");
    assertTrue(editor.isFinishing());

    // Restarting the manager reloads the grid; the new goods sit before the add cell, shown as
    // name and price with 元.
    manager.restart().start().resume();
    assertEquals("[苹果 2.5元, 添加商品]", cells(manager.get()).toString());
    ((GridView) manager.get().findViewById(R.id.gridview_goods)).performItemClick(null, 0, 0);
    editor = TestHost.open(GoodsEditorActivity.class).get();
    // Reopened goods keep the camera photo's path.
    assertEquals(path, ((SelectPictureLayout) editor.findViewById(R.id.takePhoto)).getPicturePath());
    save(editor, "红苹果", "3");
    assertTrue(editor.isFinishing());
    // kept in the app's preferences: a new start loads them
    ReflectionHelpers.setStaticField(GoodsManager.class, "instance", null);
    GoodsManager.getInstance().loadGoods();
    manager.pause().stop().restart().start().resume();
    assertEquals("[红苹果 3元, 添加商品]", cells(manager.get()).toString());

    ((GridView) manager.get().findViewById(R.id.gridview_goods)).performItemClick(null, 0, 0);
    editor = TestHost.open(GoodsEditorActivity.class).get();
    // Deleting from the editor closes it; when the shelf is restarted, it is empty again.
    editor.findViewById(R.id.imgBtnDel).performClick();
    assertTrue(editor.isFinishing());
    manager.pause().stop().destroy();
    shelf.restart().start().resume();
    assertEquals(View.VISIBLE, shelf.get().findViewById(R.id.layoutEmpty).getVisibility());
    assertEquals("[]", cells(shelf.get()).toString());
  }

  /** The popup's view among the windows on screen. */
  private static View popupButton(int id) {
    // Popups are added to the window manager as windows of their own; the newest, last in the
    // list, is taken as the open item popup.
    WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.WINDOW_SERVICE);
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    return views.get(views.size() - 1).findViewById(id);
  }

  @Test
  public void chosenCountsMakeTheTotalAndCheckoutStartsTheGoodsGathering() throws Exception {
    // This test runs its own stub server and stops it in finally, so a failing assertion does not
    // leave it running.
    StubServer server = TestHost.server();
    try {
      Merchant.signIn(server);
      File file = new File(Environment.getExternalStorageDirectory(), "UPmPOS/goods.png");
      png(file, 100, 100);
      // Two goods share one 100x100 picture and are added straight through the manager before the
      // shelf is built.
      GoodsManager.getInstance().addGoods(new GoodsItem("苹果", "2.5", file.getPath()));
      GoodsManager.getInstance().addGoods(new GoodsItem("面包", "1.2", file.getPath()));
      GoodsActivity shelf = Robolectric.buildActivity(GoodsActivity.class).setup().get();
      shelf.findViewById(R.id.btnCheckIn).performClick();
      // Checking out with nothing chosen only raises a toast.
      assertEquals("请先选择商品", ShadowToast.getTextOfLatestToast());

      GridView grid = (GridView) shelf.findViewById(R.id.gridview_goods);
      // Tapping a cell opens its popup; counts start from none, so two adds give 2.
      grid.performItemClick(grid.getChildAt(0), 0, 0);
      popupButton(R.id.add_item).performClick();
      popupButton(R.id.add_item).performClick();
      assertEquals("2", ((TextView) popupButton(R.id.item_count)).getText().toString());
      grid.performItemClick(grid.getChildAt(1), 1, 1);
      popupButton(R.id.add_item).performClick();
      popupButton(R.id.add_item).performClick();
      // For bread, add, add, minus leaves 1, so the total is 2 × 2.50 + 1 × 1.20 = 6.20.
      popupButton(R.id.minus_item).performClick();
      TextView total = (TextView) shelf.findViewById(R.id.totalPrice);
      assertEquals("6.20", total.getText().toString());
      assertEquals("[2 苹果 2.5元, 1 面包 1.2元]", cells(shelf).toString());
      // Trash clears bread and leaves 5.00; one more add on the same popup brings bread back to 1,
      // so the total is 6.20 again.
      popupButton(R.id.trash_item).performClick();
      assertEquals("5.00", total.getText().toString());
      popupButton(R.id.add_item).performClick();

      shelf.findViewById(R.id.btnCheckIn).performClick();
      Map<String, Object> params = CheckInActivityTest.cardFlow(shelf);
      // The 6.20 total goes to the card flow as 620 cents padded to 12 digits.
      assertEquals("000000000620", params.get("amount"));
      assertEquals("1", params.get("shelfFlag"));
    } finally {
      server.stop();
    }
  }

  /** The phone's picture store (MediaStore's image table): one album of the files listed. */
  public static final class Pictures extends ContentProvider {
    /**
     * Paths served as rows; a test sets this before registering the provider, and being static
     * lets the test set it without a provider instance.
     */
    static String[] files = {};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // The cursor has exactly the requested columns; rows come only for a path ending in
      // /images/media, so any other table gets an empty cursor.
      MatrixCursor cursor = new MatrixCursor(projection);
      for (int i = 0; uri.getPath().endsWith("/images/media") && i < files.length; i++) {
        Object[] row = new Object[projection.length];
        for (int c = 0; c < projection.length; c++) {
          String column = projection[c];
          // Every file gets the same bucket name and id, so all land in one album; any other
          // column gets the row index as text.
          row[c] = column.equals(MediaStore.Images.Media.DATA) ? files[i]
              : column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera"
              : column.equals(MediaStore.Images.Media.BUCKET_ID) ? "1" : String.valueOf(i);
        }
        cursor.addRow(row);
      }
      return cursor;
    }

    @Override
    public boolean onCreate() {
      // Returning true marks the provider as loaded; getType and the write methods serve nothing.
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void albumPictureIsPickedFromTheGrid() throws Exception {
    File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
    png(new File(dir, "a.png"), 800, 600);
    png(new File(dir, "b.png"), 200, 200);
    Pictures.files = new String[] {dir + "/a.png", dir + "/b.png"};
    // Registers Pictures under the media store's authority, so the picker's queries reach it.
    Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
    GoodsEditorActivity editor = Robolectric.buildActivity(GoodsEditorActivity.class).setup().get();
    SelectPictureLayout photo = (SelectPictureLayout) editor.findViewById(R.id.takePhoto);
    // back on the picker sends no picture: the box stays empty and stops listening
    photo.performClick();
    // The picker is built here directly rather than from the editor's started intent.
    ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
    picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(picker.isFinishing());
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(photo.getPicture());

    photo.performClick();
    picker = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
    GridView grid = (GridView) picker.findViewById(R.id.gridview);
    // Two files give three cells, one more than the album holds.
    assertEquals(3, grid.getAdapter().getCount());
    ImageView cell = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.image);
    // Thumbnails load asynchronously, so the test waits for cell 1's image to be set before
    // tapping.
    assertTrue(TestHost.idleUntil(() -> cell.getDrawable() != null, 5000));
    grid.performItemClick(null, 1, 1);
    assertTrue(picker.isFinishing());
    shadowOf(Looper.getMainLooper()).idle();
    // 320x240 is an 800x600 picture scaled to width 320, which matches a.png.
    assertEquals(320, photo.getPicture().getWidth());
    assertEquals(240, photo.getPicture().getHeight());
    // only a camera photo gives the path the editor saves
    assertNull(photo.getPicturePath());
  }
}
