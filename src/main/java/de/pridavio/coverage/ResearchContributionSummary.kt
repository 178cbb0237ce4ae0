package de.pridavio.coverage

data class ResearchContributionSummary(
    val activeRideCount: Int,
    val totalDurationNanos: Long,
    val totalDistanceMeters: Double,
    val contributionsUploaded: Int,
    val contributionsProcessing: Int,
)
