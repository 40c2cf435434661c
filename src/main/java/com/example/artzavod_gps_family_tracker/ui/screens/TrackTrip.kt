package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint

/** Поездка — один слитный кусок пути без единого разрыва. */
data class TrackTrip(
    val points: List<MemberTrackPoint>,
    val distanceMeters: Double,
    /** Разрыв перед поездкой; null — поездка с начала дня. */
    val breakBefore: TrackBreak?,
    /** Последняя точка прошлой поездки, к которой пристыковывается линия. */
    val stitchFrom: MemberTrackPoint? = null,
) {
    /** Точки для отрисовки: с пристыковкой к последней точке прошлой поездки. */
    val linePoints: List<MemberTrackPoint>
        get() = stitchFrom?.let { listOf(it) + points } ?: points
}
