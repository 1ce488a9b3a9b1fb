package games.my.mrgs.internal.api.exceptions;

/**
 * An HTTP request that failed: code is the reply's status, 0 when no reply came.
 */
public class MRGSHttpException extends Exception {
  private final int code;

  public MRGSHttpException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
