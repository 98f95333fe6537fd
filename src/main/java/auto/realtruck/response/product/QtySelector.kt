package auto.realtruck.response.product

/**
 * Starting quantity plus a flag; nothing here checks that default is positive.
 */
data class QtySelector(
    val default: Int,
    val enabled: Boolean
)
