/*
 * Stand-in for com.yandex.runtime.image.ImageProvider of Yandex MapKit (not served by any
 * registry here): it only keeps the bitmap, which the stand-in map uses as the icon's size.
 */
package com.yandex.runtime.image

import android.graphics.Bitmap

abstract class ImageProvider {
    abstract val image: Bitmap

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap): ImageProvider = object : ImageProvider() {
            override val image: Bitmap = bitmap
        }
    }
}
