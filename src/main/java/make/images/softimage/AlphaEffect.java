package make.images.softimage;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.support.v8.renderscript.RenderScript;

/**
 * Opacity and blend of the blur layer: draws backBit, then the already blurred blurBit over it
 * with paint on dispCanvas. It blurs nothing itself.
 */
public class AlphaEffect implements Effect {

    Context context;
    ImageHolder imageHolder;

    /**
     * Last opacity actually rendered; -1 until the first render.
     */
    int blurOpacityPrev = -1;

    int blurOpacity;

    Paint paint;

    RenderScript renderScript;

    String effectName;

    public AlphaEffect(Context context,ImageHolder imageHolder,RenderScript renderScript) {
        this.context = context;
        this.imageHolder = imageHolder;
        this.renderScript = renderScript;

        paint = new Paint();
        // Takes the mode kept in the holder, so a mode set through an earlier effect carries over.
        paint.setXfermode(imageHolder.effectVariables.porterDuffMode);
        blurOpacity = imageHolder.effectVariables.blurOpacity;

        // Named as the blur layer so that updateOriginalBitmap applies blurBit with this opacity
        // and mode.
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

    }

    @Override
    public void forceApplyEffect(){

        blurOpacity = imageHolder.effectVariables.blurOpacity;
        paint.setAlpha(blurOpacity);
        // One lock round both draws, so code holding imageHolder.lock never meets backBit without
        // blurBit over it.
        synchronized(imageHolder.lock){
            // backBit goes down first, so blurBit below full opacity mixes with it rather than
            // with the last frame.
            imageHolder.dispCanvas.drawBitmap(imageHolder.backBit, 0, 0,null);
            imageHolder.dispCanvas.drawBitmap(imageHolder.blurBit, 0, 0,paint);
            blurOpacityPrev = blurOpacity;
        }
    }

    @Override
    public void applyEffect() {
        // Redraws only on an opacity change; setBlendMode alone leaves the canvas as it is until
        // forceApplyEffect runs.
        if(imageHolder.effectVariables.blurOpacity != blurOpacityPrev)
            forceApplyEffect();
    }

    @Override
    public int getEffectVariable() {
        return blurOpacity;
    }

    @Override
    public void setBlendMode(PorterDuffXfermode mode) {
        // Null is normal blending.
        paint.setXfermode(mode);
        imageHolder.effectVariables.porterDuffMode = mode;
    }

    @Override
    public String getEffectName() {
        return effectName;
    }

    @Override
    public void setEffectName(String name) {

    }

}
