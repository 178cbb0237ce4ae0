package de.pridavio.ui.presentation

/** Overall readiness derived from a list of readiness items. */
internal data class HomeReadinessPresentation(
    val readyCount: Int,
    val totalCount: Int,
    val items: List<ReadinessItem>,
) {
    /**
     * Compares the stored counts only and never consults items, so zero of zero counts as ready.
     */
    val allReady: Boolean get() = readyCount == totalCount

    /** Pre-formatted headline, e.g. "3 of 4 ready". */
    val headline: String get() = "$readyCount of $totalCount ready"

    val problems: List<ReadinessItem> get() = items.filter { !it.ready }
}
