// Stands in for CropImageView of the Android Image Cropper library (com.theartofdev.edmodo.cropper).
// A small stand-in, since the library cannot be had here: it shows an image with a crop rectangle
// (the largest centred one of the aspect ratio when fixed, else the whole image; no touch handling)
// and returns the cropped part. Only the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {

    /** How the image is fitted into the view. */
    public enum ScaleType {
        CENTER_INSIDE, FIT_CENTER, CENTER_CROP
    }

    /** Larger images are read at a power-of-two fraction, at most this many pixels a side. */
    private static final int MAX_SIZE = 2048;

    private Bitmap mBitmap;
    private ScaleType mScaleType = ScaleType.CENTER_INSIDE;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private boolean mFixAspectRatio;
    private final Rect mCropRect = new Rect();
    private final Matrix mMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(0x88000000);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the image the Uri points at, read from the ContentResolver; a Uri that cannot be read
     * leaves no image.
     */
    public void setImageUri(Uri uri) {
        mBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            // Decoding ignores the file's EXIF orientation, so a rotated photo is shown and
            // cropped as stored; the library turns it upright first.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            in = getContext().getContentResolver().openInputStream(uri);
            mBitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetCropRect();
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mFixAspectRatio = fixAspectRatio;
        resetCropRect();
    }

    /**
     * Puts the crop rectangle back to the largest centred one of the aspect ratio when the ratio
     * is fixed, else to the whole image.
     */
    public void resetCropRect() {
        if (mBitmap == null) {
            mCropRect.setEmpty();
        } else {
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            if (mFixAspectRatio && mAspectRatioX > 0 && mAspectRatioY > 0) {
                if ((long) width * mAspectRatioY > (long) height * mAspectRatioX) {
                    width = (int) Math.max(1, (long) height * mAspectRatioX / mAspectRatioY);
                } else {
                    height = (int) Math.max(1, (long) width * mAspectRatioY / mAspectRatioX);
                }
            }
            int left = (mBitmap.getWidth() - width) / 2;
            int top = (mBitmap.getHeight() - height) / 2;
            mCropRect.set(left, top, left + width, top + height);
        }
        invalidate();
    }

    /**
     * The part of the image inside the crop rectangle as a new Bitmap, or null with no image.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null || mCropRect.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        float bitmapWidth = mBitmap.getWidth();
        float bitmapHeight = mBitmap.getHeight();
        float scale;
        if (mScaleType == ScaleType.CENTER_CROP) {
            scale = Math.max(getWidth() / bitmapWidth, getHeight() / bitmapHeight);
        } else {
            scale = Math.min(getWidth() / bitmapWidth, getHeight() / bitmapHeight);
            if (mScaleType == ScaleType.CENTER_INSIDE) {
                scale = Math.min(scale, 1f);
            }
        }
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - bitmapWidth * scale) / 2, (getHeight() - bitmapHeight * scale) / 2);
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

        // Shade the image outside the crop rectangle, then outline the rectangle.
        RectF image = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF crop = new RectF(mCropRect);
        mMatrix.mapRect(image);
        mMatrix.mapRect(crop);
        canvas.drawRect(image.left, image.top, image.right, crop.top, mShadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mShadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mShadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mShadePaint);
        canvas.drawRect(crop, mBorderPaint);
    }
}
