/*
 * Draws a theme preview of up to three stacked bitmap layers plus an optional overlay, each
 * shifted by a tilt amount scaled differently per layer. Picasso loads the images into Target
 * callbacks. Each callback stores its bitmap, sets a loaded flag and calls `invalidate()`;
 * `onDraw` then composes the layers with per-layer blend modes. `setDestinationURL` resets the
 * state and starts loading either three layer URLs or a single thumbnail, while `setLayerImage`
 * replaces or clears one layer from a local file. A thumbnail load, or the server retry that runs
 * after the base layer fails, goes through `fallbackTarget`, which switches on fallback mode: tilt
 * is zeroed and the all-layers-loaded gate is bypassed.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import app.feed.ApiClient;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;

public class CustomPreviewView extends ViewGroup {

  /**
   * Only the Picasso targets assign these bitmaps. `setLayerImage` recycles and clears them, and
   * `setDestinationURL` drops them.
   */
  private Bitmap baseBitmap;
  private Bitmap layer2Bitmap;
  private Bitmap layer3Bitmap;
  private Bitmap overlayBitmap;
  private Paint paint;
  /**
   * When `allowDraw` is true and fallback mode is off, `onDraw` draws the layers only once all
   * three flags are true.
   */
  private boolean baseLoaded, layer2Loaded, layer3Loaded;
  /**
   * Blend codes: 1 selects additive blending, 2 selects screen, and any other value draws normally
   * with no xfermode.
   */
  private int layer2BlendMode;
  private int layer3BlendMode;
  /**
   * Only the values 1 and 2 draw `overlayBitmap` in `onDraw`.
   */
  private int specialFxMode;

  private PorterDuffXfermode screenMode,addMode;
  private SearchResult searchResult;
  private int themeId;
  /**
   * These are fields, not locals, because the overlay reuses the scale and offsets left over from
   * drawing layer 3.
   */
  private float scale, offsetX, offsetY;
  /**
   * This is static, so every instance shares it, and `onDraw` overwrites it with 2.3 on every
   * frame it draws the layers.
   */
  public static float previewScale = 1.3f;

  /**
   * `onDraw` clamps both values to the range -45..45, or sets them to 0 in fallback mode.
   */
  private float tiltX, tiltY;

  private int viewWidth, viewHeight;

  public CustomPreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  private void initialize(Context context) {
    this.addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    this.screenMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    // The colour is only a placeholder; `onDraw` sets the fill colour before each rectangle it
    // draws.
    paint.setColor(Color.TRANSPARENT);
    paint.setAntiAlias(true);

    paint.setFilterBitmap(true);
    paint.setDither(true);
    this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // A ViewGroup without a background skips onDraw unless told otherwise.
    setWillNotDraw(false);
  }

  /**
   * `is3d` is passed as `useFallback`, so in 3D mode the single thumbnail goes to `fallbackTarget`
   * and enables fallback mode. Otherwise the three layer URLs go to layers 0, 1 and 2.
   */
  private void loadPreviewImages(int width, int height, boolean is3d) {
    if (is3d){
      loadLayer(width, height, getContext(), searchResult.getImgSrcThumb(), null, 0, false, is3d);
    }else{
      loadLayer(width, height, getContext(), searchResult.getImgSrc1(), null, 0, false, is3d);
      loadLayer(width, height, getContext(), searchResult.getImgSrc2(), null, 1, false, is3d);
      loadLayer(width, height, getContext(), searchResult.getImgSrc3(), null, 2, false, is3d);
    }
  }

  // Both dimensions of the resize use the width
  private void loadInto(Context context, int width, int height, String url, File file, boolean useFiles, Target target) {
    // Picasso holds Targets only weakly, which is why the four targets are stored in fields of
    // this view. RGB_565 bitmaps carry no alpha, so layers combine through the add or screen modes
    // rather than through transparency.
    Picasso picasso = Picasso.get();
    RequestCreator rc;
    if (useFiles) {
      rc = picasso.load(file).config(Bitmap.Config.RGB_565).resize(width, width).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
    } else {
      // Kept out of the memory cache too: setLayerImage recycles the bitmaps this view holds.
      rc = picasso.load(url).config(Bitmap.Config.RGB_565).resize(width, width).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
    }

    rc.into(target);
  }

  private boolean allowDraw = true;
  private boolean fallbackMode = false;

  /**
   * `allowDraw` is stored at once, even when a load is still pending. For example,
   * `setLayerImage(1, null, true)` recycles layer 2 and clears `layer2Loaded`; with fallback mode
   * off, `onDraw` then paints only the background until a new layer 2 arrives.
   */
  public void setLayerImage(int layerID, File file, boolean allowDraw) {
    this.allowDraw = allowDraw;
    if (layerID == 0) {
      if (file != null) {
        loadLayer(512, 512, getContext(), null, file, 0, true, false);
      } else {
        if (baseBitmap != null) {
          baseBitmap.recycle();
          baseBitmap = null;
        }
        baseLoaded = false;
        invalidate();
      }
    }
    if (layerID == 1) {
      if (file != null) {
        loadLayer(512, 512, getContext(), null, file, 1, true, false);
      } else {
        if (layer2Bitmap != null) {
          layer2Bitmap.recycle();
          layer2Bitmap = null;
        }
        layer2Loaded = false;
        invalidate();        
      }
    }
    if (layerID == 2) {
      if (file != null) {
        loadLayer(512, 512, getContext(), null, file, 2, true, false);
      } else {
        if (layer3Bitmap != null) {
          layer3Bitmap.recycle();
          layer3Bitmap = null;
        }
        layer3Loaded = false;
        invalidate();          
      }
    }
  }

  /**
   * Routing: `useFallback` discards the file and loads the URL into `fallbackTarget`. Layers 0 and
   * 1 load into their own targets and then return early. Layer 2 falls through to the final
   * `loadInto` with `layer3Target`. Any other layer value returns without loading anything.
   */
  void loadLayer(int width, int height, Context context, String url, File file, int layer, boolean useFiles, boolean useFallback) {
    Target target = null;

    if (useFallback) {
      useFiles = false;
      file = null;
      target = fallbackTarget;
    } else {
      if (layer == 0) {
        loadInto(context, width, height, url, file, useFiles, baseTarget);
      }
      if (layer == 1) {
        loadInto(context, width, height, url, file, useFiles, layer2Target);
      }
      if (layer == 2) {
        target = layer3Target;
      } else {
        return;
      }
    }

    loadInto(context, width, height, url, file, useFiles, target);
  }

  private Target baseTarget = new Target() {
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
      // Retries the base layer from the server using `themeId`, which is set in
      // `setDestinationURL`. The result goes to `fallbackTarget`, so a successful retry also turns
      // on fallback mode.
      loadInto(getContext(), 512, 512, ApiClient.BASE_URL + "/full_themes/"+ themeId +"/3.jpg", null, false, fallbackTarget);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      baseBitmap = bitmap;
      baseLoaded = true;
      invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  };

  private Target layer2Target = new Target() {
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      layer2Bitmap = bitmap;
      layer2Loaded = true;
      invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  };

  private Target layer3Target = new Target() {
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      layer3Bitmap = bitmap;
      layer3Loaded = true;
      invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  };

  private Target fallbackTarget = new Target() {
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      // Layers 2 and 3 are not cleared here; if either is already loaded, it is still drawn on top
      // of this bitmap.
      fallbackMode = true;
      baseBitmap = bitmap;
      baseLoaded = true;
      invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  };

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    Rect bounds = new Rect(0, 0, getWidth(), getHeight());
    // Clearing the xfermode here means the background, and later the base layer, are always drawn
    // normally, even though the previous frame left a blend mode set for layer 3 or the overlay.
    paint.setXfermode(null);
    paint.setColor(0xFF271D26);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(bounds,paint);

    // Draw the layers once all are loaded, in fallback mode, or whenever drawing is not gated.
    if ((baseLoaded && layer2Loaded && layer3Loaded && allowDraw) || fallbackMode || !allowDraw) {

      viewWidth = getWidth();
      // The measured view is taller than it is wide, so scaling against a width-by-width square
      // makes square bitmaps fit the width and spill past it vertically once `previewScale` is
      // applied.
      viewHeight = getWidth(); // square drawing area based on the width
      paint.setColor(Color.BLACK);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(bounds,paint);

      previewScale = 2.3f;

      if (!fallbackMode) {
        // Clamp the tilt values.
        if (tiltX >= 45) tiltX = 45;
        if (tiltX <= -45) tiltX = -45;
        if (tiltY >= 45) tiltY = 45;
        if (tiltY <= -45) tiltY = -45;
      } else {
        // Disable tilt in fallback mode
        tiltX = 0;
        tiltY = 0;
      }

      Matrix mtx = new Matrix();

      // Draw base layer
      if (baseBitmap != null) {
        // Worked example: width 1080 with a 512x512 bitmap gives min(1080/512, 1080/512) = 2.109,
        // times 2.3 ≈ 4.85. The bitmap is then about 2484 px wide, so offsetX = (1080 - 2484) / 2
        // ≈ -702, which centres it with the edges cropped.
        scale = previewScale * Math.min((float) viewWidth / baseBitmap.getWidth(), (float) viewHeight / baseBitmap.getHeight());

        offsetX = (getWidth() - baseBitmap.getWidth() * scale) * 0.5f;
        offsetY = (getHeight() - baseBitmap.getHeight() * scale) * 0.5f;

        mtx.postScale(scale, scale);
        // Each layer uses its own tilt factor: base 2.4/2.5, layer 2 0.8/0.85, layer 3 -0.5/-0.55
        // (opposite direction) and overlay 0.95/1.05. At tiltX = 45, for example, the base moves
        // 108 px right while layer 3 moves 22.5 px left.
        mtx.postTranslate(offsetX + (tiltX * 2.4f), offsetY + tiltY * 2.5f);
        canvas.drawBitmap(baseBitmap,mtx,paint);
      }

      // Draw layer #2
      if (layer2Bitmap != null) {
        // The single Matrix is reused across layers, so it must be reset before each new scale and
        // translate.
        mtx.reset();

        scale = previewScale * Math.min((float) viewWidth / layer2Bitmap.getWidth(), (float) viewHeight / layer2Bitmap.getHeight());

        offsetX = (getWidth() - layer2Bitmap.getWidth() * scale) * 0.5f;
        offsetY = (getHeight() - layer2Bitmap.getHeight() * scale) * 0.5f;

        mtx.postScale(scale, scale);
        mtx.postTranslate(offsetX + (tiltX * 0.8f), offsetY + tiltY * 0.85f);

        if (layer2BlendMode == 1) {
          paint.setXfermode(addMode);
        } else if (layer2BlendMode == 2) {
          paint.setXfermode(screenMode);
        } else {
          paint.setXfermode(null);
        }
        canvas.drawBitmap(layer2Bitmap,mtx,paint);
      }

      // Draw layer #3
      if (layer3Bitmap != null) {
        mtx.reset();

        scale = previewScale * Math.min((float) viewWidth / layer3Bitmap.getWidth(), (float) viewHeight / layer3Bitmap.getHeight());

        offsetX = (getWidth() - layer3Bitmap.getWidth() * scale) * 0.5f;
        offsetY = (getHeight() - layer3Bitmap.getHeight() * scale) * 0.5f;

        mtx.postScale(scale, scale);
        mtx.postTranslate(offsetX - (tiltX * 0.5f), offsetY - tiltY * 0.55f);
        paint.setXfermode(layer3BlendMode == 1 ? addMode : layer3BlendMode == 2 ? screenMode : null);
        canvas.drawBitmap(layer3Bitmap,mtx,paint);
      }

      // Draw FX overlay
      if ((specialFxMode == 1 || specialFxMode == 2) && overlayBitmap != null && layer3Bitmap!= null) {
        mtx.reset();
        mtx.postScale(scale, scale);
        mtx.postTranslate(offsetX + (tiltX * 0.95f), offsetY + tiltY * 1.05f);
        paint.setXfermode(addMode);
        canvas.drawBitmap(overlayBitmap,mtx,paint);
      }
    }
  }

  /**
   * No child views are positioned; the view does all its output in `onDraw`.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height always follows the resolved width and ignores `heightMeasureSpec`. For example, a
    // width of 212 gives (int)(212 / 0.5364706) = 395.
    int desiredWidth = 212;
    //  Measure Width
    int width = View.resolveSize(desiredWidth, widthMeasureSpec);

    // Calculate Desired Height
    float aspect = 0.5364706f;
    int desiredHeight = (int) (width / aspect);

    setMeasuredDimension(width, desiredHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false leaves every touch event to the parent views.
    return false;
  }

  /**
   * `Integer.parseInt` throws NumberFormatException if the folder name is not an integer, and in
   * that case nothing below this line runs. Clearing the loaded flags makes `onDraw` (with
   * `allowDraw` true) show only the background until the new images arrive.
   */
  public void setDestinationURL(SearchResult result) {
    this.themeId = Integer.parseInt(result.getFolderName());
    this.searchResult = result;
    this.fallbackMode = false;

    if (baseBitmap != null) {
      baseBitmap = null;
    }

    if (layer2Bitmap != null) {
      layer2Bitmap = null;
    }

    if (layer3Bitmap != null) {
      layer3Bitmap = null;
    }

    if (overlayBitmap != null) {
      overlayBitmap = null;
    }

    baseLoaded = false;
    layer2Loaded = false;
    layer3Loaded = false;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    boolean is3dPreview = prefs.getBoolean("is3dPreview", false);
    loadPreviewImages(512, 512, is3dPreview);

    // preload thumbnails
    Picasso.get().load(result.getImgSrcThumb()).config(Bitmap.Config.RGB_565).fetch();
  }

  /**
   * No `invalidate()` is called here, so the new mode shows up on the next redraw.
   */
  public void setSpecialFxMode(int selectedOverlay) {
    this.specialFxMode = selectedOverlay;
  }
}
