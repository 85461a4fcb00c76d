/*
 * Four upload states for a field: IDLE, UPLOADING, UPLOADED, FAILED.
 */
package ng.netapps.kycinsight.ui.fields

internal enum class FilePhase { IDLE, UPLOADING, UPLOADED, FAILED }
