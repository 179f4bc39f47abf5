/*
 * Static device checks based on Build fields. Each method compares the lower-cased manufacturer
 * exactly. All of them except isSharp also test whether the lower-cased model contains a fixed
 * fragment, so a model reported as "WX04SH" matches "wx04sh". None of the methods keep state, so
 * any of them can be called at any time.
 */
package jp.co.branotec.c1Browser;

import android.os.Build;

/**
 * モデルチェッククラス
 */
public class ModelChecker
	implements Constants
{
	/**
	 * SHARP製品かどうか確認
	 */
	public static boolean isSharp(){
		if( Build.MANUFACTURER.toLowerCase().equals( "sharp" ) ){
			return true;
		}
		return false;
	}
	/**
	 * HTC（HTL22）かどうか確認
	 */
	public static boolean isHTC_HTL22(){
		if( Build.MANUFACTURER.toLowerCase().equals( "htc" ) &&
				Build.MODEL.toLowerCase().contains("htl22") ){
			return true;
		}
		return false;
	}
	/**
	 * SHARP_WX04SH製品かどうか確認
	 */
	public static boolean isSharp_WX04SH(){
		if( Build.MANUFACTURER.toLowerCase().equals( "sharp" ) &&
				Build.MODEL.toLowerCase().contains("wx04sh") ){
			return true;
		}
		return false;
	}
	/**
	 * SHARP_205SH製品かどうか確認
	 */
	public static boolean isSharp205SH(){
		if( Build.MANUFACTURER.toLowerCase().equals( "sharp" ) &&
				( Build.MODEL.toLowerCase().contains("205sh")) ){
			return true;
		}
		return false;
	}
	
	/**
	 * Huawei HW03E製品かどうか確認
	 */
	public static boolean isHuawei_HW03E(){
		// The model fragment includes a hyphen, so a model string without it does not match.
		if( Build.MANUFACTURER.toLowerCase().equals( "huawei" ) &&
				( Build.MODEL.toLowerCase().contains("hw-03e")) ){
			return true;
		}
		return false;
	}

}
