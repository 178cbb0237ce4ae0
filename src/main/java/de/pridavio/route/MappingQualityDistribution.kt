package de.pridavio.route

data class MappingQualityDistribution(
    val good: Int,
    val limited: Int,
    val unmapped: Int
)
