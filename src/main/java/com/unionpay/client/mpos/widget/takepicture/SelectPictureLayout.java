/*
 * A compound view that, when tapped, opens ImageGridActivity and shows the returned picture as a
 * preview whose longer side is at most 320 pixels. A tap registers a local receiver for "pic" if
 * none is registered. The receiver takes the bitmap from the static pendingBitmap, clears it, and
 * passes it through the handler to showBitmap, which unregisters the receiver. A "pic" broadcast
 * that arrives while pendingBitmap is null also unregisters it, so each registration ends with one
 * pick or one cancel.
 */
package com.unionpay.client.mpos.widget.takepicture;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.util.DeviceInfoCollector;
import com.unionpay.client.mpos.util.Logger;

public class SelectPictureLayout extends RelativeLayout {
	 /** 
     * 选择本地图片或照相 
     */  
	public static Bitmap pendingBitmap = null;  
    private Context context;   
    /**
     * Holds the img_path extra from the last accepted broadcast, which is null for grid picks
     * since they send none, or a value given to setPicturePath.
     */
    private String picturePath;
    private PictureReceiver receiver;
    private TextView textView;
    private ImageView imageView;
    private ImageView resultView;
    /**
     * Never set to true in this class, so the grid activity skips the album and opens the camera
     * directly.
     */
    private boolean haveAlbum = false;
    /**
     * The preview bitmap, possibly the scaled copy; getPicture returns it.
     */
    private Bitmap bitmap = null;
    
    public SelectPictureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.takepicture_layout, this, true);
        imageView = (ImageView) findViewById(R.id.img_view);
        textView = (TextView) findViewById(R.id.text_view);
        resultView = (ImageView) findViewById(R.id.resultBmp);
        resultView.setVisibility(View.GONE);
    	this.setOnClickListener(clickListener);
    }
    
    private OnClickListener clickListener = new OnClickListener() {
  		
  		@Override
  		public void onClick(View v) {
  			// Checks storage before registering anything, so a refused tap leaves no receiver
  			// behind.
  			if (!DeviceInfoCollector.isSdCardMounted()) {
  				Toast.makeText(context, UiMessages.SD_CARD_NOT_MOUNTED, Toast.LENGTH_SHORT).show();
  				return;
  			}
  			// The null check stops repeated taps from registering a second receiver.
  			if (receiver == null) {
  				receiver = new PictureReceiver();
  				IntentFilter intentFilter = new IntentFilter();
  	  			intentFilter.addAction("pic");
  				LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
  			}
  			Intent intent = new Intent(context, ImageGridActivity.class);
  			intent.putExtra("isHaveAlbum", haveAlbum);
  			context.startActivity(intent);
  		}
  	};
  	
    final class PictureReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, final Intent intent) {
    		// A non-null field means a picture was handed over; clearing it afterwards stops a
    		// later cancel broadcast from reusing it.
    		if (SelectPictureLayout.pendingBitmap != null) {
        		final Message messages = Message.obtain();
        		messages.what = 1001;
        		messages.obj = pendingBitmap;
        		Logger.print("path = " + intent.getStringExtra("img_path"));
        		picturePath = intent.getStringExtra("img_path");
        		// The handler is bound to the looper of the thread that created this view, so
        		// showBitmap runs there.
        		handler.sendMessage(messages);
        		SelectPictureLayout.pendingBitmap = null;
    		} else {
    			unregisterReceiver();
    		}
    	}
    }
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

    	@Override
    	public void handleMessage(final Message msg) {
    		switch (msg.what) {
    		case 1001:
    			Bitmap bitmap = (Bitmap) msg.obj;
    			showBitmap(bitmap);
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * Safe to call repeatedly: once the receiver is null, later calls do nothing.
     */
    private void unregisterReceiver() {
    	if (receiver != null) {
    		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    		receiver = null;
    	}
    }
    
    public final String getPicturePath() {
    	return picturePath;
    }

    public final void showBitmap(Bitmap bitmap) {
    	int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The longer side decides the scale. For example, 640x480 gives maxSize 640, so the scale
        // is 320/640 = 0.5 and the result is 320x240.
        int maxSize = (width < height) ? height : width;
        if (maxSize > 320) {
        	 float scale = ((float) 320) / maxSize;
        	 Matrix matrix = new Matrix();
        	 matrix.postScale(scale, scale);
        	 Bitmap resizeBitmap = null;
        	 resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
                     height, matrix, false);
        	 // The source is recycled after copying, so whoever passed it in must not draw it
        	 // again.
        	 if (!bitmap.isRecycled()) {
                 bitmap.recycle();
             }
             bitmap = resizeBitmap;
        }
    	BitmapDrawable drawable = new BitmapDrawable(bitmap);
    	imageView.setVisibility(View.GONE);
		textView.setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);
		// Set as a background, the drawable stretches to the view's bounds.
		resultView.setBackgroundDrawable(drawable);
		this.bitmap = bitmap;
		// Once a picture is shown, the receiver is dropped; the next tap registers a new one.
		unregisterReceiver();
    }
    
    public final void setPicturePath(String path) {
    	picturePath = path;
    }
    
    public final void setLabel(String text) {
    	textView.setText(text);
    }

    /** The picture shown, or null before one is chosen. */
    public final Bitmap getPicture() {
    	return bitmap;
    }

    /** Marks the label: the server already holds this picture. */
    public final void markUploaded() {
    	// Appends to the current text, so calling it twice adds the suffix twice.
    	textView.setText(textView.getText() + "（已上传）");
    }
}
