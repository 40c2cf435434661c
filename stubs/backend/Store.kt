/*
 * STAND-IN backend: the in-memory data it keeps (users, sessions, groups, places, track points,
 * tickets, orders). All access happens under the lock on Db taken by Router.handle.
 */
package stub.backend

import java.security.MessageDigest
import java.security.SecureRandom

internal class User(val id: Long, var name: String, var email: String, var phone: String?, var phoneCountry: String?) {
    var salt = ""
    var passwordHash = ""
    var appLanguage: String? = null
    var preferredCurrency: String? = null
    var avatar: ByteArray? = null
    var avatarMime = "image/jpeg"
    var avatarVersion = 0
    var presence = "offline"
    var lastSeenAt: Long? = null
    val pushTokens = LinkedHashSet<String>()
    val points = ArrayList<Point>()
    val syncIds = HashSet<String>()
    val prefs = PushPrefs()

    fun setPassword(password: String) {
        salt = randomHex(8)
        passwordHash = sha256Hex((salt + password).toByteArray())
    }

    fun checkPassword(password: String) = sha256Hex((salt + password).toByteArray()) == passwordHash
}

internal class Session(val token: String, val userId: Long, val expiresAt: Long)

internal class ResetCode(val code: String, val expiresAt: Long)

internal class Group(val id: Long, var name: String, val ownerId: Long, val inviteCode: String) {
    /** In join order; the owner is first. */
    val memberIds = LinkedHashSet<Long>()
}

internal class Place(
    val id: Long, var name: String, var latitude: Double, var longitude: Double, var radiusMeters: Int,
    var iconName: String, val createdBy: Long, val createdAt: Long
) {
    var updatedAt = createdAt
    val groupIds = LinkedHashSet<Long>()
}

/** One uploaded sample; fields named after tracking/storage/TrackPoint.kt. */
internal class Point(
    val id: Long, val syncClientId: String, val timestampMillis: Long,
    val latitude: Double?, val longitude: Double?, val accuracyMeters: Double?, val speedMps: Double?,
    val bearingDegrees: Double?, val satellitesUsed: Int?, val isMock: Boolean?, val fastSampling: Boolean?,
    val sleepSampling: Boolean?, val batteryPercent: Int?, val isCharging: Boolean?, val networkType: String?,
    val vpnActive: Boolean?, val activityType: String?, val activityConfidence: Int?, val steps: Int?
)

internal class PushPrefs {
    var appUpdate = true
    var feedbackReply = true
    var premium = true
    val batteryLow = HashMap<Long, Boolean>()
    val online = HashMap<Long, Boolean>()
    val offline = HashMap<Long, Boolean>()
    /** placeId -> memberId -> enabled */
    val placeEnter = HashMap<Long, MutableMap<Long, Boolean>>()
    val placeLeave = HashMap<Long, MutableMap<Long, Boolean>>()
}

internal class Attachment(val id: Long, val ticketId: Long, val originalName: String, val mime: String, val data: ByteArray)

internal class TicketReply(val id: Long, val body: String, val createdAt: Long, val isAdmin: Boolean, val attachments: List<Attachment>)

internal class Ticket(val id: Long, val userId: Long, val category: String, val body: String, val createdAt: Long, val attachments: List<Attachment>) {
    var status = "open"
    val replies = ArrayList<TicketReply>()
}

internal class Order(
    val id: Long, val userId: Long, val groups: Int, val membersPerGroup: Int, val placesPerGroup: Int,
    val historyDays: Int, val months: Int, val amountRub: Int, val createdAt: Long
)

internal object Db {
    private val counters = HashMap<String, Long>()
    fun nextId(kind: String): Long = (counters[kind] ?: 0L).plus(1).also { counters[kind] = it }

    val users = LinkedHashMap<Long, User>()
    val sessions = HashMap<String, Session>()
    val resetCodes = HashMap<String, ResetCode>()
    val groups = LinkedHashMap<Long, Group>()
    val places = LinkedHashMap<Long, Place>()
    val tickets = LinkedHashMap<Long, Ticket>()
    val attachments = HashMap<Long, Attachment>()
    val orders = LinkedHashMap<Long, Order>()

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun groupsOf(userId: Long): List<Group> = groups.values.filter { userId in it.memberIds }
}

internal val random = SecureRandom()

internal fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

internal fun sha256Hex(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

internal fun md5Hex(data: ByteArray): String =
    MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
