/*
 * Captures the List<*> type for Gson to deserialize a JSON array into an untyped list.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class MainMainInlinedFromJsonClosure : TypeToken<List<*>>()
