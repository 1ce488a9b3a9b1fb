package games.my.mrgs.oeg;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.oeg.internal.DelegatingOegVerifier;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Entry point for OEG user verification.
 */
public abstract class MRGSOEG {
    private static volatile MRGSOEG instance;

    /**
     * Lazily creates the single instance, always a DelegatingOegVerifier. The field is volatile so
     * a thread that sees it non-null also sees the fully constructed object.
     */
    public static MRGSOEG getInstance() {
        if (instance == null) {
            synchronized (MRGSOEG.class) {
                // Checked again under the lock so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new DelegatingOegVerifier();
                }
            }
        }
        return instance;
    }

    /**
     * Starts OEG verification.
     *
     * @param context  should be an instance of Activity.
     * @param listener optional block with the error describes why verification failed.
     */
    public abstract void verify(Activity context, Consumer<MRGSError> listener);

    /**
     * Starts OEG verification for the given user.
     *
     * @param context  should be an instance of Activity.
     * @param userId   the user id.
     * @param listener optional block with the error describes why verification failed.
     */
    public abstract void verify(Activity context, String userId, Consumer<MRGSError> listener);

    /**
     * Checks the user identification status.
     *
     * @param listener receives whether the user is verified, or an error.
     */
    public abstract void isVerified(BiConsumer<Boolean, MRGSError> listener);

    /**
     * Checks if the given user is verified.
     *
     * @param userId   the user id.
     * @param listener receives whether the user is verified, or an error.
     */
    public abstract void isVerified(String userId, BiConsumer<Boolean, MRGSError> listener);

    /**
     * Blocks the "close" button in OEG.
     *
     * @param blockManualClose whether manual close is blocked.
     */
    public abstract void setBlockManualClose(boolean blockManualClose);
}
