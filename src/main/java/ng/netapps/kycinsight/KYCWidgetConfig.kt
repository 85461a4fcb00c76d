/*
 * Holds the tenant and session settings handed to the widget, with defaults for environment,
 * display mode, endpoint and flags. validate checks five required strings in a fixed order and
 * throws for the first empty one, naming that field. vName and the defaulted fields are never
 * checked.
 */
package ng.netapps.kycinsight

/**
 * Immutable value-type tenant + session container for the KYC widget.
 */
data class KYCWidgetConfig(
    /** Per-tenant public key. */
    val publicKey: String,
    /** Your internal user ID. */
    val userRef: String,
    /** Merchant identifier. */
    val slug: String,
    val name: String,
    val levelSlug: String,
    val vName: String? = null,
    val apiEnvironment: APIEnvironment = APIEnvironment.LIVE,
    val display: Display = Display.MODAL,
    val gqlEndpoint: String = DEFAULT_GQL_ENDPOINT,
    val debug: Boolean = false,
    val demoMode: Boolean = false,
) {
    enum class APIEnvironment { TEST, LIVE }
    enum class Display { MODAL, EMBED }

    /**
     * Throws [KYCWidgetError.MissingRequiredConfig] if any required
     * field is empty. Called by [KYCWidget.present] internally.
     */
    internal fun validate() {
        // Example: if slug and name are both empty, the error names "slug", because checking stops
        // at the first empty field.
        for ((label, value) in listOf(
            "publicKey" to publicKey,
            "userRef" to userRef,
            "slug" to slug,
            "name" to name,
            "levelSlug" to levelSlug,
        )) {
            // isEmpty only rejects zero-length strings, so a value of blanks such as " " passes.
            if (value.isEmpty()) {
                throw KYCWidgetError.MissingRequiredConfig(label)
            }
        }
    }

    companion object {
        const val DEFAULT_GQL_ENDPOINT = "https://kyc-api.example/graphql"
    }
}
