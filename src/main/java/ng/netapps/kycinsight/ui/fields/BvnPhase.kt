package ng.netapps.kycinsight.ui.fields

/**
 * Lifecycle of the BVN consent field.
 */
internal enum class BvnPhase { IDLE, REQUESTING, EXTERNAL, CHECKING, COMPLETED, FAILED, ERROR }
