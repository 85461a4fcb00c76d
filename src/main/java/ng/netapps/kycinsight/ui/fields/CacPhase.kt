package ng.netapps.kycinsight.ui.fields

/**
 * Lifecycle of the CAC field.
 */
internal enum class CacPhase { SEARCH, SEARCHING, PICKING, EXECUTING, DONE, FAILED }
