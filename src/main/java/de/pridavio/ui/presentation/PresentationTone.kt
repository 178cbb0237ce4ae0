package de.pridavio.ui.presentation

/** Semantic tone of a presentation model. */
internal enum class PresentationTone { POSITIVE, NEUTRAL, WARNING, CRITICAL }
