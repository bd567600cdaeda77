/*
 * Declares what each image effect provides: a RenderScript to build scripts with, a forced or
 * change-driven apply, a reported variable, a blend mode and a name.
 */
package make.images.softimage;

import android.graphics.PorterDuffXfermode;
import android.support.v8.renderscript.RenderScript;

public interface Effect {

	public void setEffectVariable(int val);
	public void setRenderer(RenderScript renderScript);
	public void createScript();
	public void forceApplyEffect();
	public void applyEffect();
	public int getEffectVariable();
	public void setBlendMode(PorterDuffXfermode mode);
	public String getEffectName();
	public void setEffectName(String name);
	
}
