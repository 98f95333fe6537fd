package auto.realtruck.response.product

/**
 * Top-level wrapper; the whole product sits under the single product field.
 */
data class RealTruckProductResponse(
    val product: Product
)
