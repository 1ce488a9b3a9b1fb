/*
 * Fetches a user's status from the /oeg/user/check endpoint on the IO dispatcher and turns
 * failures into exceptions. A non-success HTTP status throws MRGSHttpException, and a nonzero
 * error_code inside the response object throws OegServerException. Otherwise the inner object is
 * wrapped as an OegUserInfoResult.
 */
package games.my.mrgs.oeg.internal.api

import games.my.mrgs.MRGSApplication
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.utils.getErrorMessage
import games.my.mrgs.internal.utils.makeHttpRequest
import games.my.mrgs.oeg.internal.exceptions.OegServerException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ServerApi(private val host: MRGSHost) {
    suspend fun getUserInfo(appId: String, userId: String): OegUserInfoResult {
        return withContext(Dispatchers.IO) {
            // The library version and build are fixed strings, sent together as
            // libVersion=version:build.
            val version = "6.38.2"
            val build = "11441"

            val appVersion = MRGSApplication.getInstance().applicationVersion
            val appBuild = MRGSApplication.getInstance().applicationBuild

            // url has query params
            val urlStr = "${host.makeEndpoint(appId, "/oeg/user/check")}?userId=$userId&libVersion=$version:$build&appVersion=$appVersion&appBuild=$appBuild"
            val request = HttpRequest {
                url(urlStr)
                get()
            }

            val response = request.makeHttpRequest()
            if (!response.isSuccessful) {
                throw MRGSHttpException(response.code(), response.getErrorMessage())
            }

            // A missing body or malformed JSON throws here. requestUserInfo reports such
            // exceptions as a generic MRGSOEGError.ERROR.
            val responseBody = response.body()!!
            val baseJson = JSONObject(responseBody)
            val innerJson = baseJson.getJSONObject("response")

            // getInt throws if error_code is absent. A value of 0 means success; any other value
            // is raised as an OegServerException carrying the server message.
            val code = innerJson.getInt("error_code")
            if (code != 0) {
                val message = innerJson.optString("message") ?: "unknown"
                throw OegServerException(code, message)
            }

            OegUserInfoResult(innerJson)
        }
    }
}
