package auto.realtruck.response.product

/**
 * Same filename and key as Gallery, plus a title.
 */
data class Image(
    val filename: String,
    val key: String,
    val title: String
)
