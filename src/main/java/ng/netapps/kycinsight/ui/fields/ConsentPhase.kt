package ng.netapps.kycinsight.ui.fields

/**
 * Lifecycle of a web-managed consent field.
 */
internal enum class ConsentPhase { IDLE, REQUESTING, AWAITING, COMPLETING, DONE, FAILED }
