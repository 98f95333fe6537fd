/*
 * Drives Collector with a stub parse function that counts calls per link and fails on two chosen
 * links. It checks that sync and async collection both keep good products, retry ordinary failures
 * and drop 404s at once. It also checks that notCollected keeps every link when thousands fail
 * concurrently. Finally, it checks that the interactive language and command prompts reread stdin
 * until a word is accepted, and stop when input runs out.
 */
package util.parser

import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jsoup.HttpStatusException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import util.parser.Collector.Companion.Command
import util.parser.Collector.Companion.Language

class CollectorTest {
    /**
     * Concurrent map and atomic counters are used because the async path may call the stub from
     * several threads at once.
     */
    private val tries = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * "broken" throws a plain exception and "gone" throws a 404. Any other link yields one product
     * whose sku is the link itself.
     */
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
        // The same collector runs in both modes, so tries is cleared each round to keep the call
        // counts per round.
        for (collect in listOf(collector::collectProducts, collector::collectProductsAsync)) {
            tries.clear()
            val products = collect(listOf("a", "broken", "gone", "b"))
            assertEquals(setOf("a", "b"), products.map { it.sku }.toSet())
            assertEquals(setOf("broken", "gone"), collector.notCollected)
            // retryAmount(2) means one first try plus two retries, so "broken" is called 3 times,
            // while the 404 link is called only once.
            assertEquals(3, tries["broken"]!!.get())
            assertEquals(1, tries["gone"]!!.get())
        }
    }

    @Test
    fun `links that fail at the same time on several threads are all kept as not collected`() {
        val gone = Collector<Int> { throw HttpStatusException("Not found", 404, "$it") }.threads(4).log(false)
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // A silent default handler keeps uncaught worker-thread exceptions from printing. The
        // previous handler is restored in finally, even if collection throws.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            gone.collectProductsAsync((1..5000).toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // All 5000 links fail with 404, so a size of exactly 5000 shows that no failure is lost
        // when threads add to notCollected together.
        assertEquals(5000, gone.notCollected.size)
    }

    @Test
    fun `typed language and command are asked again after an unknown word, until the input ends`() {
        val stdin = System.`in`
        try {
            // "de" is rejected, so the prompt reads the next line and returns UA.
            System.setIn(ByteArrayInputStream("de\nua\n".toByteArray()))
            assertEquals(Language.UA, Collector.handleLanguage())
            System.setIn(ByteArrayInputStream("ru\nboth\n".toByteArray()))
            // With "ua" and "both" passed, the typed "ru" is rejected and "both" is accepted.
            assertEquals(Language.BOTH, Collector.handleLanguage("ua", "both"))
            System.setIn(ByteArrayInputStream("everything\nsearch\ncategory\n".toByteArray()))
            // With "search" passed, both "everything" and the typed "search" are read past, and
            // CATEGORY is returned.
            assertEquals(Command.CATEGORY, Collector.handleDefaultCommand("search"))
            // the end of the input ends the asking instead of asking forever
            System.setIn(ByteArrayInputStream("de\n".toByteArray()))
            // The preemptive timeout fails the test instead of hanging if the loop never ends.
            // Running out of input ends the asking with a NullPointerException.
            assertTimeoutPreemptively(Duration.ofSeconds(10)) { assertThrows<NullPointerException> { Collector.handleLanguage() } }
            System.setIn(ByteArrayInputStream(ByteArray(0)))
            assertTimeoutPreemptively(Duration.ofSeconds(10)) { assertThrows<NullPointerException> { Collector.handleDefaultCommand() } }
        } finally {
            System.setIn(stdin)
        }
    }
}
