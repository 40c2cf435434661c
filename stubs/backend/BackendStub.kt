/*
 * STAND-IN for the app's backend (not the real server). It serves, in memory, every /api/... route
 * the app's repositories call at their hard-coded hosts (api.sample-host.example, api.locator.example,
 * api.service.example, api.tracker.example, api.app-backend.example, api.backend.example), over
 * HTTPS on 127.0.0.1:443. Routes are matched on the path alone, so every host answers every route.
 *
 * At start it creates the folder named by the system property stub.backend.dir (default
 * target/stub-backend), writes there a hosts file mapping the six names to 127.0.0.1 and, when
 * absent, a self-signed key store backend.p12 (password changeit) made by the JDK's keytool. The
 * JVM that runs the app is pointed at both with -Djdk.net.hosts.file=<dir>/hosts and
 * -Djavax.net.ssl.trustStore=<dir>/backend.p12 (trustStorePassword changeit, type PKCS12).
 * Mails (password-reset codes) are not sent: they are printed, and lastMail(address) returns them.
 * Push messages are not delivered either: they are printed (see Groups.kt).
 */
package stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.ZoneId
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object BackendStub {
    val hostNames = listOf(
        "api.sample-host.example", "api.locator.example", "api.service.example",
        "api.tracker.example", "api.app-backend.example", "api.backend.example"
    )

    /** Set once a server listens, JVM-wide, so a second class loader (Robolectric sandbox) does not bind again. */
    private const val RUNNING = "stub.backend.running"
    private const val MAIL = "stub.backend.mail."
    private const val PASSWORD = "changeit"

    @Volatile
    private var server: HttpsServer? = null

    val dir: File get() = File(System.getProperty("stub.backend.dir") ?: "target/stub-backend")

    @Synchronized
    fun start(): BackendStub {
        if (server != null || System.getProperty(RUNNING) != null) return this
        val keyStoreFile = prepare()
        val https = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 0)
        } catch (error: BindException) {
            // Another Robolectric sandbox of this JVM started it (each sandbox loads this class anew).
            println("[stub-backend] 127.0.0.1:443 is already served; using that stand-in")
            return this
        }
        https.httpsConfigurator = HttpsConfigurator(sslContext(keyStoreFile))
        https.createContext("/") { exchange -> Router.handle(exchange) }
        https.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stub-backend").apply { isDaemon = true } }
        https.start()
        server = https
        System.setProperty(RUNNING, "127.0.0.1:443")
        println("[stub-backend] stand-in backend serving https://127.0.0.1:443 for ${hostNames.joinToString()} (files in ${keyStoreFile.parentFile.absolutePath})")
        return this
    }

    /**
     * Writes the hosts file and, if absent, the key store. The build runs this before the tests: a JVM reads its
     * trust store once, at its first HTTPS call, so the file has to be there before any test makes one.
     */
    fun prepare(): File {
        val folder = dir.apply { mkdirs() }
        File(folder, "hosts").writeText(hostNames.joinToString("") { "127.0.0.1 $it\n" } + "127.0.0.1 localhost\n")
        val keyStoreFile = File(folder, "backend.p12")
        if (!keyStoreFile.isFile) generateKeyStore(keyStoreFile)
        return keyStoreFile
    }

    /** Makes every request fail as if the server were unreachable, JVM-wide (all sandboxes share one server). */
    fun setOffline(offline: Boolean) {
        if (offline) System.setProperty(OFFLINE, "true") else System.clearProperty(OFFLINE)
    }

    /** The last mail "sent" to this address (the stand-in only prints mails), or null. */
    fun lastMail(address: String): String? = System.getProperty(MAIL + address.trim().lowercase())

    internal fun sendMail(address: String, subject: String, text: String) {
        println("[stub-backend] MAIL to $address | $subject | $text")
        System.setProperty(MAIL + address.trim().lowercase(), text)
    }

    private fun generateKeyStore(file: File) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val san = (hostNames + "localhost").joinToString(",") { "dns:$it" } + ",ip:127.0.0.1"
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=api.service.example, O=GPS Family Tracker backend stand-in",
            "-ext", "SAN=$san", "-keystore", file.path, "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt"
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0 && file.isFile) { "keytool failed: $output" }
    }

    /**
     * Built from SunJSSE explicitly: under Robolectric, Conscrypt is the first security provider.
     * SunJSSE's first engine also initializes its table of named groups through whichever provider
     * comes first for "EC" parameters, and Conscrypt's fails on it, so that first engine is made
     * while Conscrypt is set aside.
     */
    private fun sslContext(file: File): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12", "SUN")
        file.inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        keyManagers.init(keyStore, PASSWORD.toCharArray())
        val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers.keyManagers, null, null) }
        val providers = Security.getProviders().toList()
        val conscrypt = providers.indexOfFirst { it.name == "Conscrypt" }
        if (conscrypt >= 0) Security.removeProvider("Conscrypt")
        try {
            context.createSSLEngine()
        } finally {
            if (conscrypt >= 0) Security.insertProviderAt(providers[conscrypt], conscrypt + 1)
        }
        return context
    }
}

/** Starts the stand-in alone and blocks; with the argument "prepare" it only writes its hosts file and key store. */
fun main(args: Array<String>) {
    if (args.firstOrNull() == "prepare") return run { BackendStub.prepare() }
    BackendStub.start()
    Thread.currentThread().join()
}

internal const val OFFLINE = "stub.backend.offline"

/** An error reply: {"message": ..., "code"?: ..., plus extra keys}. */
internal class ApiError(
    val status: Int,
    message: String,
    val code: String? = null,
    val extra: Map<String, Any> = emptyMap()
) : RuntimeException(message)

internal class Reply(
    val status: Int,
    val body: ByteArray,
    val contentType: String? = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap()
)

internal fun ok(json: JSONObject) = Reply(200, json.toString().toByteArray())

internal class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

internal class Call(private val exchange: HttpExchange, val params: List<String>) {
    val body: ByteArray = exchange.requestBody.readBytes()

    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { pair ->
            val (key, value) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    fun id(index: Int): Long = params[index].toLong()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The JSON body; an empty body (sent with POST/DELETE by the app) counts as {}. */
    fun json(): JSONObject {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) return JSONObject()
        return runCatching { JSONObject(text) }.getOrElse { throw ApiError(400, "Check the entered data.") }
    }

    /** The zone the client named in X-Timezone, for day boundaries. */
    val zone: ZoneId get() = header("X-Timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.of("UTC")

    /** The signed-in user; a missing token gives 401 "Authentication required", a bad or expired one 401 "Session expired". */
    fun user(): User {
        val token = bearer() ?: throw ApiError(401, "Authentication required")
        val session = Db.sessions[token] ?: throw ApiError(401, "Session expired")
        if (session.expiresAt <= now()) {
            Db.sessions.remove(token)
            throw ApiError(401, "Session expired")
        }
        return Db.users[session.userId] ?: throw ApiError(401, "Session expired")
    }

    fun token(): String? = bearer()

    private fun bearer(): String? {
        val value = header("Authorization")?.trim() ?: return null
        if (!value.startsWith("Bearer ", ignoreCase = true)) return null
        return value.substring(7).trim().ifEmpty { null }
    }

    /** Parts of a multipart/form-data body. */
    fun parts(): List<Part> {
        val type = header("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
            ?: throw ApiError(400, "Check the entered data.")
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val separator = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var position = indexOf(body, delimiter, 0)
        if (position < 0) throw ApiError(400, "Check the entered data.")
        position += delimiter.size
        while (position + 1 < body.size && !(body[position] == '-'.code.toByte() && body[position + 1] == '-'.code.toByte())) {
            val start = position + 2
            val headersEnd = indexOf(body, headerEnd, start)
            val end = indexOf(body, separator, start)
            if (headersEnd < 0 || end < 0 || headersEnd > end) throw ApiError(400, "Check the entered data.")
            val headers = String(body, start, headersEnd - start, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition:", true) } ?: ""
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition.substringAfter(':'))?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val contentType = headers.firstOrNull { it.startsWith("Content-Type:", true) }?.substringAfter(':')?.trim()
            parts += Part(name, fileName, contentType, body.copyOfRange(headersEnd + headerEnd.size, end))
            position = end + separator.size
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}

internal object Router {
    private class Route(val method: String, val regex: Regex, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()

    /** `{n}` in a pattern matches a decimal id, `{s}` any one path segment. */
    fun on(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(pattern.replace("{n}", "(\\d+)").replace("{s}", "([^/]+)")), handler)
    }

    init {
        authRoutes()
        groupRoutes()
        trackRoutes()
        placeRoutes()
        billingRoutes()
        feedbackRoutes()
        pushRoutes()
        appRoutes()
    }

    fun handle(exchange: HttpExchange) {
        // Offline (BackendStub.setOffline): the connection drops with no answer, as an unreachable server's would.
        if (System.getProperty(OFFLINE) != null) return exchange.close()
        val reply = try {
            val path = exchange.requestURI.rawPath
            val matching = routes.filter { it.regex.matches(path) }
            if (matching.isEmpty()) throw ApiError(404, "Not found")
            val route = matching.firstOrNull { it.method == exchange.requestMethod } ?: throw ApiError(405, "Method not allowed")
            val call = Call(exchange, route.regex.matchEntire(path)!!.groupValues.drop(1))
            synchronized(Db) { route.handler(call) }
        } catch (error: ApiError) {
            val json = JSONObject().put("message", error.message ?: "")
            error.code?.let { json.put("code", it) }
            error.extra.forEach { (key, value) -> json.put(key, value) }
            Reply(error.status, json.toString().toByteArray())
        } catch (error: Exception) {
            error.printStackTrace()
            Reply(500, JSONObject().put("message", "Server error. Please try again later.").toString().toByteArray())
        }
        try {
            reply.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            val noBody = reply.status == 304 || reply.status == 204 || reply.body.isEmpty()
            exchange.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
            if (!noBody) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }
}

// Small JSON helpers. Readers return Kotlin null for absent or JSON-null values (Android's optString
// would give "null"); writers never emit JSON null for a string the app reads with optString.

internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
internal fun JSONObject.dbl(key: String): Double? = if (isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }
internal fun JSONObject.int(key: String): Int? = dbl(key)?.toInt()
internal fun JSONObject.long(key: String): Long? = if (isNull(key)) null else opt(key).let { (it as? Number)?.toLong() ?: it.toString().toLongOrNull() }
internal fun JSONObject.bool(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)

/** Puts value, or JSON null for a Kotlin null (org.json would drop the key). */
internal fun JSONObject.putNullable(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)

internal fun jsonArray(items: Iterable<Any>): JSONArray = JSONArray().also { array -> items.forEach { array.put(it) } }

internal fun now(): Long = System.currentTimeMillis()
