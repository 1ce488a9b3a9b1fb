package games.my.mrgs.internal.integration;

/**
 * A module's report on how it is set up; one instance per class (MRGSIntegrationCheck).
 */
public abstract class DiagnosticInfo {
  public abstract String getIntegrationResult();
}
