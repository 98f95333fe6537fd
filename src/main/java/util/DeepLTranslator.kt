/*
 * Translates text through the DeepL client and caches every result per source text in English,
 * Polish and Russian. The cache is loaded from translator-cache.json when the object is
 * initialized and rewritten after each call that requests a translation. Both translateText
 * overloads check the cache first. They then optionally look up a glossary by name and call the
 * API with HTML tag handling. The glossary is cleared in a finally block because the shared
 * options object would otherwise carry it into later calls. Callers get back the cached
 * TranslatedText objects themselves.
 */
package util

import com.deepl.api.TextResult
import com.deepl.api.TextTranslationOptions
import com.deepl.api.Translator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@Suppress("MemberVisibilityCanBePrivate")
object DeepLTranslator {

    private const val KEY = "YOUR_DEEPL_API_KEY"

    /**
     * Holds one source text's translations, one string per supported language.
     */
    data class TranslatedText(
        var en: String = "",
        var ru: String = "",
        var pl: String = ""
    ) {
        /**
         * Any code other than en, pl or ru throws.
         */
        fun get(lng: String): String = when (lng) {
            EN -> this.en
            PL -> this.pl
            RU -> this.ru
            else -> throw Exception("Lang $lng is not available, available: ${AVAILABLE_LANGUAGES.joinToString(", ")}")
        }

        operator fun set(lng: String, value: String) {
            when (lng) {
                EN -> this.en = value
                PL -> this.pl = value
                RU -> this.ru = value
                else -> throw Exception("Lang $lng is not available, available: ${AVAILABLE_LANGUAGES.joinToString(", ")}")
            }
        }

        /**
         * Only a non-blank string counts as translated, so a blank result is requested again on
         * the next call.
         */
        fun contains(lng: String): Boolean = get(lng).isNotBlank()

        companion object {
            private val AVAILABLE_LANGUAGES = arrayOf(
                EN,
                PL,
                RU
            )
        }

    }

    private val translator: Translator = Translator(KEY)
    private const val TRANSLATOR_CACHE_FILE = "translator-cache.json"
    /**
     * The "{}" passed here is an empty JSON object, which parses to an empty map.
     */
    private val cache: MutableMap<String, TranslatedText> = Gson().fromJson(
        Util.readString(TRANSLATOR_CACHE_FILE, "{}"),
        object : TypeToken<MutableMap<String, TranslatedText>>() {}.type
    )
    private val translatorOptions = TextTranslationOptions().setTagHandling("html")

    private const val EN = "en"
    private const val PL = "pl"
    private const val RU = "ru"

    /**
     * These names are matched against the account's glossary list by translateText.
     */
    const val GLOSSARY_4X4_EN_RU = "4x4 en-ru"
    const val GLOSSARY_4X4_EN_PL = "4x4 en-pl"

    fun translateText(text: String, targetLanguage: String, source: String? = "en", glossary: String? = null): TranslatedText {
        // The empty entry is added to the in-memory cache before the request, so it stays there
        // even if translation throws; the cache is written to disk only on success.
        val translated: TranslatedText = cache.computeIfAbsent(text) { TranslatedText() }
        if (translated.contains(targetLanguage)) return translated

        if (glossary != null) {
            val list = translator.listGlossaries()
            // first throws NoSuchElementException if no glossary has this name, before any text is
            // sent.
            val element = list.first { it.name == glossary }
            translatorOptions.setGlossary(element)
        }

        val result = try {
            translator.translateText(text, source, targetLanguage, translatorOptions).text
        } finally {
            translatorOptions.setGlossaryId(null)
        }
        translated[targetLanguage] = result
        Util.toJsonAndWriteFile(cache, TRANSLATOR_CACHE_FILE)

        return translated
    }

    fun translateText(texts: Collection<String>, targetLanguage: String, source: String? = "en", glossary: String? = null): Map<String, TranslatedText> {
        // Keeps texts that lack the target language and sends each only once, e.g. [a, b, a] with
        // b cached gives [a].
        val toTranslation: List<String> = texts
            .filter { !cache.containsKey(it) || !cache[it]!!.contains(targetLanguage) }
            .distinct()
        // Every text is already cached at this point, so the !! here cannot fail.
        if (toTranslation.isEmpty()) return texts.associateWith { cache[it]!! }
        toTranslation.forEach {
            cache.computeIfAbsent(it) { TranslatedText() }
        }

        if (glossary != null) {
            val list = translator.listGlossaries()
            val element = list.first { it.name == glossary }
            translatorOptions.setGlossary(element)
        }

        val results: List<TextResult> = try {
            translator.translateText(toTranslation, source, targetLanguage, translatorOptions)
        } finally {
            translatorOptions.setGlossaryId(null)
        }
        // Results are paired with texts by position, which relies on them following the order of
        // toTranslation.
        results.forEachIndexed { index, result ->
            val text = cache[toTranslation[index]]!!
            text[targetLanguage] = result.text
        }

        Util.toJsonAndWriteFile(cache, TRANSLATOR_CACHE_FILE)
        // Duplicate inputs collapse into one map key.
        return texts.associateWith {
            cache[it]!!
        }
    }

}
