/*
 * An immutable error value: a domain, an integer code and a description, all fixed at
 * construction.
 */
package games.my.mrgs;

public class MRGSError {
  private final String domain;
  private final int code;
  private final String description;

  /**
   * Errors made without a domain get the core's package domain.
   */
  public MRGSError(int code, String description) {
    this("games.my.mrgs", code, description);
  }

  public MRGSError(String domain, int code, String description) {
    this.domain = domain;
    this.code = code;
    this.description = description;
  }

  public String getDomain() {
    return domain;
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }
}
