/*
 * Draws its picture through one matrix it owns. fit resets the matrix to show the whole picture
 * centred whenever the picture or the view size changes. The scale gesture multiplies it around
 * the fingers' focus, and one-finger drags translate it. zoom tracks the total scale since the
 * last fit, so pinching can be held between 1 and 4 times.
 */
package com.galmefen.freespot.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture and lets the user zoom it with two fingers and move it with
 * one.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private float zoom = 1f;

	public TouchImageView(Context context) {
		super(context);
		// The MATRIX scale type makes the view draw with the matrix set here; any other scale type
		// would ignore it.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// The total is clamped, not the step. At zoom 3.5 a factor of 1.5 would
						// give 5.25, so newZoom becomes 4 and the matrix is scaled by 4 / 3.5,
						// about 1.14.
						float newZoom = Math.max(MIN_ZOOM,
								Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
						float factor = newZoom / zoom;
						zoom = newZoom;
						matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						setImageMatrix(matrix);
						return true;
					}
				});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Centres the whole picture in the view, back at zoom 1.
	 */
	private void fit() {
		Drawable d = getDrawable();
		// The view's size is 0 before layout, so fitting waits for onSizeChanged.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging pauses while a scale is in progress. last is still updated on every
				// move, so the next drag starts from the current finger position.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					setImageMatrix(matrix);
				}
				last.set(event.getX(), event.getY());
				break;
		}
		// Consuming every event, including the first DOWN, keeps the following MOVE events coming
		// to this view.
		return true;
	}
}
