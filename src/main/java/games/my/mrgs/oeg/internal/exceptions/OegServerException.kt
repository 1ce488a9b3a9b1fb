/*
 * Exception that carries a numeric server error code with its message.
 */
package games.my.mrgs.oeg.internal.exceptions

internal class OegServerException(private val code: Int, message: String) : Exception(message) {
    fun getCode(): Int = code
}
