/*
 * Lets the user pick a picture, either from a grid of album images or from a camera shot cropped
 * to a square, and reports the choice through a local "pic" broadcast before finishing. onCreate
 * builds the grid, whose first cell opens the camera, or goes straight to the camera when the
 * caller asks for no album. A capture returns with request 10000, which starts a crop on the same
 * file; the crop returns with 10001, which decodes that file. The bitmap travels in a static field
 * rather than in the broadcast, and SelectPictureLayout's receiver treats a broadcast with that
 * field still null as a cancel.
 */
package com.unionpay.client.mpos.widget.takepicture;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.cordova.SelectPicture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ImageGridActivity extends MPOSActivity{
	List<ImageItem> images;
	GridView gridView;
	AlbumManager albumManager;
	ImageGridAdapter adapter;
	
	/**
	 * Folder under the external storage root for captured and cropped files; launchCamera and both
	 * result branches build the same path from it and photoName.
	 */
	private String appDir = "UPmPOS";
	/**
	 * Set in launchCamera and read back in onActivityResult, so both result steps rely on
	 * launchCamera having run in this instance.
	 */
	private String photoName;
	/**
	 * Taken from the isFromCordova extra; chooses which static field receives the cropped bitmap.
	 */
	private boolean fromCordova;

	/**
	 * Needs mounted external storage and creates the app folder if it is missing. The file name is
	 * IMG followed by a yyyyMMdd_hhmmss timestamp and .jpg.
	 */
	public final void launchCamera(){
		String status = Environment.getExternalStorageState();
		
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			try {
				String appPath = Environment.getExternalStorageDirectory() + "/" + appDir;
		        File appDirative = new File(appPath);
				photoName = "IMG" + 
						DateFormat.format("yyyyMMdd_hhmmss",  
								Calendar.getInstance(Locale.CHINA))  
								+ ".jpg";  
		        if (!appDirative.exists()) {
		        	appDirative.mkdirs();
		        }
		        // -1 is PackageManager.PERMISSION_DENIED; in that case only a toast is shown and
		        // no camera is started.
		        if (-1 == this.checkCallingOrSelfPermission(Manifest.permission.CAMERA)) {
				    Toast.makeText(this, "摄像头不可用，或用户拒绝授权使用", Toast.LENGTH_SHORT).show();
		        } else {
		        	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				    File fPath = new File(appDirative, photoName);
				    Logger.print(" fPath=" + fPath.getAbsolutePath());
				    Uri imageUri = Uri.fromFile(fPath);
				    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    intent.putExtra("orientation", 0);
				    // With EXTRA_OUTPUT the camera writes the full image to this file instead of
				    // returning a thumbnail in the result.
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				    // Request code 10000 is matched by the capture branch of onActivityResult.
				    startActivityForResult(intent, 10000);  
		        }
			} catch (ActivityNotFoundException e) {
				// Shown when no activity handles the capture intent.
				Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG).show();
			}
		} else {
		    Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10000 is the camera capture and 10001 is the crop; any other request code is ignored.
        switch (requestCode) {  
        case 10000:
        	if (resultCode == RESULT_OK) {
             	File fPath1 = new File(Environment.getExternalStorageDirectory() + "/" + appDir + "/" + photoName);
             	Logger.print(" fPath1=" + fPath1.getAbsolutePath());
             	if (fPath1.exists()) {
             		try {
						fPath1.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					} 
             	}
                Uri imageUri1 = Uri.fromFile(fPath1);  
                // The crop reads from and writes back to the same file, so the 10001 branch
                // decodes the cropped image from this path.
                Intent intent = new Intent("com.android.camera.action.CROP");  
                intent.setDataAndType(imageUri1, "image/*");  
                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());  
                intent.putExtra("noFaceDetection", true); // no face detection  
                intent.putExtra("crop", "true");  
                // An aspect of 1:1 asks the cropper for a square selection.
                intent.putExtra("aspectX", 1); // aspectX system use  
                intent.putExtra("aspectY", 1); // aspectY system use  
                intent.putExtra("scale", true);  
                // With return-data false, the result comes back through the EXTRA_OUTPUT file, not
                // as a bitmap in the result intent.
                intent.putExtra("return-data", false);  
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri1);  
                startActivityForResult(intent, 10001);  
            } else {
            	// A cancelled capture sends "pic" with no bitmap, which the receiver treats as a
            	// cancel.
            	Intent intent = new Intent();
            	intent.setAction("pic");
            	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            	finish();
            }
            break;  
        // resultCode is not checked here; whatever is in the file at that moment gets decoded.
        case 10001:  
            try {
            	// If the file cannot be opened, FileNotFoundException skips the broadcast and
            	// finish, and the activity stays open.
            	FileInputStream in = new FileInputStream(Environment.getExternalStorageDirectory()
                        + "/" + appDir + "/" + photoName);
            	Bitmap bitmap1;
            	try {
            		bitmap1 = BitmapFactory.decodeStream(in);
            	} finally {
            		// The stream is closed even when decoding throws; decodeStream returns null
            		// for data it cannot decode.
            		try {
            			in.close();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	}
            	// Cordova callers read SelectPicture.bitmap and all others read pendingBitmap, the
            	// field SelectPictureLayout's receiver checks.
            	if (fromCordova) {
                	SelectPicture.bitmap = bitmap1;
                } else {
                	SelectPictureLayout.pendingBitmap = bitmap1;
                }
            	Intent intent  = new Intent();
        		intent.setAction("pic");

        		// img_path lets the receiver remember where the cropped file lives.
        		intent.putExtra("img_path", Environment.getExternalStorageDirectory()
                        + "/" + appDir + "/" + photoName);
        		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        		finish();
            } catch (FileNotFoundException e) {
            	e.printStackTrace();
            }
            break;  
        default:
            break;
        }  
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.print("ImageGridActivity() onCreate+++");
		Logger.print("" + getIntent() != null ? getIntent().toString() : "");
		fromCordova = getIntent().getBooleanExtra("isFromCordova", false);
		setContentView(R.layout.activity_image_grid);
		// isHaveAlbum defaults to true; when it is false no grid is built and the camera opens at
		// once.
		boolean haveAlbum = getIntent().getBooleanExtra("isHaveAlbum", true);
        if (haveAlbum) {
          albumManager = AlbumManager.getInstance();
  		  albumManager.init(getApplicationContext());
  		
  		  images = new ArrayList<ImageItem>();
  		  images.clear();
  		  // The empty placeholder sits at index 0, where the adapter draws a camera cell, so real
  		  // images start at position 1.
  		  images.add(new ImageItem()); // 占位item，打开照相机
  		  images.addAll(albumManager.getAllImages());
  		
  		  // initialize gridView, 初始化gridView
  		  gridView = (GridView) findViewById(R.id.gridview);
  		  // A transparent selector drawable removes the pressed highlight.
  		  gridView.setSelector(new ColorDrawable(0));
  		  adapter = new ImageGridAdapter(this, images);
  		  gridView.setAdapter(adapter);
  		  gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
  		  {
  			@Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  			{
			    if (position == 0) { // 如果是0，则打开照相机
				      launchCamera();
  				  } else {
  	                // Decodes the full-size file on the UI thread. This branch always fills
  	                // pendingBitmap, whatever fromCordova says, and sends no img_path.
  	                SelectPictureLayout.pendingBitmap = BitmapFactory.decodeFile(images.get(position).path);
    	            Intent intent = new Intent();
    	            intent.setAction("pic");
    	            LocalBroadcastManager.getInstance(ImageGridActivity.this).sendBroadcast(intent);
    	            finish();
  				  }
  			  }
  		  });
      } else {
    	  launchCamera();
      }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back counts as a cancel: the broadcast goes out without a bitmap, then the activity
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
            Intent intent = new Intent();
            intent.setAction("pic");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
		}
		// Returns true for every key code, so this activity consumes all key presses.
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
