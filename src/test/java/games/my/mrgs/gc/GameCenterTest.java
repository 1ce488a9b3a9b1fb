/*
 * Robolectric checks of the game center module, each against a fresh core and server from
 * CoreTestRule. They cover loading data on activity starts, passing a failed request to data
 * subscribers, and opening GCActivity with cards whose pictures are downloaded, hash-checked and
 * cached. Further checks cover saving credentials in encrypted form, opening assets, FileLoader's
 * retry and failure statuses, choosing an image and wording times. The helpers served, requests
 * and until tie server files to their JSON fields, count what the server saw, and pump background
 * work plus the main looper until a condition holds.
 */
package games.my.mrgs.gc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGS;
import games.my.mrgs.advertising.internal.FileLoader;
import games.my.mrgs.gc.utils.GCStringUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
  @Rule public final CoreTestRule core = new CoreTestRule();
  private final Context app = RuntimeEnvironment.getApplication();

  private static String md5(byte[] bytes) throws Exception {
    // Signum 1 reads the digest as a positive number, and %032x pads with leading zeros, so the
    // hex is always 32 characters.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
  }

  private static byte[] png(int color) {
    // An 8x8 bitmap filled with one colour; different colours give different PNG bytes and hashes,
    // so each served file is distinct.
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /**
   * Serves the bytes at path and returns JSON holding the full URL and MD5 under caller-chosen
   * keys, so one helper fills image, icon and bonus-icon fields.
   */
  private JSONObject served(String path, byte[] bytes, String urlKey, String hashKey) throws Exception {
    core.server.serve(path, bytes);
    return new JSONObject().put(urlKey, core.server.address() + path).put(hashKey, md5(bytes));
  }

  private long requests(String key) {
    // Matches API calls by action and file downloads by path, so one count covers both.
    return core.server.requests().stream().filter(r -> key.equals(r.action()) || key.equals(r.path)).count();
  }

  /** Runs the background sends and loads and the main looper until done holds. */
  private void until(BooleanSupplier done) throws Exception {
    // At most 100 rounds, each waiting for the serial executor and then advancing the main looper
    // by 50 ms. The assertion after the loop fails if done never became true.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      core.awaitTransfers();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void jsonTestModeLoadsOnEachStartAndTellsOfNewDataOnce() throws Exception {
    // The answer must be registered before start, because the first load is sent during start.
    core.server.answer("iuas_test_gamecenter", 200,
        "{\"response\":{\"id\":\"set1\",\"items\":[{\"id\":\"g1\",\"title\":\"Tanks\"}]}}");
    core.start(Robolectric.buildActivity(Activity.class).setup().get(),
        new JSONObject("{\"MRGSGameCenter\":{\"testMode\":true}}"));
    core.awaitTransfers();
    MRGSGameCenter gc = MRGSGameCenter.getInstance();
    assertEquals("Tanks", gc.getDataProvider().getDataItems().get(0).getTitle());

    int[] heard = {0};
    // The delegate is set after the first load, so only the second load can reach it.
    gc.setNewContentDelegate(() -> heard[0]++);
    // A further activity start triggers a second test-mode load.
    Robolectric.buildActivity(Activity.class).setup();
    core.awaitTransfers();
    assertEquals(2, requests("iuas_test_gamecenter"));
    assertEquals(1, heard[0]);
  }

  @Test
  public void failedRequestReachesDataLoadingError() throws Exception {
    core.start(app, null, MRGSGameCenterParams.init());
    List<Boolean> received = new ArrayList<>();
    MRGSGameCenter.getInstance().getDataProvider().subscribe(received::add);
    MRGSGameCenter.getInstance().getCredentials().setUserId("u7"); // social unset
    Robolectric.buildActivity(Activity.class).setup();
    core.awaitTransfers();
    assertEquals(1, requests("iuas_get_gamecenter"));
    // An unset social value is sent as an empty form field, not left out.
    assertEquals("", core.server.await("iuas_get_gamecenter", 5000).form.get("social"));
    // No answer is registered for this action, and the subscriber receives exactly one false.
    assertEquals(List.of(false), received);
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-land")
  public void openShowsCardsWithDownloadedPicturesAndTapOpensLink() throws Exception {
    // Times relative to now: a 5-day-old registration should read "5 days", and a 7200 s old login
    // should read "2 hours ago".
    long now = MRGS.timeUnix();
    JSONObject image = served("/image.png", png(Color.BLUE), "url", "hash").put("width", 1600).put("height", 900);
    // The first image points at "/none", which is not served and has no hash; the second is the
    // served 1600x900 picture.
    JSONArray images = new JSONArray().put(new JSONObject("{\"width\":300,\"height\":200,\"url\":\"/none\"}")).put(image);
    JSONObject installed = served("/avatar.png", png(Color.RED), "iconUrl", "iconHash").put("id", "g1")
        .put("title", "Tanks").put("description", "Drive").put("rating", 4.5).put("images", images)
        .put("registerTime", now - 5 * 86400).put("lastLoginTime", now - 7200)
        .put("bonusTitle", "Get [money_file] 100").put("link", "https://example.org/tanks");
    // A copy made from the JSON text, with registerTime 0 and an empty bonusTitle, so its card
    // shows "New" and hides the bonus button.
    JSONObject fresh = new JSONObject(installed.toString()).put("id", "g2").put("title", "Ships")
        .put("registerTime", 0).put("bonusTitle", "");
    JSONObject set = served("/bonus.png", png(Color.YELLOW), "bonusIconUrl", "bonusIconHash")
        .put("id", "set1").put("items", new JSONArray().put(installed).put(fresh));
    core.server.answer("iuas_get_gamecenter", 200, new JSONObject().put("response", set).toString());

    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    core.start(game, null);
    core.awaitTransfers();
    MRGSGameCenter.getInstance().open(game);
    // open starts GCActivity, and its intent is reused to build that activity here.
    Intent opened = shadowOf(game).getNextStartedActivity();
    GCActivity gc = Robolectric.buildActivity(GCActivity.class, opened).setup().get();
    RecyclerView slider = gc.findViewById(R.id.gc_slider);
    until(() -> card(slider, 0) != null && card(slider, 1) != null);

    View card = card(slider, 0);
    assertEquals("Tanks", ((TextView) card.findViewById(R.id.game_title)).getText().toString());
    assertEquals("Drive", ((TextView) card.findViewById(R.id.game_description)).getText().toString());
    Bitmap avatar = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.avatar)).getDrawable()).getBitmap();
    // The avatar's 8-pixel width shows it was decoded from the served PNG.
    assertEquals(8, avatar.getWidth());
    assertEquals(4.5f, ((RatingBar) card.findViewById(R.id.rating)).getRating(), 0.01);
    assertEquals("Installed", ((TextView) card.findViewById(R.id.game_status)).getText().toString());
    assertEquals("5 days\nAlready in game", ((TextView) card.findViewById(R.id.game_registered)).getText().toString());
    assertEquals("2 hours ago\nLast login", ((TextView) card.findViewById(R.id.game_last_login)).getText().toString());
    Spanned bonus = (Spanned) ((TextView) card.findViewById(R.id.bonus_button)).getText();
    ImageSpan icon = bonus.getSpans(0, bonus.length(), ImageSpan.class)[0];
    // "Get " is 4 characters and "[money_file]" is 12, so the icon span covering the placeholder
    // runs from 4 to 16.
    assertEquals(4, bonus.getSpanStart(icon));
    assertEquals(16, bonus.getSpanEnd(icon));
    assertEquals("New", ((TextView) card(slider, 1).findViewById(R.id.game_status)).getText().toString());
    assertEquals(View.GONE, card(slider, 1).findViewById(R.id.bonus_button).getVisibility());
    // Downloaded pictures are kept under the cache directory by game id.
    assertTrue(new File(app.getCacheDir(), "GameCenter/g1/image").exists());

    card.performClick();
    assertEquals(Uri.parse("https://example.org/tanks"), shadowOf(gc).getNextStartedActivity().getData());

    // A second screen checks and decodes the kept files without downloading them again.
    long downloads = requests("/image.png") + requests("/avatar.png") + requests("/bonus.png");
    // A second screen from the same intent must show its first card with the download counts
    // unchanged.
    RecyclerView again = Robolectric.buildActivity(GCActivity.class, opened).setup().get().findViewById(R.id.gc_slider);
    until(() -> card(again, 0) != null);
    assertEquals(downloads, requests("/image.png") + requests("/avatar.png") + requests("/bonus.png"));
  }

  /** The card at position once it shows, else null. */
  private static View card(RecyclerView slider, int position) {
    // Null until the item is laid out; a laid-out but hidden holder also counts as not showing.
    RecyclerView.ViewHolder holder = slider.findViewHolderForAdapterPosition(position);
    return holder != null && holder.itemView.getVisibility() == View.VISIBLE ? holder.itemView : null;
  }

  @Test
  public void credentialsSavedEncryptedRestoredAndReset() throws Exception {
    core.start(app, null);
    // Separate instances read the same saved file, so restoring can be checked across instances.
    MRGSGameCenter.GameCenterCredentials credentials = new MRGSGameCenter(app, false).getCredentials();
    credentials.setUserId("user7");
    credentials.setToken("token7");
    credentials.save();
    File file = new File(app.getCacheDir(), "GameCenter/cred.data");
    // The token must not appear as plain text in the saved file.
    assertFalse(new String(Files.readAllBytes(file.toPath())).contains("token7"));

    MRGSGameCenter.GameCenterCredentials restored = new MRGSGameCenter(app, false).getCredentials();
    assertEquals("user7", restored.getUserId());
    assertEquals("token7", restored.getToken());
    assertEquals("", restored.getSocial());
    // reset deletes the file, so a fresh instance finds nothing saved.
    restored.reset();
    assertFalse(file.exists());
    assertFalse(new MRGSGameCenter(app, false).getCredentials().hasAny());
  }

  @Test
  public void assetOpenedByItsPathInTheApk() throws Exception {
    games.my.mrgs.utils.optional.Optional<java.io.InputStream> in =
        new games.my.mrgs.gc.data.StorageManager(app).getAssetInputStream(new File("geoid_map/README.md"));
    assertTrue(in.isPresent());
    in.get().close();
  }

  @Test
  public void damagedFileDownloadedAgainAndFailuresReported() throws Exception {
    byte[] bytes = png(Color.GREEN);
    core.server.serve("/f.png", bytes);
    File kept = new File(app.getCacheDir(), "kept.png");
    Files.write(kept.toPath(), new byte[] {1, 2, 3});
    File other = new File(app.getCacheDir(), "other.png");
    String url = core.server.address() + "/f.png";
    List<String> results = new ArrayList<>();
    // Three jobs: a kept file with wrong bytes but the right hash is downloaded again, an unknown
    // URL fails to download, and a wrong hash gives HASH_MISMATCH.
    new FileLoader.LoadingTask("t", Arrays.asList(new FileLoader.Job(url, kept, md5(bytes)),
        new FileLoader.Job(url + "x", other, md5(bytes)), new FileLoader.Job(url, other, "0123")),
        new FileLoader.FileLoadingDelegate() {
          @Override public void onContentLoaded(String link) { results.add("loaded"); }
          @Override public void onContentLoadingFailed(String link, FileLoader.LoadingStatus s) { results.add(s.name()); }
        }).executeOnExecutor(ThreadUtils.getSerialExecutor());
    core.awaitTransfers();
    assertEquals(List.of("loaded", "DOWNLOAD_FAILED", "HASH_MISMATCH"), results);
    assertArrayEquals(bytes, Files.readAllBytes(kept.toPath()));
    // Neither the failed download nor the mismatched one leaves a file behind.
    assertFalse(other.exists());
  }

  @Test
  public void bestFittingImagePicked() {
    MRGSGameCenter gc = new MRGSGameCenter(app, false);
    // Three images: 400x300, 1600x1200, and 1000x800, which alone carries a hash.
    gc.getDataProvider().proceedData(MRGSJson.mapWithString("{\"items\":[{\"images\":["
        + "{\"width\":400,\"height\":300,\"url\":\"s\"},{\"width\":1600,\"height\":1200,\"url\":\"l\"},"
        + "{\"width\":1000,\"height\":800,\"url\":\"m\",\"hash\":\"h\"}]}]}"));
    games.my.mrgs.gc.data.GCDataItem item = gc.getDataProvider().getDataItems().get(0);
    // For 800x600 the 1000x800 image is chosen, along with its hash. 300x200 gets the 400x300
    // image, and 2000x100, wider than any image, gets the widest one.
    MRGSPair<String, String> medium = item.getSuitableImageUrl(800, 600);
    assertEquals("m", medium.first);
    assertEquals("h", medium.second);
    assertEquals("s", item.getSuitableImageUrl(300, 200).first);
    assertEquals("l", item.getSuitableImageUrl(2000, 100).first);
  }

  @Test
  public void registerTimeWording() {
    int now = (int) MRGS.timeUnix();
    // 90 s reads as "1 minute". true adds "ago", as in 3 hours. 61 days reads as "2 months" and
    // 400 days as "1 year ago".
    assertEquals("1 minute", GCStringUtils.formatRegisterTime(now - 90, false, app.getResources()));
    assertEquals("3 hours ago", GCStringUtils.formatRegisterTime(now - 3 * 3600, true, app.getResources()));
    assertEquals("2 months", GCStringUtils.formatRegisterTime(now - 61 * 86400, false, app.getResources()));
    assertEquals("1 year ago", GCStringUtils.formatRegisterTime(now - 400 * 86400, true, app.getResources()));
  }
}
