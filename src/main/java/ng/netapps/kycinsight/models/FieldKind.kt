/*
 * Lists every input kind a widget field can take and pins each constant to an explicit serialized
 * name. The JSON form therefore stays fixed even if a Kotlin constant is renamed.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The widget input kinds, with their serialised names.
 */
@Serializable
enum class FieldKind {
    @SerialName("text") TEXT,
    @SerialName("email") EMAIL,
    @SerialName("number") NUMBER,
    @SerialName("date") DATE,
    @SerialName("datetime") DATETIME,
    @SerialName("time") TIME,
    @SerialName("url") URL,
    @SerialName("password") PASSWORD,
    @SerialName("select") SELECT,
    @SerialName("checkbox") CHECKBOX,
    @SerialName("radio") RADIO,
    @SerialName("file") FILE,
    @SerialName("image") IMAGE,
    /**
     * Serialized names are camelCase, so SYS_SELECT appears as sysSelect, not sys_select.
     */
    @SerialName("sysSelect") SYS_SELECT,
    @SerialName("bvn") BVN,
    @SerialName("ninConsent") NIN_CONSENT,
    @SerialName("driversLicenseConsent") DRIVERS_LICENSE_CONSENT,
    @SerialName("passportConsent") PASSPORT_CONSENT,
    @SerialName("cacConsent") CAC_CONSENT,
    @SerialName("cacBusinessLookup") CAC_BUSINESS_LOOKUP,
    @SerialName("liveness") LIVENESS,
    @SerialName("location") LOCATION,
    /**
     * UNKNOWN is an ordinary constant; nothing here maps names missing from this list onto it.
     */
    @SerialName("unknown") UNKNOWN,
}
