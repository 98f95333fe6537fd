/*
 * Holds one video's duration, id, title, type, upload date and Thumbnail.
 */
package auto.realtruck.response.product

data class Video(
    val duration: Int,
    val id: String,
    val thumbnail: Thumbnail,
    val title: String,
    val type: String,
    val uploadDate: String
)
