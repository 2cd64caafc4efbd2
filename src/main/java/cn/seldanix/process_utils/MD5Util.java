package cn.seldanix.process_utils;

/**
 * MathProxy under the name its other callers use: checkMd5sum and getFileMd5 come from it.
 */
public class MD5Util extends MathProxy {
	public static String encodeByMD5(String string) {
		return getMd5(string);
	}
}
