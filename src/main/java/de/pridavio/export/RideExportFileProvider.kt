/*
 * An empty FileProvider subclass that inherits all behaviour, giving it its own registrable class
 * name.
 */
package de.pridavio.export

import androidx.core.content.FileProvider

class RideExportFileProvider : FileProvider()
