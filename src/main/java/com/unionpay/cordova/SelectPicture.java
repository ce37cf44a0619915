/*
 * Lets a Cordova page take a photo and get it back as a string. startPicture opens
 * ImageGridActivity and registers a local receiver for the "pic" action. When that broadcast
 * arrives, the receiver uses whatever bitmap the static field holds: it records the img_path extra
 * and scales the image so that its longer side is at most 320 pixels. It then converts the image
 * with StringUtils.bitmapToString and resolves the callback with {imageString}. Finally it clears
 * the static field and unregisters itself, so each startPicture call serves one result.
 */
package com.unionpay.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.util.DeviceInfoCollector;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.takepicture.ImageGridActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPicture {

    /**
     * Action name that the receiver registered in startPicture listens for.
     */
    public static final String FLAG = "pic";
    /**
     * 选择相片
     */
    // 最终选择到的图片的压缩图
    public static Bitmap bitmap = null;
    // 最终的结果图
    private Bitmap resultBitmap = null;
    // 图片路径
    private String mResultImagePath;
    // 调用本类的activity
    private Context context;
    // 供cordova使用的callbackContext
    private CallbackContext callbackContext;
    // 广播接收者
    private ReceiveBroadCast receiveBroadCast;

    public SelectPicture(Context context, CallbackContext callbackContext) {
        this.context = context;
        this.callbackContext = callbackContext;
    }

    /**
     * 压缩图片
     */
    private Bitmap compressImage(Bitmap image, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

    /**
     * 是否注册广播，然后注销广播
     */
    private void unregisterReceiver() {
        // Setting the field to null lets a later startPicture call register a new receiver.
        if (receiveBroadCast != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiveBroadCast);
            receiveBroadCast = null;
        }
    }

    /**
     * 得到一个转化后的Bitmap
     *
     * @return bitmap
     */
    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    /**
     * 得到图片路径
     */
    public String getResultImagePath() {
        return mResultImagePath;
    }

    public void setBitmapPath(String img_path) {
        this.mResultImagePath = img_path;
    }

    /**
     * 打开图片选择页面来拍照
     */
    public void startPicture() {
        // Without mounted external storage, the user sees a toast and the method returns without
        // registering a receiver or opening the picker.
        if (!DeviceInfoCollector.isSdCardMounted()) {
            Toast.makeText(context, UiMessages.MESSAGE_55,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // 动态注册广播
        if (receiveBroadCast == null) {
            receiveBroadCast = new ReceiveBroadCast();
            IntentFilter filter = new IntentFilter();
            filter.addAction(FLAG);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiveBroadCast, filter);
        }
        Intent intent = new Intent(context, ImageGridActivity.class);
        intent.putExtra("isHaveAlbum", false);
        intent.putExtra("isFromCordova", true);
        context.startActivity(intent);
    }

    /**
     * 图片转变的方法
     *
     * @param bitmap  原图
     * @param spec    边长
     * @param quality 压缩质量 0-100
     * @return 缩小后图片
     */
    public Bitmap transImage(Bitmap bitmap, int spec, int quality) {
        Logger.debug("", "transImage:start");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: a 1280x960 image with spec 320 gives max 1280, scale 0.25 and a 320x240 copy.
        // Images already within spec are returned as the same object.
        int max = (width < height) ? height : width;
        // 缩小图片的尺寸
        if (max > spec) {
            float scale = (float) spec / max;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap newBM = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                    matrix, false);
            if (!bitmap.isRecycled()) {
                // The source is recycled after scaling, so callers must not touch the bitmap they
                // passed in once a scaled copy is returned.
                bitmap.recycle();// 释放Bitmap的像素内存
            }
            bitmap = newBM;
        }
        return bitmap;
    }

    class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (bitmap != null) {
                Logger.log("path = " + intent.getStringExtra("img_path"));
                mResultImagePath = intent
                        .getStringExtra("img_path");
                // When the stored bitmap is already small, b is that same object, so recycling b
                // below frees it in either case.
                Bitmap b = transImage(bitmap, 320, 100);
                String imageStr = StringUtils.bitmapToString(b);
                if (!b.isRecycled()) {
                    b.recycle();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imageString", imageStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callbackContext.success(jsonObject);
                // Clearing the shared field stops a later broadcast from sending the same picture
                // again.
                bitmap = null;
            }
            // Unregisters after every broadcast, whether or not a picture was sent.
            unregisterReceiver();
        }

    }

}
