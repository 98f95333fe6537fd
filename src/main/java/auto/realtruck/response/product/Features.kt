/*
 * Holds one content string; as a data class, equality compares it.
 */
package auto.realtruck.response.product

data class Features(
    val content: String
)
