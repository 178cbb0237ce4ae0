/*
 * Builds CSV text for exported location and sensor rows: fixed header lines plus a row builder
 * that quotes fields only when required.
 */
package de.pridavio.export

const val LOCATION_CSV_HEADER =
    "sample_id,ride_id,latitude,longitude,speed_meters_per_second," +
        "speed_accuracy_meters_per_second,horizontal_accuracy_meters," +
        "wall_clock_epoch_millis,monotonic_timestamp_nanos,monotonic_uncertainty_nanos," +
        "source,is_simulated"

const val SENSOR_CSV_HEADER =
    "sample_id,ride_id,sensor_type,monotonic_timestamp_nanos,value_count," +
        "value_0,value_1,value_2,value_3,value_4,accuracy,accuracy_semantics"

fun csvField(value: String?): String {
    if (value == null) return ""
    // Null becomes an empty field; quoting applies only for commas, quotes or line breaks, with
    // inner quotes doubled, so a"b becomes "a""b".
    val needsQuotes = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
    return if (!needsQuotes) value else "\"${value.replace("\"", "\"\"")}\""
}

fun csvRow(values: List<String?>): String =
    values.joinToString(",") { csvField(it) }
