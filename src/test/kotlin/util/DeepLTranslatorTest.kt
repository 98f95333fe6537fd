/*
 * Starts its own companion main in a child JVM, which translates three English phrases to Russian
 * with a glossary and prints each as "text: translation". The test then checks
 * translator-cache.json, edits the cached answer, and runs again to show that the second run
 * prints from the cache.
 */
package util

import com.google.gson.Gson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import workFolder
import java.io.File

class DeepLTranslatorTest {
    @Test
    fun translatesWithTheGlossaryThenAnswersFromTheCache() {
        val dir = workFolder("deepl")
        val expected = listOf(
            "Off-road light bar: [RU] внедорожный светодиодная балка",
            "LED <b>pod</b>: [RU] LED <b>фара</b>",
            "Front bumper: [RU] Front бампер"
        )
        // Only lines holding ': ' are compared, so any other output is ignored.
        assertEquals(expected, runMain("util.DeepLTranslatorTest", dir).lines().filter { ": " in it })
        val cache = File(dir, "translator-cache.json")
        val kept = Gson().fromJson(cache.readText(), Map::class.java)
        // The cache is keyed by source text and holds one entry per language; only ru is filled.
        assertEquals(mapOf("en" to "", "ru" to "[RU] LED <b>фара</b>", "pl" to ""), kept["LED <b>pod</b>"])
        // Rewriting the marker makes any reply not taken from the cache fail the next check.
        cache.writeText(cache.readText().replace("[RU]", "[cached]"))
        assertEquals(expected.map { it.replace("[RU]", "[cached]") }, runMain("util.DeepLTranslatorTest", dir).lines().filter { ": " in it })
    }

    companion object {
        /** The calls as a user makes them, in the working folder that runMain starts this in. */
        @JvmStatic
        fun main(args: Array<String>) {
            val one = DeepLTranslator.translateText("Off-road light bar", "ru", glossary = DeepLTranslator.GLOSSARY_4X4_EN_RU)
            println("Off-road light bar: ${one.ru}")
            // The list form returns pairs of source text and translation, printed in the same
            // "text: translation" format.
            DeepLTranslator.translateText(listOf("LED <b>pod</b>", "Front bumper"), "ru", glossary = DeepLTranslator.GLOSSARY_4X4_EN_RU)
                .forEach { (text, translated) -> println("$text: ${translated.ru}") }
        }
    }
}
