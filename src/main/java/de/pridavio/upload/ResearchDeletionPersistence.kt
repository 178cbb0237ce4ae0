/*
 * Loads and saves the single deletion state that ResearchDataDeletion reads and rewrites at each
 * step.
 */
package de.pridavio.upload

interface ResearchDeletionPersistence {
    fun load(): ResearchDeletionState
    fun save(state: ResearchDeletionState)
}
