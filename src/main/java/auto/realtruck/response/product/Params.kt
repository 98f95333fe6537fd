package auto.realtruck.response.product

/**
 * Category levels lvl0 to lvl2 are separate strings, alongside productLine.
 */
data class Params(
    val lvl0: String,
    val lvl1: String,
    val lvl2: String,
    val productLine: String
)
