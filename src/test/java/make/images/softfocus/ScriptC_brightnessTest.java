package make.images.softfocus;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptC_brightnessTest {

	/** Runs one kernel over one pixel with brit, color and contrast. */
	static String run(boolean brightf, float brit, float color, float contrast, int argb) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Unpremultiplied, so the half-transparent pixel reads back with its colour channels
		// exact.
		bitmap.setPremultiplied(false);
		bitmap.setPixel(0, 0, argb);
		// Neither the script nor Allocation.createFromBitmap here uses the context, so null does.
		Allocation in = Allocation.createFromBitmap(null, bitmap);
		Allocation out = Allocation.createFromBitmap(null, bitmap);
		ScriptC_brightness script = new ScriptC_brightness(null);
		script.set_brit(brit);
		script.set_color(color);
		script.set_contrast(contrast);
		if (brightf)
			script.forEach_brightf(in, out);
		else
			script.forEach_alphaf(in, out);
		out.copyTo(bitmap);
		// toHexString drops leading zeros; alpha 0x10 and above gives all eight digits.
		return Integer.toHexString(bitmap.getPixel(0, 0));
	}

	@Test
	public void alphafScalesColourThenContrastThenAddsBrightness() {
		// Factors 1 and brit 0 leave the pixel, alpha too.
		assertEquals("80123456", run(false, 0, 1, 1, 0x80123456));
		// Colour 0 gives the grey of red: 0.299 * 255.
		assertEquals("ff4c4c4c", run(false, 0, 0, 1, 0xFFFF0000));
		// Contrast 2 about 128: 100, 150, 200 become 72, 172 and 272, clamped to 255.
		assertEquals("ff48acff", run(false, 0, 1, 2, 0xFF6496C8));
		// brit 0.5 adds half of 255; -1 takes all.
		assertEquals("ff808080", run(false, 0.5f, 1, 1, 0xFF000000));
		assertEquals("ff000000", run(false, -1, 1, 1, 0xFFFFFFFF));
	}

	@Test
	public void brightfAddsOnTheFullScale() {
		// brightf adds brit unscaled: 0x0A + 20 = 0x1E, 0x64 + 20 = 0x78, 0xF5 + 20 = 265, clamped
		// to 255.
		assertEquals("ff1e78ff", run(true, 20, 1, 1, 0xFF0A64F5));
		assertEquals("ff000000", run(true, -20, 1, 1, 0xFF0A0A0A));
	}
}
