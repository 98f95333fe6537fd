/*
 * Captures List<Map<*, *>> as a Gson TypeToken, so the element type is kept at runtime.
 */
package auto.kchilites

import com.google.gson.reflect.TypeToken

@Suppress("MemberVisibilityCanBePrivate")
class KchilitesComProductInlinedFromJsonClosure : TypeToken<List<Map<*, *>>>()
