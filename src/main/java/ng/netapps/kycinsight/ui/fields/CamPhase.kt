/*
 * Upload states IDLE, UPLOADING, UPLOADED and FAILED, in this declared order.
 */
package ng.netapps.kycinsight.ui.fields

internal enum class CamPhase { IDLE, UPLOADING, UPLOADED, FAILED }
