/*
 * Builds its ImageView in code instead of inflating a layout, and exposes it as imageView for the
 * adapter to fill.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one banner image; the image view is the whole item.
 */
public class ImageViewHolder extends RecyclerView.ViewHolder {
  public final ImageView imageView;

  public ImageViewHolder(@NonNull ViewGroup parent) {
    // The view must exist before super runs, hence the static factory. The cast below cannot fail,
    // since itemView is that ImageView.
    super(newImageView(parent));
    imageView = (ImageView) itemView;
  }

  private static ImageView newImageView(ViewGroup parent) {
    ImageView view = new ImageView(parent.getContext());
    view.setLayoutParams(new RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // With the width matching the parent and the height wrapping, this lets the height follow the
    // image's aspect ratio.
    view.setAdjustViewBounds(true);
    return view;
  }
}
