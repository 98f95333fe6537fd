/*
 * Pairs a name with a Params value as two immutable properties.
 */
package auto.realtruck.response.product

data class UrlData(
    val name: String,
    val params: Params
)
