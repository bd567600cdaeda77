/*
 * Decodes an image file on a background thread into a full-size bitmap, then builds display-sized
 * working bitmaps and sends effect work through an Effect chosen by name. LoadingThread decodes
 * into oBit while holding the lock string, and it clears threadRunning only when oBit is non-null.
 * After that, setDisplaySize calls refreshBitmaps, which scales oBit into dispBit and installs a
 * new blur effect. Display-time drawing goes into dispBit through dispCanvas. updateOriginalBitmap
 * and saveBitmap write the current effect back into oBit and compress it to a file. After a pause,
 * resume rebuilds the RenderScript context and the effect's script.
 */
package make.images.softimage;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import make.images.softfocus.ScriptC_brightness;

public class ImageHolder {
	
	String savedImage;
	
	/**
	 * True while a load is in progress and after a decode that produced nothing, so setDisplaySize
	 * builds display bitmaps only once it is false. It is volatile because LoadingThread writes it
	 * while setDisplaySize reads it on another thread.
	 */
	volatile boolean threadRunning;
	
	/**
	 * Display-sized bitmap that compareOn paints over dispCanvas; it is reallocated together with
	 * dispBit and blurBit on every refreshBitmaps.
	 */
	Bitmap backBit;

	public static String foldername = "SoftFocus";
	
	Context context;
	
	String format;
	
	Effect effect;
	/**
	 * Full-resolution decoded image; updateOriginalBitmap bakes effects into it and saveBitmap
	 * compresses it.
	 */
	Bitmap oBit;
	/**
	 * Display-sized layer that applyBlurToOriginal stretches over the whole of oBit.
	 */
	Bitmap blurBit;
	int orientation;
	String imagePath;
	int quality;
	
	/**
	 * Display-sized bitmap that the surface draws; dispCanvas draws into it.
	 */
	Bitmap dispBit;
	boolean restarted;
	
	Canvas dispCanvas;
	
	// Display variables
	int dWidth;
	int dHeight;
	int cX;
	int cY;
	
	/**
	 * Monitor shared by the oBit decode and the oBit reads in refreshBitmaps and
	 * restoreOriginalBitmap.
	 */
	String lock;
	Rect dst;
	EffectVariables effectVariables;
	RenderScript renderScript;
	Paint paint;
	public ImageHolder(Context co,String path,int ori,int qu,String format) {
		// Set before the loading thread starts, so a setDisplaySize call cannot reach
		// refreshBitmaps before the first decode.
		threadRunning = true;
		lock = "Lock";
		context = co;
		imagePath = path;
		orientation = ori;
		quality = qu;
		this.format = new String(format);
		restarted = false;
		effectVariables = new EffectVariables();
		setBitmap(path);
		 renderScript = RenderScript.create(co);
	}
	

	public void pause() {
		restarted = true;
	}
	public void resume() {
		if(restarted)
			new ResumeTask().execute();
	}
	/**
	 * Runs the brightf kernel over dispBit. Both allocations are filled from dispBit, and the
	 * output is copied back into it, so dispBit changes in place.
	 */
	public  void brighten(short brit ){
        Allocation input = Allocation.createFromBitmap(renderScript, dispBit);
        Allocation output = Allocation.createFromBitmap(renderScript, dispBit);
		final ScriptC_brightness brightnessScript =new ScriptC_brightness(renderScript);
        input.copyFrom(dispBit);
        output.copyFrom(dispBit);
        brightnessScript.set_brit(brit);
        brightnessScript.forEach_brightf(input, output);
        output.copyTo(dispBit);
		
	}
	public void invertimg() {
	}
	
	public void setBitmap( String imagePath ) {
		// The thread decodes the imagePath field, not this parameter.
		LoadingThread loading = new LoadingThread();
		loading.start();	
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request. For a
	 * 3000x4000 image and a 1000x1000 request, the halves are 1500 and 2000: at 1, both exceed
	 * 1000, so the result becomes 2; at 2, the height gives 2000/2 = 1000, which is not greater,
	 * so the method returns 2.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	/**
	 * Rotates by orientation degrees through a matrix, then paints the result into a new ARGB_8888
	 * oBit with filtering and dithering.
	 */
	public void rotateBitmap(Bitmap bit,int orientation) {
		
		Matrix mat = new Matrix(); 
		mat.preRotate(orientation); 
		Bitmap tempBit = 
				Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), mat, true);
		oBit = Bitmap.createBitmap(tempBit.getWidth(), tempBit.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas can = new Canvas(oBit);
		Paint p = new Paint();
		p.setFilterBitmap(true);
		p.setDither(true);
		can.drawBitmap(tempBit, 0, 0, p);
		
		
	}
	
	/**
	 * The names alpha, blur and brit replace the effect with a new instance. Blend-mode names keep
	 * the current effect, change its transfer mode and force a re-apply, so one of the first three
	 * must already be set. Matching ignores case, and an unknown name changes nothing.
	 */
	public void setEffect(String effectname) {
		if(effectname.equalsIgnoreCase("alpha"))
			effect = new AlphaEffect(context,this,renderScript);
		
		if(effectname.equalsIgnoreCase("blur"))
			effect = new BlurEffect(context,this,renderScript);
		
		if(effectname.equalsIgnoreCase("brit"))
			effect = new ColorEffect(context,this,renderScript);
		
		if(effectname.equalsIgnoreCase("normal")) {
			effect.setBlendMode(null);
			effect.forceApplyEffect();
		}
		
		if(effectname.equalsIgnoreCase("multiply")) {
			effect.setBlendMode(new  PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			effect.forceApplyEffect();
		}
		
		if(effectname.equalsIgnoreCase("Lighten")) {
			effect.setBlendMode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
			effect.forceApplyEffect();
		}
		
		if(effectname.equalsIgnoreCase("Darken")) {
			effect.setBlendMode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
			effect.forceApplyEffect();
		}
		if(effectname.equalsIgnoreCase("screen")) {
			effect.setBlendMode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			effect.forceApplyEffect();
		}
		
		if(effectname.equalsIgnoreCase("add")) {
			effect.setBlendMode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
			effect.forceApplyEffect();
		}
		
		if(effectname.equalsIgnoreCase("overlay")) {
			effect.setBlendMode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
			effect.forceApplyEffect();
		}
		
	}
	
	/**
	 * compareOff restores the effect by forcing it to re-apply over what compareOn drew.
	 */
	public void compareOn() {
		dispCanvas.drawBitmap(backBit, 0,0,null);
	}
	public void compareOff() {
		effect.forceApplyEffect();
	}
	
	public void setEffectVariable(int val) {
		if( effect != null )
			effect.setEffectVariable(val);
	}
	
	/**
	 * The surface calls this on every frame while dispBit is null, so the display bitmaps are
	 * built on the first call after loading finishes.
	 */
	public void setDisplaySize(int width, int height) {
		
		this.dWidth = width;
		this.dHeight = height;
		if(threadRunning==false)
			refreshBitmaps();
	}
	
	class LoadingThread extends Thread {
		Bitmap oBittemp;
		LoadingThread() {
			
		}
		public void run() {
			// Recycles the previous full image, then waits one second on a private monitor that
			// nothing notifies, which makes the wait a plain timed pause.
			threadRunning = true;
			Object obj = new Object();
				if(oBit!=null)
					oBit.recycle();
				try {
					synchronized (obj) {
						obj.wait(1000);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
			FileInputStream imgFile = null;
			File image = new File(imagePath);
			try {
				imgFile = new FileInputStream(image);
			} catch (FileNotFoundException e1) {
			}
				try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at full size without scaling. The bitmap is mutable so that canvases and
				// RenderScript output can later write into oBit.
				options.inJustDecodeBounds = false;
				options.inMutable = true;
				options.inDither = false;
				options.inScaled = false;
				options.inPurgeable=true;
				options.inPreferQualityOverSpeed = true;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// Assigning oBit under lock keeps refreshBitmaps and restoreOriginalBitmap from
				// reading it mid-decode.
				synchronized (lock) {
					oBit =  BitmapFactory.decodeStream(imgFile, null, options);
					
				}
				
				if(imgFile!=null)
					imgFile.close();
				
			}  catch (OutOfMemoryError ofm){
				ofm.printStackTrace();
				try {
					imgFile.close();
				} catch (IOException e) {
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Left true when nothing was decoded, so refreshBitmaps never runs with a null oBit and
			// the screen keeps "Loading Image".
			if(oBit != null)
				threadRunning = false;
	}
	}
	
	/**
	 * Fits oBit inside the display by its smaller ratio. For a 1080x1920 display and a 4000x3000
	 * image, widthRatio 0.27 is below heightRatio 0.64, giving 1080x810. The width is then cut to
	 * a multiple of 16 (1080 - 8 = 1072), and oBit is drawn stretched into that 1072x810 dispBit.
	 */
	public void refreshBitmaps() {
		int sWidth, sHeight; 
		
		float widthRatio = (float)dWidth/(float)oBit.getWidth();
		float heightRatio = (float)dHeight/(float)oBit.getHeight();

		if(widthRatio>=heightRatio) {
			sWidth = (int)(oBit.getWidth() * heightRatio);
			sHeight = (int)(oBit.getHeight() * heightRatio);
		}
		else {
			sHeight= (int) (oBit.getHeight() * widthRatio);
			sWidth = (int)(oBit.getWidth() * widthRatio);
		}
		
		// Frees the bitmaps of the previous display size before allocating replacements.
		if(backBit!=null) {
			backBit.recycle();
		}
		if(blurBit!=null) {
			blurBit.recycle();
		}
		if(dispBit!=null) {
			dispBit.recycle();
		}
		sWidth-=sWidth%16;
		backBit = 
				Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
		blurBit = 
				Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);

		dispBit = 
				Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
		
		dst = new Rect(0,0,sWidth,sHeight);
		
		synchronized (lock) {
			dispCanvas = new Canvas(dispBit);
			Rect back = new Rect(0,0,dispBit.getWidth(),dispBit.getHeight());
			Rect src = new Rect(0,0,oBit.getWidth(),oBit.getHeight());
			
			dispCanvas.drawBitmap(oBit, src, back, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		// Every refresh resets the effect to a fresh blur on the new bitmaps.
		setEffect("blur");

		cX = dWidth/2;
		cY = dHeight/2;
		
	}
	
	/**
	 * Draws the chosen region of oBit so that it fills the whole display rectangle.
	 */
	private void zoomBitmap( Rect src  ) {
        dispCanvas.drawBitmap(oBit, src, dst, null);
	}
	
	public void applyEffects() {
		effect.applyEffect();
	}
	
	
	/**
	 * Only the brit and blur effects are baked into oBit; any other effect leaves it unchanged.
	 */
	public void updateOriginalBitmap() {
		if(effect.getEffectName().equalsIgnoreCase("brit")) {
			applyColorToOriginal();
		}
		if(effect.getEffectName().equalsIgnoreCase("blur"))
			applyBlurToOriginal();
	}
	/**
	 * Redraws oBit into dispBit without filtering, which discards whatever effect was drawn there.
	 */
	public void restoreOriginalBitmap() {
		synchronized (lock) {
			Rect back = new Rect(0,0,dispBit.getWidth(),dispBit.getHeight());
			Rect src = new Rect(0,0,oBit.getWidth(),oBit.getHeight());
			
			dispCanvas.drawBitmap(oBit, src, back, null); 
		}
	}

	void showit(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Maps color and contrast through 259(v+255)/(255(259-v)): 0 gives 1.0, and 128 gives
	 * 99197/33405, about 2.97. Brightness becomes a fraction, for example 50 becomes 0.5. The
	 * alphaf kernel then rewrites oBit in place.
	 */
	private void applyColorToOriginal() {
	        final Allocation input = Allocation.createFromBitmap(renderScript, oBit);
	        final Allocation output = Allocation.createFromBitmap(renderScript, oBit);
		final ScriptC_brightness brightnessScript =new ScriptC_brightness(renderScript);
		float brit = effectVariables.brightness;
		float colo = effectVariables.color;

		float cont = effectVariables.contrast;
		colo = (259*(colo+255 ))/(255 * (259 - colo)); 
		cont = (259*(cont+255 ))/(255 * (259 - cont)); 
		brit = brit/100;
		
        input.copyFrom(oBit);
        output.copyFrom(oBit);
        if( brightnessScript != null ) {
	        brightnessScript.set_brit(brit);
	        brightnessScript.set_color(colo);
	        brightnessScript.set_contrast(cont);
	        brightnessScript.forEach_alphaf(input, output);
	        output.copyTo(oBit); 
        }
	}
	
	/**
	 * Because blurBit is display-sized, the blur layer is upscaled to the full image, then blended
	 * with the stored transfer mode and opacity.
	 */
	private void applyBlurToOriginal() {
		
		Canvas oCan = new Canvas(oBit);
		
		Paint paint  = new Paint();
		paint.setAntiAlias( true );
		paint.setFilterBitmap( true  );
		paint.setDither( true );
		paint.setXfermode( effectVariables.porterDuffMode);
		paint.setAlpha(effectVariables.blurOpacity);
		Rect src = new Rect(0,0,blurBit.getWidth(),blurBit.getHeight());
		Rect dst = new Rect(0,0,oBit.getWidth(),oBit.getHeight());
		oCan.drawBitmap(blurBit,src,dst,paint);
	}
	
	/**
	 * Reloads the file last written by saveBitmap, then rebuilds the display bitmaps from it.
	 */
	public void openBitmap( ) {
				if(oBit!=null)
					oBit.recycle();
				oBit = BitmapFactory.decodeFile(savedImage);
				
				refreshBitmaps();
	}
	
	/**
	 * Returns false when the image could not be written in full.
	 */
	public boolean saveBitmap( String path  ) {
		// Works only while external storage is mounted. The folder under it is created, but the
		// file goes to the given path, which is recorded for openBitmap. Any exception closes the
		// stream and falls through to false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String root = Environment.getExternalStorageDirectory().toString()
					+ "/" + foldername;

			File myDir = new File(root);

			try {
				if (!myDir.exists()) {
					myDir.mkdirs();
				}
			} catch (Exception e) {

			}

			File file = new File(path);
			savedImage = file.getAbsolutePath();
			OutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
				
				Bitmap.CompressFormat imgFormat = null;
				
				if( format.equalsIgnoreCase("jpeg") ) 
					imgFormat = Bitmap.CompressFormat.JPEG;
				if( format.equalsIgnoreCase("png") ) 
					imgFormat = Bitmap.CompressFormat.PNG;
				
				// Any format other than "jpeg" or "png" leaves imgFormat null, and compress throws.
				boolean saved = oBit.compress(imgFormat, quality, fOut);
				
				// Registers the file with the media scanner, using a MIME type that follows the
				// chosen format.
				MediaScannerConnection.scanFile(context,
						new String[] { file.getPath() }, new String[] {
								imgFormat == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg" }, null);
				fOut.flush();
				fOut.close();
				
				return saved;
			} catch (Exception e) {
				try {
					if(fOut != null)
						fOut.close();
				} catch (IOException ioe) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Shows a progress dialog on the UI thread, recreates the RenderScript context in the
	 * background, rebuilds the effect's script on it, and then dismisses the dialog.
	 */
	private class ResumeTask extends AsyncTask <Void,Void,Void>  {
		 ProgressDialog pd;
		
		@Override 
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setMessage("Loading Image.");
			pd.show();
			
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			renderScript = RenderScript.create(context);
	        if( effect != null ) {
	        	effect.setRenderer(renderScript);
				effect.createScript();
	        }

			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg) {
			pd.dismiss();
		}
	}
}
