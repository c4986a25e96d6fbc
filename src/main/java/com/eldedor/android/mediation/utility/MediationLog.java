/*
 * Thin wrappers over android.util.Log at five levels, in three overload sets. One set logs under
 * the fixed tag mediation, one under a tag the caller passes, and one under the fixed tag with the
 * source's mediation space put in front of the text.
 */
package com.eldedor.android.mediation.utility;

import android.util.Log;

import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public class MediationLog {
	
	private static final String TAG = "mediation";
	
	public static void v(String text){
		Log.v(TAG, text);
	}
	
	public static void i(String text){
		Log.i(TAG, text);
	}
	
	public static void d(String text){
		Log.d(TAG, text);
	}
	
	public static void w(String text){
		Log.w(TAG, text);
	}
	
	public static void e(String text){
		Log.e(TAG, text);
	}
	
	public static void v(String tag, String text){
		Log.v(tag, text);
	}
	
	public static void i(String tag, String text){
		Log.i(tag, text);
	}
	
	public static void d(String tag, String text){
		Log.d(tag, text);
	}
	
	public static void w(String tag, String text){
		Log.w(tag, text);
	}
	
	public static void e(String tag, String text){
		Log.e(tag, text);
	}
	
	public static void v(MediationSourceInfo source, String text){
		Log.v(TAG, getMessage(source, text));
	}
	
	public static void i(MediationSourceInfo source, String text){
		Log.i(TAG, getMessage(source, text));
	}
	
	public static void d(MediationSourceInfo source, String text){
		Log.d(TAG, getMessage(source, text));
	}
	
	public static void w(MediationSourceInfo source, String text){
		Log.w(TAG, getMessage(source, text));
	}
	
	public static void e(MediationSourceInfo source, String text){
		Log.e(TAG, getMessage(source, text));
	}
	
	/**
	 * Puts the space in brackets directly before the text, so space 3 with text loaded gives
	 * [3]loaded. The source must be non-null, since its field is read directly.
	 */
	private static String getMessage(MediationSourceInfo source, String text){
		return "[" + source.mediationSpace + "]" + text;
	}
}
