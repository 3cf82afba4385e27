package com.steelkiwi.cropiwa;

/*
 * Stand-in for CropIwa's crop view (com.steelkiwi.cropiwa), which no registry serves. Written from
 * CropPictureActivity, its only caller, with the members it calls; setImageUri takes that
 * activity's own load listener, as it passes one.
 *
 * The view shows the image under a square crop frame (the largest square the view holds, centred).
 * The image is dragged with one finger and, when scaling is enabled, zoomed with two, between the
 * configured minimum and maximum scales; a scale of 1 is the size at which the image just covers
 * the square. crop() draws what the square shows at the configured size, writes it as a JPEG to
 * the configured Uri through the ContentResolver, and calls the listeners. Loading and saving run
 * on a background thread; the listeners are called on the main looper.
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.steelkiwi.cropiwa.config.InitialPosition;
import com.ui.activities.CropPictureActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropIwaView extends View {

    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public interface ErrorListener {
        void onError(Throwable e);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageConfig imageConfig = new ImageConfig();
    private final Matrix imageMatrix = new Matrix();
    private final RectF cropRect = new RectF();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector dragDetector;

    private Bitmap image;
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    private CropSaveCompleteListener cropSaveCompleteListener;
    private ErrorListener errorListener;

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                updateImageMatrix();
                return true;
            }
        });
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                offsetX -= distanceX;
                offsetY -= distanceY;
                updateImageMatrix();
                return true;
            }
        });
    }

    public ImageConfig configureImage() {
        return imageConfig;
    }

    /**
     * Reads the image from the ContentResolver in the background, shows it, then calls the
     * listener. A failure goes to the error listener, if one is set.
     */
    public void setImageUri(final Uri uri, final CropPictureActivity.MyBitmapLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap;
                    InputStream in = getContext().getContentResolver().openInputStream(uri);
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (bitmap == null) {
                        throw new IOException("Not an image: " + uri);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImage(bitmap);
                            listener.onBitmapLoaded();
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                }
            }
        }).start();
    }

    /**
     * Shows the bitmap at its initial position.
     */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
        updateImageMatrix();
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        cropSaveCompleteListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Draws what the crop square shows into a bitmap of the configured size, writes it as a JPEG
     * to the configured Uri, then calls the save listener with that Uri (the error listener on a
     * failure).
     */
    public void crop(final CropIwaSaveConfig config) {
        if (image == null || cropRect.isEmpty()) {
            postError(new IllegalStateException("No image shown to crop"));
            return;
        }
        final Bitmap source = image;
        final Matrix matrix = new Matrix(imageMatrix);
        matrix.postTranslate(-cropRect.left, -cropRect.top);
        matrix.postScale(config.getWidth() / cropRect.width(), config.getHeight() / cropRect.height());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap cropped = Bitmap.createBitmap(config.getWidth(), config.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(cropped);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(source, matrix, imagePaint);
                    OutputStream out = getContext().getContentResolver().openOutputStream(config.getDstUri());
                    try {
                        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cropSaveCompleteListener != null) {
                                cropSaveCompleteListener.onCroppedRegionSaved(config.getDstUri());
                            }
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                }
            }
        }).start();
    }

    private void postError(final Throwable e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.min(w, h);
        cropRect.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        updateImageMatrix();
    }

    /**
     * Keeps the scale within its limits and the image centred on the square as far as it can be
     * dragged: an image larger than the square keeps covering it, a smaller one stays inside it.
     */
    private void updateImageMatrix() {
        if (image == null || cropRect.isEmpty()) {
            return;
        }
        scale = Math.max(imageConfig.minScale, Math.min(imageConfig.maxScale, scale));
        // InitialPosition.CENTER_CROP, the only position: scale 1 just covers the square.
        float s = scale * Math.max(cropRect.width() / image.getWidth(), cropRect.height() / image.getHeight());
        float limitX = Math.abs(image.getWidth() * s - cropRect.width()) / 2;
        float limitY = Math.abs(image.getHeight() * s - cropRect.height()) / 2;
        offsetX = Math.max(-limitX, Math.min(limitX, offsetX));
        offsetY = Math.max(-limitY, Math.min(limitY, offsetY));
        imageMatrix.setTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        imageMatrix.postScale(s, s);
        imageMatrix.postTranslate(cropRect.centerX() + offsetX, cropRect.centerY() + offsetY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            canvas.drawBitmap(image, imageMatrix, imagePaint);
        }
        canvas.drawRect(0, 0, getWidth(), cropRect.top, maskPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageConfig.scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        dragDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The image settings, returned by configureImage(); apply() puts them in force.
     */
    public class ImageConfig {

        private boolean scaleEnabled = true;
        private float scale = 1f;
        private float minScale = 1f;
        private float maxScale = 1f;

        public ImageConfig setImageScaleEnabled(boolean scaleEnabled) {
            this.scaleEnabled = scaleEnabled;
            return this;
        }

        /**
         * CENTER_CROP is the only position, so there is nothing to choose.
         */
        public ImageConfig setImageInitialPosition(InitialPosition initialPosition) {
            return this;
        }

        public ImageConfig setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public ImageConfig setMinScale(float minScale) {
            this.minScale = minScale;
            return this;
        }

        public ImageConfig setMaxScale(float maxScale) {
            this.maxScale = maxScale;
            return this;
        }

        /**
         * Zooms the image shown, if any, to the configured scale (within the limits). An image
         * set later starts at its initial position.
         */
        public void apply() {
            CropIwaView.this.scale = scale;
            updateImageMatrix();
        }
    }
}
