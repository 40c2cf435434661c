/*
 * Decides whether a feedback attachment is allowed and which MIME type to report for it.
 * detectMime tests binary signatures in a fixed order, then falls back to a text heuristic, and
 * returns a type or null. readHead pulls at most max bytes from a content URI. The URI overload of
 * isAllowed feeds that head into detectMime, so a URI is judged by its first 64 bytes only.
 */
package com.example.artzavod_gps_family_tracker.feedback

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Белый список вложений обратной связи. Клиент определяет тип по сигнатуре
 * содержимого, а не по расширению файла и не по заголовку Content-Type.
 */
object FeedbackFileTypes {
    val PICKER_MIME_TYPES: Array<String> =
        arrayOf("image/*", "application/pdf", "text/plain", "text/*")

    /** Возвращает разрешённый MIME по содержимому либо null, если тип не разрешён. */
    fun detectMime(bytes: ByteArray): String? {
        // Needed because the text fallback would otherwise accept empty input: zero unprintable
        // bytes is not above 0 / 10.
        if (bytes.isEmpty()) return null

        if (startsWith(bytes, "%PDF")) return "application/pdf"

        if (bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        ) {
            return "image/jpeg"
        }

        if (startsWith(bytes, byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))) {
            return "image/png"
        }

        if (startsWith(bytes, "GIF87a") || startsWith(bytes, "GIF89a")) return "image/gif"

        // Needs 12 bytes: RIFF at 0..3 and WEBP at 8..11, while bytes 4..7 are not inspected.
        if (bytes.size >= 12 && startsWith(bytes, "RIFF") &&
            bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray(Charsets.US_ASCII))
        ) {
            return "image/webp"
        }

        // Only two bytes are checked, so any content starting with "BM", text included, is classed
        // as image/bmp.
        if (startsWith(bytes, "BM")) return "image/bmp"

        // ISO BMFF контейнеры (HEIC/HEIF): байты 4..8 = "ftyp", далее бренд.
        if (bytes.size >= 12 && bytes.copyOfRange(4, 8).contentEquals("ftyp".toByteArray(Charsets.US_ASCII))) {
            val brand = String(bytes.copyOfRange(8, 12), Charsets.US_ASCII).lowercase()
            val heicBrands = setOf("heic", "heif", "mif1", "msf1", "heix", "hevc")
            if (brand in heicBrands) return "image/heic"
        }

        // Текст: читаем начало, наличие NUL-байта или доля служебных символов выше порога отсекают текст.
        val sample = if (bytes.size > 8192) bytes.copyOfRange(0, 8192) else bytes
        if (sample.any { it == 0.toByte() }) return null
        var unprintable = 0
        for (b in sample) {
            val ub = b.toInt() and 0xFF
            // Tab, LF and CR count as printable, while other bytes below 32 and 127 do not. Every
            // byte from 128 to 255 passes, so UTF-8 text is accepted.
            val printable = !(ub < 9 || ub in 11..12 || ub in 14..31 || ub == 127)
            if (!printable) unprintable++
        }
        // Integer division: a 64-byte head tolerates 6 unprintable bytes and rejects 7, and input
        // under 10 bytes tolerates none.
        if (unprintable > sample.size / 10) return null
        return "text/plain"
    }

    /** Сигнатура из первых байтов URI либо null, если поток не удалось открыть. */
    fun readHead(context: Context, uri: Uri, max: Int = 64): ByteArray? {
        val stream: InputStream = context.contentResolver.openInputStream(uri) ?: return null
        return stream.use { readLimited(it, max) }
    }

    /** Проверка допустимости файла по URI (первые максимум 64 байта). */
    fun isAllowed(context: Context, uri: Uri): Boolean {
        val head = readHead(context, uri) ?: return false
        return detectMime(head) != null
    }

    fun isAllowed(bytes: ByteArray): Boolean = detectMime(bytes) != null

    /**
     * Loops because one read may return fewer bytes than asked for. It stops at end of stream and
     * trims the buffer, so a 20-byte file yields exactly 20 bytes.
     */
    private fun readLimited(input: InputStream, max: Int): ByteArray {
        val buf = ByteArray(max)
        var total = 0
        while (total < max) {
            val read = input.read(buf, total, max - total)
            if (read <= 0) break
            total += read
        }
        return if (total == max) buf else buf.copyOf(total)
    }

    private fun startsWith(bytes: ByteArray, prefix: String): Boolean =
        startsWith(bytes, prefix.toByteArray(Charsets.US_ASCII))

    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
        if (bytes.size < prefix.size) return false
        for (i in prefix.indices) if (bytes[i] != prefix[i]) return false
        return true
    }
}
