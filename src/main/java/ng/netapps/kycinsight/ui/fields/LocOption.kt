package ng.netapps.kycinsight.ui.fields

/** A single selectable option. */
data class LocOption(val value: String, val label: String, val detail: String?)
