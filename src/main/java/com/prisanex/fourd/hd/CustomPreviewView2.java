/*
 * Shows a circular preview of a theme image that Picasso loads, drawn scaled and shifted by tilt
 * and drag values. setDestinationURL clears the earlier bitmaps and starts a load of the result's
 * thumbnail source into fullTarget. If that load fails, fullTarget retries an image under
 * full_themes, built from the result's folder name, into fallbackTarget. Either target stores the
 * bitmap, marks it loaded and invalidates the view. onDraw then paints the bitmap inside a
 * circular clip with the chosen blend mode and, in special effect modes 1 and 2, adds an additive
 * overlay. The view measures itself as a square.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import app.feed.ApiClient;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;

public class CustomPreviewView2 extends ViewGroup {
    private Bitmap bitmap;
    private Bitmap maskBitmap;
    private Bitmap overlayBitmap;
    private SearchResult searchResult;
    /**
     * onDraw clamps tiltX and tiltY to the range -45 to 45, or sets both to zero once the fallback
     * image has loaded. onDraw also recomputes scale and both offsets on every draw.
     */
    private float tiltX, tiltY, scale, offsetX, offsetY, dragOffset;
    private float parallaxYBottom, parallaxX;

    private Paint paint;

    /**
     * This field is static, so every instance shares it. onDraw sets it to 1.6 on each draw before
     * using it.
     */
    public static float scaleFactor = 1.3f;

    private boolean bitmapLoaded;

    /**
     * A value of 1 draws with ADD and 2 draws with SCREEN. Any other value draws with no transfer
     * mode.
     */
    private int blendMode;
    /**
     * Only modes 1 and 2 draw the overlay, and only when both the overlay and mask bitmaps are
     * set.
     */
    private int specialFxMode;

    private PorterDuffXfermode addMode;
    private PorterDuffXfermode screenMode;

    private Target fullTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Width 512 is passed, and loadBitmap uses the width for both sides, so the retry
            // decodes as a 512 by 512 square.
            loadBitmap(getContext(),512, 512,
                    ApiClient.BASE_URL+"/full_themes/" + searchResult.getFolderName() + "/" + 3 + ".jpg",
                    null,false,fallbackTarget);
        }

        @Override
        public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
            bitmap = loadedBitmap;
            bitmapLoaded = true;
            invalidate();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    private Target fallbackTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

        @Override
        public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
            // Setting thumbLoaded makes onDraw zero the tilt for as long as this image is shown.
            thumbLoaded = true;
            bitmap = loadedBitmap;
            bitmapLoaded = true;
            invalidate();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    private boolean showPlaceholder = false;
    private boolean thumbLoaded = false;

    public CustomPreviewView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
        screenMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        setLayerType(LAYER_TYPE_HARDWARE, null);
        // A ViewGroup without a background skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    private void loadPreview(int width, int height, boolean is3dPreview) {
        // Index 0 is the only one that requestLoad acts on, so the thumbnail is fetched by URL and
        // delivered to fullTarget.
        requestLoad(width, height, getContext(), searchResult.getImgSrcThumb(), null,0,false);
    }

    private void loadBitmap(Context context, int width, int height, String url, File file, boolean fromFile, Target target) {
        // Both branches decode as RGB_565 and resize to width by width, so the height argument
        // never shapes the result. File loads also skip the memory cache for both reading and
        // storing.
        RequestCreator requestCreator = fromFile ?
                Picasso.get().load(file).config(Bitmap.Config.RGB_565).resize(width, width)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE) :
                Picasso.get().load(url).config(Bitmap.Config.RGB_565).resize(width, width);
        requestCreator.into(target);
    }

    /**
     * Only index 0 starts a load. fromFile picks a file load over a URL load.
     */
    void requestLoad(int width, int height, Context context, String url, File file,int index,
                     boolean fromFile) {
        if (index == 0) {
            loadBitmap(context, width, height, url, file,fromFile, fullTarget);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect viewRect = new Rect(0, 0, getWidth(), getHeight());
        // The whole view rectangle is filled with SRC_IN before the clip is applied.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setColor(Color.parseColor("#00e71e62"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(viewRect, paint);
        Path clipPath = new Path();

        // Clip drawing to a circle of radius width / 2
        clipPath.addCircle(getWidth() / 2, getWidth() / 2, Math.min(getWidth(), getWidth() / 2), Path.Direction.CCW);
        canvas.clipPath(clipPath);

        if ((bitmap != null && bitmapLoaded) || thumbLoaded || showPlaceholder) {
            // Both sides take the view width, so drawing treats the area as a square whatever the
            // height is.
            float height = getWidth();
            float width = getWidth();

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            PorterDuffXfermode mode = null;
            if (blendMode == 1) {
                mode = addMode;
            } else if (blendMode == 2) {
                mode = screenMode;
            }
            paint.setXfermode(mode);
            canvas.drawRect(viewRect, paint);

            Matrix matrix = new Matrix();

            // Scale the bitmap
            scaleFactor = 1.6f;
            // For a 212-pixel view and a 512 by 512 bitmap, min(212/512, 212/512) is 0.414. The
            // scale is then 1.6 × 0.414 ≈ 0.6625, so the image is drawn about 339 pixels wide.
            scale = scaleFactor * Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
            parallaxX = dragOffset / 800 + 1.6f;
            parallaxYBottom = dragOffset / 500 + 1.6f;
            matrix.postScale(scale, scale);

            // Centring offsets
            offsetX = (getWidth() - bitmap.getWidth() * scale) * 0.5f;
            offsetY = (getHeight() - bitmap.getHeight() * scale) * 0.5f;

            // Clamp the tilt
            if (!thumbLoaded) {
                if (tiltX >= 45f) {
                    tiltX = 45f;
                }
                if (tiltX <= -45f) {
                    tiltX = -45f;
                }
                if (tiltY >= 45f) {
                    tiltY = 45f;
                }
                if (tiltY <= -45f) {
                    tiltY = -45f;
                }
            }
            else {
                tiltX = 0;
                tiltY = 0;
            }

            // X moves by twice the tilt plus the drag offset. Y uses 1.3 × offsetY plus 2.2 ×
            // tiltY, so a tiltY of 45 moves the image 99 pixels down.
            matrix.postTranslate(offsetX + tiltX * 2f + dragOffset, offsetY*1.3f + tiltY * 2.2f);

            // Draw the main image
            canvas.drawBitmap(bitmap, matrix, paint);

            // The overlay uses smaller tilt factors (0.45 and 0.55) and no drag, so it moves less
            // than the main image.
            if ((specialFxMode == 1 || specialFxMode == 2) && overlayBitmap != null && maskBitmap != null) {
                matrix.reset();
                matrix.postScale(scale, scale);
                matrix.postTranslate(offsetX + tiltX * 0.45f, offsetY + tiltY * 0.55f);

                // Draw the overlay
                paint.setXfermode(addMode);
                canvas.drawBitmap(overlayBitmap, matrix, paint);
            }
        }
    }

    /**
     * Children are never positioned.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 212 is the preferred side length, and a ratio of 1 keeps the view square.
        int desiredWidth = 212;
        float aspectRatio = 1f;

        int width = View.resolveSize(desiredWidth, widthMeasureSpec);
        int height = (int) (width / aspectRatio);

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // For example, if the width resolves to 212 and the height spec is AT_MOST 150, the height
        // becomes 150 and the width is recomputed to 150.
        if ((mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) && height > availableHeight) {
            height = availableHeight;
            width = (int) (height * aspectRatio);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDestinationURL(SearchResult result) {
        // All loaded state is cleared before the new request, so onDraw draws no image until a
        // target delivers one.
        thumbLoaded = false;
        bitmap = null;
        maskBitmap = null;
        overlayBitmap = null;
        bitmapLoaded = false;

        searchResult = result;
        loadPreview(512, 512, PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("is3dPreview", true));
    }

    public void setInitialScrollDy(float initialScrollDy) {
    }
    public void setSpecialFxMode(int mode) {
        specialFxMode = mode;
    }
}
