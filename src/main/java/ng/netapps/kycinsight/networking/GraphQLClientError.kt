package ng.netapps.kycinsight.networking

/** Failures surfaced by [GraphQLClient]. */
sealed class GraphQLClientError(message: String) : Exception(message) {

    /** Transport failure. */
    class Network(cause: Throwable) :
        GraphQLClientError("Network error: ${cause.message ?: cause.javaClass.simpleName}")

    /** data[rootField] present but could not decode into the expected type. */
    class Decoding(
        detail: String,
        val rootField: String,
        val rawJson: String?,
    ) : GraphQLClientError("Decode failed for $rootField: $detail")

    /** GraphQL `errors[]` from the server. */
    class Server(val serverMessage: String, val code: String?) :
        GraphQLClientError(serverMessage)

    /** Unparseable response, or no usable `data[rootField]` and no errors. */
    class NoData : GraphQLClientError("Empty response from the server.")
}
