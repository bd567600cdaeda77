package make.images.softfocus;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Brightness, color and contrast kernels over ARGB pixels; alpha is kept and every channel is
 * clamped to 0 to 255.
 */
public class ScriptC_brightness {

	/**
	 * Defaults leave a pixel as it is: brit 0, color 1, contrast 1.
	 */
	float brit;
	float color = 1;
	float contrast = 1;

	public ScriptC_brightness(RenderScript renderScript) {
	}

	public void set_brit(float brit) {
		this.brit = brit;
	}

	public void set_color(float color) {
		this.color = color;
	}

	public void set_contrast(float contrast) {
		this.contrast = contrast;
	}

	/**
	 * Scales saturation about the pixel's grey by color (0 gives grey), then each channel about
	 * 128 by contrast, then adds brit as a fraction of 255.
	 */
	public void forEach_alphaf(Allocation in, Allocation out) {
		int[] pixels = in.getPixels();
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			float[] rgb = { (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF };
			// The weights sum to 1, so a grey pixel stays grey for any color.
			float grey = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
			// Example: contrast 2, color 1, brit 0 turns 100 into 2 * (100 - 128) + 128 = 72.
			for (int k = 0; k < 3; k++)
				rgb[k] = contrast * (grey + color * (rgb[k] - grey) - 128) + 128 + brit * 255;
			pixels[i] = pack(c, rgb);
		}
		out.setPixels(pixels);
	}

	/** Adds brit to each channel on the 0 to 255 scale. */
	public void forEach_brightf(Allocation in, Allocation out) {
		int[] pixels = in.getPixels();
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = pack(c, new float[] { ((c >> 16) & 0xFF) + brit, ((c >> 8) & 0xFF) + brit, (c & 0xFF) + brit });
		}
		out.setPixels(pixels);
	}

	private static int pack(int argb, float[] rgb) {
		// Alpha is copied as is; channels are rounded, then clamped, so 272 gives 255 and -5 gives
		// 0.
		int packed = argb & 0xFF000000;
		for (int k = 0; k < 3; k++)
			packed |= Math.max(0, Math.min(255, Math.round(rgb[k]))) << (16 - 8 * k);
		return packed;
	}
}
