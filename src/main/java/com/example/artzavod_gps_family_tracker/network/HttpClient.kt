/*
 * Sends JSON requests through HttpURLConnection and reports each outcome as a Result instead of
 * throwing. requestJson opens a connection via openConnection, which sets the auth, locale and
 * device headers. It then writes the optional body and reads the reply, turning non-2xx statuses
 * into ApiException through parseApiError. init should run before requests so the shared volatile
 * Android ID can be sent.
 */
package com.example.artzavod_gps_family_tracker.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.ZoneId
import org.json.JSONObject

object HttpClient {

  private const val CONNECT_TIMEOUT_MS = 5000
  private const val READ_TIMEOUT_MS = 10000
  private const val TAG = "HttpClient"

  /**
   * Written by init and read on request threads, hence volatile; while empty, no X-Android-Id
   * header is sent.
   */
  @Volatile
  private var androidId: String = ""

  private val appVersionName: String = "0.4.1089"

  /**
   * Avoids repeating the brand: "Google" with "Pixel 7" gives "Google Pixel 7", but "Xiaomi" with
   * "Xiaomi 13" stays "Xiaomi 13". An empty manufacturer always matches, so the model is used
   * alone.
   */
  private val deviceModel: String by lazy {
    val manufacturer = Build.MANUFACTURER ?: ""
    val model = Build.MODEL ?: ""
    if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model".trim()
  }

  private val osVersion: String get() = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

  /**
   * Returns early once a non-empty ID is stored; a null lookup leaves it empty, so a later call
   * retries.
   */
  fun init(context: Context) {
    if (androidId.isNotEmpty()) return
    val resolver = context.applicationContext.contentResolver
    androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) ?: ""
  }

  /**
   * Returns the raw body for 2xx, an ApiException with httpCode for other statuses, and a plain
   * IllegalStateException for any thrown exception. Callers can therefore tell server errors from
   * transport errors by type; errorPrefix is used only when the error body has no message.
   */
  fun requestJson(
    url: String,
    method: String,
    token: String? = null,
    body: JSONObject? = null,
    errorPrefix: String,
    connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
    readTimeoutMs: Int = READ_TIMEOUT_MS
  ): Result<String> {
    Log.d(TAG, "Request: $method $url")
    if (body != null) {
      Log.d(TAG, "Body: $body")
    }
    return try {
      val connection = openConnection(url, method, token, connectTimeoutMs, readTimeoutMs)
      try {
        if (body != null) {
          // The body has to be written before responseCode is read, because reading the code sends
          // the request.
          connection.outputStream.use { stream -> stream.write(body.toString().toByteArray()) }
        }

        val code = connection.responseCode
        Log.d(TAG, "Response code: $code for $method $url")
        val response = readResponse(connection, code)
        if (code in 200..299) {
          Log.d(TAG, "Success: $method $url")
          Result.success(response)
        } else {
          val apiError = parseApiError(response, code, errorPrefix)
          Log.e(TAG, "Error $code: ${apiError.message}")
          Result.failure(apiError)
        }
      } finally {
        connection.disconnect()
      }
    } catch (error: Exception) {
      Log.e(TAG, "Exception: ${error.javaClass.simpleName} - ${error.message}", error)
      Result.failure(IllegalStateException(mapNetworkError(error)))
    }
  }

  private fun openConnection(
    url: String,
    method: String,
    token: String?,
    connectTimeoutMs: Int,
    readTimeoutMs: Int
  ): HttpURLConnection {
    val connection = (URL(url).openConnection() as HttpURLConnection)
    connection.requestMethod = method
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", AppUserAgent.value)
    connection.setPropertySafe("X-App-Version", appVersionName)
    // Язык интерфейса.
    connection.setPropertySafe("X-App-Language", AppLanguage.currentTag)
    // Валюта отображения цен/баланса.
    connection.setPropertySafe("X-App-Currency", AppCurrency.currentCode)
    // IANA-таймзона устройства.
    connection.setPropertySafe("X-Timezone", ZoneId.systemDefault().id)
    // Модель устройства и версия ОС.
    connection.setPropertySafe("X-Device-Model", deviceModel)
    connection.setPropertySafe("X-Os-Version", osVersion)
    if (androidId.isNotBlank()) {
      connection.setPropertySafe("X-Android-Id", androidId)
    }
    // Опциональный переопределяемый Host. Пусто -> заголовок ставит сам HTTP-клиент.
    val hostOverride = ""
    if (hostOverride.isNotBlank()) {
      connection.setPropertySafe("Host", hostOverride)
    }
    if (!token.isNullOrBlank()) {
      connection.setRequestProperty("Authorization", "Bearer $token")
    }
    // Only body-carrying methods get Content-Type and doOutput; doOutput on a GET would make
    // HttpURLConnection send a POST.
    if (method != "GET" && method != "HEAD") {
      connection.setRequestProperty("Content-Type", "application/json")
      connection.doOutput = true
    }
    connection.connectTimeout = connectTimeoutMs
    connection.readTimeout = readTimeoutMs
    return connection
  }

  /**
   * Lets an informational header the connection rejects be skipped instead of failing the request;
   * the directly set headers can still throw.
   */
  private fun HttpURLConnection.setPropertySafe(name: String, value: String) {
    try {
      setRequestProperty(name, value)
    } catch (_: Exception) {
      // Некорректное значение заголовка не должно ломать сам запрос.
    }
  }

  private fun readResponse(connection: HttpURLConnection, code: Int): String {
    // A non-2xx reply without a body has no errorStream; it reads as empty, so parseApiError reports
    // the HTTP code.
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    return BufferedReader(InputStreamReader(stream ?: return "")).use { it.readText() }
  }

  /**
   * Blank fields count as absent. Body {"message":"Limit reached","code":"LIMIT"} with status 403
   * and fallback "Load failed" yields that message and code "LIMIT", with null role and flag. A
   * non-JSON body yields "Load failed: HTTP 403".
   */
  private fun parseApiError(response: String, httpCode: Int, fallback: String): ApiException {
    val json = runCatching { JSONObject(response) }.getOrNull()
    val message = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "$fallback: HTTP $httpCode"
    val code = json?.optString("code")?.takeIf { it.isNotBlank() }
    val viewerRole = json?.optString("viewer_role")?.takeIf { it.isNotBlank() }
    // A missing or explicit null can_purchase stays null rather than becoming false.
    val canPurchase = if (json != null && json.has("can_purchase") && !json.isNull("can_purchase")) json.optBoolean("can_purchase") else null
    return ApiException(message, httpCode, code, viewerRole, canPurchase)
  }

  private fun mapNetworkError(error: Exception): String {
    // Both specific exceptions are IOException subclasses, so they must be matched before the
    // general IOException branch.
    return when (error) {
      is SocketTimeoutException -> "Request timed out"
      is ConnectException -> "Backend unavailable"
      is IOException -> "Network error"
      else -> error.message ?: "Request failed"
    }
  }
}
