package auto.product_removal

/** One row of the shop admin's product list. */
data class SearchResult(
    val id: String,
    val name: String
)
