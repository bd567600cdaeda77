package make.images.softimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Locale;

/**
 * Slider for one effect variable of the holder, picked by name; its thumb runs from min to max.
 */
public class Slider extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	ImageHolder imageHolder;
	int min;
	String name = "";

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The slider listens to itself; see onProgressChanged.
		setOnSeekBarChangeListener(this);
	}

	public void start(ImageHolder holder) {
		imageHolder = holder;
	}

	/**
	 * Sets the range and moves the thumb to value, clamped into the range; no variable changes.
	 */
	public void setAttributes(int max, int min, int value) {
		this.min = min;
		// SeekBar progress starts at 0: min -100, max 100 and value 0 give max 200 and progress
		// 100.
		setMax(max - min);
		setProgress(value - min);
	}

	/**
	 * "blur", "alpha", "brit", "colo" or "cont", in any case.
	 */
	public void setName(String name) {
		// Locale.ROOT, so the result does not depend on the device language.
		this.name = name.toLowerCase(Locale.ROOT);
	}

	public void resume() {
		setVisibility(VISIBLE);
	}

	public void pause() {
		setVisibility(INVISIBLE);
	}

	/**
	 * Puts the variable and the thumb back to the variable's default.
	 */
	public void revert() {
		int value;
		switch (name) {
		case "blur": value = EffectVariables.BLUR_RADIUS; break;
		case "alpha": value = EffectVariables.BLUR_OPACITY; break;
		case "brit": value = EffectVariables.BRIGHTNESS; break;
		case "colo": value = EffectVariables.COLOR; break;
		case "cont": value = EffectVariables.CONTRAST; break;
		// An unknown name changes nothing.
		default: return;
		}
		// setProgress from code is not fromUser, so the variable has to be set here.
		setVariable(value);
		setProgress(value - min);
	}

	private void setVariable(int value) {
		// imageHolder is null until start; a call before it throws NullPointerException.
		EffectVariables variables = imageHolder.effectVariables;
		switch (name) {
		case "blur": variables.blurRadius = value; break;
		case "alpha": variables.blurOpacity = value; break;
		case "brit": variables.brightness = value; break;
		case "colo": variables.color = value; break;
		case "cont": variables.contrast = value; break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the user's moves reach the holder; the draw thread renders the new value.
		if (fromUser)
			setVariable(min + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
