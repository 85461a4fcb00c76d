/*
 * The liveness field's six states, from idle through the camera check to done or error.
 */
package ng.netapps.kycinsight.ui

internal enum class Shell { IDLE, PREPARING, RUNNING, SUBMITTING, DONE, ERROR }
