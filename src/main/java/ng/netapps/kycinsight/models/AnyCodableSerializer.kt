/*
 * Bridges AnyCodable to kotlinx.serialization by converting it to or from a whole JsonElement
 * tree, so encoding and decoding never walk individual fields.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder

/**
 * Serialises [AnyCodable] via [AnyCodable.toJson] / [AnyCodable.fromJson], so
 * untyped JSON survives round-trips without losing its shape. Must be paired
 * with a `JsonEncoder`/`JsonDecoder` (i.e. `Json { ... }`).
 */
internal object AnyCodableSerializer : KSerializer<AnyCodable> {
    /**
     * Borrows JsonElement's descriptor, so format-level tooling treats this as an arbitrary JSON
     * value with no fixed shape.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: AnyCodable) {
        // Any non-JSON encoder fails here, before anything is written.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw IllegalArgumentException("AnyCodable only serialises through JSON.")
        jsonEncoder.encodeJsonElement(value.toJson())
    }

    override fun deserialize(decoder: Decoder): AnyCodable {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw IllegalArgumentException("AnyCodable only deserialises from JSON.")
        // The full subtree is read first, then fromJson rebuilds the value from it.
        return AnyCodable.fromJson(jsonDecoder.decodeJsonElement())
    }
}
