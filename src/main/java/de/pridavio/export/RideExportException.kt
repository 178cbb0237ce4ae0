/*
 * A plain Exception subclass that takes a message and an optional underlying cause.
 */
package de.pridavio.export

class RideExportException(message: String, cause: Throwable? = null) : Exception(message, cause)
