/*
 * Blurs the working image with the RenderScript intrinsic blur and layers the result over it on
 * the display canvas. The constructor stretches oBit into backBit and builds the script. backBit
 * feeds the blur, whose output lands in blurBit, and forceApplyEffect then draws backBit followed
 * by blurBit through a Paint carrying the shared opacity and blend mode. All bitmap work happens
 * under imageHolder.lock. applyEffect reruns the pass only when the shared radius differs from the
 * last one drawn.
 */
package make.images.softimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class BlurEffect implements Effect{

    Context context;
    ImageHolder imageHolder;

    /**
     * Radius of the last completed pass. Starting at 0 makes the first applyEffect run for any
     * non-zero shared radius.
     */
    int blurRadiusPrev = 0;



    int blurRadius;

    Paint paint;

    RenderScript renderScript;
    ScriptIntrinsicBlur blur;

    Allocation blurInput;
    Allocation blurOutput;


    String effectName;
    String effectMode;

    public BlurEffect(Context context,ImageHolder imageHolder,RenderScript renderScript) {
        this.context = context;
        this.imageHolder = imageHolder;
        this.renderScript = renderScript;

        paint = new Paint();
        paint.setXfermode(imageHolder.effectVariables.porterDuffMode);
        paint.setAlpha(imageHolder.effectVariables.blurOpacity);

        blurRadius = imageHolder.effectVariables.blurRadius;
        synchronized(imageHolder.lock){

            // Stretches the whole of oBit across all of backBit, which becomes the blur's input
            // allocation.
            final Canvas temp = new Canvas(imageHolder.backBit);
            Rect dest = new Rect(0,0,imageHolder.backBit.getWidth(),imageHolder.backBit.getHeight());
            Rect source = new Rect(0,0,imageHolder.oBit.getWidth(),imageHolder.oBit.getHeight());
            temp.drawBitmap(imageHolder.oBit, source, dest, null);

            createScript();
        }

        effectName = "Blur";
    }

    @Override
    public void setEffectVariable(int var) {

    }

    @Override
    public void setRenderer(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    @Override
    public void createScript() {
        // Without a RenderScript nothing is built and blur stays null, so forceApplyEffect draws
        // nothing; setRenderer has to come first. Earlier allocations and the old script are
        // destroyed before being replaced, so a rebuild releases them.
        if(renderScript != null)
        {
            if(blurInput != null)
                blurInput.destroy();
            blurInput = Allocation.createFromBitmap(renderScript, imageHolder.backBit);
            if(blurOutput != null)
                blurOutput.destroy();
            blurOutput = Allocation.createFromBitmap(renderScript, imageHolder.blurBit);
            if(blur != null)
                blur.destroy();
            blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blur.setInput(blurInput);
        }
    }

    @Override
    public void forceApplyEffect(){

        // ScriptIntrinsicBlur accepts radii in (0, 25]; 30 becomes 25, and 0 or a negative radius
        // becomes 1.
        if(blurRadius > 25) blurRadius = 25;
        if(blurRadius < 1) blurRadius = 1;
        // Writing the clamped value back stops repeated passes: a shared radius of 30 becomes 25
        // here, blurRadiusPrev becomes 25, and the next applyEffect finds them equal.
        imageHolder.effectVariables.blurRadius  = blurRadius;

        try{
            synchronized(imageHolder.lock){
                if(blur != null)
                {
                    blur.setRadius(blurRadius);
                    blur.forEach(blurOutput);
                    blurOutput.copyTo(imageHolder.blurBit);
                    // backBit is drawn plain first, so blurBit, drawn with the paint's alpha and
                    // transfer mode, is blended over the unblurred image.
                    imageHolder.dispCanvas.drawBitmap(imageHolder.backBit, 0, 0,null);
                    imageHolder.dispCanvas.drawBitmap(imageHolder.blurBit, 0, 0,paint);
                    blurRadiusPrev = blurRadius;
                }
            }
        }catch(Exception e){}
    }

    @Override
    public void applyEffect() {
        blurRadius = imageHolder.effectVariables.blurRadius;
        if(blurRadius != blurRadiusPrev)
            forceApplyEffect();
    }

    @Override
    public int getEffectVariable() {
        return blurRadius;
    }

    @Override
    public void setBlendMode(PorterDuffXfermode mode) {
        if(mode!=null)
        {
            // Opacity is read from the shared variables only here and in the constructor. A
            // changed opacity reaches the paint only through a new BlurEffect or a non-null mode.
            if(paint == null)
                paint = new Paint();
            paint.setAlpha(imageHolder.effectVariables.blurOpacity);
            paint.setXfermode(mode);
            imageHolder.effectVariables.porterDuffMode = mode;
        }
        else{
            paint.setXfermode(mode);
            imageHolder.effectVariables.porterDuffMode = null;
        }

    }

    @Override
    public String getEffectName() {
        return effectName;
    }

    @Override
    public void setEffectName(String name) {

    }

}
