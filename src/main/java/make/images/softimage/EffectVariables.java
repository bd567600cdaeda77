package make.images.softimage;

import android.graphics.PorterDuffXfermode;

/**
 * Effect settings shared by all effects, held by the image holder.
 */
public class EffectVariables {

	static int BLUR_RADIUS = 1;
	static int BLUR_OPACITY = 255;
	static int CONTRAST = 0;
	static int BRIGHTNESS = 0;
	static int COLOR = 0;
	
	int contrast = 0;
	int brightness = 0;
	int color = 0;
	int blurRadius = 1;
	/**
	 * Full opacity on the 0 to 255 Paint alpha scale.
	 */
	int blurOpacity = 255;
	/**
	 * Null means normal blending.
	 */
	PorterDuffXfermode porterDuffMode = null;

	EffectVariables(){

	}

	/**
	 * Values match the field initializers.
	 */
	public void setAllToDefault(){
		blurRadius = 1;
		blurOpacity = 255;
		porterDuffMode = null;
		contrast = 0;
		brightness = 0;
		color = 0;
	}
}
