/*
 * Lays out, draws and drives a SeekBar turned upright. onMeasure and onSizeChanged pass the width
 * and height to SeekBar swapped, and onDraw rotates the canvas so the horizontal drawing runs
 * bottom to top. onTouchEvent maps the touch's y position to progress itself and calls the
 * listener's start and stop callbacks around the drag.
 */
package com.ralretro.videocomment;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: drawn turned a quarter to the left, so the maximum is at the top, and
 * moved by vertical drags, which call the listener as a SeekBar does.
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Kept here as well so onTouchEvent can call onStartTrackingTouch and onStopTrackingTouch
	 * itself.
	 */
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMaximum() {
		return getMax();
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// SeekBar measures with the specs swapped, then the result is swapped back, so a bar that
		// SeekBar measures 200 wide by 40 high reports 40 by 200.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The track runs along the height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// After the -90 degree turn the drawing would lie above the view; shifting by -height
		// brings it back, with progress 0 at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			// Progress is set on the down as well, so a tap without a move still changes it.
			setProgressAt(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressAt(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			setProgressAt(event.getY());
			// fall through
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		default:
			// Other actions are not consumed.
			return false;
		}
		return true;
	}

	private void setProgressAt(float y) {
		// Once rotated, the left and right paddings lie at the bottom and top of the bar, so they
		// are taken off the height.
		int track = getHeight() - getPaddingLeft() - getPaddingRight();
		float fromTop = Math.min(Math.max(y - getPaddingRight(), 0), track);
		// With height 200, no padding and max 100, a touch at y 50 gives fromTop 50 and progress
		// round(100 × 150 / 200) = 75. Math.max guards against a zero-length track.
		setProgress(Math.round(getMax() * (track - fromTop) / Math.max(track, 1)));
		// The thumb is placed by the rotated size.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
