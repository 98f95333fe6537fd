/*
 * Holds an integer max and min pair, structurally identical to ActualPrice yet a distinct type.
 */
package auto.realtruck.response.product

data class BasePrice(
    val max: Int,
    val min: Int
)
