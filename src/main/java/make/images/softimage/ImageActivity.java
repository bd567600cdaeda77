/*
 * Runs the full-screen editing screen for one image. It takes path, orientation, quality and
 * format from the launching intent or saved state, builds an ImageHolder, and hands it to the
 * ImageSurface and the Slider. It then toggles between the main tool bar and the blur or color
 * panels. Update saves the edit in a background task. Back reverts an open panel, or from the main
 * tools releases bitmaps and closes, first showing a rating prompt driven by a launch counter in
 * shared preferences.
 */
package make.images.softimage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

public class ImageActivity extends ActionBarActivity {

	int orientation;
	int quality;
	String format;
	
	Context context;
	Slider slider;
	/**
	 * Bundle key for the image path, written by onSaveInstanceState and read by onCreate.
	 */
	static final String img = "savedimage";
	String imagePath;
	ImageSurface imageSurface;
	ImageHolder imgH;

	String activeTools = "blurs";
	
	/**
	 * True while a blur or color panel is open. It decides whether Back reverts or leaves, and
	 * showMainTools clears it.
	 */
	boolean editToolActive;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView adds content, or the window
		// rejects it.
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 	
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				); 

		context = this;
		editToolActive = false;

		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_image);

		// After recreation the path is the last saved image (the intent's path until a save), and
		// orientation is reset to 0 since that image is already oriented.
		if(savedInstanceState != null)
		{
			imagePath = savedInstanceState.getString(img);
			quality = savedInstanceState.getInt("quality");
			format = savedInstanceState.getString("format");
			orientation = 0;

		}else{
			Intent intent = getIntent();
			imagePath = intent.getStringExtra("imagePath");
			orientation = intent.getIntExtra("orientation", 0);
			// Quality defaults to 100 and orientation to 0 when the intent carries none.
			quality = intent.getIntExtra("quality", 100);
			format = intent.getStringExtra("format");
		}
		
		System.gc();
		AdView adview = findViewById(R.id.adView);
		AdRequest adreq = new AdRequest.Builder().build();

		adview.loadAd(adreq);


		imageSurface = findViewById(R.id.imagescreen);
		imageSurface.drawThread.pauseThread();
		imageSurface.drawThread.resumeThread();
		// The holder is built before the surface and the slider receive it, and both get this one
		// instance.
		imgH = new ImageHolder(this, imagePath,orientation,quality,format);
		imageSurface.setImageHolder(imgH);
		slider = findViewById(R.id.slider1);
		slider.start(imgH);
		// Range 0 to 25, starting at 1.
		slider.setAttributes(25, 0,1);

		Button compare = findViewById(R.id.compare);
		setClickListener(compare);

		int cVal = this.getAlertCounter();
		Log.d("counter","value" + cVal );

		// The counter reads 1 when unset and rises by one per creation up to 5. After four
		// creations it reads 5, which makes cleanup show the rating prompt. A stored 6 is never
		// below 5, so counting stops.
		if(cVal<5)
		{
			cVal++;
			this.setAlertCounter(cVal);
			Log.d("counter","value" + cVal);
		}

		// Connected in onStart and disconnected in onStop around the app-indexing view action.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	public void setClickListener(Button compare){
		// Holding the compare button calls compareOn and releasing it calls compareOff. Returning
		// false leaves the event to the button's own handling.
		compare.setOnTouchListener(new Button.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					imgH.compareOn();
				}
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					imgH.compareOff();
				}
				return false;
			}
		});
	}

	public void setAlertCounter(int value){
		SharedPreferences setting = this.getSharedPreferences("RatingAlert", Context.MODE_PRIVATE);

		SharedPreferences.Editor e = setting.edit();

		e.putInt("counter",value);
		// commit writes the value out before returning.
		e.commit();
	}
	public int getAlertCounter(){
		SharedPreferences setting = this.getSharedPreferences("RatingAlert", Context.MODE_PRIVATE);

		// An unset counter reads as 1, the same value a declined prompt stores.
		return setting.getInt("counter",1);
	}

	public void onPause()
	{
		// The holder is paused before super.onPause, and onResume resumes it only after
		// super.onResume.
		imgH.pause();
		super.onPause();
	}

	public void onResume()
	{
		super.onResume();
		imgH.resume();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the last saved image path, or the one being edited before any save, under the
		// same key onCreate reads.
		outState.putString(img, imgH.savedImage != null ? imgH.savedImage : imagePath);
		outState.putInt("orientation", orientation);
		outState.putInt("quality", quality);
		outState.putString("format", format);
		
		super.onSaveInstanceState(outState);
	}

	public void onBackPressed() {

		// Back with a panel open discards the panel's work through revert. Back from the main
		// tools goes to cleanup.
		if(editToolActive)
		{
			revert();
			editToolActive = false;
		}
		else{
			cleanup();
		}
	}

	private void cleanup(){
    	
		int valr = this.getAlertCounter();
		// 1 means declined (counting restarts), 6 means rated; neither is 5, so the dialog is not
		// shown again until the count returns to 5. Its buttons come back here to close the screen.
		if(valr == 5) {
			showRatingDialog();
			return;
		}
		// Bitmaps are recycled only on the way out, just before finish, since a recycled bitmap
		// can't be drawn again.
		if(imgH.oBit != null)
			imgH.oBit.recycle();
		if(imgH.backBit != null)
			imgH.backBit.recycle();
		if(imgH.blurBit != null)
			imgH.blurBit.recycle();
		
		System.gc();
		
		finish();
    }

	public void showRatingDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		alertDialog.setMessage(R.string.ratingmess);
		// The dialog can't be cancelled, so only its two buttons close it.
		alertDialog.setCancelable(false);
		
	    alertDialog.setNegativeButton(R.string.ratDialog1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {
	        	setAlertCounter(1);
	        	cleanup();
	        }
	    });
	    alertDialog.setPositiveButton(R.string.ratDialog2, new DialogInterface.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		setAlertCounter(6);
	    		cleanup();
	    		// After cleanup, opens the app's store listing through a view intent on its
	    		// package id.
	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setData(Uri.parse("market://details?id=make.images.softimage"));
	    		startActivity(i);
	    	}
	    });
	    

	    AlertDialog alert = alertDialog.create();
	    
	    alert.show();
		
	}
	public void hideBlurTools(){

		LinearLayout bluT = this.findViewById(R.id.blurTools);
		bluT.setVisibility(View.INVISIBLE);
	}

	/**
	 * Selects blur, forces radius 25 at full opacity with no blend mode and applies it. It then
	 * switches the slider and effect to Alpha and applies again, so the panel opens fully blurred
	 * with the Alpha control active.
	 */
	public void showBlurTools(View view){

		hideMainTools();
		slider.setAttributes(25,1,0);
		slider.setName("blur");
		imgH.setEffect("blur");
		
		imgH.effectVariables.blurRadius = 25;
		imgH.effectVariables.blurOpacity = EffectVariables.BLUR_OPACITY;
		imgH.effectVariables.porterDuffMode = null;
		imgH.applyEffects();
		
		
		slider.setAttributes(255,0,0);
		slider.setName("Alpha");
		imgH.setEffect("Alpha");
		imgH.applyEffects();
		
		slider.resume();
		this.findViewById(R.id.compare).setVisibility(View.VISIBLE);
		LinearLayout bluT = this.findViewById(R.id.blurTools);
		bluT.setVisibility(View.VISIBLE);
		editToolActive = true;
	}

	public void hideColorTools(){

		LinearLayout colorT = this.findViewById(R.id.colorTools);
		colorT.setVisibility(View.INVISIBLE);
	}

	public void showColorTools(View view){

		hideMainTools();
		// Brightness, color and contrast are reset to 0 before the slider resumes, without
		// applying them; the slider starts named colo.
		slider.setAttributes(100,-255,0);
		imgH.setEffect("brit");
		slider.setName("colo");
		
		imgH.effectVariables.brightness = 0;
		imgH.effectVariables.color = 0;
		imgH.effectVariables.contrast = 0;
		
		
		slider.resume();
		
		LinearLayout colorT = this.findViewById(R.id.colorTools);
		colorT.setVisibility(View.VISIBLE);
		this.findViewById(R.id.compare).setVisibility(View.VISIBLE);
		editToolActive = true;
		
	}


	public void showMainTools(){
		
		ImageButton reset = this.findViewById(R.id.vreset);
		reset.setVisibility(View.INVISIBLE);
		
		LinearLayout mainT = this.findViewById(R.id.mainTools);
		mainT.setVisibility(View.VISIBLE);
		this.findViewById(R.id.saveImage).setVisibility(View.VISIBLE);
		this.findViewById(R.id.revert).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.update).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.compare).setVisibility(View.INVISIBLE);
		slider.pause(); 
		editToolActive = false;
	}

	public void hideMainTools(){ 
		
		ImageButton reset = this.findViewById(R.id.vreset);
		reset.setVisibility(View.VISIBLE);
		
		LinearLayout mainT = this.findViewById(R.id.mainTools);
		mainT.setVisibility(View.INVISIBLE);
		this.findViewById(R.id.saveImage).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.revert).setVisibility(View.VISIBLE);
		this.findViewById(R.id.update).setVisibility(View.VISIBLE);
	}
	
	public void updateImage(View view){
		
		// Returns to the main tools at once and leaves saving to UpdateThread.
		hideBlurTools();
		hideColorTools();
		showMainTools();
		
		UpdateThread ut = new UpdateThread();
		ut.execute();
	}

	private GoogleApiClient client;
	
	@Override
    public void onStart(){
            super.onStart();

            // The start and end actions use the same parameters so the view is paired. end runs
            // before disconnect.
            client.connect();
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    "Image Page",
                    Uri.parse("http://host/path"),
                    Uri.parse("android-app://make.images.softimage/http/host/path")
            );
            AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop(){
            super.onStop();

            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    "Image Page",
                    Uri.parse("http://host/path"),
                    Uri.parse("android-app://make.images.softimage/http/host/path")
            );
            AppIndex.AppIndexApi.end(client, viewAction);
            client.disconnect();
    }
	
	public void variableReset(View view){
		
		slider.revert();
	}
	
	public void revert(){
		hideBlurTools();
		hideColorTools();
		showMainTools();
		// Unlike updateImage, nothing is saved; the holder restores its original bitmap.
		imgH.restoreOriginalBitmap();
	}
	
	public void notUpdateImage(View view){
		
		revert();
	}

	public void revertImage(View view){
	}
	public void compare(View view){

	}
	
	/**
	 * These three move the slider among the color adjustments, each with its own name and
	 * attributes, without changing the selected effect.
	 */
	public void brightness(View view){
		slider.setName("brit");
		slider.setAttributes(50,-50,0);
	}
	public void color(View view){
		slider.setName("colo");
		slider.setAttributes(100,-255,0);
	}
	public void contrast(View view){
		slider.setName("cont");
		slider.setAttributes(100,-100,0);
	}

	//in the main tool layout.
	public void saveBitmap(View view){
		File imageFile = new File(imagePath);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		shareIntent.putExtra(Intent.EXTRA_TEXT, "install Soft Focus Effect. http://play.google.com/store/apps/details?id=make.images.softimage");
		shareIntent.setType("image/jpeg");
		startActivity(Intent.createChooser(shareIntent,"Choose App to share image."));
	}

	//on blur 
	public void alphait(View view){
		slider.setAttributes(255,0,0);
		slider.setName("Alpha");
		imgH.setEffect("Alpha");
	}
	public void blurit(View view){
		slider.setAttributes(25,1,0);
		slider.setName("Blur");
		imgH.setEffect("Blur");
	}
	public void invertit(View view){
		
		imgH.setEffect("Multiply");
	}
	/**
	 * normal, darken and britit also mark their choice in red on the blurRadius, button1 or
	 * layerOpacity button respectively and grey out the other two.
	 */
	public void normal(View view){
		
		imgH.setEffect("normal");
		Button normal = this.findViewById(R.id.blurRadius);
		Button screen = this.findViewById(R.id.layerOpacity);
		Button dark = this.findViewById(R.id.button1);
		normal.setTextColor(Color.RED);
		dark.setTextColor(0xFFAAAAAA);
		screen.setTextColor(0xFFAAAAAA);
		
	}
	public void lighten(View view){
		
		imgH.setEffect("lighten");
	}
	public void add(View view){
		
		imgH.setEffect("add");
	}
	public void darken(View view){
		
		imgH.setEffect("darken");
		Button normal = this.findViewById(R.id.blurRadius);
		Button screen = this.findViewById(R.id.layerOpacity);
		Button dark = this.findViewById(R.id.button1);
		normal.setTextColor(0xFFAAAAAA);
		dark.setTextColor(Color.RED);
		screen.setTextColor(0xFFAAAAAA);
		
	}
	public void overlay(View view){
		
		imgH.setEffect("overlay");
	}
	public void britit(View view){
		
		imgH.setEffect("screen");
		Button normal = this.findViewById(R.id.blurRadius);
		Button screen = this.findViewById(R.id.layerOpacity);
		Button dark = this.findViewById(R.id.button1);
		normal.setTextColor(0xFFAAAAAA);
		dark.setTextColor(0xFFAAAAAA);
		screen.setTextColor(Color.RED);
	}
	




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves off the UI thread. The dialog is shown on the UI thread first, the holder commits the
	 * edit and writes to imagePath in the background, and the result decides whether a failure
	 * message appears.
	 */
	private class UpdateThread extends AsyncTask<Void, Void, Boolean>{

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
			pd.setMessage("Saving modified image to '" + ImageHolder.foldername + "'. Please Wait.");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// updateOriginalBitmap runs before saveBitmap, with progress reported as 50 and then
			// 100.
			imgH.updateOriginalBitmap();
			pd.setProgress(50);
			boolean saved = imgH.saveBitmap(imagePath);
			pd.setProgress(100);
			return saved;
		}
		
		@Override
		protected void onPostExecute(Boolean saved) {
			pd.dismiss();
			if(!saved)
				imgH.showit("Image could not be saved.");
		}
	}

}
