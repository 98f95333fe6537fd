/*
 * Gson TypeToken subclass that keeps the generic String-to-String map type at runtime.
 */
package auto.rigid

import com.google.gson.reflect.TypeToken

class RigidIndustriesAssignAutoToSkuInlinedFromJsonClosure : TypeToken<Map<String, String>>()
