/*
 * Checks and fetches files for a list of jobs on a background executor. LoadingTask goes through
 * its jobs one at a time. For each, load hashes the file already on disk with MD5 and compares the
 * result to the job's hash. It downloads over HTTP only when the file is missing or doesn't match,
 * then hashes again, and deletes a file that failed either step. Each job's outcome is posted to
 * the main thread, where the delegate learns of success or of the LoadingStatus that stopped it.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Keeps files on disk that match their MD5 hash, downloading those that are absent or damaged.
 */
public final class FileLoader {

  /**
   * Private: the class only holds the nested types.
   */
  private FileLoader() {
  }

  /**
   * Only failures have a status; load returns null for success.
   */
  public enum LoadingStatus {
    /** The file could not be downloaded. */
    DOWNLOAD_FAILED,
    /** The downloaded file does not match its hash. */
    HASH_MISMATCH
  }

  public interface FileLoadingDelegate {
    void onContentLoaded(String link);

    void onContentLoadingFailed(String link, LoadingStatus status);
  }

  /**
   * Puts what url holds into file; hash is the content's MD5 in hex.
   */
  public static class Job {
    final String url;
    final File file;
    final String hash;

    public Job(String url, File file, String hash) {
      this.url = url;
      this.file = file;
      this.hash = hash;
    }
  }

  /**
   * Runs its jobs in order on the executor and tells the delegate of each one's result on the
   * main thread.
   */
  public static class LoadingTask implements Runnable {
    private final String tag;
    private final List<Job> jobs;
    private final FileLoadingDelegate delegate;

    /**
     * The jobs list is kept as given, not copied.
     */
    public LoadingTask(String tag, List<Job> jobs, FileLoadingDelegate delegate) {
      this.tag = tag;
      this.jobs = jobs;
      this.delegate = delegate;
    }

    public void executeOnExecutor(Executor executor) {
      executor.execute(this);
    }

    @Override
    public void run() {
      for (final Job job : jobs) {
        // load runs here, on the executor's thread; only the delegate call moves to the main
        // thread.
        final LoadingStatus status = load(job);
        // One callback per job, posted as soon as that job finishes rather than after the whole
        // list.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
          @Override
          public void run() {
            if (status == null) {
              delegate.onContentLoaded(job.url);
            } else {
              delegate.onContentLoadingFailed(job.url, status);
            }
          }
        });
      }
    }

    /**
     * Null when the file is in place.
     */
    private LoadingStatus load(Job job) {
      // A file that already matches its hash is kept, with no network access.
      if (matches(job)) {
        return null;
      }
      MRGSLog.d("FileLoader " + tag + " downloads " + job.url);
      try {
        download(job);
      } catch (IOException e) {
        MRGSLog.error("FileLoader " + tag + " couldn't download " + job.url, e);
        // Removes what the failed download wrote, so no partial file stays on disk.
        job.file.delete();
        return LoadingStatus.DOWNLOAD_FAILED;
      }
      // Hashing again catches a server that sent other bytes than the hash names; that file is
      // removed.
      if (!matches(job)) {
        job.file.delete();
        return LoadingStatus.HASH_MISMATCH;
      }
      return null;
    }

    private static void download(Job job) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(job.url).openConnection();
      try {
        // Any status outside 200–299 counts as failure, e.g. 304 / 100 = 3, so it throws.
        if (connection.getResponseCode() / 100 != 2) {
          throw new IOException("HTTP " + connection.getResponseCode());
        }
        // The result of mkdirs isn't checked; if the folder can't be made, opening the
        // FileOutputStream throws the IOException instead.
        job.file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(job.file)) {
          byte[] buffer = new byte[8192];
          // Copies in 8 KB chunks; try-with-resources closes both streams even when a read or
          // write throws.
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
        }
      } finally {
        // Runs after success or failure, so the connection is released either way.
        connection.disconnect();
      }
    }

    private static boolean matches(Job job) {
      // When readFile gives null, the file counts as not matching, which sends load on to a
      // download.
      byte[] content = MRGSFileManager.readFile(job.file.getAbsolutePath());
      if (content == null) {
        return false;
      }
      try {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
          // Two lowercase hex digits per byte, 32 characters for MD5; the compare ignores case, so
          // an uppercase hash matches too.
          hex.append(String.format("%02x", b));
        }
        return hex.toString().equalsIgnoreCase(job.hash);
      } catch (NoSuchAlgorithmException e) {
        // Without MD5 nothing can match, so load downloads and then reports HASH_MISMATCH.
        return false;
      }
    }
  }
}
