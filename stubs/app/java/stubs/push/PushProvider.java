/*
 * Stand-in for the device's push provider, a host service (not part of this project) that the app asks
 * for the device's push token. It issues the token a test or run hands it with setToken; with none set,
 * it has no token. The provider's own calls into the app (a new token, an incoming message) are played
 * by the test or run calling NotificationHandler.onNewToken / onRemoteMessageReceived.
 */
package stubs.push;

public final class PushProvider {
    /** The provider's name, carried with the tokens it issues. */
    public static final String NAME = "stub";

    private static volatile String token;

    private PushProvider() {
    }

    public static void setToken(String value) {
        token = value;
    }

    /** The current token, or null when the provider has none. */
    public static String getToken() {
        return token;
    }
}
