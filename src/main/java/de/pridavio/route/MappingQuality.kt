package de.pridavio.route

enum class MappingQuality {
    GOOD,
    LIMITED,
    UNMAPPED
}
