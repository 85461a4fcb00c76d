/*
 * Defines the sealed set of exceptions the SDK raises. Each subclass builds its Exception message
 * from its own field, so callers can match exhaustively on the type and still show the text.
 */
package ng.netapps.kycinsight

/**
 * Errors surfaced by the SDK.
 */
sealed class KYCWidgetError(detail: String) : Exception(detail) {
    data class MissingRequiredConfig(val field: String) :
        KYCWidgetError("KYCWidget: missing required config field \"$field\".")

    data class LoadFailed(val detail: String) :
        KYCWidgetError("Could not load verification: $detail")

    data class SubmissionFailed(val detail: String) :
        KYCWidgetError("Submission failed: $detail")

    object CameraUnavailable :
        KYCWidgetError("Camera is not available on this device.")

    /**
     * The kind value starts the message, so "Camera" gives "Camera permission was denied...".
     */
    data class PermissionDenied(val kind: String) :
        KYCWidgetError("$kind permission was denied. Enable it in Settings to continue.")

    data class ExternalConsentFailed(val detail: String) :
        KYCWidgetError("External consent failed: $detail")

    /**
     * Passes detail through unchanged as the message, with no prefix.
     */
    data class Unknown(val detail: String) : KYCWidgetError(detail)
}
