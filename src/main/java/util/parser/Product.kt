/*
 * Holds one product record and helpers that normalize it in place, most returning the same
 * instance so calls can be chained. The specs map is the shared state: divided values live there
 * as numbered keys, replaceCarSpecs copies values under keys taken from a per-type JSON map, and
 * translateSpecs swaps values for their "ru" text. Both JSON tables are loaded once and kept in
 * the companion object.
 */
package util.parser

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.Util

data class Product(
    var name: String,
    var category: String,
    var images: String,
    var description: String,
    var price: String,
    var priceSpecial: String,
    var sku: String,
    var parent: String,
    var available: Boolean,
    var specs: MutableMap<String, String>,
    var link: String = "",
    var highlightColor: Short? = null
) {
    // Multiple values of one key are stored as separate specs named "<key> <index>"
    fun addDividedValue(key: String, value: String, unique: Boolean = true) {
        // With unique set, a value already stored under any "<key> " entry is not added again.
        if (unique) {
            val result = specs.filterKeys { it.startsWith("$key ") }
            if (result.values.contains(value))
                return
        }

        // The new index is the number of existing entries, so with "Color 0" and "Color 1" present
        // the next value goes to "Color 2".
        val count = specs.keys.count { it.startsWith("$key ") }
        specs["$key $count"] = value
    }

    fun getDividedValues(key: String) : Set<String> {
        val result = specs.filterKeys { it.startsWith("$key ") }
        return result.values.toSet()
    }

    fun movePrices() : Product {
        if (price.isBlank() && priceSpecial.isNotBlank()) {
            price = priceSpecial
            priceSpecial = ""
            return this
        }

        // Unparsable prices fall back to 1.0 and 0.0; for "99,5" against "120" the two swap,
        // leaving the higher value in price.
        val p1 = price.replace(',', '.').toDoubleOrNull() ?: 1.0
        val p2 = priceSpecial.replace(',', '.').toDoubleOrNull() ?: 0.0
        if (p1 < p2)
        {
            val t = price;
            price = priceSpecial;
            priceSpecial = t;
        }
        return this
    }

    fun replaceCarSpecs(type: String, delete: Boolean = false) : Product {
        val map = getReplaceMap(type)
        for ((actual, search) in map) {
            // The first listed source key present in specs wins; with none present the target key
            // is left untouched.
            val replace = search.firstOrNull { specs.containsKey(it) } ?: continue
            val value = if (delete) specs.remove(replace)!! else specs[replace]!!
            specs[actual] = value
        }
        return this
    }

    fun transformSpec(key: String, skipIfEmpty: Boolean = true, transform: (input: String) -> String) : Product {
        val value = specs[key] ?: ""
        // With skipIfEmpty false, a missing spec is passed to transform as "".
        if (value.isBlank() && skipIfEmpty) {
            return this
        }
        specs[key] = transform(value)
        return this
    }

    fun translateSpecs() : Product {
        // Table layout is spec name, then original value, then language code; values not listed
        // stay as they are.
        for ((name, list) in getTranslations()) {
            val old = specs[name] ?: continue
            val translate = list[old] ?: continue
            specs[name] = translate["ru"]!!
        }
        return this
    }

    companion object {
        private lateinit var _translations: Map<String, Map<String, Map<String, String>>>
        private val replaceMap = mutableMapOf<String, Map<String, List<String>>>()

        private fun getReplaceMap(type: String) : Map<String, List<String>> {
            // Each type's file is read only on its first request.
            return replaceMap.computeIfAbsent(type) {
                val json = Util.readString("auto/replace/$type.json")
                Gson().fromJson<Map<String, List<String>>>(json, object : TypeToken<Map<String, List<String>>>() {}.type)
            }
        }

        fun getTranslations() : Map<String, Map<String, Map<String, String>>> {
            if (!::_translations.isInitialized) {
                val json = Util.readString("auto/translation.json")
                _translations = Gson().fromJson<Map<String, Map<String, Map<String, String>>>>(json, object : TypeToken<Map<String, Map<String, Map<String, String>>>>() {}.type)
            }

            return _translations
        }
    }
}
