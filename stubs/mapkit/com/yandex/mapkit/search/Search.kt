/*
 * Stand-in for the search API of Yandex MapKit (not served by any registry here). There is no
 * geocoding server: a reverse-geocode request (submit with a point) answers, on the main looper,
 * with one GEO object whose name is the point's coordinates as text. Only the members the app
 * calls exist.
 */
package com.yandex.mapkit.search

import android.os.Handler
import android.os.Looper
import com.yandex.mapkit.geometry.Point
import java.util.Locale

object SearchFactory {
    private val instance = Search()

    @JvmStatic
    fun getInstance(): Search = instance
}

class Search internal constructor() {
    fun createSearchManager(type: SearchManagerType): SearchManager = SearchManager(type)
}

enum class SearchManagerType { ONLINE, OFFLINE, COMBINED }

enum class SearchType(val value: Int) { NONE(0), GEO(1), BIZ(2) }

class SearchOptions {
    var searchTypes: Int = SearchType.GEO.value or SearchType.BIZ.value
        private set
    var resultPageSize: Int = 10
        private set

    fun setSearchTypes(types: Int): SearchOptions = apply { searchTypes = types }

    fun setResultPageSize(size: Int): SearchOptions = apply { resultPageSize = size }
}

class SearchManager internal constructor(val type: SearchManagerType) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Reverse geocoding of [point]; the answer names the coordinates (no server, no address). */
    fun submit(point: Point, zoom: Int?, options: SearchOptions, listener: Session.SearchListener): Session {
        val session = Session()
        val name = String.format(Locale.US, "%.5f, %.5f", point.latitude, point.longitude)
        val items = if (options.resultPageSize > 0 && options.searchTypes and SearchType.GEO.value != 0) {
            listOf(GeoObjectCollection.Item(GeoObject(name)))
        } else {
            emptyList()
        }
        mainHandler.post {
            if (!session.isCancelled) listener.onSearchResponse(Response(GeoObjectCollection(items)))
        }
        return session
    }
}

class Session internal constructor() {
    internal var isCancelled = false
        private set

    fun cancel() {
        isCancelled = true
    }

    interface SearchListener {
        fun onSearchResponse(response: Response)
        fun onSearchError(error: com.yandex.runtime.Error)
    }
}

class Response internal constructor(val collection: GeoObjectCollection)

class GeoObjectCollection internal constructor(val children: List<Item>) {
    class Item internal constructor(val obj: GeoObject?)
}

class GeoObject internal constructor(val name: String?)
