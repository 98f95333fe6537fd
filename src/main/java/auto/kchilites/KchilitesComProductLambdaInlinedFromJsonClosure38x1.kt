/*
 * Captures Map<String, Any> as a Gson TypeToken so its type arguments survive erasure.
 */
package auto.kchilites

import com.google.gson.reflect.TypeToken

@Suppress("MemberVisibilityCanBePrivate")
class KchilitesComProductLambdaInlinedFromJsonClosure38x1 : TypeToken<Map<String, Any>>()
