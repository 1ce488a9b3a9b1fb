package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.showcase.R;

public final class ShadowBitmapDrawableFactory {

  private ShadowBitmapDrawableFactory() {
  }

  /**
   * Makes a banner drawable of the bitmap, or of the placeholder resource when there is no bitmap,
   * with the showcase's banner shadow.
   */
  @NonNull
  public static ShadowBitmapDrawable create(@NonNull Resources resources, @Nullable Bitmap bitmap,
                                            @DrawableRes int placeholderResId) {
    Bitmap image = bitmap != null ? bitmap : BitmapFactory.decodeResource(resources, placeholderResId);
    float shadowRadius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
    return new ShadowBitmapDrawable(image, shadowRadius);
  }
}
