/*
 * Lays out and fills the item views of a RecyclerView slider from a GCDataModel.
 * onCreateViewHolder inflates one item layout and scales the item and its child views by one
 * factor, so the item fills the parent across the axis that does not scroll. It gives the first
 * and last items a margin of half the free space, so each can sit centred in the parent;
 * getItemViewType decides which of the three margin sets a holder gets. onBindViewHolder shows an
 * item only when its avatar, background and any bonus icon bitmaps are already in the model, asks
 * the model to load whatever is missing, and hides the item meanwhile. Item taps go to the
 * OnItemClickListener with the adapter position.
 */
package games.my.mrgs.gc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.gc.utils.GCStringUtils;
import games.my.mrgs.utils.optional.Optional;

@Deprecated
public class GCSliderAdapter extends RecyclerView.Adapter<GCSliderAdapter.GCSliderViewHolder> {

  private final GCDataModel model;
  /**
   * Pixel margin, since it is mixed directly with layout-param sizes and parent dimensions.
   */
  private final int margin;
  /**
   * View-type codes from getItemViewType that onCreateViewHolder uses to choose margins; holders
   * are recycled per view type, so the first and last items keep their centring margins.
   */
  private final int FIRST_ITEM = 0;
  private final int LAST_ITEM = 1;
  private final int DEFAULT_ITEM = 2;
  private final OnItemClickListener listener;
  /**
   * Cached from the parent's context in onCreateViewHolder and read by onBindViewHolder, which
   * RecyclerView only calls after a holder has been created.
   */
  private int midnightBlue;
  private int shinyBlue;
  private Resources resources;
  private Context context;

  public GCSliderAdapter(GCDataModel model, OnItemClickListener listener, int margin) {
    this.model = model;
    this.listener = listener;
    this.margin = margin;
  }

  @Override
  public GCSliderAdapter.GCSliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // The layout manager's scroll axis decides which dimension is fitted: a vertical list fits the
    // item width to the parent width, a horizontal list fits the item height to the parent height.
    boolean horizontal = ((RecyclerView) parent).getLayoutManager().canScrollHorizontally();
    int parentWidth = parent.getWidth();
    int parentHeight = parent.getHeight();


    View itemView = LayoutInflater.from(parent.getContext())
      .inflate(R.layout.gcslider_item, parent, false);

    GCSliderViewHolder holder = new GCSliderViewHolder(itemView, listener);

    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

    if (!horizontal) {
      //vertical
      holder.diff = (parentWidth - 2f * (margin)) / params.width;
      params.width = (int) (params.width * holder.diff);
      params.height = (int) (params.height * holder.diff);
      if (viewType == FIRST_ITEM) {
        // Half the free height before the first item places it in the middle of the parent when
        // the list is at its start. For example, parent height 1920 and item height 800 give a top
        // margin of 560. A one-item list takes this branch.
        params.topMargin = (parentHeight - params.height) / 2;
        params.bottomMargin = margin;
      } else if (viewType == LAST_ITEM) {
        // Mirror of the first item: half the free height after the last item lets it scroll to the
        // centre.
        params.topMargin = margin;
        params.bottomMargin = (parentHeight - params.height) / 2;
      } else {
        params.topMargin = margin;
        params.bottomMargin = margin;
      }
      params.leftMargin = margin;
      params.rightMargin = margin;

    } else {
      //horizontal
      holder.diff = (parentHeight - 2f * (margin)) / params.height;
      params.width = (int) (params.width * holder.diff);
      params.height = (int) (params.height * holder.diff);
      if (viewType == FIRST_ITEM) {
        params.leftMargin = (parentWidth - params.width) / 2;
        params.rightMargin = margin;
      } else if (viewType == LAST_ITEM) {
        params.leftMargin = margin;
        params.rightMargin = (parentWidth - params.width) / 2;
      } else {
        params.leftMargin = margin;
        params.rightMargin = margin;
      }
      params.topMargin = margin;
      params.bottomMargin = margin;

    }

    itemView.setLayoutParams(params);


    // Every child below is scaled by the same diff so the card keeps its proportions; each
    // compound *= on an int field truncates the float product toward zero.
    RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) holder.description.getLayoutParams();
    descriptionParams.height *= holder.diff;

    // Only the horizontal padding is scaled; top and bottom padding stay as inflated.
    holder.description.setPadding(
      (int) (holder.description.getPaddingLeft() * holder.diff),
      holder.description.getPaddingTop(),
      (int) (holder.description.getPaddingRight() * holder.diff),
      holder.description.getPaddingBottom());

    // getTextSize returns pixels, so the scaled size is set back with COMPLEX_UNIT_PX; a plain
    // setTextSize would read the value as sp and apply font scaling again.
    float descriptionTextSize = holder.description.getTextSize();
    holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, (descriptionTextSize * holder.diff));

    holder.description.setLayoutParams(descriptionParams);


    RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
    avatarParams.height *= holder.diff;
    avatarParams.width *= holder.diff;
    avatarParams.leftMargin *= holder.diff;
    avatarParams.topMargin *= holder.diff;
    holder.avatar.setLayoutParams(avatarParams);


    RelativeLayout.LayoutParams ratingParams = (RelativeLayout.LayoutParams) holder.ratingBar.getLayoutParams();
    ratingParams.leftMargin *= holder.diff;
    holder.ratingBar.setLayoutParams(ratingParams);


    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
    titleParams.leftMargin *= holder.diff;
    titleParams.topMargin *= holder.diff;
    holder.title.setLayoutParams(titleParams);

    float titleTextSize = holder.title.getTextSize();
    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (titleTextSize * holder.diff));

    RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) holder.button.getLayoutParams();
    buttonParams.height *= holder.diff;
    buttonParams.width *= holder.diff;
    buttonParams.bottomMargin *= holder.diff;


    float buttonTextSize = holder.button.getTextSize();
    holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonTextSize * holder.diff));
    holder.button.setLayoutParams(buttonParams);

    RelativeLayout.LayoutParams gameStatusParams = (RelativeLayout.LayoutParams) holder.gameStatus.getLayoutParams();
    gameStatusParams.height *= holder.diff;
    gameStatusParams.topMargin *= holder.diff;
    holder.gameStatus.setLayoutParams(gameStatusParams);

    RelativeLayout.LayoutParams statusEndParams = (RelativeLayout.LayoutParams) holder.statusEnd.getLayoutParams();
    statusEndParams.height *= holder.diff;
    statusEndParams.width *= holder.diff;
    statusEndParams.topMargin *= holder.diff;
    holder.statusEnd.setLayoutParams(statusEndParams);


    float gameStatusTextSize = holder.gameStatus.getTextSize();
    holder.gameStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, (gameStatusTextSize * holder.diff));

    float registerTimeTextSize = holder.registerTime.getTextSize();
    holder.registerTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, (registerTimeTextSize * holder.diff));

    float lastLoginTextSize = holder.loginTime.getTextSize();
    holder.loginTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, (lastLoginTextSize * holder.diff));

    holder.registerTime.setPadding(
      (int) (holder.registerTime.getPaddingLeft() * holder.diff),
      holder.registerTime.getPaddingTop(),
      (int) (holder.registerTime.getPaddingRight() * holder.diff),
      holder.registerTime.getPaddingBottom());

    holder.loginTime.setPadding(
      (int) (holder.loginTime.getPaddingLeft() * holder.diff),
      holder.loginTime.getPaddingTop(),
      (int) (holder.loginTime.getPaddingRight() * holder.diff),
      holder.loginTime.getPaddingBottom());


    // These are read again on every holder creation, and each call overwrites the values cached
    // from the last parent context.
    midnightBlue = parent.getContext().getResources()
      .getColor(R.color.midnight_blue);
    shinyBlue = parent.getContext().getResources()
      .getColor(R.color.shiny_blue);

    resources = parent.getContext().getResources();
    context = parent.getContext();

    return holder;
  }

  @Override
  public void onBindViewHolder(final GCSliderAdapter.GCSliderViewHolder holder, final int position) {

    // All three bitmaps are read once before any loads start, so the checks below and the bonus
    // ImageSpan use the same snapshot.
    final Optional<Bitmap> avatarAtPosition = model.getAvatarAtPosition(position);
    final Optional<Bitmap> imageAtPosition = model.getImageAtPosition(position);
    final Optional<Bitmap> bonusIcon = model.getBonusIconAtPosition(position);

    // Marks the item complete first; each missing bitmap below starts a load and clears the flag,
    // so the item counts as complete only when nothing was missing.
    model.setCompleteLoaded(position, true);

    // Stores the position as a string tag on the item view.
    holder.itemView.setTag(position + "");

    if (avatarAtPosition.isPresent()) {
      holder.avatar.setImageBitmap(avatarAtPosition.get());
    } else {
      model.loadAvatar(position);
      model.setCompleteLoaded(position, false);
    }
    if (imageAtPosition.isPresent()) {
      holder.background.setImageBitmap(imageAtPosition.get());
    } else {
      model.loadImage(position);
      model.setCompleteLoaded(position, false);
    }


    // A load is needed only when the model says the item has a bonus icon; the holder's scale
    // factor is passed along with the request.
    if (model.hasBonusIcon(position) && !bonusIcon.isPresent()) {
      model.loadBonusIconAtPosition(position, holder.diff);
      model.setCompleteLoaded(position, false);
    }

    // An incomplete item is hidden with GONE and returns before its text, rating and button are
    // set.
    if (model.isCompleteLoaded(position)) {
      holder.itemView.setVisibility(View.VISIBLE);
    } else {
      holder.itemView.setVisibility(View.GONE);
      return;
    }

    // Reset on every bind because holders are recycled. The stats block is shown only for
    // registered games, and it is hidden again whenever a bonus button is shown.
    holder.gameStat.setVisibility(View.GONE);
    holder.title.setText(model.getTitle(position));
    holder.description.setText(model.getDescription(position));
    holder.ratingBar.setRating(model.getRating(position));
    if (model.isRegistered(position)) {
      holder.gameStat.setVisibility(View.VISIBLE);
      holder.gameStatus.setText(resources.getString(R.string.installed_game));
      // The two times go through the same formatter, and the boolean selects last-login
      // formatting.
      String register = GCStringUtils.formatRegisterTime(model.getRegisteredTime(position), false, resources).trim();
      String lastLogin = GCStringUtils.formatRegisterTime(model.getLastLoginTime(position), true, resources).trim();


      // Puts the time in shinyBlue on the first line and the label in midnightBlue on the second.
      setTwoColorText(register, shinyBlue, resources.getString(R.string.already_in_game), midnightBlue, holder.registerTime);
      setTwoColorText(lastLogin, shinyBlue, resources.getString(R.string.last_login), midnightBlue, holder.loginTime);
    } else {
      holder.gameStatus.setText(resources.getString(R.string.new_game));
    }

    // When a bonus is available, the bonus button takes the place of the registration stats.
    if (model.isBonusAvailable(position)) {
      holder.gameStat.setVisibility(View.GONE);
      holder.button.setVisibility(View.VISIBLE);
      final String buttonText = model.getBonusTitle(position);

      if (model.hasBonusIcon(position)) {
        SpannableString content = new SpannableString(buttonText);


        // bonusIcon is present here: if the item has a bonus icon that was still missing, the
        // method already returned above with the item hidden.
        ImageSpan imageSpan = new ImageSpan(context, bonusIcon.get());

        // The icon covers the characters between the model's start and end positions in the button
        // text. With INCLUSIVE_EXCLUSIVE, text inserted at the start position joins the span.
        content.setSpan(imageSpan, model.getBonusIconStartPos(position), model.getBonusIconEndPos(position), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        holder.button.setText(content);
      } else {
        holder.button.setText(buttonText);
      }

    } else {
      holder.button.setVisibility(View.GONE);
    }
  }

  /**
   * Joins the two strings on a newline and colours each part. For "5 days" and "Already in game",
   * color1 covers 0 to 6 and color2 covers 6 to 22, including the newline.
   */
  private void setTwoColorText(String text1, int color1, String text2, int color2, TextView textView) {
    String s = text1 + "\n" + text2;
    Spannable sb = new SpannableString(s);
    ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(color1);
    ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(color2);
    sb.setSpan(foregroundColorSpan1, 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    sb.setSpan(foregroundColorSpan2, text1.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    textView.setText(sb);
  }

  @Override
  public int getItemCount() {
    return model.getItemsCount();
  }

  @Override
  public int getItemViewType(int position) {

    // Position 0 is checked first, so a one-item list reports FIRST_ITEM; five items give FIRST,
    // DEFAULT, DEFAULT, DEFAULT, LAST.
    if (position == 0) {
      return FIRST_ITEM;
    } else if (position == getItemCount() - 1) {
      return LAST_ITEM;
    } else {
      return DEFAULT_ITEM;
    }
  }

  public interface OnItemClickListener {
    void onSliderItemClick(int positionOnClick);
  }

  /**
   * Holds the child views looked up once per inflated item, plus the scale factor chosen for that
   * item in onCreateViewHolder, which onBindViewHolder reuses for the bonus icon load.
   */
  static class GCSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    float diff;
    OnItemClickListener clickListener;
    ImageView background;
    ImageView avatar;
    TextView title;
    RatingBar ratingBar;
    TextView button;
    TextView description;
    View gameStat;
    TextView gameStatus;
    ImageView statusEnd;
    TextView registerTime;
    TextView loginTime;

    GCSliderViewHolder(View itemView, OnItemClickListener listener) {
      super(itemView);
      clickListener = listener;
      itemView.setOnClickListener(this);

      background = itemView.findViewById(R.id.background);
      avatar = itemView.findViewById(R.id.avatar);
      title = itemView.findViewById(R.id.game_title);
      ratingBar = itemView.findViewById(R.id.rating);
      button = itemView.findViewById(R.id.bonus_button);
      description = itemView.findViewById(R.id.game_description);
      registerTime = itemView.findViewById(R.id.game_registered);
      loginTime = itemView.findViewById(R.id.game_last_login);
      gameStat = itemView.findViewById(R.id.game_stat);
      gameStatus = itemView.findViewById(R.id.game_status);
      statusEnd = itemView.findViewById(R.id.gc_end);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder has no current
      // position, and that value is passed on unchanged.
      clickListener.onSliderItemClick(getAdapterPosition());
    }
  }
}
