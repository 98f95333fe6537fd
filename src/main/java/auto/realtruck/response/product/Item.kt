package auto.realtruck.response.product

/**
 * One guarantee entry; all three strings are declared non-null, so a missing value has no default.
 */
data class Item(
    val graphicType: String,
    val text: String,
    val toolTip: String
)
