package auto.realtruck.response.product

/**
 * Two independent flags; nothing here stops both being true at once.
 */
data class Shipping(
    val isEligibleFreeShipping: Boolean,
    val isFreight: Boolean
)
