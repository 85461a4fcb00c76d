/*
 * Serializable bundle of client, widget URL, user and session values for a consent widget.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
public data class ConsentWidgetConfig(
  val clientId: String,
  val widgetUrl: String,
  val scope: String? = null,
  val userRef: String,
  val consentSessionId: String
)
