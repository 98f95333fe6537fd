/*
 * Captures Map<String, Any> as a Gson TypeToken so its type arguments are kept at runtime.
 */
package auto.bajadesigns

import com.google.gson.reflect.TypeToken

@Suppress("MemberVisibilityCanBePrivate")
class BajaDesignsProductInlinedFromJsonClosure : TypeToken<Map<String, Any>>()
