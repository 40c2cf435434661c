/*
 * Defines the Room row for the track_points table, where each row is one timestamped sample of
 * location, device, network and activity data for a user, along with its sync state. The indices
 * match the DAO's queries: unsynced rows per user ordered by time, the newest rows per user, and
 * age-based deletes. The unique index on syncClientId means a second row with the same client id
 * conflicts. With the DAO's REPLACE strategy, SQLite then deletes the old row and inserts the new
 * one, so an earlier synced flag or failReason is not kept.
 */
package com.example.artzavod_gps_family_tracker.tracking.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Veritabanı için varlık (entity).
 *
 * Bu sınıf, Room veritabanının 'track_points' tablosundaki her bir satırı (kaydı) temsil eder.
 * Konum takibiyle ilgili tüm verileri (konum, batarya, sensör durumu vb.) depolar.
 */
@Entity(
    tableName = "track_points",
    indices = [
        Index(value = ["synced"]), // Henüz senkronize edilmemiş verileri hızlı bulmak için dizin (index).
        Index(value = ["timestampMillis"]), // Veriyi zamana göre sıralamak veya filtrelemek için dizin.
        Index(value = ["userId", "timestampMillis", "latitude", "longitude"]), // Kullanıcının o anki konumunu çekmek için dizin.
        Index(value = ["userId"]), // Kullanıcıya göre veri filtrelemek için dizin.
        Index(value = ["syncClientId"], unique = true), // 💡 İstemci tarafında tekilliği sağlar. Tekrar eden kaydolmasını engeller.
    ]
)
/**
 * The default id of 0 tells Room to generate the key on insert. The synced default of false puts
 * every new row into the unsynced queue. Because the DAO filters with userId = :userId, a row
 * whose userId is null never matches, so it is never returned, uploaded or pruned by those
 * queries. Location fields are nullable too, so readers must handle samples without a fix.
 * timestampMillis is required because every ordering and age cutoff depends on it.
 */
data class TrackPoint(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L, // Veritabanının otomatik oluşturduğu benzersiz ID (Primary Key).

    val userId: Long?, // Bu ölçümün hangi kullanıcıya ait olduğunu belirtir.
    val syncClientId: String, // 💡 İstemci tarafında üretilen, benzersiz ID. Sunucuyla senkronizasyon için kullanılır.

    // Konumla ilgili temel veriler
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float? = null, // Konum doğruluğu (metre cinsinden).
    val speedMps: Float? = null, // Cihaz hızı (metre/saniye cinsinden).
    val bearingDegrees: Float? = null, // Cihaz yönü (derece cinsinden).
    val satellitesUsed: Int? = null, // Konum bilgisini doğrulamak için kullanılan uydu sayısı.
    val isMock: Boolean? = null, // Konum simülasyonu (fake GPS) kullanılıyor mu?
    val fastSampling: Boolean? = null, // Hızlı örnekleme modunda mı toplandı?
    val sleepSampling: Boolean? = null, // Uyku moduna uygun bir şekilde mi toplandı?

    // Cihazla ilgili ek veriler
    val batteryPercent: Int?, // Cihaz batarya yüzdesi.
    val isCharging: Boolean? = null, // Cihaz şarj oluyor mu?
    val networkType: String? = null, // Cihaz hangi ağ tipine bağlı.
    val vpnActive: Boolean? = null, // VPN bağlı mı?

    // Hareket ve aktivite algılama verileri
    val activityType: String? = null, // Algılanan aktivite.
    val activityConfidence: Int? = null, // Algılanan aktivitenin güven skoru.
    val steps: Int? = null, // Cihazla sayılan adım sayısı.

    val timestampMillis: Long, // Ölçümün yapıldığı zaman (milisaniye cinsinden).
    val synced: Boolean = false, // Bu verinin sunucuyla senkronize edilip edilmediğini belirtir.
    val failReason: String? = null // Senkronizasyon başarısız olursa, nedenini kaydeder.
)
