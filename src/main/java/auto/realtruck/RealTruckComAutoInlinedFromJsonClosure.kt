/*
 * Gson type token carrying the generic type RealTruckOptionsResponse for deserialization.
 */
package auto.realtruck

import auto.realtruck.response.options.RealTruckOptionsResponse
import com.google.gson.reflect.TypeToken

class RealTruckComAutoInlinedFromJsonClosure : TypeToken<RealTruckOptionsResponse>()
