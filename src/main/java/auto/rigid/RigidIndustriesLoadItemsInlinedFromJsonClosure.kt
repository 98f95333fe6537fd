/*
 * TypeToken keeping the map of strings to string lists at runtime.
 */
package auto.rigid

import com.google.gson.reflect.TypeToken

class RigidIndustriesLoadItemsInlinedFromJsonClosure : TypeToken<Map<String, List<String>>>()
