/*
 * Holds a thumbnail's file name and key; Video embeds one.
 */
package auto.realtruck.response.product

data class Thumbnail(
    val filename: String,
    val key: String
)
