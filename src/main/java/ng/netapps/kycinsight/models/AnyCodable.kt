/*
 * Models an arbitrary JSON value as a sealed tree of string, number, boolean, object, array and
 * null cases. fromJson turns a kotlinx JsonElement into this tree and toJson turns it back,
 * recursing through objects and arrays, while of builds the same tree from plain Kotlin values.
 * The typed accessors and rawValue read values back out, and each accessor returns null when the
 * case does not match.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Flexible JSON value type.
 */
@Serializable(with = AnyCodableSerializer::class)
sealed class AnyCodable {
    data class StringValue(val value: String) : AnyCodable()
    /**
     * Every number is stored as a Double, integers included, so integers larger than 2^53 lose
     * precision when they are wrapped.
     */
    data class NumberValue(val value: Double) : AnyCodable()
    data class BoolValue(val value: Boolean) : AnyCodable()
    data class ObjectValue(val value: Map<String, AnyCodable>) : AnyCodable()
    data class ArrayValue(val value: List<AnyCodable>) : AnyCodable()
    data object Null : AnyCodable()

    val stringValue: String?
        get() = (this as? StringValue)?.value

    val doubleValue: Double?
        get() = (this as? NumberValue)?.value

    /**
     * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
     */
    val intValue: Int?
        get() = (this as? NumberValue)?.value?.toInt()

    val boolValue: Boolean?
        get() = (this as? BoolValue)?.value

    val dictValue: Map<String, AnyCodable>?
        get() = (this as? ObjectValue)?.value

    val arrayValue: List<AnyCodable>?
        get() = (this as? ArrayValue)?.value

    /**
     * Recursively unwraps to plain Kotlin values, so objects become maps and arrays become lists
     * of unwrapped elements.
     */
    val rawValue: Any?
        get() = when (this) {
            is StringValue -> value
            // Whole numbers come back as Long, everything else as Double
            is NumberValue -> if (value.toLong().toDouble() == value) value.toLong() else value
            is BoolValue -> value
            is ObjectValue -> value.mapValues { it.value.rawValue }
            is ArrayValue -> value.map { it.rawValue }
            Null -> null
        }

    /**
     * NumberValue always emits a Double primitive, so a value read from 3 is written back as 3.0.
     */
    fun toJson(): JsonElement = when (this) {
        is StringValue -> JsonPrimitive(value)
        is NumberValue -> JsonPrimitive(value)
        is BoolValue -> JsonPrimitive(value)
        is ObjectValue -> JsonObject(value.mapValues { it.value.toJson() })
        is ArrayValue -> JsonArray(value.map { it.toJson() })
        Null -> JsonNull
    }

    companion object {
        fun fromJson(element: JsonElement): AnyCodable = when (element) {
            // JsonNull is itself a JsonPrimitive, so this branch must come first or null would
            // fall through to StringValue("null").
            JsonNull -> Null
            is JsonObject -> ObjectValue(element.mapValues { fromJson(it.value) })
            is JsonArray -> ArrayValue(element.map { fromJson(it) })
            is JsonPrimitive -> when {
                // Checked first, so a quoted "true" or "1" stays a string instead of becoming a
                // boolean or a number.
                element.isString -> StringValue(element.content)
                element.booleanOrNull != null -> BoolValue(element.booleanOrNull!!)
                // An unquoted literal that is neither boolean nor numeric falls through to the
                // string branch with its raw text.
                element.doubleOrNull != null -> NumberValue(element.doubleOrNull!!)
                else -> StringValue(element.content)
            }
        }

        /** Build an [AnyCodable] from any raw value. */
        fun of(value: Any?): AnyCodable = when (value) {
            // Wrapped values pass through unchanged, and map keys are cast to String unchecked.
            // Any other type becomes its toString text unless it is a JsonElement.
            null -> Null
            is AnyCodable -> value
            is Boolean -> BoolValue(value)
            is Int -> NumberValue(value.toDouble())
            is Long -> NumberValue(value.toDouble())
            is Float -> NumberValue(value.toDouble())
            is Double -> NumberValue(value)
            is String -> StringValue(value)
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") ObjectValue(
                (value as Map<String, Any?>).mapValues { of(it.value) }
            )

            is Iterable<*> -> ArrayValue(value.map { of(it) })
            is Array<*> -> ArrayValue(value.map { of(it) })
            else -> if (value is JsonElement) fromJson(value) else StringValue(value.toString())
        }
    }
}
