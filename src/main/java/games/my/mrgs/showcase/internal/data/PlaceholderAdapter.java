/*
 * Supplies a fixed count of three rows, each showing a rounded placeholder banner instead of
 * content. On Android P and later, the image is a ShadowBitmapDrawable built from the placeholder
 * resource, with its corner radius taken from a dimension. On older versions, the image view
 * instead gets elevation equal to the shadow radius dimension and a rounded-corner background
 * resource.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.ImageViewHolder;

public class PlaceholderAdapter extends ClickableRecyclerAdapter<ImageViewHolder> {

  /**
   * getItemCount returns this value regardless of any data, so the list always shows exactly three
   * placeholders.
   */
  private static final int MAX_PLACEHOLDERS = 3;

  public PlaceholderAdapter() {
    super();
  }

  @NonNull
  @Override
  public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ImageViewHolder(parent);
  }

  @Override
  public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
    // Runs the base class binding before the placeholder image or background is applied.
    super.onBindViewHolder(holder, position);
    final Resources resources = holder.itemView.getContext().getResources();
    // The pixel size is an int, widened to float for setCornerRadius. It is only used on the P and
    // later branch.
    float radius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      ShadowBitmapDrawable placeholder = ShadowBitmapDrawableFactory.create(resources, null, R.drawable.mrgs_banner_placeholder);
      placeholder.setCornerRadius(radius);
      holder.imageView.setImageDrawable(placeholder);
    } else {
      int shadowSize = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
      ViewCompat.setElevation(holder.imageView, shadowSize);
      holder.imageView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner);
    }
  }

  @Override
  public int getItemCount() {
    return MAX_PLACEHOLDERS;
  }
}
