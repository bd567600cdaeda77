/*
 * Renders ImageHolder's display bitmap from a dedicated thread onto a SurfaceView. Surface
 * callbacks drive that thread: surfaceCreated starts it, or starts a fresh one if the old one has
 * ended; surfaceChanged passes the size and wakes it; surfaceDestroyed stops its loop. Each pass
 * locks the surface canvas, has the holder apply its effect to dispBit, and draws dispBit centred.
 * Until dispBit exists, it draws "Loading Image" and pushes the surface size to the holder, which
 * builds the display bitmaps once loading has ended.
 */
package make.images.softimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ImageSurface extends SurfaceView implements SurfaceHolder.Callback {
	public DrawThread drawThread;
	int message;
	private String valMagField;
	Bitmap mybit;
	Bitmap orgiBitmap;

	private ImageHolder imageHolder;
	Context context;
	private SurfaceHolder sHolder;

	/**
	 * The drawing thread is created here but only started in surfaceCreated.
	 */
	public ImageSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// add callback
		SurfaceHolder mHolder = getHolder();
		mHolder.addCallback(this);

		// allow to draw
		setFocusable(true);
		clearFocus();
		// create the drawing thread
		drawThread = new DrawThread(context);
	}
	
	public void setImageHolder(ImageHolder im) {
		imageHolder = im;
	}
	
	public void setBitmap(String path) {
		
	}
	public void resume() {
		drawThread.resumeThread();
	}
	
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect rc) {
		super.onFocusChanged(gainFocus, direction, rc);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		drawThread.setSurfaceSize(width, height);
		resume();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		sHolder = holder;
		drawThread.setRunning(true);
		// A Thread can be started only once, so a terminated thread is replaced by a new one. The
		// new thread's size stays zero until surfaceChanged supplies one.
		if (drawThread.getState() == Thread.State.NEW)
			drawThread.start();
		if (drawThread.getState() == Thread.State.TERMINATED) {
			drawThread = new DrawThread(context);
			drawThread.setRunning(true);
			drawThread.start();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Ends the loop; surfaceCreated starts a new thread when the surface comes back.
		drawThread.setRunning(false);
		// The notify on sem lets a thread blocked in wait return and reach the loop test.
		drawThread.pauseThread();
	}

	class DrawThread extends Thread {

		int lastmessage;
		private int sWidth;
		private int sHeight;
		Context context;
		Object sem;
		int value = 0;
		int valSize = 30;
		boolean threadPaused = false;

		public DrawThread(Context context) {
			this.context = context;
			sem = new Object();
		}

		/**
		 * The flag changes under sem, and notify wakes the wait in run.
		 */
		public void pauseThread() {
			synchronized (sem) {
				threadPaused = true;
				sem.notify();
			}
		}

		public void resumeThread() {
			synchronized (sem) {
				threadPaused = false;
				sem.notify();
			}
		}

		//
		// Thread running
		//
		private Boolean drun = false;

		public void setRunning(Boolean run) {
			drun = run;
		}

		public boolean isRunning() {
			return drun;
		}

		public void setSurfaceSize(int width, int height) {
			sWidth = width;
			sHeight = height;
		}

		/**
		 * When paused, a pass waits for a notify, draws dispBit once through dispMessage, and
		 * waits up to two more seconds. It then locks the canvas, updates it, and posts it.
		 */
		public void run() {
			while (drun) {
				Canvas c = null;
				try {

					synchronized (sem) {
						if (threadPaused) {
							try {
								sem.wait();
								dispMessage("loading", c);
								sem.wait(2000);
							} catch (InterruptedException e) {
							}
						}
					}
					// call draw method

					c = sHolder.lockCanvas(null);
					synchronized (sHolder) {
						updateCanvas(c);
					}
				} finally {
					if (c != null) {
						// unlock canvas
						sHolder.unlockCanvasAndPost(c);
					}
				}

			}
		}

		/**
		 * Ignores both arguments. It locks its own canvas and draws dispBit centred without
		 * applying effects.
		 */
		private void dispMessage(String string, Canvas c) {
			Canvas n = sHolder.lockCanvas(null);

			try {
				synchronized (sHolder) {
					if (imageHolder.dispBit != null) {
						int left = (sWidth - imageHolder.dispBit.getWidth()) / 2;
						int top = (sHeight - imageHolder.dispBit.getHeight()) / 2;
						n.drawBitmap(imageHolder.dispBit, left, top, null);
					}
				}
			} finally {
				if (n != null) {
					// unlock canvas
					sHolder.unlockCanvasAndPost(n);
				}
			}
		}

		/**
		 * Centres dispBit: a 1072x810 bitmap on a 1080x1920 surface gives left 4 and top 555. The
		 * effect is applied on every frame before drawing, and any exception is printed so the
		 * loop keeps running.
		 */
		private void updateCanvas(Canvas c) {
			
			try {
				if (imageHolder.dispBit != null) {
					int left = (sWidth - imageHolder.dispBit.getWidth()) / 2;
					int top = (sHeight - imageHolder.dispBit.getHeight()) / 2;
					imageHolder.applyEffects();
					if (c != null) {
						c.drawBitmap(imageHolder.dispBit, left, top, null);
					}
				} else {
					if( imageHolder != null ) {
						Paint p = new Paint();
						p.setColor(Color.WHITE);
						p.setTextAlign(Paint.Align.CENTER);
						p.setTextSize(valSize);
						c.drawText("Loading Image", sWidth / 2, sHeight / 2, p);
						// Repeated on each frame until the holder has built dispBit.
						imageHolder.setDisplaySize(sWidth,sHeight);
					}
				}
			}
			catch(Exception e ) {
				e.printStackTrace();
			}
		}

		/**
		 * Limits a channel value to the range 0 to 255.
		 */
		private int clamp(int i) {
			if (i > 255)
				i = 255;
			else if (i < 0)
				i = 0;
			return i;
		}

		/**
		 * The matrix scales R, G and B by contrast and adds brightness as an offset in 0-255
		 * units, leaving alpha unchanged. For contrast 1.2 and brightness 10, a channel of 100
		 * becomes 130. The result is a new bitmap, and the input is not modified.
		 */
		public Bitmap changeContrastAndBrightness(Bitmap bitmapImg, float contrast,
				float brightness) {
			ColorMatrix cm = new ColorMatrix(new float[] { contrast, 0, 0, 0,
					brightness, 0, contrast, 0, 0, brightness, 0, 0, contrast,
					0, brightness, 0, 0, 0, 1, 0 });

			Bitmap ret = Bitmap.createBitmap(bitmapImg.getWidth(),
					bitmapImg.getHeight(), bitmapImg.getConfig());

			Canvas canvas = new Canvas(ret);

			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			canvas.drawBitmap(bitmapImg, 0, 0, paint);

			return ret;
		}

	}

}
