package de.pridavio.coverage

data class CoverageDisplayPoint(
    val latitude: Double,
    val longitude: Double,
)
