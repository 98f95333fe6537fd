/*
 * One option; value() returns the slug when present, otherwise the text.
 */
package auto.realtruck.response.options

data class Option(
    val slug: String?,
    val text: String
) {
    fun value(): String {
        return slug ?: text
    }
}
