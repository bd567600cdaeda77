// Stand-in for the support library's RenderScript blur intrinsic: a Gaussian blur on the CPU,
// horizontal then vertical, with the edge pixels repeated.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

	private Allocation input;
	private float radius = 5;

	public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
		return new ScriptIntrinsicBlur();
	}

	public void setInput(Allocation allocation) {
		input = allocation;
	}

	public void setRadius(float radius) {
		// Out-of-range radii throw IllegalArgumentException in this stub, whereas the support
		// library throws RSIllegalArgumentException, which is not an IllegalArgumentException.
		if (radius <= 0 || radius > 25)
			throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
		this.radius = radius;
	}

	public void forEach(Allocation output) {
		int r = (int) Math.ceil(radius);
		float sigma = 0.4f * radius + 0.6f;
		float[] weights = new float[2 * r + 1];
		float sum = 0;
		for (int k = -r; k <= r; k++) {
			weights[k + r] = (float) Math.exp(-k * k / (2 * sigma * sigma));
			sum += weights[k + r];
		}
		for (int k = 0; k < weights.length; k++)
			weights[k] /= sum;

		int[] rows = new int[input.pixels.length];
		pass(input.pixels, rows, input.width, input.height, 1, weights);
		pass(rows, output.pixels, input.width, input.height, input.width, weights);
	}

	/** Blurs along rows (step 1) or along columns (step width). */
	private static void pass(int[] src, int[] dst, int width, int height, int step, float[] weights) {
		int r = weights.length / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int along = step == 1 ? x : y;
				int length = step == 1 ? width : height;
				int i = y * width + x;
				float[] channels = new float[4];
				for (int k = -r; k <= r; k++) {
					int at = Math.min(length - 1, Math.max(0, along + k));
					int c = src[i + (at - along) * step];
					for (int s = 0; s < 4; s++)
						channels[s] += weights[k + r] * ((c >>> (8 * s)) & 0xFF);
				}
				int argb = 0;
				for (int s = 0; s < 4; s++)
					argb |= Math.min(255, Math.round(channels[s])) << (8 * s);
				dst[i] = argb;
			}
		}
	}

	public void destroy() {
		input = null;
	}
}
