package de.pridavio.ui.presentation

/** Semantic tone of a presentation model. */
enum class PresentationTone { POSITIVE, NEUTRAL, WARNING, CRITICAL }
