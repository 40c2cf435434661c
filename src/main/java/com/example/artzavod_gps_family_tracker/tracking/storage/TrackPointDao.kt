/*
 * Declares the Room DAO for track_points, covering write, upload queue, read-back and pruning.
 * Points come in through insert and are read by getUnsynced oldest first, in batches of at most
 * limit. After an upload succeeds, markSynced takes the Room ids of those rows, not their
 * syncClientId values. deleteOlderThan removes a user's rows with timestamps strictly before the
 * cutoff, whether synced or not, so a row exactly at the cutoff is kept. Pruning before a sync can
 * drop data that was never uploaded.
 */
package com.example.artzavod_gps_family_tracker.tracking.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Uygulama içindeki veritabanı işlemlerini tanımlayan arayüz (interface).
 *
 * Bu sınıf, yerel veritabanındaki (Room) `TrackPoint` tablosu ile etkileşim kurmak için
 * gereken temel CRUD (Oluşturma, Okuma, Güncelleme, Silme) işlemlerini içerir.
 */
@Dao
interface TrackPointDao {

    /**
     * Yeni bir konum ölçümünü veritabanına kaydeder.
     * `OnConflictStrategy.REPLACE`: Eğer ID'si çakışan bir kayıt varsa, mevcut olanı yeni olanla günceller.
     * @param point Eklenecek olan `TrackPoint` nesnesi.
     * @return Eklenen kaydın ID'sini döndürür.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(point: TrackPoint): Long

    /**
     * Henüz senkronize edilmemiş olan konum kayıtlarını getirir.
     * @param userId Hangi kullanıcıya ait kayıtların getirileceği.
     * @param limit Bir seferde kaç tane kayıt getirileceğini belirleyen sınır.
     * @return Senkronize edilmemiş `TrackPoint` listesi.
     */
    @Query("SELECT * FROM track_points WHERE synced = 0 AND userId = :userId ORDER BY timestampMillis ASC LIMIT :limit")
    fun getUnsynced(userId: Long, limit: Int): List<TrackPoint>

    /**
     * Belirtilen ID'lere sahip kayıtları "senkronize edildi" olarak işaretler.
     * @param ids İşaretlenecek kayıtların ID listesi.
     * @return Güncellenen satır sayısı.
     */
    @Query("UPDATE track_points SET synced = 1 WHERE id IN (:ids)")
    fun markSynced(ids: List<Long>): Int

    /**
     * Belirli bir kullanıcıya ait en son konum kayıtlarını getirir.
     * @param userId Hangi kullanıcıya ait kayıtların getirileceği.
     * @param limit Bir sorgulamada kaç tane kayıt getirileceğini belirler.
     * @return Zamana göre sıralanmış `TrackPoint` listesi.
     */
    @Query(
        "SELECT * FROM track_points WHERE userId = :userId ORDER BY timestampMillis DESC LIMIT :limit"
    )
    /**
     * Results are sorted newest first, so index 0 is the latest sample, and limit 1 gives the
     * current position. For example, timestamps 100, 200 and 300 with limit 2 return 300 and then
     * 200. Synced and unsynced rows are both included.
     */
    fun getLatest(userId: Long, limit: Int): List<TrackPoint>

    /**
     * Belirli bir zamandan daha eski olan kayıtları siler.
     * @param userId Hangi kullanıcıya ait kayıtların silineceği.
     * @param minTimestampMillis Bu zamandan daha eski tüm kayıtlar silinir.
     * @return Silinen satır sayısı.
     */
    @Query("DELETE FROM track_points WHERE userId = :userId AND timestampMillis < :minTimestampMillis")
    fun deleteOlderThan(userId: Long, minTimestampMillis: Long): Int
}
