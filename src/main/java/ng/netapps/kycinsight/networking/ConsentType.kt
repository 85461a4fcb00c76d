/*
 * Lists the consent kinds, each paired with the lowercase snake_case string held in raw.
 */
package ng.netapps.kycinsight.networking

public enum class ConsentType(public val raw: String) {
  NIN_CONSENT("nin_consent"),
  BVN_CONSENT("bvn_consent"),
  NAME_CONSENT("name_consent"),
  DRIVERS_LICENSE_CONSENT("drivers_license_consent"),
  PASSPORT_CONSENT("passport_consent"),
  CAC_CONSENT("cac_consent")
}
