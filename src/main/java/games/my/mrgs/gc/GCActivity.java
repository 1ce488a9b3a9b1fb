/*
 * Builds a GCDataModel with card and picture sizes taken from dimension resources. It shows the
 * model in a RecyclerView through GCSliderAdapter and subscribes to the game center's data
 * provider. Each onDataReceived makes the model update from the provider, and the model's
 * callbacks then refresh the whole list or single cards. Unsubscribing in onDestroy ends the
 * provider's hold on this activity.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.StorageManager;

/**
 * The game center screen: a slider of cards, one per game of the data provider. A tap opens the
 * game's link.
 */
@Deprecated
public class GCActivity extends Activity implements GCDataModel.GCDataReceiver,
    GCSliderAdapter.OnItemClickListener, IDataProvider.IDataReceiver {

  private IDataProvider dataProvider;
  private GCDataModel model;
  private GCSliderAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gc_activity);

    Resources res = getResources();
    GCDataModel.GCDataParams params = new GCDataModel.GCDataParams();
    // Avatar and bonus icon are square, so one dimension sets both sides.
    params.avatarWidth = params.avatarHeight = res.getDimensionPixelSize(R.dimen.gc_avatar_size);
    params.itemWidth = res.getDimensionPixelSize(R.dimen.gc_card_width);
    params.itemHeight = res.getDimensionPixelSize(R.dimen.gc_image_height);
    params.bonusWidth = params.bonusHeight = res.getDimensionPixelSize(R.dimen.gc_bonus_icon_size);
    // The model reports back to this activity as its GCDataReceiver.
    model = new GCDataModel(new StorageManager(this), params, this);

    // Cards run across a landscape screen and down a portrait one.
    boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    RecyclerView slider = findViewById(R.id.gc_slider);
    // false: cards run in their natural order, not reversed.
    slider.setLayoutManager(new LinearLayoutManager(this,
        landscape ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false));
    // The adapter reads its cards from the model and reports taps back here.
    adapter = new GCSliderAdapter(model, this, res.getDimensionPixelSize(R.dimen.gc_margin));
    slider.setAdapter(adapter);

    dataProvider = MRGSGameCenter.getInstance().getDataProvider();
    // Subscribes first, then has the model fill from what the provider already holds; later data
    // arrives through onDataReceived.
    dataProvider.subscribe(this);
    model.update(dataProvider);
  }

  @Override
  protected void onDestroy() {
    // Without this, the provider's receiver list would keep the destroyed activity and keep
    // calling it.
    dataProvider.unsubscribe(this);
    super.onDestroy();
  }

  @Override
  public void onDataReceived(boolean hasNewData) {
    // hasNewData is not read: every notice makes the model update from the provider.
    model.update(dataProvider);
  }

  @Override
  public void onDataUpdated() {
    // Refreshes the whole list, since the number of cards may have changed.
    adapter.notifyDataSetChanged();
  }

  // A file on disk or a decoded bitmap: binding the card again takes it further.
  @Override
  public void onAvatarLoadedAtPosition(int position) {
    // Rebinds only the card whose picture arrived.
    adapter.notifyItemChanged(position);
  }

  @Override
  public void onItemImageLoadedAtPosition(int position) {
    adapter.notifyItemChanged(position);
  }

  // One bonus icon serves every card.
  @Override
  public void onBonusIconLoadedAtPosition(int position) {
    adapter.notifyDataSetChanged();
  }

  // A card whose pictures fail stays hidden.
  @Override
  public void onAvatarLoadingError(int position) {
    MRGSLog.d("GCActivity avatar not loaded at " + position);
  }

  @Override
  public void onItemImageLoadingError(int position) {
    MRGSLog.d("GCActivity image not loaded at " + position);
  }

  @Override
  public void onBonusIconLoadingError(int position) {
    MRGSLog.d("GCActivity bonus icon not loaded at " + position);
  }

  @Override
  public void onSliderItemClick(int positionOnClick) {
    // NO_POSITION means the tap has no card in the model, so it is dropped rather than looked up.
    if (positionOnClick == RecyclerView.NO_POSITION) {
      return;
    }
    // The card's link goes out as a VIEW intent, so the system picks the app that opens it.
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getLink(positionOnClick))));
  }
}
