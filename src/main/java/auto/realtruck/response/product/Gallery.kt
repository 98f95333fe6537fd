package auto.realtruck.response.product

/**
 * Gallery entry: filename and key like Image, but without a title.
 */
data class Gallery(
    val filename: String,
    val key: String
)
