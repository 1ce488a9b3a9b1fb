/*
 * Offers static helpers: the current Unix time in seconds, and an encrypt/decrypt pair for
 * strings. Both crypto methods rebuild their AES key on every call from the core's context and
 * params, so text sealed by encryptForMRGS opens with decryptFromMRGS only while the package name,
 * app id and secret stay the same. Any failure is logged and turns into null rather than an
 * exception.
 */
package games.my.mrgs;

import android.content.Context;
import android.util.Base64;

import games.my.mrgs.internal.MRGServiceImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MRGS {
  private static final String CIPHER = "AES/GCM/NoPadding";
  /**
   * The nonce length; decryptFromMRGS reads exactly this many bytes back from the front of the
   * decoded input.
   */
  private static final int IV_SIZE = 12;

  private MRGS() {
  }

  /** Seconds since the epoch. */
  public static long timeUnix() {
    // Integer division drops the milliseconds, e.g. 12345678 ms becomes 12345.
    return System.currentTimeMillis() / 1000L;
  }

  /**
   * Encrypts text with AES-GCM under a key derived from the app's package and its core
   * credentials; the result (nonce then ciphertext) is Base64. Null in, null out.
   */
  public static String encryptForMRGS(String text) {
    if (text == null) {
      return null;
    }
    try {
      byte[] iv = new byte[IV_SIZE];
      // A fresh random nonce on each call, so the same text encrypts to different output every
      // time; it travels in the clear as the first 12 bytes of the result.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(CIPHER);
      // 128 is the tag length in bits; doFinal appends that 16-byte tag, so sealed is the UTF-8
      // length plus 16.
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      // For "abc" the layout is 12 + 3 + 16 = 31 bytes, which Base64 turns into 44 characters.
      byte[] out = new byte[IV_SIZE + sealed.length];
      System.arraycopy(iv, 0, out, 0, IV_SIZE);
      System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
      return Base64.encodeToString(out, Base64.NO_WRAP);
    } catch (Exception e) {
      MRGSLog.error("MRGS#encryptForMRGS failed", e);
      return null;
    }
  }

  /** The text encryptForMRGS sealed, or null when it isn't one of its results under this key. */
  public static String decryptFromMRGS(String encrypted) {
    if (encrypted == null) {
      return null;
    }
    try {
      byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance(CIPHER);
      // The nonce comes from the first 12 bytes; input shorter than that, or with a tag that
      // doesn't check, throws, and the catch returns null.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_SIZE));
      return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), StandardCharsets.UTF_8);
    } catch (Exception e) {
      MRGSLog.error("MRGS#decryptFromMRGS failed", e);
      return null;
    }
  }

  private static SecretKeySpec key() throws Exception {
    Context context = MRGService.getAppContext();
    MRGServiceParams params = MRGServiceImpl.getInstance().getParams();
    // Package name, app id and secret are joined with "|"; a missing context or params leaves its
    // part out of the seed.
    String seed = (context != null ? context.getPackageName() : "") + "|"
        + (params != null ? params.getAppId() + "|" + params.getAppSecret() : "");
    // SHA-256 yields 32 bytes, so the key is AES-256.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, "AES");
  }
}
