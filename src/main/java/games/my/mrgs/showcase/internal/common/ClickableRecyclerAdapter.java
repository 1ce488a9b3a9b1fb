package games.my.mrgs.showcase.internal.common;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the showcase adapters. No caller sets a click listener yet, so binding adds nothing here;
 * subclasses call super.onBindViewHolder and bind their own views.
 */
public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

  @Override
  public void onBindViewHolder(@NonNull VH holder, int position) {
  }
}
