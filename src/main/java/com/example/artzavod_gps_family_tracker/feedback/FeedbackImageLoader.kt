/*
 * Builds a Coil ImageLoader whose OkHttp client adds a Bearer token and app headers to every image
 * request. Language, currency, timezone and user agent are read again on each request. The token
 * is captured when create runs, so a changed token needs a new loader. Disk and memory caching are
 * both enabled on the loader.
 */
package com.example.artzavod_gps_family_tracker.feedback

import android.content.Context
import coil.ImageLoader
import coil.request.CachePolicy
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import java.time.ZoneId
import okhttp3.OkHttpClient

/**
 * Загрузчик картинок вложений, добавляющий Bearer-токен и заголовки приложения
 * к каждому запросу. Каждый вызов создаёт новый экземпляр.
 */
object FeedbackImageLoader {

    fun create(context: Context, token: String): ImageLoader {
        val okHttp = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "*/*")
                    .header("User-Agent", AppUserAgent.value)
                    .header("X-App-Version", "0.4.1089")
                    .header("X-App-Language", AppLanguage.currentTag)
                    .header("X-App-Currency", AppCurrency.currentCode)
                    .header("X-Timezone", ZoneId.systemDefault().id)
                    .apply {
                        if ("".isNotBlank()) {
                            header("Host", "")
                        }
                    }
                    .build()
                // header() replaces any earlier value with the same name, so these values override
                // the headers Coil set on the request.
                chain.proceed(request)
            }
            .build()
        return ImageLoader.Builder(context)
            .okHttpClient(okHttp)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()
    }
}
