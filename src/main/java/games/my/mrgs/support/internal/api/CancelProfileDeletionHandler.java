/*
 * Relays the outcome of a cancel-profile-deletion request to MyGamesSupport.onProfileReply under
 * that action name. On success it passes the reply text with a null error; on failure it passes a
 * null reply with the error.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.internal.MyGamesSupport;

/**
 * Hands the server's reply to a "cancelProfileDeletion" request to the support.
 */
public final class CancelProfileDeletionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
  private final MyGamesSupport support;

  public CancelProfileDeletionHandler(@NonNull MyGamesSupport support) {
    this.support = support;
  }

  @Override
  public void uploadFinished(@NonNull String dataString, @Nullable MRGSMap info) {
    support.onProfileReply("cancelProfileDeletion", dataString, null);
  }

  @Override
  public void uploadFailed(@Nullable MRGSMap postData, String error, @Nullable MRGSMap info) {
    // The posted data and the info map are dropped; only the error text reaches the support.
    support.onProfileReply("cancelProfileDeletion", null, error);
  }
}
