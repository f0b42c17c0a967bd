/*
 * Slider control that sets the shared CinemagraphGenerator playback rate. The lower half of the
 * bar maps linearly to 5–20 fps and the upper half to 20–60 fps, with 50 giving 20 fps. init
 * places the thumb from the generator's current fps. Each later progress change writes a new fps
 * back to the generator and then notifies the optional SpeedChangeCallback.
 */
package com.quavoria.main.cineplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.quavoria.main.AppUtils;
import com.quavoria.main.R;

public class SpeedControl extends LinearLayout implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Implemented by owners that must react after the generator's fps has been updated.
     */
    public interface SpeedChangeCallback {
        public void onSpeedChanged();
    }

    private SeekBar speedBar = null;
    private SpeedChangeCallback callback = null;
    

    // the slider bar changes this factor
    private float fpsFactor;
    
    private static final float minFPSFactor = 1.0f / 4.0f; // 1/4x
    private static final float maxFPSFactor = 3.0f; // 3x
    private float percentAdjust; // 0..1 (50%)
    private float fps;

   
    public SpeedControl(Context context) {
        super(context);
        init(context);
    }

    public SpeedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.speed_control, this);
        if (!isInEditMode()) {
            speedBar = (SeekBar) findViewById(R.id.speed_bar);

            initSeekBarProgress();
        }
    }

    public void setCallback(SpeedChangeCallback callback) {
        this.callback = callback;
    }

    /**
     * Does the reverse of onProgressChanged by deriving the thumb position from the current fps.
     * The listener is detached first so that setProgress does not run onProgressChanged and
     * rewrite fps, and it is reattached at the end. With a max of 100, 40 fps gives 50*0.5+50 = 75
     * and 12.5 fps gives 50*0.5 = 25.
     */
    public void initSeekBarProgress(){
        // remove OnSeekBarChangeListener when we update speedBar
        // So that it doesn't trigger SeekBarChangeListener
        try {
            speedBar.setOnSeekBarChangeListener(null);
        } catch (Exception ex) {AppUtils.logException(ex);}

        if (CinemagraphGenerator.getInstance().getFps() > 20.0f) {
            float fpsRange = (60.0f - 20.0f); //max fps - default fps
            float currentFpsFactor = (CinemagraphGenerator.getInstance().getFps() - 20.0f) / fpsRange;
            int progress = (int) (speedBar.getMax() / 2 * currentFpsFactor + (speedBar.getMax() / 2));
            speedBar.setProgress(progress);
        } else if (CinemagraphGenerator.getInstance().getFps() <= 20.0f) {
            float fpsRange = (20.0f - 5.0f); // default fps - min fps
            float currentFpsFactor = (CinemagraphGenerator.getInstance().getFps() - 5.0f) / fpsRange;
            int progress = (int) (speedBar.getMax() / 2 * currentFpsFactor);
            speedBar.setProgress(progress);
        }
        speedBar.setOnSeekBarChangeListener(this);
    }


    @Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        //figure out fps from the progress
        //fpsFactor represents the user-defined speedup (1x 1.5x 0.5x, etc)
        fps = 20.0f;

        // The midpoint 50 is fixed here and not read from getMax. Below it the factor runs from
        // 1/4 to 1: progress 25 gives 0.25 + 0.5*0.75 = 0.625, so 12.5 fps.
        if ( progress < 50 ) {
            int mid = 50;
            float midf = (float)mid;
            float pf = (float)progress;

            percentAdjust = pf / midf;

            float fpsRange = 1.0f - minFPSFactor;
            fpsFactor = minFPSFactor + (percentAdjust * fpsRange);

            fps = 20.0f * fpsFactor;
        } else if ( progress > 50 ){

            // Above 50 the factor runs from 1 to 3: progress 75 gives 1 + 0.5*2 = 2, so 40 fps.
            // Progress of exactly 50 keeps the default 20 fps.
            int mid = 50;
            float midf = (float)mid;

            int pa = progress - mid;
            float pf = (float)pa;

            percentAdjust = pf / midf;

            float fpsRange = maxFPSFactor - 1.0f;
            fpsFactor = 1.0f + (percentAdjust * fpsRange);

            fps = 20.0f * fpsFactor;

        }
        CinemagraphGenerator.getInstance().setFps(fps);

        if (callback != null) {
            callback.onSpeedChanged();
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
