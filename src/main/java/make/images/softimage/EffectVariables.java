/*
 * Holds the effect settings shared through the image holder, which effects read and write.
 * setAllToDefault restores the static defaults: radius 1, opacity 255, zero adjustments and no
 * blend mode.
 */
package make.images.softimage;

import android.graphics.PorterDuffXfermode;

public class EffectVariables {

	static int BLUR_RADIUS = 1;
	static int BLUR_OPACITY = 255;
	static int CONTRAST = 0;
	static int BRIGHTNESS = 0;
	static int COLOR = 0;
	
	int contrast = CONTRAST;
	int brightness = BRIGHTNESS;
	int color = COLOR;
	int blurRadius = BLUR_RADIUS;
	int blurOpacity = BLUR_OPACITY;
	PorterDuffXfermode porterDuffMode = null;

	EffectVariables(){

	}

	public void setAllToDefault(){
		blurRadius = BLUR_RADIUS;
		blurOpacity = BLUR_OPACITY;
		porterDuffMode = null;
		contrast = CONTRAST;
		brightness = BRIGHTNESS;
		color = COLOR;
	}
}
