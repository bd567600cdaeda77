package make.images.softimage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the editing screen here, with Robolectric as the host: ImageActivity launched by an
 * intent with the extras that -DimagePath, -Dformat, -Dquality and -Dorientation give, on an
 * 800x480 surface. What the surface shows is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
				.putExtra("imagePath", System.getProperty("imagePath"))
				.putExtra("format", System.getProperty("format", "jpeg"))
				.putExtra("quality", Integer.getInteger("quality", 100))
				.putExtra("orientation", Integer.getInteger("orientation", 0));
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		Bitmap screen = show(activity, 800, 480);
		// Waits up to 10 s for the decoded display bitmap.
		waitFor(() -> activity.imgH.dispBit != null);
		// About 30 frames at 16 ms, so the screen holds the image and not only a first frame.
		Thread.sleep(500);
		// Drawing stops before the bitmap is compressed, so no frame is drawn into it meanwhile.
		activity.imageSurface.drawThread.setRunning(false);
		// target must exist in the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("ImageActivity shows " + activity.imagePath + " at " + activity.imgH.dispBit.getWidth()
				+ "x" + activity.imgH.dispBit.getHeight() + "; the screen is in target/screen.png");
	}

	/**
	 * Plays the device's part: a surface whose canvas draws into the bitmap returned, one frame in
	 * 16 ms as a display's refresh paces it.
	 */
	static Bitmap show(ImageActivity activity, int width, int height) {
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Start.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					// Every other method returns null; one declared to return a primitive would
					// throw NullPointerException.
					if (!method.getName().equals("lockCanvas"))
						return null;
					// Stands for the display refresh, about 60 frames a second.
					Thread.sleep(16);
					// Each frame draws into the same bitmap, so what a frame leaves undrawn keeps
					// the last frame's pixels.
					return new Canvas(screen);
				});
		// Created, then changed with the size, in the order a device calls them.
		activity.imageSurface.surfaceCreated(holder);
		activity.imageSurface.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		return screen;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Main-thread work such as dialogs, toasts and posted updates runs only while the
			// looper idles here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
