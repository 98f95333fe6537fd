/*
 * TypeToken keeping the String-to-nullable-value map type for Gson reads at runtime.
 */
package ibis

import com.google.gson.reflect.TypeToken

class IbisNetUaCollectProductsInlinedFromJsonClosure : TypeToken<Map<String, Any?>>()
