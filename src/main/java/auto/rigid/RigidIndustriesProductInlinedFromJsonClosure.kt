/*
 * TypeToken for a map with unknown key and value types at runtime.
 */
package auto.rigid

import com.google.gson.reflect.TypeToken

class RigidIndustriesProductInlinedFromJsonClosure : TypeToken<Map<*, *>>()
