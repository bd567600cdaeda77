// Stand-in for the support library's RenderScript allocation: holds a bitmap's ARGB pixels in
// memory for the CPU scripts.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

	final int width;
	final int height;
	int[] pixels;

	private Allocation(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
	}

	/**
	 * The context is ignored here; the library's createFromBitmap needs a live one.
	 */
	public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
		Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
		allocation.copyFrom(bitmap);
		return allocation;
	}

	public void copyFrom(Bitmap bitmap) {
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void copyTo(Bitmap bitmap) {
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/** A copy of the pixels, ARGB, row by row. */
	public int[] getPixels() {
		return pixels.clone();
	}

	public void setPixels(int[] argb) {
		System.arraycopy(argb, 0, pixels, 0, pixels.length);
	}

	public void destroy() {
		pixels = null;
	}
}
