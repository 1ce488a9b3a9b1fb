/*
 * Turns the USER_CANCELED entry of MRGSOEGError into a new MRGSError with that entry's code and
 * description, creating a fresh object on each call.
 */
package games.my.mrgs.oeg.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.oeg.MRGSOEGError;

public abstract class MRGSOEGErrors {

  public static MRGSError createUserCanceledError() {
    final MRGSOEGError userCanceled = MRGSOEGError.USER_CANCELED;
    return new MRGSError(userCanceled.getCode(), userCanceled.getDescription());
  }
}
