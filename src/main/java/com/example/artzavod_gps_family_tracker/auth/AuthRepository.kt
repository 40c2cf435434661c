/*
 * Wraps the server's auth endpoints. Each method builds a JSON body and sends it through
 * HttpClient.requestJson with fallback error text, then maps the raw response string. Login and
 * register yield a token, the password-reset calls yield a message to show the user, and logout
 * yields Unit.
 */
package com.example.artzavod_gps_family_tracker.auth

import com.example.artzavod_gps_family_tracker.network.HttpClient
import org.json.JSONObject

/**
 * Аутентификация через API.
 */
object AuthRepository {
    private const val loginUrl = "https://api.sample-host.example/api/auth/login"
    private const val registerUrl = "https://api.sample-host.example/api/auth/register"

    private const val forgotPasswordUrl = "https://api.sample-host.example/api/auth/forgot-password"
    private const val resetPasswordUrl = "https://api.sample-host.example/api/auth/reset-password"
    private const val logoutUrl = "https://api.sample-host.example/api/logout"

    /** Выйти: дёргаем POST /api/logout с токеном. */
    fun logout(token: String): Result<Unit> {
        // The session token goes in the slot that the other calls leave null, and the response
        // body is dropped so that only success or failure remains.
        return HttpClient.requestJson(logoutUrl, "POST", token, null, "Logout failed")
            .map { }
    }

    /** Вход: возвращает токен из ответа. */
    fun login(email: String, password: String): Result<String> {
        return HttpClient.requestJson(
            loginUrl,
            "POST",
            null,
            JSONObject().put("email", email).put("password", password),
            "Login failed"
        ).mapCatching { raw ->
            JSONObject(raw).let { it.optString("token", it.optString("access_token", "")) }.ifBlank {
                // The token field is preferred over access_token. If both are blank or absent, the
                // IllegalStateException thrown here becomes the failure that mapCatching returns.
                throw IllegalStateException("Empty token in response")
            }
        }
    }

    /** Регистрация: возвращает токен из ответа. */
    fun register(
        name: String,
        email: String,
        password: String,
        passwordConfirmation: String,
        phone: String? = null,
        phoneCountry: String? = null
    ): Result<String> {
        // Missing phone values are sent as JSON null so that the keys stay in the body, because
        // putting a Kotlin null would remove the key.
        val body = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("password", password)
            .put("password_confirmation", passwordConfirmation)
            .put("phone", phone ?: JSONObject.NULL)
            .put("phone_country", phoneCountry ?: JSONObject.NULL)
        return HttpClient.requestJson(
            registerUrl,
            "POST",
            null,
            body,
            "Register failed"
        ).mapCatching { raw ->
            JSONObject(raw).let { it.optString("token", it.optString("access_token", "")) }.ifBlank {
                throw IllegalStateException("Empty token in response")
            }
        }
    }

    /**
     * Запросить письмо с кодом сброса пароля.
     * Если сервер не прислал сообщение, возвращается текст по умолчанию.
     */
    fun requestPasswordReset(email: String): Result<String> {
        // The server's message is used when it is non-blank. Otherwise the default text does not
        // reveal whether the email is registered.
        val body = JSONObject().put("email", email)
        return HttpClient.requestJson(
            forgotPasswordUrl,
            "POST",
            null,
            body,
            "Could not send the email. Try again later."
        ).map { raw ->
            JSONObject(raw).optString("message").ifBlank {
                "If that email is registered, a code was sent. Check your inbox."
            }
        }
    }

    /**
     * Сбросить пароль по коду из письма.
     * @param code код из письма
     * @param password новый пароль
     * @param passwordConfirmation повтор нового пароля
     * @return человеческое сообщение об успехе (с сервера или по умолчанию)
     */
    fun resetPassword(
        email: String,
        code: String,
        password: String,
        passwordConfirmation: String
    ): Result<String> {
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("password", password)
            .put("password_confirmation", passwordConfirmation)
        // The last argument is the fallback error text, worded here for a wrong or expired code.
        return HttpClient.requestJson(
            resetPasswordUrl,
            "POST",
            null,
            body,
            "The code is wrong or has expired."
        ).map { raw ->
            JSONObject(raw).optString("message").ifBlank {
                "The password was changed. You can sign in."
            }
        }
    }
}
