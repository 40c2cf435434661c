/*
 * STAND-IN backend: auth (register, login, forgot/reset password, logout), profile (get, update,
 * language, avatar upload/download/delete, account deletion) and presence.
 *
 *   POST   /api/auth/register         {name,email,password,password_confirmation,phone,phone_country} -> {"token"}
 *   POST   /api/auth/login            {email,password} -> {"token"}; wrong -> 401 "Invalid credentials."
 *   POST   /api/auth/forgot-password  {email} -> {"message"}; a 6-digit code is "mailed" (printed)
 *   POST   /api/auth/reset-password   {email,code,password,password_confirmation} -> {"message"}
 *   POST   /api/logout                the token stops working
 *   GET    /api/profile               -> {"user"}
 *   PUT    /api/profile               {name,email,phone,phone_country,password?} -> {"user"}
 *   PUT    /api/profile/language      {language} -> {"user"}
 *   POST   /api/profile/avatar        multipart part "avatar" -> {"user"} with a new avatar_url
 *   DELETE /api/profile/avatar        -> {"user"}
 *   DELETE /api/profile               {password}; refused while the user is in a group
 *   GET    /api/avatars/{userId}      the picture, for the user and those who share a group with them
 *   POST   /api/presence/offline      {source} -> the user shows offline
 */
package stub.backend

import org.json.JSONObject

internal val LANGUAGES = listOf("en", "zh-CN", "es", "hi", "ar", "pt-BR", "ru", "ja", "de", "fr", "ko", "in")

private const val SESSION_MILLIS = 30L * 24 * 60 * 60 * 1000
private const val RESET_CODE_MILLIS = 15L * 60 * 1000
private const val AVATAR_MAX_BYTES = 5 * 1024 * 1024

internal fun userJson(user: User): JSONObject = JSONObject()
    .put("id", user.id)
    .put("name", user.name)
    .put("email", user.email)
    .put("phone", user.phone ?: "")
    .put("phone_country", user.phoneCountry ?: "")
    .put("avatar_url", avatarUrl(user) ?: "")
    .put("app_language", user.appLanguage ?: "")
    .put("preferred_currency", user.preferredCurrency ?: "")

/** A relative path (the app joins it to https://api.service.example); the version changes with every upload. */
internal fun avatarUrl(user: User): String? = if (user.avatar == null) null else "/api/avatars/${user.id}?v=${user.avatarVersion}"

private fun invalid(message: String): Nothing = throw ApiError(422, message)

private fun checkEmail(email: String) {
    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) invalid("Enter a valid email.")
}

private fun checkPassword(password: String, confirmation: String?) {
    if (password.length < 6) invalid("Password must be at least 6 characters.")
    if (password.length > 72) invalid("Password is too long.")
    if (password.any { it.isISOControl() }) invalid("The password contains characters that are not allowed.")
    if (confirmation != null && confirmation != password) invalid("Passwords do not match")
}

private fun newSession(user: User): String {
    val token = randomHex(32)
    Db.sessions[token] = Session(token, user.id, now() + SESSION_MILLIS)
    return token
}

private fun sharesGroup(a: Long, b: Long) = Db.groups.values.any { a in it.memberIds && b in it.memberIds }

internal fun Router.authRoutes() {
    on("POST", "/api/auth/register") { call ->
        val body = call.json()
        val name = body.str("name")?.trim().orEmpty()
        val email = body.str("email")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        if (name.isEmpty()) invalid("Enter a name.")
        checkEmail(email)
        checkPassword(password, body.str("password_confirmation") ?: "")
        if (Db.userByEmail(email) != null) invalid("This email is already registered.")
        val user = User(
            Db.nextId("user"), name, email,
            body.str("phone")?.filter { it.isDigit() }?.ifEmpty { null },
            body.str("phone_country")?.trim()?.uppercase()?.ifEmpty { null }
        )
        user.setPassword(password)
        user.appLanguage = call.header("X-App-Language")?.takeIf { it in LANGUAGES }
        Db.users[user.id] = user
        ok(JSONObject().put("token", newSession(user)))
    }

    on("POST", "/api/auth/login") { call ->
        val body = call.json()
        val user = Db.userByEmail(body.str("email").orEmpty())
        if (user == null || !user.checkPassword(body.str("password").orEmpty())) {
            throw ApiError(401, "Invalid credentials.")
        }
        ok(JSONObject().put("token", newSession(user)))
    }

    on("POST", "/api/auth/forgot-password") { call ->
        val email = call.json().str("email")?.trim().orEmpty()
        checkEmail(email)
        Db.userByEmail(email)?.let { user ->
            val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
            Db.resetCodes[user.email.lowercase()] = ResetCode(code, now() + RESET_CODE_MILLIS)
            BackendStub.sendMail(user.email, "Password reset code", code)
        }
        ok(JSONObject().put("message", "If that email is registered, a code was sent. Check your inbox."))
    }

    on("POST", "/api/auth/reset-password") { call ->
        val body = call.json()
        val user = Db.userByEmail(body.str("email").orEmpty())
        val reset = user?.let { Db.resetCodes[it.email.lowercase()] }
        if (user == null || reset == null || reset.expiresAt <= now() || reset.code != body.str("code")?.trim()) {
            invalid("The code is wrong or has expired.")
        }
        val password = body.str("password").orEmpty()
        checkPassword(password, body.str("password_confirmation") ?: "")
        user.setPassword(password)
        Db.resetCodes.remove(user.email.lowercase())
        Db.sessions.values.removeIf { it.userId == user.id }
        ok(JSONObject().put("message", "The password was changed. You can sign in."))
    }

    on("POST", "/api/logout") { call ->
        call.user()
        Db.sessions.remove(call.token())
        ok(JSONObject().put("message", "Signed out"))
    }

    on("GET", "/api/profile") { call -> ok(JSONObject().put("user", userJson(call.user()))) }

    on("PUT", "/api/profile") { call ->
        val user = call.user()
        val body = call.json()
        val name = body.str("name")?.trim().orEmpty()
        val email = body.str("email")?.trim().orEmpty()
        if (name.isEmpty()) invalid("Enter a name.")
        checkEmail(email)
        val other = Db.userByEmail(email)
        if (other != null && other.id != user.id) invalid("This email is already registered.")
        val password = body.str("password")?.takeIf { it.isNotEmpty() }
        password?.let { checkPassword(it, body.str("password_confirmation")) }
        user.name = name
        user.email = email
        user.phone = body.str("phone")?.filter { it.isDigit() }?.ifEmpty { null }
        user.phoneCountry = body.str("phone_country")?.trim()?.uppercase()?.ifEmpty { null }
        password?.let { user.setPassword(it) }
        ok(JSONObject().put("user", userJson(user)))
    }

    on("PUT", "/api/profile/language") { call ->
        val user = call.user()
        val language = call.json().str("language")?.trim()
        if (language !in LANGUAGES) invalid("Check the entered data.")
        user.appLanguage = language
        ok(JSONObject().put("user", userJson(user)))
    }

    on("POST", "/api/profile/avatar") { call ->
        val user = call.user()
        val data = call.parts().firstOrNull { it.name == "avatar" }?.data ?: invalid("Choose a photo file.")
        val mime = imageMime(data) ?: invalid("Choose a photo file.")
        if (data.size > AVATAR_MAX_BYTES) throw ApiError(413, "The photo is larger than the allowed size.")
        user.avatar = data
        user.avatarMime = mime
        user.avatarVersion++
        ok(JSONObject().put("user", userJson(user)))
    }

    on("DELETE", "/api/profile/avatar") { call ->
        val user = call.user()
        user.avatar = null
        ok(JSONObject().put("user", userJson(user)))
    }

    on("GET", "/api/avatars/{n}") { call ->
        val viewer = call.user()
        val owner = Db.users[call.id(0)]
        val data = owner?.avatar
        if (owner == null || data == null || (owner.id != viewer.id && !sharesGroup(owner.id, viewer.id))) {
            throw ApiError(404, "Not found")
        }
        Reply(200, data, owner.avatarMime, mapOf("X-File-Size" to data.size.toString(), "X-File-Md5" to md5Hex(data)))
    }

    on("DELETE", "/api/profile") { call ->
        val user = call.user()
        if (!user.checkPassword(call.json().str("password").orEmpty())) invalid("Invalid credentials.")
        if (Db.groupsOf(user.id).isNotEmpty()) throw ApiError(409, "Leave or delete all groups before deleting the account.")
        Db.users.remove(user.id)
        Db.sessions.values.removeIf { it.userId == user.id }
        Db.resetCodes.remove(user.email.lowercase())
        Db.tickets.values.filter { it.userId == user.id }.forEach { ticket ->
            Db.tickets.remove(ticket.id)
            Db.attachments.values.removeIf { it.ticketId == ticket.id }
        }
        Db.orders.values.removeIf { it.userId == user.id }
        ok(JSONObject().put("message", "The account was deleted."))
    }

    on("POST", "/api/presence/offline") { call ->
        val user = call.user()
        user.presence = "offline"
        user.lastSeenAt = now()
        ok(JSONObject())
    }
}

/** JPEG, PNG, WebP or GIF by their first bytes, else null. */
internal fun imageMime(data: ByteArray): String? {
    fun at(offset: Int, text: String) = data.size >= offset + text.length &&
        String(data, offset, text.length, Charsets.ISO_8859_1) == text
    return when {
        data.size >= 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && data[2] == 0xFF.toByte() -> "image/jpeg"
        at(0, "\u0089PNG\r\n\u001a\n") -> "image/png"
        at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
        at(0, "GIF87a") || at(0, "GIF89a") -> "image/gif"
        else -> null
    }
}
