/*
 * Shows a radio group that reads and sets the loop type held by the CinemagraphGenerator
 * singleton. When built, it checks the radio button that matches the current LoopType, then it
 * listens for changes and writes the newly chosen type back. Outside the layout editor, the
 * generator is the single shared state. No change is pushed to it until the user changes the
 * selection.
 */
package com.quavoria.main.cineplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.quavoria.main.R;

public class LoopRadioButtons extends LinearLayout {
	private RadioGroup loopRadioGroup = null;
	
	public LoopRadioButtons(Context ctx) {
	      super(ctx);
	      init(ctx);
	}

	public LoopRadioButtons(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	    init(ctx);
	}
	
	private void init(Context ctx) {
		LayoutInflater.from(ctx).inflate(R.layout.loop_radio_buttons, this);
		
		if (!isInEditMode()) {

			loopRadioGroup = (RadioGroup) findViewById(R.id.loop_radio_group);
			// The initial check happens before the listener is attached, so restoring the saved
			// state does not call setLoopType again.
			switch(CinemagraphGenerator.getInstance().getLoopType()) {
				case LOOP_FORWARD_BACKWARD:
					loopRadioGroup.check(R.id.radioLoop);
					break;
				case LOOP_FORWARD:
					loopRadioGroup.check(R.id.radioLoopForward);
					break;
				case LOOP_BACKWARD:
					loopRadioGroup.check(R.id.radioLoopBackward);
					break;
			}
			loopRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				   @Override
				   public void onCheckedChanged(RadioGroup rgroup, int checkedId) {
				      // Maps each radio id to its LoopType; for example radioLoop gives
				      // LOOP_FORWARD_BACKWARD, and an unknown id is ignored.
				      switch(checkedId) {
					      case R.id.radioLoopBackward:
					    	  CinemagraphGenerator.getInstance().setLoopType(LoopType.LOOP_BACKWARD);
					    	  break;
					      case R.id.radioLoop:
					    	  CinemagraphGenerator.getInstance().setLoopType(LoopType.LOOP_FORWARD_BACKWARD);
					    	  break;
					      case R.id.radioLoopForward:
					    	  CinemagraphGenerator.getInstance().setLoopType(LoopType.LOOP_FORWARD);
						      break;
				      }
				   }
			});
		}

	}


}
