/*
 * Holds a list of options together with a type string from the response.
 */
package auto.realtruck.response.options

data class Drill(
    val options: List<Option>,
    val type: String
)
