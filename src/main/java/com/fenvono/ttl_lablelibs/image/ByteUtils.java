/*
 * Joins byte arrays: concatenate sums every length, allocates the result once, then copies each
 * array in turn through copyBytes, a plain System.arraycopy.
 */
package com.fenvono.ttl_lablelibs.image;

public class ByteUtils {

	public static void copyBytes(byte[] src, int srcPos, byte[] dst,
			int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/**
	 * The arrays joined in order.
	 */
	public static byte[] concatenate(byte[][] arrays) {
		int len = 0;
		for (byte[] a : arrays)
			len += a.length;
		byte[] res = new byte[len];
		// j is where the next array starts in res.
		int j = 0;
		for (byte[] a : arrays) {
			copyBytes(a, 0, res, j, a.length);
			j += a.length;
		}
		return res;
	}
}
