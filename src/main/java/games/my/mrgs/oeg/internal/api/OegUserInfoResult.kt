/*
 * Reads the inner response JSON. Any verify value other than 1, including a missing one, means
 * unverified.
 */
package games.my.mrgs.oeg.internal.api

import org.json.JSONObject

class OegUserInfoResult(val response: JSONObject) {
    val verifyUrl = response.optString("verify_url")
    val isVerified = response.optInt("verify") == 1
    override fun toString() = "MRGSOEGUserInfoResult $response"
}
