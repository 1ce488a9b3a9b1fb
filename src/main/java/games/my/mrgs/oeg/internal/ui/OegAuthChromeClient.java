/*
 * Writes each non-null WebView console message to the debug log with its level, then returns
 * whatever the default WebChromeClient handling returns.
 */
package games.my.mrgs.oeg.internal.ui;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import games.my.mrgs.MRGSLog;

public final class OegAuthChromeClient extends WebChromeClient {

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    if (consoleMessage != null) {
      MRGSLog.d("MRGSOEGAuthChrome Console: [" + consoleMessage.messageLevel() + "] " + consoleMessage.message());
    }
    return super.onConsoleMessage(consoleMessage);
  }
}
