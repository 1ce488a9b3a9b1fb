package games.my.mrgs.gc.data;

/**
 * The provider as seen in test mode (MRGSGameCenter.getTestDataProvider).
 */
@Deprecated
public interface ITestDataProvider {
}
