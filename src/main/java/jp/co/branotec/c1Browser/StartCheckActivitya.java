/*
 * Declares one static native method that takes and returns an int, implemented outside Java
 * through JNI.
 */
package jp.co.branotec.c1Browser;

/**
 * ネイティブ実装のチェック処理
 *
 */
public class StartCheckActivitya {
	public static native int a(int value);
}
