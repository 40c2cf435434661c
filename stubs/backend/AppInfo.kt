/*
 * STAND-IN backend: app update and help documents.
 *
 *   GET /api/app/latest                 -> {"update_channel","release"}; release is null unless newer than
 *                                          the version in the X-App-Version header; no auth needed
 *   GET /api/app/download/{code}.apk    the release's package (a stand-in archive built at start;
 *                                          its file_size and sha256 are computed from its bytes), no auth
 *   GET /api/help/{tag}                 -> {"intro","topics"} for the language tag, with an ETag;
 *                                          If-None-Match with that ETag -> 304. Tags without their own
 *                                          text get the English document.
 */
package stub.backend

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

private class Release(
    val versionCode: Int, val versionName: String, val channel: String, val changelog: String,
    val changelogI18n: Map<String, String>, val apk: ByteArray
) {
    val sha256: String = sha256Hex(apk)
}

/** A stand-in package: a small archive, not an installable build. */
private fun standInApk(versionName: String): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
        zip.write("Manifest-Version: 1.0\nCreated-By: backend stand-in\n".toByteArray())
        zip.closeEntry()
        zip.putNextEntry(ZipEntry("assets/release.txt"))
        zip.write("gps-family-tracker $versionName, stand-in package\n".toByteArray())
        zip.closeEntry()
    }
    return out.toByteArray()
}

private val releases: List<Release> by lazy {
    listOf(
        Release(
            1090, "0.4.1090", "stable", "Fixes and improvements.",
            mapOf("ru" to "Исправления и улучшения."), standInApk("0.4.1090")
        )
    )
}

private fun releaseJson(r: Release) = JSONObject()
    .put("version_code", r.versionCode)
    .put("version_name", r.versionName)
    .put("download_url", "https://api.tracker.example/api/app/download/${r.versionCode}.apk")
    .put("file_size", r.apk.size.toLong())
    .put("sha256", r.sha256)
    .put("changelog", r.changelog)
    .put("changelog_i18n", JSONObject(r.changelogI18n))
    .put("is_mandatory", false)
    .put("channel", r.channel)

private fun helpDocument(intro: String, vararg topics: Triple<String, String, List<String>>) = JSONObject()
    .put("intro", intro)
    .put("topics", jsonArray(topics.map { (id, title, paragraphs) ->
        JSONObject().put("id", id).put("title", title).put("paragraphs", jsonArray(paragraphs)).put("shots", jsonArray(emptyList()))
    }))
    .toString().toByteArray()

private val helpDocuments: Map<String, ByteArray> by lazy {
    mapOf(
        "en" to helpDocument(
            "How to use GPS Family Tracker.",
            Triple("what", "What the app does", listOf("The app shows the people in your groups on a map, with their battery, network and movement.")),
            Triple("groups", "Groups", listOf("Create a group and share its six-character invite code.", "The owner can rename the group, remove members and delete it once no one else is left.")),
            Triple("follow", "Following a member", listOf("Tap a member on the map to follow them.")),
            Triple("places", "Places", listOf("Places are circles on the map, such as home or school. You can be told when someone arrives or leaves.")),
            Triple("history", "History", listOf("See where a member has been during a day. The free plan keeps today only.")),
            Triple("sos", "SOS", listOf("SOS alerts every member of the group who can be reached.")),
            Triple("findphone", "Find a phone", listOf("Makes a member's phone ring for 10 seconds.")),
            Triple("premium", "Premium", listOf("The free plan has one group of two members, one place per group and today's history. Paid plans raise these limits.")),
            Triple("account", "Account", listOf("Change your name, email, phone and photo in the profile. Leave or delete your groups before deleting the account.")),
            Triple("contact", "Contact us", listOf("Write to us from the feedback screen. You can attach up to 5 files."))
        ),
        "ru" to helpDocument(
            "Как пользоваться GPS Family Tracker.",
            Triple("what", "Что делает приложение", listOf("Приложение показывает на карте людей из ваших групп, их заряд, сеть и движение.")),
            Triple("groups", "Группы", listOf("Создайте группу и поделитесь её шестизначным кодом приглашения.", "Владелец может переименовать группу, удалить участников и удалить группу, когда в ней никого не останется.")),
            Triple("follow", "Слежение за участником", listOf("Нажмите на участника на карте, чтобы следить за ним.")),
            Triple("places", "Места", listOf("Места — это круги на карте, например дом или школа. Можно получать уведомления о приходе и уходе.")),
            Triple("history", "История", listOf("Где был участник в течение дня. Бесплатный план хранит только сегодняшний день.")),
            Triple("sos", "SOS", listOf("SOS оповещает всех участников группы, до кого можно достучаться.")),
            Triple("findphone", "Найти телефон", listOf("Телефон участника звонит 10 секунд.")),
            Triple("premium", "Премиум", listOf("В бесплатном плане одна группа на двух участников, одно место на группу и история за сегодня. Платные планы расширяют эти лимиты.")),
            Triple("account", "Аккаунт", listOf("Имя, email, телефон и фото меняются в профиле. Перед удалением аккаунта выйдите из групп или удалите их.")),
            Triple("contact", "Связаться с нами", listOf("Напишите нам с экрана обратной связи. Можно приложить до 5 файлов."))
        )
    )
}

internal fun Router.appRoutes() {
    on("GET", "/api/app/latest") { call ->
        val installed = Regex("(\\d+)$").find(call.header("X-App-Version").orEmpty())?.value?.toIntOrNull() ?: 0
        val channel = "stable"
        val latest = releases.filter { it.channel == channel }.maxByOrNull { it.versionCode }?.takeIf { it.versionCode > installed }
        ok(JSONObject().put("update_channel", channel).putNullable("release", latest?.let { releaseJson(it) }))
    }

    on("GET", "/api/app/download/{n}\\.apk") { call ->
        val release = releases.firstOrNull { it.versionCode.toLong() == call.id(0) } ?: throw ApiError(404, "Not found")
        Reply(200, release.apk, "application/vnd.android.package-archive")
    }

    on("GET", "/api/help/{s}") { call ->
        val tag = call.params[0]
        if (tag !in LANGUAGES) throw ApiError(404, "Unknown language")
        val body = helpDocuments[tag] ?: helpDocuments.getValue("en")
        val etag = "\"" + sha256Hex(body).take(32) + "\""
        if (call.header("If-None-Match")?.split(',')?.any { it.trim() == etag } == true) {
            Reply(304, ByteArray(0), null, mapOf("ETag" to etag))
        } else {
            Reply(200, body, "application/json; charset=utf-8", mapOf("ETag" to etag))
        }
    }
}
