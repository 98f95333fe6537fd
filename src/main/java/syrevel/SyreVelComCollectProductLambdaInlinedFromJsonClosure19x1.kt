/*
 * Captures the raw Map<*, *> type for Gson to deserialize JSON objects into untyped maps.
 */
package syrevel

import com.google.gson.reflect.TypeToken

class SyreVelComCollectProductLambdaInlinedFromJsonClosure19x1 : TypeToken<Map<*, *>>()
