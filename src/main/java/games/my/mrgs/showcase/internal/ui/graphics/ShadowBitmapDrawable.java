/*
 * Paints the bitmap through a shader into a rounded rect inset from the bounds. The paint's shadow
 * layer fills the inset margin. onBoundsChange, reached through setBounds, must run before draw,
 * since it sets both the rect and the shader's scaling matrix.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a bitmap with rounded corners and a shadow around it. The shadow takes shadowRadius on each
 * side of the bounds; the bitmap is scaled into what is left.
 */
public class ShadowBitmapDrawable extends Drawable {
  private static final int SHADOW_COLOR = 0x66000000;

  private final Bitmap bitmap;
  private final float shadowRadius;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final BitmapShader shader;
  private final Matrix matrix = new Matrix();
  private final RectF rect = new RectF();
  private float cornerRadius;

  public ShadowBitmapDrawable(@NonNull Bitmap bitmap, float shadowRadius) {
    this.bitmap = bitmap;
    this.shadowRadius = shadowRadius;
    shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    paint.setShader(shader);
    // Zero offsets center the shadow around the rounded rect, and its blur radius equals the inset
    // taken in onBoundsChange.
    paint.setShadowLayer(shadowRadius, 0, 0, SHADOW_COLOR);
  }

  public void setCornerRadius(float cornerRadius) {
    this.cornerRadius = cornerRadius;
    invalidateSelf();
  }

  @Override
  protected void onBoundsChange(@NonNull Rect bounds) {
    rect.set(bounds);
    // Example: bounds 0,0,200,100 with shadowRadius 8 give rect 8,8,192,92.
    rect.inset(shadowRadius, shadowRadius);
    // FILL scales width and height independently, so a bitmap whose aspect differs from rect is
    // stretched, not cropped.
    matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
    shader.setLocalMatrix(matrix);
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
  }

  @Override
  public int getIntrinsicWidth() {
    // Example: a 100 px wide bitmap with shadowRadius 7.5 gives 100 + 15 = 115, so at intrinsic
    // size the inset leaves the bitmap at its own width.
    return bitmap.getWidth() + Math.round(2 * shadowRadius);
  }

  @Override
  public int getIntrinsicHeight() {
    return bitmap.getHeight() + Math.round(2 * shadowRadius);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(@Nullable ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // Translucent because the rounded corners and the shadow leave pixels partly transparent.
    return PixelFormat.TRANSLUCENT;
  }
}
