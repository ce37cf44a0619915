/*
 * Loads the native upSig library when the class loads and, through one shared instance, exposes
 * its BMP-to-JBIG file conversion.
 */
package com.unionpay.client.mpos.sdk.widget;

public class XSignatureUtils {	

	private static XSignatureUtils _instance;	
	
	static {
		
		System.loadLibrary("upSig");
		
	}
	
	public static final XSignatureUtils getInstance()
	{
		if( _instance == null )
			_instance = new XSignatureUtils();
		return _instance;
	}
	
	public native int bmp2jbig( String bmpFile , String jbigFile , String resultStr );
	
}
