/*
 * Static helpers that write a byte array to a path and read a whole file back. IO failures are
 * logged through MRGSLog and reported as false or null instead of thrown.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MRGSFileManager {
  private MRGSFileManager() {
  }

  /**
   * Writes bytes to path, making its folders first. Returns false when the write fails.
   */
  public static boolean writeFile(byte[] data, String path) {
    File file = new File(path);
    File parent = file.getParentFile();
    if (parent != null) {
      // The mkdirs result is ignored. If the folders can't be made, opening the stream below
      // throws and the method returns false.
      parent.mkdirs();
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
      return true;
    } catch (IOException e) {
      MRGSLog.error("MRGSFileManager couldn't write " + path, e);
      return false;
    }
  }

  /**
   * Returns the file's bytes, or null when it is absent or unreadable.
   */
  public static byte[] readFile(String path) {
    File file = new File(path);
    // A missing path or a directory returns null without logging.
    if (!file.isFile()) {
      return null;
    }
    try (FileInputStream in = new FileInputStream(file)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      // read gives -1 at end of stream. Each chunk is appended with its actual length, so a short
      // last read of, say, 100 of 8192 bytes adds no stale buffer bytes.
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    } catch (IOException e) {
      MRGSLog.error("MRGSFileManager couldn't read " + path, e);
      return null;
    }
  }
}
