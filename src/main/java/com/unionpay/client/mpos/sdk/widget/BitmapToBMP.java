/*
 * Converts Android Bitmaps into BMP file data. bitmapToBmpBytes reads ARGB pixels and builds an
 * in-memory 24-bit BMP from a 14-byte file header, a 40-byte info header and padded bottom-up
 * rows, and writefile stores any byte array at a path. convertToBlackWhite returns a greyscaled,
 * resized copy of a bitmap, while saveBmp writes a 1-bit BMP with a two-colour palette directly to
 * a file through the little-endian writeWord/writeDword/writeLong helpers.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapToBMP {
	
	//添加图像信息头
	private static byte[] addBMPImageInfosHeader(int wWidth, int wHeight){
		// Fields: header size 40, width, positive height (rows stored bottom-up), 1 plane, 24
		// bits, no compression, then image size as padded row times height, e.g. width 5, height 2
		// gives 16*2 = 32; the rest are zero.
		return ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(40).putInt(wWidth).putInt(wHeight)
				.putShort((short) 1).putShort((short) 24).putInt(0).putInt(((wWidth * 3 + 3) & ~3) * wHeight)
				.putInt(0).putInt(0).putInt(0).putInt(0).array();
	}
	
	
	//添加图像文件头
	private static byte[] addBMPImageHeader(int bmpDatasize){
		// File header: signature, total size as pixel bytes plus 54, reserved zeros, and pixel
		// data offset 54.
		return ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x4D42)
				.putInt(bmpDatasize + 54).putInt(0).putInt(54).array();
	}
	
	
	//转换为RGB_888
	private static byte[] addBMP_RGB_888(int[] b, int wWidth, int wHeight){
		
		int bR =  b.length ;
		System.out.println(b.length);
		// each row is padded to a multiple of four bytes
		int rowSize = (wWidth * 3 + 3) & ~3;
		byte[] rt = new byte[rowSize * wHeight];
		int i = 0,j = 0, k = 0, ssI = 0;
		// Rows go from last to first, as a positive-height BMP expects; i is the index of a row's
		// last pixel and ssI its first, which assumes b.length = width*height.
		for(i=bR-1; i>=0; i-=wWidth){
			ssI = i - wWidth + 1;
			for(j=ssI; j<=i; ++j){
				// Bytes are written blue, green, red, taken from the low bytes of the ARGB int;
				// alpha is dropped.
				rt[k]   = (byte)((b[j]>>0) & 0xFF);
				rt[k+1] = (byte)((b[j]>>8) & 0xFF);
				rt[k+2] = (byte)((b[j]>>16) & 0xFF);
				k += 3;
			}
			// Rounds k up to a multiple of 4 so each row starts aligned, e.g. width 5 ends a row
			// at 15 and the next starts at 16; padding bytes stay zero from the array's creation.
			k = (k + 3) & ~3;
		}
		return rt;
	}
	
	
	
	public static byte[] bitmapToBmpBytes(Bitmap bm) {
		if (null == bm) {
			return null;
		}

		int W = bm.getWidth();
		int H = bm.getHeight();
		int[] bb_32 = new int[W * H];
		bm.getPixels(bb_32, 0, W, 0, 0, W, H);

		// 先把图片转为RGB_888格式
		byte[] bb_24 = addBMP_RGB_888(bb_32, W, H);
		// 添加图像文件头
		byte[] file_header = addBMPImageHeader(bb_24.length);
		// 添加文件信息头
		byte[] infos_header = addBMPImageInfosHeader(W, H);
		// 54为文件头与信息头的长度
		byte[] last = new byte[bb_24.length + 54];
		System.arraycopy(file_header, 0, last, 0, file_header.length);
		System.arraycopy(infos_header, 0, last, file_header.length, infos_header.length);
		System.arraycopy(bb_24, 0, last, file_header.length + infos_header.length, bb_24.length);
		return last;
	}

	/**
	 * An existing file is deleted and recreated before writing; an IOException is printed, not
	 * thrown.
	 */
	public static void writefile(String path, byte[] filebytes)
	{
	try {
		File file = new File(path);
		if (!file.exists())
		{
			file.createNewFile();
		}
		else
		{
			file.delete();
			file.createNewFile();
		}
		FileOutputStream bos = new FileOutputStream(path);
		bos.write(filebytes);
		bos.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

	public static Bitmap convertToBlackWhite(Bitmap bmp) {
		int width = bmp.getWidth();  
		int height = bmp.getHeight();  
		int[] pixels = new int[width * height];  
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);  
		// 图片灰色化
		int alpha = 0xFF << 24;  
		for(int i = 0; i < height; i++)  
		{  
		      for(int j = 0; j < width; j++)  
		      { 
		          int grey = pixels[width * i + j];

				  int red = ((grey & 0x00FF0000 ) >> 16);
		          int green = ((grey & 0x0000FF00) >> 8);
		          int blue = (grey & 0x000000FF);

				  // Weighted luminance, e.g. red 200, green 100, blue 50 gives 59+60+5.5 = 124.5,
				  // truncated to 124, then copied into all three channels with full alpha.
				  grey = (int)(green * 0.59 + red * 0.3 + blue * 0.11);
		          grey = alpha | (grey << 16) | (grey << 8) | grey;
		          pixels[width * i + j] = grey;
		       }
		 }
		 Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);  
		 newBmp.setPixels(pixels, 0, width, 0, 0, width, height);  
		 // ThumbnailUtils scales and centre-crops the grey bitmap to 380 by 460.
		 Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(newBmp, 380, 460);
		  return resizeBmp;
	}



	public static void saveBmp(Bitmap bitmap, String bmpFileName) {
			if (null == bitmap) {
			  return;
		    }
			int W = bitmap.getWidth();
			int H = bitmap.getHeight();
			// each 1-bit row is padded to a multiple of four bytes
			int rowBytes = (W + 31) / 32 * 4;
			int iCount = H * rowBytes;

			try {
				File file = new File(bmpFileName);
				if(!file.exists()){
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(bmpFileName);
				writeWord(fos, 0x4D42);
				// Pixel data starts at 62: the 14-byte file header, the 40-byte info header and 8
				// palette bytes.
				writeDword(fos, 14 + 48 + iCount);
				writeWord(fos, 0);
				writeWord(fos, 0);
				writeDword(fos, 14 + 48);

				writeDword(fos, 40);
				writeLong(fos, W);
				writeLong(fos,  H);
				writeWord(fos, 1);
				// One bit per pixel.
				writeWord(fos, 1);
				writeDword(fos, 0);// 压缩模式
				writeDword(fos, 0);
				writeLong(fos, 0);
				writeLong(fos, 0);
				writeDword(fos, 0);
				writeDword(fos, 0);

				// Palette index 0 is black and index 1 is white, each in blue, green, red, zero
				// order.
				fos.write(new byte[]{0, 0, 0, 0});
				fos.write(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0});

				// Prefilled with 0xFF, so any byte the loop does not write reads as all white.
				byte[] bits = new byte[iCount];
				for(int i=0; i<bits.length; i++)
				 bits[i] = ((byte) 0xFF);
				int rest = 0;
				byte currVal = 0x0;
				for(int i  = H-1; i >0; i-- ){
					rest = 0;
					for(int j=0; j<W; j++){
						int pixel=bitmap .getPixel(j, i);
						
			            int pixelGreen = Color.green(pixel);
			            int pixelBlue = Color.blue(pixel);
			            int pixelAlpha = 0xFF00FFFF;
						int pixelRed = (pixel | pixelAlpha) >> 16 & 0xFF;
						// A pure white pixel sets bit number rest in currVal; any other colour
						// clears it.
						if( pixelRed == 255 && pixelGreen == 255 && pixelBlue == 255){
							currVal = (byte) ((int)currVal | (int)(Math.pow((double)2, (double)rest)));
						}else{
							currVal = (byte) ((int)currVal & ~(int)(Math.pow((double)2, (double) rest)));
						}
						if(j !=0 && j %8 ==0 ){
							bits[H * rowBytes-(int)(j/8)]=currVal;
							rest = 0;
							continue;
						}
						rest++;
					}
					H--;
				}
				fos.write(bits);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected static void writeWord(FileOutputStream stream, int value)
				throws IOException {
			// Writes the low 16 bits, low byte first.
			stream.write(new byte[]{(byte) value, (byte) (value >> 8)});
		}

		protected static void writeDword(FileOutputStream stream, long value)
				throws IOException {
			// Writes the low 32 bits, low byte first; writeLong does the same.
			stream.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
		}

		protected static void writeLong(FileOutputStream stream, long value)
				throws IOException {
			stream.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
		}

	
	
}
