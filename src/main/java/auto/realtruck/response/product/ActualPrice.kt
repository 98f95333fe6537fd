/*
 * Holds an integer max and min pair, compared by value like any data class.
 */
package auto.realtruck.response.product

data class ActualPrice(
    val max: Int,
    val min: Int
)
