/*
 * Drives ImageActivity end to end under Robolectric. Before each test a small two-tone PNG is
 * written, then opened through an intent and attached to a fake surface from Start.show. Tests act
 * as a user would, clicking tool buttons found by their text and dragging the slider, then read
 * back either the screen bitmap or the holder's display bitmap. A separate draw thread renders
 * each edit, so checks poll with waitFor instead of asserting at once. Pixels are reduced to
 * black, white or grey tones, which tells a blurred edge from a sharp one without exact values.
 */
package make.images.softimage;

import static make.images.softimage.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v8.renderscript.RenderScript;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The PNG written before each test; the update test overwrites it in place.
	 */
	File image;
	ActivityController<ImageActivity> controller;
	ImageActivity activity;
	/**
	 * The bitmap the fake surface draws into; it is replaced on every show.
	 */
	Bitmap screen;

	/** A 160x80 photo: black left half, white right half, a red band along the top. */
	@Before
	public void writeImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap photo = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawRect(0, 0, 80, 80, paint);
		paint.setColor(Color.RED);
		// The band is drawn last, so it covers the top of both halves; the probes at shown y 120
		// and saved y 60 lie below it.
		canvas.drawRect(0, 0, 160, 20, paint);
		image = folder.newFile("photo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@After
	public void stopDrawThread() {
		// Still null when a test fails before anything is opened.
		if (activity != null)
			activity.imageSurface.drawThread.setRunning(false);
	}

	void open(String path, String format) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, ImageActivity.class).putExtra("imagePath", path)
				.putExtra("format", format).putExtra("quality", 90);
		// setup() takes the activity through create, start, resume and visible, as a launch would.
		controller = Robolectric.buildActivity(ImageActivity.class, intent).setup();
		show();
	}

	/** Shows the activity on a 400x160 surface. */
	void show() {
		// The old draw thread must stop before a new surface and screen bitmap replace the old
		// ones, or it would keep drawing into the previous bitmap.
		stopDrawThread();
		activity = controller.get();
		screen = Start.show(activity, 400, 160);
	}

	/** Opens the photo and waits until the surface shows it, scaled by 2 and centred. */
	void openLoaded() throws InterruptedException {
		open(image.getPath(), "png");
		// The image is centred with a 40 px margin, so screen x 45 is image x 5 (black) and screen
		// x 355 is image x 315 (white); y 120 is below the red band.
		waitFor(() -> screen.getPixel(45, 120) == Color.BLACK && screen.getPixel(355, 120) == Color.WHITE);
	}

	/** A pixel of the shown image (320x160; the black half ends at x 160, the red band at y 40). */
	int shown(int x, int y) {
		// dispBit is the image alone at display size, so its coordinates carry no margin.
		return activity.imgH.dispBit.getPixel(x, y);
	}

	/** Black, white or grey, by the red channel: "k", "w" or "g". */
	static String tone(int color) {
		int red = Color.red(color);
		// The margins absorb rounding, so only a mixed value such as a blurred edge counts as
		// grey.
		return red < 10 ? "k" : red > 245 ? "w" : "g";
	}

	/** Ten pixels either side of the black and white edge. */
	String edge() {
		// x 150 and 170 lie either side of the edge at 160: a sharp image gives "kw", and a blur
		// wide enough to reach 10 px gives "gg".
		return tone(shown(150, 120)) + tone(shown(170, 120));
	}

	void click(int id) {
		// checkedPerformClick fails unless the view is shown and enabled, so a hidden tool bar
		// makes the test fail instead of clicking.
		assertTrue(shadowOf((View) activity.findViewById(id)).checkedPerformClick());
	}

	void click(int tools, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Labels repeat across tool bars ("Blur" is in both mainTools and blurTools), so the
		// search runs only inside the given bar.
		activity.findViewById(tools).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(shadowOf(found.get(0)).checkedPerformClick());
	}

	static void touch(View view, int action, float x) {
		// The y is the middle of the view; x is in the view's own pixels.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
	}

	/** Drags the slider's thumb to its left (0) or right (1) end. */
	void slide(float fraction) {
		assertTrue(activity.slider.isShown());
		// Down and up at the same x move the thumb there as a user touch. A move to the thumb's
		// current position changes no progress, which is why tests slide to 1 before 0.
		touch(activity.slider, MotionEvent.ACTION_DOWN, fraction * activity.slider.getWidth());
		touch(activity.slider, MotionEvent.ACTION_UP, fraction * activity.slider.getWidth());
	}

	/** Waits until the background save has run to its end. */
	static void waitForSave() throws InterruptedException {
		// The latest dialog is the save's progress dialog, which reaches 100 when the save ends.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> progress.getProgress() == 100);
	}

	static void setCounter(int value) {
		// commit() writes at once, so the activity reads this value when it is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("RatingAlert", 0).edit().putInt("counter", value).commit();
	}

	@Test
	public void opensImageFittedAndCentred() throws Exception {
		openLoaded();
		// 160x80 on 400x160: the height decides, so 320x160 with 40 px either side.
		assertEquals(0, screen.getPixel(20, 120));
		assertEquals(0, screen.getPixel(380, 120));
		// 160 scaled by 2 is 320.
		assertEquals(320, activity.imgH.dispBit.getWidth());
		// With no stored counter, one launch leaves the counter at 2.
		assertEquals(2, activity.getAlertCounter());
	}

	@Test
	public void blurToolBlursAndSliderDrivesRadiusThenOpacity() throws Exception {
		openLoaded();
		// Opening the Blur tool already blurs, so the edge is grey before any slide.
		click(R.id.mainTools, "Blur");
		assertEquals("gg", edge());
		// Points the slider at the blur radius.
		click(R.id.blurTools, "Blur");
		// The thumb starts at the left end: over to the right first, so that the left end is a move.
		slide(1);
		slide(0);
		// The left end is the smallest radius, which does not reach 10 px, so the edge is sharp
		// again.
		waitFor(() -> edge().equals("kw"));
		slide(1);
		waitFor(() -> edge().equals("gg"));
		// The slider now drives opacity; at 0 only the unblurred layer shows.
		click(R.id.blurTools, "Opacity");
		slide(1);
		slide(0);
		waitFor(() -> edge().equals("kw"));
	}

	@Test
	public void blendModesRedrawTheBlurLayer() throws Exception {
		openLoaded();
		click(R.id.mainTools, "Blur");
		// Each mode with the edge it gives. For example, Darken keeps the black side black and
		// darkens the blurred white side to grey, while Lighten does the opposite.
		String[][] modes = { { "Normal", "gg" }, { "Screen", "gw" }, { "Darken", "kg" }, { "Multiply", "kg" },
				{ "Lighten", "gw" }, { "Add", "gw" }, { "Overlay", "kw" } };
		// Buttons whose text turns red while they are chosen; the others are grey 0xFFAAAAAA.
		int[] marked = { R.id.blurRadius, R.id.layerOpacity, R.id.button1 };
		for (int i = 0; i < modes.length; i++) {
			click(R.id.blurTools, modes[i][0]);
			assertEquals(modes[i][0], modes[i][1], edge());
			for (int j = 0; i < marked.length && j < marked.length; j++)
				assertEquals(i == j ? Color.RED : 0xFFAAAAAA,
						((Button) activity.findViewById(marked[j])).getCurrentTextColor());
		}
	}

	@Test
	public void colorToolChangesColourContrastAndBrightness() throws Exception {
		openLoaded();
		click(R.id.mainTools, "Color");
		// The slider's left end is the lowest colour value.
		click(R.id.colorTools, "Color");
		slide(0);
		// Colour -255 leaves the red band grey: 0.299 * 255.
		waitFor(() -> shown(100, 10) == 0xFF4C4C4C);
		click(R.id.colorTools, "Contrast");
		slide(0);
		// Contrast -100: 0.4385 * (0 - 128) + 128.
		waitFor(() -> Color.red(shown(20, 120)) == 72);
		click(R.id.colorTools, "Brightness");
		slide(1);
		// Brightness 50 adds half of 255.
		waitFor(() -> Color.red(shown(20, 120)) == 199);
	}

	@Test
	public void compareShowsTheOriginalWhilePressed() throws Exception {
		openLoaded();
		click(R.id.mainTools, "Blur");
		View compare = activity.findViewById(R.id.compare);
		assertTrue(compare.isShown());
		// While pressed, the unblurred image shows; releasing brings the edit back.
		touch(compare, MotionEvent.ACTION_DOWN, 1);
		assertEquals("kw", edge());
		touch(compare, MotionEvent.ACTION_UP, 1);
		assertEquals("gg", edge());
	}

	@Test
	public void resetPutsTheValueBack() throws Exception {
		openLoaded();
		click(R.id.mainTools, "Blur");
		// The slider here is the one the Blur tool opens with, and these slides take it to its
		// left end.
		slide(1);
		slide(0);
		waitFor(() -> edge().equals("kw"));
		click(R.id.vreset);
		// Reset moves the thumb back to progress 255, and the blur shows again.
		assertEquals(255, activity.slider.getProgress());
		waitFor(() -> edge().equals("gg"));
	}

	@Test
	public void revertAndBackCancelTheEdit() throws Exception {
		openLoaded();
		click(R.id.mainTools, "Blur");
		// Revert drops the blur and returns to the main tools.
		click(R.id.revert);
		assertEquals("kw", edge());
		assertTrue(activity.findViewById(R.id.mainTools).isShown());
		assertFalse(activity.findViewById(R.id.blurTools).isShown());
		click(R.id.mainTools, "Blur");
		// Back inside a tool cancels the edit, as revert does, instead of finishing the activity.
		activity.onBackPressed();
		assertEquals("kw", edge());
		assertTrue(activity.findViewById(R.id.mainTools).isShown());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void updateSavesTheEditOverTheFile() throws Exception {
		openLoaded();
		click(R.id.mainTools, "Blur");
		click(R.id.update);
		waitForSave();
		byte[] file = Files.readAllBytes(image.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
		// The save keeps the photo's own size, not the display size.
		assertEquals(160, saved.getWidth());
		// x 75 is 5 px from the edge at 80, so it comes out grey; x 5 and 155 are far enough away
		// to stay black and white.
		assertEquals("kgw", tone(saved.getPixel(5, 60)) + tone(saved.getPixel(75, 60)) + tone(saved.getPixel(155, 60)));
		assertTrue(activity.findViewById(R.id.mainTools).isShown());
	}

	@Test
	public void shareSendsTheFile() throws Exception {
		// No wait for loading: sharing uses the file on disk, not the bitmaps.
		open(image.getPath(), "png");
		click(R.id.saveImage);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is the file's own URI.
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void exitFreesBitmapsAndCloses() throws Exception {
		openLoaded();
		// With the counter at 2, back at the main tools finishes at once, with no rating dialog.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(activity.imgH.oBit.isRecycled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fifthLaunchAsksForRatingOnExitAndRateOpensTheStore() throws Exception {
		// The launch raises 4 to 5, which makes back ask for a rating.
		setCounter(4);
		openLoaded();
		assertEquals(5, activity.getAlertCounter());
		activity.onBackPressed();
		// The screen still shows behind the dialog, so its bitmaps are freed only on the way out.
		assertFalse(activity.imgH.backBit.isRecycled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.ratingmess), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, activity.getAlertCounter());
		assertTrue(activity.isFinishing());
		assertTrue(activity.imgH.backBit.isRecycled());
		assertEquals(Uri.parse("market://details?id=make.images.softimage"),
				shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void counterStopsAtFiveAndNotNowStartsItAgain() throws Exception {
		// A stored 5 is not raised on launch.
		setCounter(5);
		open(image.getPath(), "png");
		assertEquals(5, activity.getAlertCounter());
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining starts the count again from 1.
		assertEquals(1, activity.getAlertCounter());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resumeRebindsTheEffectAndEditingGoesOn() throws Exception {
		openLoaded();
		click(R.id.mainTools, "Blur");
		click(R.id.blurTools, "Blur");
		// Kept to check that a new RenderScript context is made on resume.
		RenderScript before = activity.imgH.renderScript;
		controller.pause();
		// The surface goes with the screen: its draw thread ends, and a new one draws when it comes back.
		activity.imageSurface.surfaceDestroyed(null);
		// The timeout stops a thread that never ends from hanging the test.
		activity.imageSurface.drawThread.join(2000);
		assertFalse(activity.imageSurface.drawThread.isAlive());
		controller.resume();
		show();
		// The effect must use the new context, not the one made before the pause.
		waitFor(() -> activity.imgH.renderScript != before
				&& ((BlurEffect) activity.imgH.effect).renderScript == activity.imgH.renderScript);
		slide(1);
		slide(0);
		waitFor(() -> edge().equals("kw"));
	}

	@Test
	public void recreationReopensTheImageBeforeAndAfterASave() throws Exception {
		openLoaded();
		// Recreation rebuilds the activity from the same intent, so it reopens the image and keeps
		// its extras.
		controller.recreate();
		show();
		waitFor(() -> activity.imgH.dispBit != null && edge().equals("kw"));
		assertEquals(90, activity.quality);
		assertEquals("png", activity.format);
		click(R.id.mainTools, "Blur");
		click(R.id.update);
		waitForSave();
		controller.recreate();
		show();
		// After a save, the path the activity reopens is the file's absolute path.
		assertEquals(image.getAbsolutePath(), activity.imagePath);
		// The reopened image is the saved, blurred one.
		waitFor(() -> activity.imgH.dispBit != null && edge().equals("gg"));
	}

	@Test
	public void optionsMenuHandlesSettings() throws Exception {
		open(image.getPath(), "png");
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(settings));
	}

	@Test
	public void fitsAWideSurfaceByWidthInSixteens() throws Exception {
		openLoaded();
		stopDrawThread();
		// Joining first keeps the draw thread from racing the resize.
		activity.imageSurface.drawThread.join();
		// 160x80 on 100x80: the width decides, 100x50, and the width is cut to 96.
		activity.imgH.setDisplaySize(100, 80);
		// 100 rounded down to a multiple of 16 is 96.
		assertEquals(96, activity.imgH.dispBit.getWidth());
		assertEquals(50, activity.imgH.dispBit.getHeight());
	}

	@Test
	public void blurRadiusIsClampedToOneToTwentyFive() throws Exception {
		openLoaded();
		stopDrawThread();
		activity.imageSurface.drawThread.join();
		activity.imgH.effectVariables.blurRadius = 30;
		// applyEffects clamps the radius into 1 to 25 before rendering.
		activity.imgH.applyEffects();
		assertEquals(25, activity.imgH.effectVariables.blurRadius);
		activity.imgH.effectVariables.blurRadius = -5;
		activity.imgH.applyEffects();
		assertEquals(1, activity.imgH.effectVariables.blurRadius);
		// From 25, so that blurRadiusPrev shows the render at 1.
		activity.imgH.effectVariables.blurRadius = 30;
		activity.imgH.applyEffects();
		activity.imgH.effectVariables.blurRadius = 0;
		activity.imgH.applyEffects();
		assertEquals(1, activity.imgH.effectVariables.blurRadius);
		assertEquals(1, ((BlurEffect) activity.imgH.effect).blurRadiusPrev);
	}

	@Test
	public void missingFileKeepsLoading() throws Exception {
		open(new File(folder.getRoot(), "none.png").getPath(), "png");
		// Waits until no loading thread is alive, so the load attempt has ended.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ImageHolder.LoadingThread));
		// Nothing was decoded, so the holder still counts as loading and builds nothing from it.
		assertTrue(activity.imgH.threadRunning);
		assertNull(activity.imgH.dispBit);
		// The surface paused and resumed meanwhile: the draw thread shows what there is and goes on.
		activity.imageSurface.drawThread.pauseThread();
		// WAITING shows that the paused thread is blocked until it is resumed.
		waitFor(() -> activity.imageSurface.drawThread.getState() == Thread.State.WAITING);
		activity.imageSurface.resume();
		Thread.sleep(100);
		assertTrue(activity.imageSurface.drawThread.isAlive());
		// "Loading Image" in white across the middle.
		boolean text = false;
		// Row 75 is near the middle of the 160 px screen; any drawn pixel counts as text.
		for (int x = 120; x < 280; x++)
			text |= screen.getPixel(x, 75) != 0;
		assertTrue(text);
	}

	@Test
	public void otherFormatWritesNothing() throws Exception {
		open(image.getPath(), "gif");
		// Only black is checked here.
		waitFor(() -> screen.getPixel(45, 120) == Color.BLACK);
		click(R.id.mainTools, "Blur");
		click(R.id.update);
		waitForSave();
		// The save in an unsupported format leaves the file with no bytes, and a toast reports the
		// failure.
		assertEquals(0, image.length());
		assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast());
	}
}
