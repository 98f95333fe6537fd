/*
 * Pairs a title string with a UrlData value for one crumb entry.
 */
package auto.realtruck.response.product

data class Crumb(
    val title: String,
    val urlData: UrlData
)
