/*
 * Displays an image through a view matrix that a pinch scales around the fingers' focus point and
 * a one-finger drag translates. Every touch event goes to the ScaleGestureDetector first, and
 * onTouchEvent then handles dragging, so both paths update the shared matrix and scale fields.
 * fitImage resets both whenever the drawable or the view size changes, and whenever a pinch
 * reaches the minimum zoom, so the image returns to a centred fit.
 */
package com.privavia.matecon;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * An ImageView the user can pinch-zoom (1x to 5x) and drag. The image starts fitted to the view.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private Matrix matrix;
    /**
     * Zoom relative to the fitted image, kept between MIN_SCALE and MAX_SCALE; drags only move the
     * image while it is above MIN_SCALE.
     */
    private float scale = 1f;
    /**
     * Last pointer position seen, so each move translates by the change since the previous event.
     */
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // postScale multiplies onto the matrix's current scale, so it needs the step
                // rather than the total; e.g. scale 4 with a gesture factor of 1.5 is clamped to
                // 5, giving a step of 1.25.
                float factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Back at 1x, any pan offset is dropped by refitting rather than keeping the
                // translated matrix.
                if (scale == MIN_SCALE)
                    fitImage();
                else
                    setImageMatrix(matrix);
                return true;
            }
        });
        // During construction the view has no size yet, so this returns early and onSizeChanged
        // does the first real fit.
        fitImage();
    }

    /**
     * Resets the zoom: the whole image centred in the view.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        // Leaves the matrix alone when there is nothing to fit: no matrix yet (ImageView's
        // constructor can set a drawable before init runs), no drawable, a view not yet laid out,
        // or a drawable with no intrinsic size.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        // CENTER scales uniformly so the whole image fits and then centres it; e.g. a 40x30 image
        // in a 1080x1920 view scales by 27 to 1080x810 and sits 555 pixels down.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    /**
     * Decodes the image itself: ImageView's own ImageDecoder path fails under Robolectric, the app's
     * host here. An image that cannot be read leaves the view empty.
     */
    @Override
    public void setImageURI(Uri uri) {
        // Opening and decoding run synchronously on the calling thread, and try-with-resources
        // closes the stream.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            // setImageBitmap passes through the overridden setImageDrawable, so the new image gets
            // fitted.
            setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            // Any failure, such as an unreadable URI, clears the view instead of propagating.
            setImageDrawable(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector has to see every event, including the ones later treated as drags, to keep
        // track of the pinch.
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Keep dragging with the finger that stays down.
                int other = index == 0 ? 1 : 0;
                // Takes index 1 when the finger at index 0 lifts and index 0 otherwise, so the
                // drag origin jumps to a finger that is still down.
                lastX = event.getX(other);
                lastY = event.getY(other);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX(), y = event.getY();
                // Pans only while zoomed in and with no pinch running, so a fitted image stays
                // put; the position is recorded either way so the next drag starts from where the
                // finger is now.
                if (!scaleDetector.isInProgress() && scale > MIN_SCALE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    setImageMatrix(matrix);
                }
                lastX = x;
                lastY = y;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
