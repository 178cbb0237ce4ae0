package de.pridavio.upload

/** Accepts only the expected HTTPS upload origin, ignoring trailing slashes. */
internal object ResearchEndpointPolicy {
    private const val EXPECTED_ORIGIN = "https://road-surface-research-upload.example"

    /**
     * Only trailing slashes are ignored, so any path, port, query or case difference fails.
     */
    fun isConfigured(url: String): Boolean = url.trimEnd('/') == EXPECTED_ORIGIN
}
