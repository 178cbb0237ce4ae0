package de.pridavio.export

import android.database.Cursor
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private fun ZipOutputStream.writeTextEntry(name: String, text: String) {
    putNextEntry(ZipEntry(name))
    write(text.toByteArray(Charsets.UTF_8))
    closeEntry()
}

/**
 * Each row ends with CRLF; the returned count covers the UTF-8 bytes plus that terminator, so
 * "a,b" counts 5.
 */
private fun ZipOutputStream.writeCsvLine(line: String): CsvStats {
    val bytes = "$line\r\n".toByteArray(Charsets.UTF_8)
    write(bytes)
    return CsvStats(bytes = bytes.size)
}

/**
 * Replaces any existing final file; the atomic move keeps readers from seeing a partial export,
 * and the fallback loses only that guarantee.
 */
private fun promoteCompletedFile(temporaryFile: File, finalFile: File) {
    try {
        Files.move(
            temporaryFile.toPath(),
            finalFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (_: AtomicMoveNotSupportedException) {
        // File system cannot move atomically; fall back to a plain replacing move.
        Files.move(temporaryFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

private fun Cursor.nullableString(index: Int): String? =
    if (isNull(index)) null else getString(index)

private fun Cursor.nullableFloatString(index: Int): String? =
    if (isNull(index)) null else getFloat(index).toString()

private fun Cursor.nullableDoubleString(index: Int): String? =
    if (isNull(index)) null else getDouble(index).toString()
