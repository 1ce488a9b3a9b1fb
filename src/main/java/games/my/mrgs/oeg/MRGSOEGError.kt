/*
 * Error codes and texts for the OEG module, turned into MRGSError by reading the code and
 * description of an entry.
 */
package games.my.mrgs.oeg

enum class MRGSOEGError(val code: Int, val description: String) {
    NOT_INITIALIZED(-200, "Module wasn't initialized"),
    USER_ID_REQUIRED(-201, "User id should be set with MRGSUsers or passed to the method"),
    NO_CONNECTION(-202, "No internet connection"),
    USER_CANCELED(-203, "User canceled operation."),
    HTTP_ERROR(-204, "Http request errors"),
    WEB_VIEW_ERROR(-205, "WebView error."),
    ERROR(-306, "Internal error.");
}
