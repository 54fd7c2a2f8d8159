package com.garratec.cart.custom.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the view and lets the user zoom it with a pinch or a
 * double tap and move the zoomed picture with a finger. A single tap is a click.
 */
public class TouchImageView extends ImageView {

    /**
     * Told whenever the picture moves or changes its zoom.
     */
    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix mMatrix;
    /**
     * Zoom over the fitted size; 1 is not zoomed.
     */
    private float mScale = 1f;
    private float mLastX, mLastY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OnTouchImageViewListener mTouchImageViewListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed())
                    zoom(1f / mScale, e.getX(), e.getY());
                else
                    zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
        fitImage();
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mTouchImageViewListener = listener;
    }

    public boolean isZoomed() {
        return mScale > 1.01f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a picture before init() runs.
        if (mMatrix != null)
            fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Drops any zoom and shows the whole picture centred in the view.
     */
    private void fitImage() {
        mScale = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            mMatrix.postScale(fit, fit);
            mMatrix.postTranslate((getWidth() - fit * drawable.getIntrinsicWidth()) / 2,
                    (getHeight() - fit * drawable.getIntrinsicHeight()) / 2);
        }
        setImageMatrix(mMatrix);
    }

    private void zoom(float factor, float focusX, float focusY) {
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        factor = scale / mScale;
        mScale = scale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and leaves no empty
     * border on an axis where it is larger.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            mMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
        if (mTouchImageViewListener != null)
            mTouchImageViewListener.onMove();
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A zoomed picture follows one finger; a pinch is handled by the scale detector.
                if (isZoomed() && !mScaleDetector.isInProgress() && event.getPointerCount() == 1
                        && !Float.isNaN(mLastX)) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInView();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen may not be the one followed so far.
                mLastX = Float.NaN;
                break;
        }
        return true;
    }
}
