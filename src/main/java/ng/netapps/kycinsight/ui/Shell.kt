/*
 * Enumerates six states that only code in this file can reference.
 */
package ng.netapps.kycinsight.ui

internal enum class Shell { IDLE, PREPARING, RUNNING, SUBMITTING, DONE, ERROR }
