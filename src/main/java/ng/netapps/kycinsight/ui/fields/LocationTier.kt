/*
 * Sorts location field nodes into three tiers, from country down to LGA, which LocationLoader uses
 * to decide which selections to clear.
 */
package ng.netapps.kycinsight.ui.fields

/**
 * `LocationTier` identifies which flat-location-field set a node
 * belongs to.
 */
enum class LocationTier {
    COUNTRY,
    STATE,
    LGA;

    companion object {
        /**
         * Inspects a node `name` to choose the tier: names containing
         * "country" map to COUNTRY, "state", "region" or "province"
         * to STATE, anything else to LGA.
         */
        fun from(name: String): LocationTier {
            val n = name.lowercase()
            return when {
                // Checked first, so a name such as "country_state" maps to COUNTRY.
                n.contains("country") -> COUNTRY
                n.contains("state") || n.contains("region") || n.contains("province") -> STATE
                else -> LGA
            }
        }
    }
}
