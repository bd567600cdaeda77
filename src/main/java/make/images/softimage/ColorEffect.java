/*
 * Adjusts brightness, color and contrast of the working image with a custom RenderScript kernel
 * and writes the result into dispBit. The constructor turns the shared settings into kernel
 * factors, stretches oBit into backBit and builds allocations under imageHolder.lock. applyEffect
 * recomputes only the factors whose setting changed and runs forceApplyEffect after each one.
 * forceApplyEffect sets the three kernel values and maps backBit's pixels into dispBit.
 */
package make.images.softimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import make.images.softfocus.ScriptC_brightness;

public class ColorEffect implements Effect {

	Context context;
	ImageHolder imageHolder;

	int contrast = 0;
	int brightness = 0;
	int color = 0;
	/**
	 * Last setting applyEffect saw change, returned by getEffectVariable; it is 0 until one
	 * changes.
	 */
	int retVar = 0;

	float cont = 1;
	float colo = 1;
	float brit;

	RenderScript renderScript;
	ScriptC_brightness brightnessScript;

	Allocation input;
	Allocation output;

	String effectName;

	public ColorEffect(Context context,ImageHolder imageHolder,RenderScript renderScript) {
		this.context = context;
		this.imageHolder = imageHolder;
		this.renderScript = renderScript;

		// Only contrast and brightness are copied. color stays 0, so the first applyEffect reruns
		// whenever the shared color is non-zero.
		contrast = imageHolder.effectVariables.contrast;
		brightness = imageHolder.effectVariables.brightness;

		// Factor 259(255 + c) / (255(259 − c)): c = 0 gives 1, c = 100 about 2.27, c = −100 about
		// 0.44 and c = −255 gives 0.
		colo = (float)(255 + imageHolder.effectVariables.color)*259/(255*((float)(259 - imageHolder.effectVariables.color)));
		cont = (float)(255 + imageHolder.effectVariables.contrast)*259/(255*((float)(259 - imageHolder.effectVariables.contrast)));
		// Brightness is divided by 100: 50 becomes 0.5 and −50 becomes −0.5.
		brit = imageHolder.effectVariables.brightness/100F;

		synchronized(imageHolder.lock){

			final Canvas temp = new Canvas(imageHolder.backBit);
			Rect dest = new Rect(0,0,imageHolder.backBit.getWidth(),imageHolder.backBit.getHeight());
			Rect source = new Rect(0,0,imageHolder.oBit.getWidth(),imageHolder.oBit.getHeight());
			temp.drawBitmap(imageHolder.oBit, source, dest, null);
			createScript();
		}

		effectName = "brit";
	}

	@Override
	public void setEffectVariable(int var) {}

	@Override
	public void setRenderer(RenderScript renderScript) {
		this.renderScript = renderScript;
	}

	@Override
	public void createScript() { 
		if(renderScript != null)
		{
			if(input != null)
				input.destroy();

			input = Allocation.createFromBitmap(renderScript, imageHolder.backBit);
			if(output != null)
				output.destroy();

			output = Allocation.createFromBitmap(renderScript, imageHolder.dispBit);
			brightnessScript = new ScriptC_brightness(renderScript);

			// input keeps this copy of backBit and the kernel only reads it, so every pass starts
			// from the same pixels and adjustments don't compound.
			input.copyFrom(imageHolder.backBit);
			output.copyFrom(imageHolder.dispBit);
		}
	}

	@Override
	public void forceApplyEffect(){

		try{
			synchronized(imageHolder.lock){

				if(brightnessScript != null)
				{
					brightnessScript.set_brit(brit);
					brightnessScript.set_color(colo);
					brightnessScript.set_contrast(cont);
					brightnessScript.forEach_alphaf(input, output);
					output.copyTo(imageHolder.dispBit);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void applyEffect() {
		// The three checks are independent. If contrast and brightness both changed, the kernel
		// runs twice and retVar ends as the brightness value.
		if(contrast != this.imageHolder.effectVariables.contrast)
		{
			contrast = this.imageHolder.effectVariables.contrast;
			cont = (float)(255 + contrast)*259/(255*((float)(259 - contrast)));
			retVar = contrast;
			forceApplyEffect();
		}
		if(color != this.imageHolder.effectVariables.color)
		{
			color = this.imageHolder.effectVariables.color;
			colo = (float)(255 + color)*259/(255*((float)(259 - color)));
			retVar = color;
			forceApplyEffect();
		}
		if(brightness != imageHolder.effectVariables.brightness){
			brightness = imageHolder.effectVariables.brightness;
			brit = brightness/100F;
			retVar = brightness;
			forceApplyEffect();
		}
	}

	@Override
	public int getEffectVariable() {
		return retVar;
	}

	@Override
	public void setBlendMode(PorterDuffXfermode mode) {}

	@Override
	public String getEffectName() {
		return effectName;
	}

	@Override
	public void setEffectName(String name) {}
}
