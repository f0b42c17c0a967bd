/*
 * A vertical bar of capture, proceed and dismiss buttons inflated from a layout. A click on any of
 * them toggles that button's activated state and then goes to the OnCaptureControlListener, chosen
 * by view id. Touches on the capture button and on the bar itself go to a listener given through
 * setOnTouchListener, which is stored rather than attached; the other two buttons get a listener
 * that returns false, so their own click handling runs. The remaining public methods set or read
 * each button's visibility and the capture button's pressed state.
 */
package com.quavoria.main.cineplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quavoria.main.R;

public class CaptureControlView extends LinearLayout {
	private Context context;
	private Button btnCapture, btnProceed, btnDismiss;
	private OnCaptureControlListener callback;

	//forward touch event to main view
	private OnTouchListener captureTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// With no listener set, the touch is consumed (true), so the capture button's own
			// touch and click handling does not run; with one set, that listener's result decides.
			return touchListener != null? touchListener.onTouch(v, event):true;
		}
	};
	private OnTouchListener dummyTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch to the button's own handling, so its clicks still
			// fire.
			return false;
		}
	};
	private OnTouchListener touchListener;
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The state flips before the callback, so the listener sees the new value; with no
			// callback set, only the state changes.
			v.setActivated(!v.isActivated());
			if(callback!=null){
				switch (v.getId()) {
				case R.id.control_btn_dismiss:
					callback.onDismissClick((Button) v);
					break;
				case R.id.control_btn_capture:
					callback.onCaptureClick((Button) v);
					break;
				case R.id.control_btn_proceed:
					callback.onProceedClick((Button) v);
					break;
				default:
					break;
				}
			}
		}
	};

	public CaptureControlView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CaptureControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void setOnCaptureControlListener(OnCaptureControlListener callback){
		this.callback = callback;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		this.touchListener = listener;
	}
	
	public void setCapturePressed(boolean pressed){
		// Sets the capture button's pressed look directly, independent of any real touch on it.
		btnCapture.setPressed(pressed);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		//don't allow pressing of the whole control.
		//only the capture button can be pressed
	}
	
	public void setCaptureVisibility(int visibility) {
		btnCapture.setVisibility(visibility);
	}

	public int getCaptureVisibility(){
		return btnCapture.getVisibility();
	}

	public void setProceedVisibility(int visibility) {
		btnProceed.setVisibility(visibility);
	}

	public int getProceedVisibility(){
		return btnProceed.getVisibility();
	}
	public void setDismissVisibility(int visibility) {
		btnDismiss.setVisibility(visibility);
	}

	public int getDismissVisibility(){
		return btnDismiss.getVisibility();
	}
	
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		// Inflates the children into this layout; the button lookups below depend on it happening
		// first.
		LayoutInflater.from(context).inflate(R.layout.capture_control_layout, this);
		callback = null;

		btnCapture = ((Button) findViewById(R.id.control_btn_capture));
		btnCapture.setOnClickListener(clickListener);
		btnCapture.setOnTouchListener(captureTouchListener);

		btnProceed = ((Button) findViewById(R.id.control_btn_proceed));
		btnProceed.setOnClickListener(clickListener);
		btnProceed.setOnTouchListener(dummyTouchListener);

		btnDismiss = ((Button) findViewById(R.id.control_btn_dismiss));
		btnDismiss.setOnClickListener(clickListener);
		btnDismiss.setOnTouchListener(dummyTouchListener);

		//forward touch event to main view
		super.setOnTouchListener(captureTouchListener);
	}

	public interface OnCaptureControlListener{
		public void onDismissClick(Button button);
		public void onCaptureClick(Button button);
		public void onProceedClick(Button button);
	}
}
