package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The day-history noise filters (MapScreen.kt) and the trip split (TrackDaySplit.kt). */
class TrackFiltersTest {
    private val minute = 60_000L

    // About 300 m north per 0.0027 degree of latitude.
    private fun point(id: Long, minutes: Long, north: Double, accuracy: Float? = null) =
        MemberTrackPoint(id, 55.0 + north, 37.0, null, minutes * minute, accuracyMeters = accuracy)

    @Test
    fun inaccurateFixesOver500MetersAreDropped() {
        val kept = removeInaccurateFixes(
            listOf(point(1, 0, 0.0, null), point(2, 1, 0.0, 500f), point(3, 2, 0.0, 501f))
        )
        assertEquals(listOf(1L, 2L), kept.map { it.id })
    }

    @Test
    fun aFarJumpThatReturnsIsRemovedAndTheTrackIsSortedByTime() {
        // A walk of 50 m a minute, with one fix 5 km away at minute 3; the input is out of order.
        val walk = listOf(
            point(5, 4, 0.0018), point(1, 0, 0.0), point(2, 1, 0.00045), point(3, 2, 0.0009),
            point(4, 3, 0.045), point(6, 5, 0.00225)
        )
        val kept = removeGpsOutliers(walk)
        assertEquals(listOf(1L, 2L, 3L, 5L, 6L), kept.map { it.id })
    }

    @Test
    fun aLongStopSplitsTheDayIntoTwoTripsJoinedAtTheStop() {
        val points = listOf(
            point(0, 0, 0.0), point(1, 1, 0.0027), point(2, 2, 0.0054), point(3, 3, 0.0081),
            point(4, 4, 0.0108),
            // 36 minutes at the same place.
            point(5, 20, 0.0108), point(6, 40, 0.0108),
            point(7, 41, 0.0135), point(8, 42, 0.0162), point(9, 43, 0.0189)
        )
        val day = splitTrackDay(points.shuffled(java.util.Random(7)))
        assertEquals(2, day.trips.size)
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L), day.trips[0].points.map { it.id })
        assertNull(day.trips[0].breakBefore)
        assertEquals(6L, day.trips[1].points.first().id)
        assertTrue(day.trips[1].breakBefore!!.parked)
        assertEquals(4L, day.trips[1].stitchFrom!!.id)
        // About 4 × 300 m before the stop and 3 × 300 m after it.
        assertEquals(2100.0, day.distanceMeters, 30.0)
    }

    @Test
    fun aCarSpeedSpikeTheOutlierFilterKeepsIsRemovedBySpikes() {
        // 2 km out and back within two minutes (about 32 m/s, under the outlier filter's 40 m/s).
        val points = listOf(point(1, 0, 0.0), point(2, 1, 0.0005), point(3, 2, 0.018), point(4, 3, 0.001), point(5, 4, 0.0015))
        val outliersKept = removeGpsOutliers(points)
        assertEquals(5, outliersKept.size)
        assertEquals(listOf(1L, 2L, 4L, 5L), removeGpsSpikes(outliersKept).map { it.id })
    }

    @Test
    fun aRecordingGapWithAJumpSplitsTheDayWithoutAStop() {
        // 300 m a minute, then 15 minutes without points and 600 m further.
        val day = splitTrackDay(listOf(point(0, 0, 0.0), point(1, 1, 0.0027), point(2, 16, 0.0081), point(3, 17, 0.0108)))
        assertEquals(listOf(listOf(0L, 1L), listOf(2L, 3L)), day.trips.map { trip -> trip.points.map { it.id } })
        assertEquals(false, day.trips[1].breakBefore!!.parked)
        assertNull(day.trips[1].stitchFrom)
        assertEquals(600.0, day.distanceMeters, 10.0)
    }
}
