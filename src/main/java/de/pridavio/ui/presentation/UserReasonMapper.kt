/*
 * Turns short reason codes from capture health checks, measurement preflight and upload handling
 * into Android string resource IDs for user-facing text. Each mapper is a lookup with no shared
 * mutable state. The string-based mappers send null or unlisted codes to the generic
 * technical-problem string, so they always return a displayable resource. Upload codes go through
 * a table first and then through a pattern for raw HTTP status codes, and the readiness enum maps
 * one-to-one.
 */
package de.pridavio.ui.presentation

import de.pridavio.R
import de.pridavio.diagnostics.PreflightReadiness

/**
 * Holds the code-to-resource lookups. Its properties are initialized once, when the object is
 * first used and before any function body runs, so declaring uploadReasons last does not matter.
 */
object UserReasonMapper {
    /**
     * Must match the whole code, since matches needs a full match: HTTP_ plus a status from 100 to
     * 599. So "HTTP_503" matches, while "HTTP_600" and "HTTP_5031" do not.
     */
    private val httpCode = Regex("""HTTP_[1-5][0-9]{2}""")

    /**
     * Maps capture health warnings for storage, thermal state, the writer queue and stale location
     * or motion sensors to their messages. Matching is exact and case-sensitive, and null or any
     * unlisted code yields reason_technical_problem.
     */
    fun captureHealth(code: String?): Int = when (code) {
        "LOW_STORAGE" -> R.string.reason_low_storage
        "CRITICAL_STORAGE" -> R.string.reason_critical_storage
        "THERMAL_MODERATE" -> R.string.reason_thermal_moderate
        "THERMAL_SEVERE" -> R.string.reason_thermal_severe
        "WRITER_QUEUE_HIGH" -> R.string.reason_writer_queue_high
        "WRITER_QUEUE_CRITICAL" -> R.string.reason_writer_queue_critical
        "WRITER_ERROR" -> R.string.reason_writer_error
        "LOCATION_FIX_MISSING" -> R.string.reason_location_fix_missing
        "LOCATION_STALE" -> R.string.reason_location_stale
        "ACCELEROMETER_STALE" -> R.string.reason_accelerometer_stale
        "GYROSCOPE_STALE" -> R.string.reason_gyroscope_stale
        "ROTATION_VECTOR_STALE" -> R.string.reason_rotation_vector_stale
        "LINEAR_ACCELERATION_STALE" -> R.string.reason_linear_acceleration_stale
        "GRAVITY_STALE" -> R.string.reason_gravity_stale
        else -> R.string.reason_technical_problem
    }

    /**
     * Uses the same lookup shape for measurement preflight codes. LOW_STORAGE and
     * LOCATION_FIX_MISSING reuse the strings that captureHealth gives them, while sensor problems
     * here use the unavailable strings rather than the stale ones. Null and unknown codes fall
     * back to the technical-problem string.
     */
    fun measurementPreflight(code: String?): Int = when (code) {
        "RECORDING_CONTEXT_INCOMPLETE" -> R.string.reason_recording_context_incomplete
        "LOW_STORAGE" -> R.string.reason_low_storage
        "LOCATION_FIX_MISSING" -> R.string.reason_location_fix_missing
        "ACCELEROMETER_UNAVAILABLE_OR_SILENT" -> R.string.reason_accelerometer_unavailable
        "GYROSCOPE_UNAVAILABLE_OR_SILENT" -> R.string.reason_gyroscope_unavailable
        "ROTATION_VECTOR_UNAVAILABLE_OR_SILENT" -> R.string.reason_rotation_vector_unavailable
        "LINEAR_ACCELERATION_UNAVAILABLE_OR_SILENT" -> R.string.reason_linear_acceleration_unavailable
        "GRAVITY_UNAVAILABLE_OR_SILENT" -> R.string.reason_gravity_unavailable
        "LOCATION_ACCURACY_LIMITED" -> R.string.reason_location_accuracy_limited
        "HIGH_MOUNTING_INSTABILITY" -> R.string.reason_high_mounting_instability
        "SENSOR_TIMESTAMP_ROLLBACK" -> R.string.reason_sensor_timestamp_rollback
        else -> R.string.reason_technical_problem
    }

    /**
     * Has no else branch because the when covers every PreflightReadiness constant. Adding a
     * constant makes this expression fail to compile until a branch is added.
     */
    fun preflightReadiness(readiness: PreflightReadiness): Int = when (readiness) {
        PreflightReadiness.GOOD -> R.string.preflight_readiness_good
        PreflightReadiness.FAIR -> R.string.preflight_readiness_fair
        PreflightReadiness.POOR -> R.string.preflight_readiness_poor
    }

    /**
     * Checks the table before the pattern, so listed codes such as HTTP_ERROR keep their own
     * mapping. An unlisted "HTTP_429" passes the regex and gives reason_upload_retry, while null,
     * "http_429" or any other unknown code gives reason_technical_problem. The null and membership
     * test means getValue only runs on a key known to be present.
     */
    fun uploadError(code: String?): Int = when {
        code != null && code in uploadReasons -> uploadReasons.getValue(code)
        code?.matches(httpCode) == true -> R.string.reason_upload_retry
        else -> R.string.reason_technical_problem
    }

    /**
     * Groups upload, enrollment, validation and deletion codes onto a smaller set of messages,
     * with many codes sharing one string. For example, ZIP_ and CSV_ structure errors map to
     * reason_upload_format, while ZIP_ENTRY_LIMIT_EXCEEDED and ZIP_UNCOMPRESSED_SIZE_EXCEEDED map
     * to reason_upload_size. A code missing here falls through to the HTTP pattern or the
     * technical-problem fallback in uploadError, so adding an entry changes what users see for
     * that code.
     */
    private val uploadReasons = mapOf(
        "BACKEND_NOT_CONFIGURED" to R.string.reason_upload_configuration,
        "PUBLIC_REGISTRATION_DISABLED" to R.string.reason_upload_version,
        "RATE_LIMITED" to R.string.reason_upload_capacity,
        "INVALID_REQUEST" to R.string.reason_upload_format,
        "REQUEST_TOO_LARGE" to R.string.reason_upload_size,
        "MANIFEST_INVALID" to R.string.reason_upload_format,
        "UNSUPPORTED_ARTIFACT" to R.string.reason_upload_format,
        "UNSUPPORTED_ARTIFACT_TYPE" to R.string.reason_upload_format,
        "UNSUPPORTED_FORMAT_VERSION" to R.string.reason_upload_format,
        "ZIP_INVALID" to R.string.reason_upload_format,
        "ZIP_MISSING_ENTRY" to R.string.reason_upload_format,
        "ZIP_UNEXPECTED_ENTRY" to R.string.reason_upload_format,
        "ZIP_ENTRY_LIMIT_EXCEEDED" to R.string.reason_upload_size,
        "ZIP_UNCOMPRESSED_SIZE_EXCEEDED" to R.string.reason_upload_size,
        "CSV_HEADER_INVALID" to R.string.reason_upload_format,
        "CSV_ROW_INVALID" to R.string.reason_upload_format,
        "COUNT_MISMATCH" to R.string.reason_upload_format,
        "ENROLLMENT_REQUIRED" to R.string.reason_upload_registration,
        "INVALID_CODE" to R.string.reason_upload_code,
        "EXPIRED_CODE" to R.string.reason_upload_code,
        "CODE_ALREADY_USED" to R.string.reason_upload_code,
        "TESTER_CAPACITY_REACHED" to R.string.reason_upload_capacity,
        "RUNNER_AUTH_REQUIRED" to R.string.reason_upload_server_check,
        "RUNNER_AUTH_INVALID" to R.string.reason_upload_server_check,
        "RUNNER_REVOKED" to R.string.reason_upload_server_check,
        "INVALID_SHA256" to R.string.reason_upload_format,
        "INSUFFICIENT_DISK_SPACE" to R.string.reason_upload_wait,
        "SOURCE_SHA_MISMATCH" to R.string.reason_upload_integrity,
        "PROJECT_STORAGE_LIMIT_REACHED" to R.string.reason_upload_capacity,
        "ARTIFACT_TOO_LARGE" to R.string.reason_upload_size,
        "VALIDATION_ENQUEUE_FAILED" to R.string.reason_upload_wait,
        "VALIDATION_DELIVERY_EXHAUSTED" to R.string.reason_upload_wait,
        "VALIDATION_INFRASTRUCTURE_ERROR" to R.string.reason_upload_wait,
        "LOCAL_ARTIFACT_MISSING" to R.string.reason_upload_local_file,
        "NETWORK_IO" to R.string.reason_upload_connection,
        "NETWORK_ERROR" to R.string.reason_upload_server_check,
        "UNSUPPORTED_TESTER_VERSION" to R.string.reason_upload_version,
        "INSTALLATION_REVOKED" to R.string.reason_upload_registration,
        "INSTALLATION_NOT_FOUND" to R.string.reason_upload_registration,
        "INVALID_TOKEN" to R.string.reason_upload_registration,
        "AUTH_REQUIRED" to R.string.reason_upload_registration,
        "UPLOAD_NOT_FOUND" to R.string.reason_upload_retry,
        "OBJECT_MISSING" to R.string.reason_upload_integrity,
        "OBJECT_NOT_FOUND" to R.string.reason_upload_integrity,
        "SIZE_MISMATCH" to R.string.reason_upload_integrity,
        "SOURCE_SIZE_MISMATCH" to R.string.reason_upload_integrity,
        "ARTIFACT_SHA_MISMATCH" to R.string.reason_upload_integrity,
        "SHA_METADATA_MISMATCH" to R.string.reason_upload_integrity,
        "SERVER_UPLOAD_NOT_READY" to R.string.reason_upload_retry,
        "DELETION_NOT_REQUESTED" to R.string.reason_deletion_not_requested,
        "DELETION_FAILED" to R.string.reason_deletion_failed,
        "SOURCE_DELETED" to R.string.reason_source_deleted,
        "HEAVY_VALIDATION_ENQUEUE_FAILED" to R.string.reason_upload_wait,
        "HEAVY_VALIDATION_EXECUTION_EXHAUSTED" to R.string.reason_upload_wait,
        "HEAVY_VALIDATION_SOURCE_NOT_FOUND" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_SOURCE_SIZE_INVALID" to R.string.reason_upload_size,
        "HEAVY_VALIDATION_JOB_NOT_FOUND" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_JOB_LEASED" to R.string.reason_upload_wait,
        "HEAVY_VALIDATION_LEASE_REQUIRED" to R.string.reason_upload_wait,
        "HEAVY_VALIDATION_LEASE_EXPIRED" to R.string.reason_upload_wait,
        "HEAVY_VALIDATION_RETRY_REQUIRED" to R.string.reason_upload_wait,
        "HEAVY_VALIDATION_NOT_ELIGIBLE" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_BINDING_CONFLICT" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_SOURCE_BINDING_INVALID" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_RESULT_INVALID" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_STATE_INVALID" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_COMPLETION_CONFLICT" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_COMPLETION_INVALID" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_REJECT_INVALID" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_ERROR_INVALID" to R.string.reason_upload_server_check,
        "HEAVY_VALIDATION_EXECUTOR_ERROR" to R.string.reason_upload_wait,
        "INTERNAL_ERROR" to R.string.reason_upload_retry,
        "INVALID_SERVER_RESPONSE" to R.string.reason_upload_retry,
        "SERVER_RESPONSE_TOO_LARGE" to R.string.reason_upload_retry,
        "HTTP_ERROR" to R.string.reason_upload_retry,
        "ANALYSIS_INTERNAL_ERROR" to R.string.reason_upload_server_check,
        "NOT_FOUND" to R.string.reason_upload_retry,
        "INVALID_JSON" to R.string.reason_upload_format,
        "INVALID_SIZE" to R.string.reason_upload_format,
        "UNEXPECTED_SERVER_STATUS" to R.string.reason_upload_retry,
    )
}
