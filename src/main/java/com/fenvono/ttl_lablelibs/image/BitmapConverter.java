package com.fenvono.ttl_lablelibs.image;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A 1 bit is a dark dot, 8 dots to a byte with the leftmost in the high bit, rows of width/8
 * bytes.
 */
public class BitmapConverter {

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Grows the width to a multiple of wAlign and the height to one of hAlign, the new pixels in
	 * color. An aligned bitmap comes back as it is.
	 */
	public static Bitmap padWidthTo8(Bitmap bitmap, int wAlign, int hAlign, int color) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int nw = (w + wAlign - 1) / wAlign * wAlign;
		int nh = (h + hAlign - 1) / hAlign * hAlign;
		if (nw == w && nh == h)
			return bitmap;
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Bitmap res = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
		res.eraseColor(color);
		res.setPixels(pixels, 0, w, 0, 0, w, h);
		return res;
	}

	/**
	 * A pixel is dark where its grey level is below 128.
	 */
	public static byte[] getBitmapBits(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] gray = toGrayscale(pixels);
		boolean[] bits = new boolean[w * h];
		for (int i = 0; i < bits.length; i++)
			bits[i] = (gray[i] & 0xFF) < 128;
		return packBits(w, h, bits);
	}

	public static byte[] toGrayscale(int[] argb) {
		byte[] gray = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			gray[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
		}
		return gray;
	}

	/**
	 * out[i] is true where the pixel is darker than the image's mean grey.
	 */
	public static void thresholdByMean(int w, int h, byte[] gray, boolean[] out) {
		long sum = 0;
		for (int i = 0; i < w * h; i++)
			sum += gray[i] & 0xFF;
		// grey < sum / n, compared without rounding the mean.
		for (int i = 0; i < w * h; i++)
			out[i] = (long) (gray[i] & 0xFF) * (w * h) < sum;
	}

	public static byte[] packBits(int w, int h, boolean[] bits) {
		byte[] res = new byte[w / 8 * h];
		for (int i = 0; i < res.length * 8; i++) {
			if (bits[i])
				res[i / 8] |= 0x80 >> (i % 8);
		}
		return res;
	}
}
