/*
 * Stand-in for com.yandex.runtime of Yandex MapKit (not served by any registry here): the error
 * type search listeners receive, and ImageProvider, which keeps the bitmap a placemark shows.
 */
package com.yandex.runtime

interface Error {
    val isValid: Boolean
}
