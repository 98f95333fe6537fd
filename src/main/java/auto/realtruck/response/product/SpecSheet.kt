/*
 * One key and value string pair; equality compares both fields.
 */
package auto.realtruck.response.product

data class SpecSheet(
    val key: String,
    val value: String
)
