package util.parser

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jsoup.HttpStatusException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.parser.Collector.Companion.Command
import util.parser.Collector.Companion.Language

class CollectorTest {
    private val tries = ConcurrentHashMap<String, AtomicInteger>()

    private val collector = Collector<String> { link ->
        tries.computeIfAbsent(link) { AtomicInteger() }.incrementAndGet()
        when (link) {
            "broken" -> throw IllegalStateException("no price")
            "gone" -> throw HttpStatusException("Not found", 404, link)
            else -> listOf(Product(link, "", "", "", "1", "", link, "", true, mutableMapOf()))
        }
    }.retryAmount(2)

    @Test
    fun `good links are collected, a failing one is retried, a 404 is skipped at once`() {
        for (collect in listOf(collector::collectProducts, collector::collectProductsAsync)) {
            tries.clear()
            val products = collect(listOf("a", "broken", "gone", "b"))
            assertEquals(setOf("a", "b"), products.map { it.sku }.toSet())
            assertEquals(setOf("broken", "gone"), collector.notCollected)
            assertEquals(3, tries["broken"]!!.get())
            assertEquals(1, tries["gone"]!!.get())
        }
    }

    @Test
    fun `typed language and command are asked again after an unknown word`() {
        val stdin = System.`in`
        try {
            System.setIn(ByteArrayInputStream("de\nua\n".toByteArray()))
            assertEquals(Language.UA, Collector.handleLanguage())
            System.setIn(ByteArrayInputStream("ru\nboth\n".toByteArray()))
            assertEquals(Language.BOTH, Collector.handleLanguage("ua", "both"))
            System.setIn(ByteArrayInputStream("everything\nsearch\ncategory\n".toByteArray()))
            assertEquals(Command.CATEGORY, Collector.handleDefaultCommand("search"))
        } finally {
            System.setIn(stdin)
        }
    }
}
