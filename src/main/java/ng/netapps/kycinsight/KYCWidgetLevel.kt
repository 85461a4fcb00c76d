package ng.netapps.kycinsight

/**
 * A widget level.
 *
 * @property slug The level slug.
 * @property index The level index.
 */
data class KYCWidgetLevel(val slug: String, val index: Int)
