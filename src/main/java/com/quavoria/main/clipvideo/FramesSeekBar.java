package com.quavoria.main.clipvideo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.quavoria.main.R;

/**
 * The class implements widget for viewing and selecting frames.
 */
@SuppressWarnings(value = { "unused" })
public class FramesSeekBar extends ImageView {

	/**
	 * Interface for react on changing selection values
	 */
	public interface OnFramesSeekBarChangeListener {
		void onFramesSeekBarValuesChanged(FramesSeekBar seekBar, long minValue, long maxValue);
	}

	private enum TrimTouchPosition {
		LeftEdge,
		Internal,
		RightEdge,
		Outside
	}

	public static final int INVALID_POINTER_ID = 255;
	public static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00;
	public static final int ACTION_POINTER_INDEX_SHIFT = 8;

	private final NinePatchDrawable trimTool;
	private final int trimToolPadding;

	private boolean mDisableResize = false;
	private static final int EDGE_SENSE_PADDING = 10;

	private int mActivePointerId = INVALID_POINTER_ID;
	private float mDownMotionX;
	private int mScaledTouchSlop;
	private TrimTouchPosition mTrimTouchPosition = TrimTouchPosition.Outside;

	private double normalizedStart;
	private double normalizedEnd;

	private double absoluteDelta;

	private long absoluteMinValue;
	private long absoluteMaxValue;
	/**
	 * Selection step (in absolute values)
	 */
	private long selectionStep;

	private boolean edgesMovableSeparately;

	/**
	 * Window size (in absolute values)
	 */
	private long clipSize;
	/**
	 * Change of {@link #clipSize} during the current drag
	 */
	private long clipSizeDx;
	/**
	 * Maximum value for {@link #clipSize}
	 */
	private long maxClipSize;

	private long clipStartValue;
	private long clipStartValueDx;

	private OnFramesSeekBarChangeListener listener;

	private volatile boolean mIsDragging;

	private volatile boolean isAnimating = false;
	private final Rect rect = new Rect();

	/**
	 * @param absoluteMinValue minimum value of the range
	 * @param absoluteMaxValue maximum value of the range
	 * @param maxClipSize maximum window size
	 * @param selectionStep selection step
	 * @param context
	 */
	public FramesSeekBar(long absoluteMinValue, long absoluteMaxValue, long maxClipSize, long selectionStep, Context context) {
		super(context);
		this.trimTool = (NinePatchDrawable) getResources().getDrawable(R.drawable.trim_tool);
		this.trimToolPadding = initTrimToolPadding();
		this.absoluteMinValue = absoluteMinValue;
		// An empty or inverted range is widened to size 1 so absoluteDelta is never zero in the
		// divisions.
		if (absoluteMaxValue>absoluteMinValue) {
			this.absoluteMaxValue = absoluteMaxValue;
		} else {
			this.absoluteMaxValue = absoluteMinValue+1;
		}
		// The window can never be larger than the whole range.
		if (maxClipSize>(this.absoluteMaxValue-this.absoluteMinValue)) {
			this.maxClipSize = this.absoluteMaxValue-this.absoluteMinValue;
		} else {
			this.maxClipSize = maxClipSize;
		}
		this.clipSize = this.maxClipSize;
		// Left and right edges of the tool are movable separately only if the range is less than 8 times bigger than maxClipSize
		this.edgesMovableSeparately = this.maxClipSize*8>this.absoluteMaxValue-this.absoluteMinValue;
		this.selectionStep = selectionStep;

		this.clipStartValue = absoluteMinValue;
		this.clipStartValueDx = 0L;
		this.absoluteDelta = this.absoluteMaxValue-this.absoluteMinValue;
		setFocusable(true);
		setFocusableInTouchMode(true);
		mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		updateNormalizedValuesFromAbsolute();
	}

	/**
	 * Listener that will be called whenever the selected range changes.
	 *
	 * @param listener The listener to attach custom actions on seek bar changed
	 */
	public void setOnFramesSeekBarChangeListener(OnFramesSeekBarChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns empty space from the left side to the start of the selected window
	 *
	 * @return trim tool padding (empty space from the left side to the start of the selected window)
	 */
	public int getTrimToolPadding() {
		return trimToolPadding;
	}

	/**
	 * @return selected min value
	 */
	public synchronized long getSelectedMinValue() {
		return clipStartValue+clipStartValueDx;
	}

	/**
	 * @return selected max value
	 */
	public synchronized long getSelectedMaxValue() {
		return clipStartValue+clipStartValueDx+clipSize+clipSizeDx;
	}

	/**
	 * @return true if user changes window now or the window is animating, otherwise false
	 */
	public synchronized boolean isBusy() {
		return mIsDragging || isAnimating;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		int pointerIndex;
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				// The last pointer in the event becomes the active one. Its x is the reference
				// that every later drag offset is measured from.
				mActivePointerId = event.getPointerId(event.getPointerCount() - 1);
				pointerIndex = event.findPointerIndex(mActivePointerId);
				mDownMotionX = event.getX(pointerIndex);

				// A touch during the snap animation is passed to ImageView without starting a
				// drag, so clipStartValue is not changed while it is being animated.
				if (isAnimating) {
					return super.onTouchEvent(event);
				}

				mTrimTouchPosition = getTrimTouchPosition(mDownMotionX);
				if (mTrimTouchPosition == TrimTouchPosition.Outside) {
					return super.onTouchEvent(event);
				}
				// With a range at least 8 times maxClipSize the edges cannot be grabbed, and any
				// touch on the tool drags the whole window.
				if (!edgesMovableSeparately) {
					mTrimTouchPosition = TrimTouchPosition.Internal;
				}

				setPressed(true);
				onStartTrackingTouch();
				trackTouchEvent(event);
				attemptClaimDrag();

				break;
			case MotionEvent.ACTION_MOVE:
				if (mTrimTouchPosition != TrimTouchPosition.Outside) {
					if (mIsDragging) {
						trackTouchEvent(event);
					} else {
						pointerIndex = event.findPointerIndex(mActivePointerId);
						final float x = event.getX(pointerIndex);

						// Before dragging starts, movement within the system touch slop is ignored
						// so a tap does not shift the window.
						if (Math.abs(x - mDownMotionX) > mScaledTouchSlop) {
							setPressed(true);
							onStartTrackingTouch();
							trackTouchEvent(event);
							attemptClaimDrag();
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// A tap without dragging still runs a start/track/stop cycle so the deltas are
				// reset and committed, then the window is snapped to the step grid.
				if (mIsDragging) {
					trackTouchEvent(event);
					setPressed(false);
				} else {
					onStartTrackingTouch();
					trackTouchEvent(event);
				}
				onStopTrackingTouch();

				// move trim tool to aligned position when (if) events are completed
				alignTrimTool();

				break;

			// A new finger takes over as the active pointer and becomes the reference for later
			// offsets.
			case MotionEvent.ACTION_POINTER_DOWN: {
				final int index = event.getPointerCount() - 1;
				mDownMotionX = event.getX(index);
				mActivePointerId = event.getPointerId(index);
				invalidate();
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(event);
				invalidate();
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture commits whatever deltas were tracked but does not snap the
				// window to a step.
				mTrimTouchPosition = TrimTouchPosition.Outside;
				if (mIsDragging) {
					onStopTrackingTouch();
					setPressed(false);
				}
				invalidate();
				break;
		}
		return true;
	}

	/**
	 * Tracks touch events
	 *
	 * @param event
	 */
	private final void trackTouchEvent(MotionEvent event) {
		final int pointerIndex = event.findPointerIndex(mActivePointerId);
		final float x = event.getX(pointerIndex);
		final float dx = x-mDownMotionX;
		// Convert the finger's pixel offset into the value range over the track width, which
		// excludes a trimToolPadding on each side. Example: absoluteDelta 1000, width 540, padding
		// 20 gives a track of 500 px, so dx 50 px becomes 100.
		final long absoluteDx = (long)(absoluteDelta*dx/(getWidth()-trimToolPadding*2));

		switch (mTrimTouchPosition) {
			case LeftEdge:
				// The left edge may not reach the right edge. It stops one unit short, so the
				// window keeps a size of at least 1.
				if (clipStartValue+absoluteDx>=clipStartValue+clipSize) {
					clipStartValueDx = clipSize-1;
				} else if (clipStartValue+absoluteDx<absoluteMinValue) {
					clipStartValueDx = absoluteMinValue-clipStartValue;
				} else if (clipStartValue+clipSize-(clipStartValue+absoluteDx)>maxClipSize) {
					// Moving left must not grow the window past maxClipSize. The start is held
					// where the size equals maxClipSize exactly.
					clipStartValueDx = clipStartValue+clipSize-maxClipSize-clipStartValue;
				} else {
					clipStartValueDx = absoluteDx;
				}
				// The right edge stays fixed, so whatever the start gains, the size loses.
				clipSizeDx = -clipStartValueDx;
				invalidate();
				break;
			case Internal:
				// Shifting the whole window keeps its size. Only the start moves, clamped so the
				// window stays inside [absoluteMinValue, absoluteMaxValue].
				if (clipStartValue+clipSize+clipSizeDx+absoluteDx>absoluteMaxValue) {
					clipStartValueDx = absoluteMaxValue-clipStartValue-clipSize-clipSizeDx;
				} else if (clipStartValue+absoluteDx<absoluteMinValue) {
					clipStartValueDx = absoluteMinValue-clipStartValue;
				} else {
					clipStartValueDx = absoluteDx;
				}
				invalidate();
				break;
			case RightEdge:
				// The size is kept at least 1. The clamps are checked in order: minimum size, then
				// range end, then maxClipSize.
				if (clipSize+absoluteDx<1) {
					clipSizeDx = 1-clipSize;
				} else if (clipStartValue+clipStartValueDx+clipSize+absoluteDx>absoluteMaxValue) {
					clipSizeDx = absoluteMaxValue-(clipStartValue+clipStartValueDx)-clipSize;
				} else if (clipSize+absoluteDx>maxClipSize) {
					clipSizeDx = maxClipSize-clipSize;
				} else {
					clipSizeDx = absoluteDx;
				}
				invalidate();
				break;
		}
	}

	private final void onSecondaryPointerUp(MotionEvent ev) {
		// The pointer index is taken from bits 8 to 15 of the action.
		final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == mActivePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mDownMotionX = ev.getX(newPointerIndex);
			mActivePointerId = ev.getPointerId(newPointerIndex);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		rect.top = 0;
		rect.bottom = getHeight();
		// The normalized values are recomputed on every draw, so pending drag deltas are shown
		// without being committed.
		updateNormalizedValuesFromAbsolute();
		rect.left = calculateScreenStart();
		rect.right = calculateScreenEnd();
		trimTool.setBounds(rect);
		trimTool.draw(canvas);
	}

	/**
	 * Recalculates normalized (pixel) values from absolute long data of range
	 */
	private void updateNormalizedValuesFromAbsolute() {
		double tmpStart = (clipStartValue+clipStartValueDx-absoluteMinValue);
		if (tmpStart<0) {
			tmpStart = 0d;
		}
		double tmpEnd = (clipStartValue+clipStartValueDx+clipSize+clipSizeDx-absoluteMinValue);
		// Start is clamped at 0 and end at absoluteDelta, so normalized values stay within 0 to 1.
		if (tmpEnd>absoluteDelta) {
			tmpEnd = absoluteDelta;
		}
		normalizedStart = tmpStart/absoluteDelta;
		normalizedEnd = tmpEnd/absoluteDelta;
	}

	private int calculateScreenStart() {
		return (int) (normalizedStart*(getWidth()-trimToolPadding*2));
	}

	private int calculateScreenEnd() {
		// The drawn rectangle is wider than the selection by two paddings, so the tool's frame
		// edges surround the selected area.
		return (int) (normalizedEnd*(getWidth()-trimToolPadding*2))+trimToolPadding*2;
	}

	private int initTrimToolPadding() {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trim_tool);
		// The padding is 80% of half the bitmap width, minus one pixel. Example: width 41 gives
		// 20, minus 4, so 16.
		final int halfWidth = (bmp.getWidth()-1)/2;
		return halfWidth-(int)(halfWidth*0.2);
	}

	/**
	 * Decides, where was touched seekbar - in left edge, internal part, or right edge
	 *
	 * @param x
	 * @return
	 */
	private TrimTouchPosition getTrimTouchPosition(final float x) {
		Rect bounds = trimTool.getBounds();

		final int internalLeft = Math.min(getWidth(), bounds.right+EDGE_SENSE_PADDING);
		final int internalRight = Math.max(0, bounds.left-EDGE_SENSE_PADDING);

		boolean isLeftEdge = false;
		boolean isRightEdge = false;
		TrimTouchPosition ret = TrimTouchPosition.Outside;
		// Touches more than EDGE_SENSE_PADDING outside the bounds are Outside. Touches within two
		// paddings of either bound count as an edge. On a narrow tool both zones overlap, and then
		// the touch counts as Internal.
		if (x<internalRight || x>internalLeft) {
			return ret;
		}
		isLeftEdge = x<bounds.left+trimToolPadding*2;
		isRightEdge = x>bounds.right-trimToolPadding*2;
		ret = TrimTouchPosition.Internal;
		if (isLeftEdge && isRightEdge) {
			ret = TrimTouchPosition.Internal;
		} else if (isLeftEdge) {
			ret = TrimTouchPosition.LeftEdge;
		} else if (isRightEdge) {
			ret = TrimTouchPosition.RightEdge;
		}

		return ret;
	}

	/**
	 * Call this first.
	 */
	private void onStartTrackingTouch() {
		mIsDragging = true;
		clipStartValueDx = 0L;
		clipSizeDx = 0L;
	}

	/**
	 * Call this last
	 */
	private void onStopTrackingTouch() {
		mIsDragging = false;
		clipStartValue += clipStartValueDx;
		clipStartValueDx = 0L;
		clipSize += clipSizeDx;
		clipSizeDx = 0L;
	}

	/**
	 * This method is called when we are dragging so we need to let our parents know so they don't intercept our touch events.
	 */
	private void attemptClaimDrag() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Aligns position of trim tool to nearest step
	 */
	private void alignTrimTool() {
		// Snap the start to the nearest multiple of selectionStep counted from absoluteMinValue,
		// rounding half up. Example: min 0, step 100, start 250 gives 2 steps, remainder 50; 50*2
		// >= 100, so the target is 300. selectionStep must not be zero, or the division throws.
		final int selectionStepsAmount = (int)((clipStartValue-absoluteMinValue)/selectionStep);
		final int remainderNumerator = (int)(clipStartValue-absoluteMinValue-selectionStepsAmount*selectionStep);
		if (remainderNumerator==0) {
			// Already aligned, so no animation runs and the listener is told right away. Otherwise
			// the listener is told when the snap animation ends.
			mTrimTouchPosition = TrimTouchPosition.Outside;
			if (listener!=null) {
				listener.onFramesSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
		} else {
			int remainder = selectionStepsAmount;
			if (remainderNumerator*2>=selectionStep) {
				// remainder is more than half or equal of selectionStep
				remainder++;
			}
			final long targetPosition = remainder*selectionStep+absoluteMinValue;
			moveTrimTool(targetPosition, 250, true);
		}
	}

	private void moveTrimTool(final long targetPosition, long time, final boolean hitCallback) {
		isAnimating = true;

		// The animation interpolates as float, so values beyond float precision are rounded before
		// being truncated to long.
		ValueAnimator animator = ValueAnimator.ofFloat(clipStartValue, targetPosition);
		animator.setDuration(time);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				clipStartValue = value.longValue();
				// During the animation the window is trimmed at the range end rather than shifted.
				// Its size is kept at least 1 by pinning the start to absoluteMaxValue-1.
				if (clipStartValue+clipSize>absoluteMaxValue) {
					clipSize = absoluteMaxValue-clipStartValue;
				}
				if (clipSize<1) {
					clipSize = 1;
					clipStartValue = absoluteMaxValue-1;
				}
				invalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Resetting the touch position here means ACTION_MOVE events that arrive after the
				// snap are ignored until the next ACTION_DOWN.
				mTrimTouchPosition = TrimTouchPosition.Outside;
				isAnimating = false;
				if (hitCallback && listener!=null) {
					listener.onFramesSeekBarValuesChanged(FramesSeekBar.this, getSelectedMinValue(), getSelectedMaxValue());
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		animator.start();
	}

	/**
	 * Moves window to requested position
	 *
	 * @param targetValue
	 * @param animationTime
	 * @return false if user is draggin (or animation doesn't ended)
	 */
	public boolean moveToValueAnimated(final long targetValue, final long animationTime) {
		// Moving is refused while a drag or animation is running, because both write
		// clipStartValue. The listener is not called for moves made this way.
		if (!mIsDragging && !isAnimating) {
			moveTrimTool(targetValue, animationTime, false);
			return true;
		} else {
			return false;
		}
	}

}
