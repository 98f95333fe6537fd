/*
 * Runs a caller-supplied function that turns each input item into products, either one at a time
 * or on a fixed thread pool, and collects all results into one list. Failures go through a retry
 * policy set by the fluent setters, and items that finally fail are recorded in notCollected. Each
 * collect method clears notCollected first, so the set reflects only the latest run. The companion
 * reads a language or command from standard input, asking again until it gets a valid choice that
 * is allowed.
 */
package util.parser

import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.jsoup.HttpStatusException

import util.Util

/**
 * The default collectProduct throws NotImplementedError. That is an Error, not an Exception, so
 * collProd's catch does not retry it and it ends the run.
 */
class Collector<T>(
    var collectProduct: (T) -> Collection<Product> = {
        TODO("Set CollectProduct")
    }
) {
    // Used only by collectProductsAsync as the pool size; values below 1 are rejected there.
    var threads: Int = 2

    /**
     * Ignore SocketTimeoutException
     */
    var ignoreTimeout: Boolean = true

    /**
     * Amount of retry attempts total
     */
    var retryAmount: Int = 5

    /**
     * Time between retries in case of an error
     */
    var errorRetryTimeout: Long = 0

    /**
     * Schedule retry in case of any error
     */
    var ignoreAllErrors: Boolean = false

    /**
     * If true, 404 errors are not retried; the link is added to [notCollected] at once
     */
    var skip404: Boolean = true

    // Controls only the per-item progress lines; collProd prints errors and stack traces whatever
    // this is set to.
    var log: Boolean = true

    /**
     * Stored when exception occurred
     */
    val notCollected: MutableSet<T> = Collections.synchronizedSet(mutableSetOf())

    // Read only by the sequential collectProducts, after each successful item; the returned value
    // is passed to Thread.sleep as milliseconds.
    var timeout: (() -> Long)? = null

    /**
     * Timeout that will be applied every product collecting
     */
    fun timeout(v: () -> Long) = apply { timeout = v }

    fun threads(v: Int) = apply {
        threads = v
    }


    /**
     * Handling every error as recoverable (e.g. by a raw delay)
     */
    fun ignoreAllErrors(v: Boolean) = apply {
        ignoreAllErrors = v
    }

    /**
     * Time between retries in case of an error
     */
    fun errorRetryTimeout(v: Long) = apply {
        errorRetryTimeout = v
    }

    /**
     * Ignore SocketTimeoutException
     */
    fun ignoreTimeout(v: Boolean) = apply {
        ignoreTimeout = v
    }

    /**
     * Amount of retry attempts total
     */
    fun retryAmount(v: Int) = apply {
        retryAmount = v
    }

    /**
     * If true, 404 errors are not retried; the link is added to [notCollected] at once
     */
    fun skip404(v: Boolean) = apply {
        skip404 = v
    }

    fun log(v: Boolean) = apply { log = v }

    // Retries the same item in place. With retryAmount 5 and ignoreAllErrors false, failures 1 to
    // 5 sleep and retry, and failure 6 falls through. If that failure is a SocketTimeoutException
    // and ignoreTimeout is set, the loop goes on with no limit or sleep; otherwise the item goes
    // into notCollected and the exception is rethrown. With ignoreAllErrors set, every Exception
    // retries without limit.
    private fun collProd(link: T): Collection<Product> {
        var times = 0
        while (true) {
            try {
                return collectProduct(link)
            } catch (e: Exception) {
                // Checked before any counting, so a 404 under skip404 is never retried.
                if (skip404) {
                    if (e is HttpStatusException && e.statusCode == 404) {
                        notCollected += link
                        throw e
                    }
                }
                Util.print("ERR $link")
                e.printStackTrace(System.err)
                ++times

                if (times <= retryAmount && !ignoreAllErrors) {
                    Util.print("Retrying $link")
                    Thread.sleep(errorRetryTimeout)
                    continue
                }

                if (ignoreAllErrors) {
                    if (errorRetryTimeout > 0) Thread.sleep(errorRetryTimeout)
                    continue
                }

                // Reached only after the counted retries run out, so timeouts can then loop with
                // no limit.
                if (e is SocketTimeoutException && ignoreTimeout) continue

                notCollected += link
                throw e
            }
        }
    }

    // Results come back in completion order, not input order. When collProd throws inside a task,
    // that task adds nothing; the item is already in notCollected.
    fun collectProductsAsync(list: Collection<T>): List<Product> {

        notCollected.clear()

        if (threads < 1) throw IllegalArgumentException("Threads < 1 ($threads)")

        // A copy-on-write list lets the pool threads append concurrently.
        val items = CopyOnWriteArrayList<Product>()

        val pool = Executors.newFixedThreadPool(threads)

        // Counts finished items across threads, only for the log numbering.
        val counter = AtomicInteger()

        list.forEach { element ->
            pool.execute {
                items += collProd(element)

                if (log) println("Collected $element (N-${counter.incrementAndGet()}); total: ${items.size}")
            }
        }

        // shutdown accepts no new tasks, and awaitTermination then blocks until every queued task
        // has finished before the list is returned.
        pool.shutdown()

        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)

        return items
    }

    fun collectProducts(item: T) = collectProducts(listOf(item))


    // Each item's exception is caught and turned into an empty list, so later items still run;
    // index counts input positions from 0.
    fun collectProducts(list: Collection<T>): List<Product> {

        notCollected.clear()

        return list.mapIndexed { index, element ->
            try {
                collProd(element).also {
                    if (log) Util.print("$element (N-$index) collected")
                    // The pause happens only after a success; failed items go straight to the next
                    // one.
                    timeout?.let { Thread.sleep(it()) }
                }
            } catch (e: Exception) {
                if (log) System.err.println("$element (N-$index) ERROR")
                emptyList()
            }
        }.flatten()
    }


    companion object {

        /**
         * Fixes the item type to String.
         */
        fun new(collectProduct: (String) -> Collection<Product> = { TODO("Set CollectProduct") }) =
            Collector(collectProduct)

        fun handleLanguage(
            vararg available: String = Language.values().map { it.name.toLowerCase() }.toTypedArray()
        ): Language {
            return handleLanguage(available.toList())
        }

        /**
         * Input is upper-cased to match an enum name, then the lower-cased name must be in
         * available. For example, "ru" becomes RU and is accepted only if "ru" is listed.
         * readLine()!! throws when input ends.
         */
        fun handleLanguage(available: Collection<String> = Language.values().map { it.name.toLowerCase() }): Language {

            var lng: Language? = null

            while (lng == null) {

                println("Enter language (${available.joinToString(", ")})")

                lng = try {
                    val text = readLine()!!
                    Language.valueOf(text.toUpperCase())
                } catch (e: IllegalArgumentException) {
                    null
                }

                if (lng == null) {
                    println("Unknown language")
                    continue
                }

                if (lng.name.toLowerCase() !in available) {
                    println("Language $lng not available")
                    lng = null
                }
            }

            return lng
        }

        /**
         * Names in unavailable are compared with the lower-cased enum name, so they must be given
         * in lower case.
         */
        fun handleDefaultCommand(vararg unavailable: String): Command {
            println("Enter command")

            var command: Command? = null

            while (command == null) {
                printCommands(*unavailable)

                command = try {
                    val text = readLine()!!
                    Command.valueOf(text.toUpperCase())
                } catch (e: IllegalArgumentException) {
                    null
                }

                if (command == null) {
                    println("Unknown command")
                    continue
                }

                if (command.name.toLowerCase() in unavailable) {
                    println("Command ${command.name} not available")
                    command = null
                }
            }

            // Prints the prompt for the input the caller reads next for the chosen command.
            when (command) {
                Command.ALL -> println("Collecting all site...")
                Command.CATEGORY -> println("Enter link to category")
                Command.FILE -> println("Enter file name")
                Command.SEARCH -> println("Enter search query")
                Command.LINK -> println("Enter link to product")
            }

            return command
        }

        enum class Command {ALL, CATEGORY, FILE, SEARCH, LINK}

        enum class Language {UA, RU, BOTH}

        private fun printCommands(vararg unavailable: String) {

            println("Available commands:")

            // The keys must match the lower-cased Command names so the same unavailable strings
            // hide the matching entries.
            mapOf(
                "all" to "Whole site",
                "category" to "By category link",
                "file" to "Links from file",
                "search" to "Search",
                "link" to "Single link"
            ).filterKeys { it !in unavailable }.forEach { (k, v) -> println("$k - $v") }

        }
    }

}
