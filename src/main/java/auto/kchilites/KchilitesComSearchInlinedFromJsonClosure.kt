/*
 * Gson TypeToken for Map<String, Any>, which lets the generic type be read at runtime.
 */
package auto.kchilites

import com.google.gson.reflect.TypeToken

@Suppress("MemberVisibilityCanBePrivate")
class KchilitesComSearchInlinedFromJsonClosure : TypeToken<Map<String, Any>>()
