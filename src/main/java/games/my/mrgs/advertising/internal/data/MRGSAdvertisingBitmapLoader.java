/*
 * Reads a task's whole stream into memory and decodes it twice. The first pass reads only the
 * bounds, to choose a power-of-two sample size; the second decodes the pixels. Either the bitmap
 * or an error text then goes to the task listener's onLoadComplete on the main thread.
 */
package games.my.mrgs.advertising.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

/**
 * Decodes a task's stream on the executor, scaled down towards the task's size, and reports the
 * bitmap on the main thread.
 */
public class MRGSAdvertisingBitmapLoader implements Runnable {
  private final MRGSAdvertisingBitmapLoadingTask task;

  public MRGSAdvertisingBitmapLoader(MRGSAdvertisingBitmapLoadingTask task) {
    this.task = task;
  }

  public void executeOnExecutor(Executor executor) {
    executor.execute(this);
  }

  @Override
  public void run() {
    Bitmap bitmap = null;
    String error = null;
    // The stream is closed when the block ends, whether reading succeeds or not.
    try (InputStream in = task.fileStream) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, n);
      }
      byte[] data = bytes.toByteArray();

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // With inJustDecodeBounds only outWidth and outHeight are filled, and no pixels are
      // allocated.
      BitmapFactory.decodeByteArray(data, 0, data.length, options);
      // The largest power of two that keeps the bitmap at least the asked size.
      int sampleSize = 1;
      // Trace: a 1000x800 image asked at 200x150 tries 2 (500x400 fits), then 4 (250x200 fits),
      // then 8 (125x100 is too small), so sampleSize ends at 4. A width or height of 0 or less
      // turns scaling off.
      while (task.width > 0 && task.height > 0
          && options.outWidth / (sampleSize * 2) >= task.width
          && options.outHeight / (sampleSize * 2) >= task.height) {
        sampleSize *= 2;
      }
      // Fresh options, because the first set has inJustDecodeBounds on, which would make this
      // decode return no bitmap.
      options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;
      bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
      // decodeByteArray returns null for bytes it can't read as an image, and that is reported as
      // an error.
      if (bitmap == null) {
        error = "cannot decode " + task.filePath;
      }
    } catch (IOException e) {
      error = "cannot read " + task.filePath + ": " + e.getMessage();
    }
    if (error != null) {
      MRGSLog.error("MRGSAdvertisingBitmapLoader " + error);
    }

    // Copied into finals so the anonymous Runnable can capture them.
    final Bitmap result = bitmap;
    final String resultError = error;
    MRGSThreadUtil.invokeInUiThread(new Runnable() {
      @Override
      public void run() {
        // Exactly one of result and resultError is set; the other is null.
        task.listener.onLoadComplete(task.position, task.filePath, result, resultError);
      }
    });
  }

  public interface MRGSAdvertisingBitmapLoaderListener {
    void onLoadComplete(int position, String url, Bitmap bitmap, String error);

    void onLoadProgress(int position, int percent);
  }

  public static class MRGSAdvertisingBitmapLoadingTask {
    public int width;
    public int height;
    public MRGSAdvertisingBitmapLoaderListener listener;
    public String filePath;
    /**
     * run reads this stream to its end and closes it, so a task's stream serves one load.
     */
    public InputStream fileStream;
    public int position;
  }
}
