package ng.netapps.kycinsight.ui.fields

/**
 * Lifecycle of the BVN consent field.
 */
enum class BvnPhase { IDLE, REQUESTING, EXTERNAL, CHECKING, COMPLETED, FAILED, ERROR }
