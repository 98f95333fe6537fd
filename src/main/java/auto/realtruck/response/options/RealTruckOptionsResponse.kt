/*
 * Top-level options payload, wrapping the single Drill read from the drill field.
 */
package auto.realtruck.response.options

data class RealTruckOptionsResponse(
    val drill: Drill
)
