/*
 * Gson type token for deserializing JSON into a RealTruckProductResponse.
 */
package auto.realtruck

import auto.realtruck.response.product.RealTruckProductResponse
import com.google.gson.reflect.TypeToken

class RealTruckComProductInlinedFromJsonClosure : TypeToken<RealTruckProductResponse>()
