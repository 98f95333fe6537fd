/*
 * Wraps a single string, main, as the only description field.
 */
package auto.realtruck.response.product

data class Description(
    val main: String
)
