/*
 * Carries branding images as Base64 strings, plus a version and a colour string. It converts to
 * and from a Base64-wrapped JSON object with the keys main, wel, result, version and rgb. parse
 * reads exactly the keys that toJsonString writes. Each get...Drawable call decodes its image
 * afresh into a BitmapDrawable.
 */
package com.unionpay.client.mpos.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.unionpay.client.mpos.util.BitmapUtils;

/** Logo信息 */
public final class LogoInfo implements Serializable {
	
	private String mainImage;			// 主页logo
	private String welcomeImage;		// 欢迎画面图片
	private String resultImage;			// 结果画面背景
	private String version;				// 版本号
	private String rgb;					//字体颜色
	
	public void setRgb(String rgb) {
		this.rgb = rgb;
	}
	/**
	 * 获取Logo版本
	 * 
	 * @return
	 */
	public String getVersion() {
		
		return version;
	}
	/**
	 * 将Base64编码的JSON字符串解析成LogoInfo对象
	 * 
	 * @param str
	 * @return
	 */
	public static LogoInfo parse(String str) {
		
		// Any failure, such as bad Base64 or bad JSON, is swallowed and returns null, so callers
		// must check for null. optString turns a missing key into an empty string, not null.
		LogoInfo logoInfo = null;
		
		try {
			str = new String(Base64.decode(str, Base64.NO_WRAP));
			JSONObject js = new JSONObject(str);
			logoInfo = new LogoInfo();
			logoInfo.setMainImage(js.optString("main"));
			logoInfo.setWelcomeImage(js.optString("wel"));
			logoInfo.setResultImage(js.optString("result"));
			logoInfo.setVersion(js.optString("version"));
			logoInfo.setRgb(js.optString("rgb"));
		} catch (Exception e) {
		}
		
		return logoInfo;
	}
	
	/**
	 * 获取logo对象
	 * 
	 * @return 当不为空时，返回实际的Drawable
	 */
	public Drawable getMainDrawable(){
		
		Drawable d = null;
		
		// Unlike the welcome and result images, the main logo is decoded here directly with these
		// BitmapFactory options instead of through BitmapUtils.
		if(null != mainImage){
			byte[] data = mainImage.getBytes();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inTargetDensity = 8;
			opt.inScaled = true;
			byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
			Bitmap logoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
			// decodeByteArray returns null for data it cannot read as an image, which leaves the
			// result null.
			if(null != logoBitmap) {
				d = new BitmapDrawable(logoBitmap);
			}
		}
		
		return d;
	}
	
	public void setMainImage(String mainImage) {
		this.mainImage = mainImage;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * 获取欢迎画面
	 * 
	 * @return
	 */
	public Drawable getWelcomeDrawable(){
		
		Drawable d = null;
		
		if(null != welcomeImage){
			byte[] data = welcomeImage.getBytes();
			// Decoding is delegated to BitmapUtils. If it returns null, this method returns null
			// too.
			Bitmap bp = BitmapUtils.decodeBase64Bitmap(data);
			if(null != bp) {
				d = new BitmapDrawable(bp);
			}
		}
		
		return d;
	}
	
	public void setWelcomeImage(String welcomeImage) {
		this.welcomeImage = welcomeImage;
	}
	
	/**
	 * 返回交易结果的图片
	 * 
	 * @return
	 */
	public Drawable getResultDrawable(){
		
		Drawable d = null;
		
		if(null != resultImage){
			byte[] data =  resultImage.getBytes();
			// Same path as the welcome image: a null field or an undecodable image yields null.
			Bitmap bp = BitmapUtils.decodeBase64Bitmap(data);
			if(null != bp) {
				d = new BitmapDrawable(bp);
			}
		}
		
		return d;
	}
	
	public void setResultImage(String resultImage) {
		this.resultImage = resultImage;
	}
	
	/**
	 * JSONObject.put with a null value removes the key, so an unset field is left out of the
	 * output rather than written as null. On a round trip through parse, such a field comes back
	 * as an empty string.
	 */
	public String toJsonString(){
		JSONObject js = new JSONObject();
		try {
			js.put("rgb", rgb);
			js.put("wel", welcomeImage);
			js.put("main", mainImage);
			js.put("result", resultImage);
			js.put("version", version);
		} catch (JSONException e) {
		}
		byte[] bytes = js.toString().getBytes();
		// NO_WRAP matches the flag parse uses, so the output has no line breaks.
		String str = new String(Base64.encode(bytes, Base64.NO_WRAP));
		return str;
	}
}
