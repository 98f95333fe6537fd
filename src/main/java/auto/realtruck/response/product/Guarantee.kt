package auto.realtruck.response.product

/**
 * A title plus its list of Item entries; the list may be empty.
 */
data class Guarantee(
    val items: List<Item>,
    val title: String
)
