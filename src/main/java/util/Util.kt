package util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.StringReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.internal.StringUtil
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import util.parser.Product

/**
 * Helpers shared by all the parsers. Most of them come in two forms: `Util.f(x, a)` and `x.f(a)` (through `import util.Util.f`).
 */
@Suppress("MemberVisibilityCanBePrivate", "UNCHECKED_CAST")
object Util {

    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
    private const val USER_AGENT_POSTMAN = "PostmanRuntime/7.37.3"

    /** Folder of the pages kept by [getCached] and [executeCached] */
    private const val CACHE_DIR = "cache"

    private val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    /**
     * Weak keys: an entry lives only while its Connection is reachable. Access is synchronized
     * because requests may run on several threads.
     */
    private val cacheFilenames: MutableMap<Connection, String> = Collections.synchronizedMap(WeakHashMap())

    // Text

    fun remove(str: String, vararg remove: String, ignoreCase: Boolean = false): String =
        remove.fold(str) { acc, s -> acc.replace(s, "", ignoreCase) }

    fun remove(str: String, remove: String, ignoreCase: Boolean): String = str.replace(remove, "", ignoreCase)

    fun remove(str: String, vararg remove: Char): String = str.filterNot { it in remove }

    @JvmName("removeExt")
    fun String.remove(vararg remove: String, ignoreCase: Boolean = false): String = Util.remove(this, *remove, ignoreCase = ignoreCase)

    @JvmName("removeExt")
    fun String.remove(remove: String, ignoreCase: Boolean): String = Util.remove(this, remove, ignoreCase)

    @JvmName("removeExt")
    fun String.remove(vararg remove: Char): String = Util.remove(this, *remove)

    fun count(str: String, char: Char): Int = str.count { it == char }

    /**
     * Collapses only spaces; tabs and line breaks stay: "a   b" -> "a b".
     */
    fun removeDoubleSpaces(str: String): String = str.replace(Regex(" {2,}"), " ")

    fun containsAny(str: CharSequence, values: Array<out CharSequence>, ignoreCase: Boolean = false): Boolean =
        values.any { str.contains(it, ignoreCase) }

    @JvmName("containsAnyExt")
    fun CharSequence.containsAny(values: Array<out CharSequence>, ignoreCase: Boolean = false): Boolean = Util.containsAny(this, values, ignoreCase)

    @JvmName("containsAnyVararg")
    fun CharSequence.containsAny(vararg values: String, ignoreCase: Boolean = false): Boolean = Util.containsAny(this, values, ignoreCase)

    fun CharSequence.containsAny(values: Iterable<CharSequence>, ignoreCase: Boolean = false): Boolean =
        values.any { contains(it, ignoreCase) }

    fun containsAll(str: CharSequence, values: Array<out CharSequence>, ignoreCase: Boolean = false): Boolean =
        values.all { str.contains(it, ignoreCase) }

    fun containsAll(str: CharSequence, values: Collection<CharSequence>, ignoreCase: Boolean = false): Boolean =
        values.all { str.contains(it, ignoreCase) }

    fun String.equalsAny(values: Array<out String>, ignoreCase: Boolean = false): Boolean = values.any { equals(it, ignoreCase) }

    /**
     * When the delimiter is missing, the whole string is returned.
     */
    fun String.substringAfter(delimiter: String, ignoreCase: Boolean): String {
        val index = indexOf(delimiter, ignoreCase = ignoreCase)
        return if (index == -1) this else substring(index + delimiter.length)
    }

    fun filterNotBlank(list: Iterable<String>): List<String> = list.filter { it.isNotBlank() }

    @JvmName("filterNotBlankExt")
    fun Iterable<String>.filterNotBlank(): List<String> = Util.filterNotBlank(this)

    fun joinToString(list: Iterable<*>, separator: Char = ','): String = list.joinToString(separator.toString())

    fun <T> Iterable<T>.joinToString(separator: Char, transform: (T) -> CharSequence): String =
        joinToString(separator.toString(), transform = transform)

    /** Rounds to at most two digits after the point: 4.0 -> "4", 3.456 -> "3.46" */
    fun two2Digits(value: Double): String =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** Splits the list into [parts] lists of nearly equal size, in order (some may be empty) */
    fun <T> split(list: Collection<T>, parts: Int): List<List<T>> {
        // Part size is rounded up: 10 items in 3 parts -> 4, 4, 2; 3 items in 5 parts -> 1, 1, 1,
        // 0, 0. parts must be positive, since 0 divides by zero.
        val size = (list.size + parts - 1) / parts
        return (0 until parts).map { list.drop(it * size).take(size) }
    }

    /**
     * Order of first insertion is kept; a later pair with the same key replaces the value but
     * keeps its place.
     */
    fun <K, V> Iterable<Pair<K, V>>.toMutableMap(): MutableMap<K, V> = toMap(LinkedHashMap())

    /**
     * The cast checks T's class but not its type arguments, so a wrong List<X> shows up only when
     * an element is used.
     */
    inline fun <reified T> castTo(value: Any?): T = value as T

    @JvmName("castToExt")
    inline fun <reified T> Any?.castTo(): T = this as T

    /** Prints [value] and returns it */
    fun <T> print(value: T): T {
        println(value)
        return value
    }

    @JvmName("printExt")
    fun <T> T.print(): T = Util.print(this)

    /** Maps in parallel; the results come back in the order of the range */
    fun <R> IntRange.mapAsync(transform: (Int) -> R): List<R> {
        // At most 8 tasks run at once. get() waits in range order and rethrows the first failure
        // it meets as an ExecutionException. shutdown() does not stop tasks already submitted.
        val pool = Executors.newFixedThreadPool(8)
        try {
            return map { pool.submit<R> { transform(it) } }.map { it.get() }
        } finally {
            pool.shutdown()
        }
    }

    // Files and JSON

    fun readString(file: String, default: String? = null): String {
        val f = File(file)
        // The default is used only for a missing file; with no default, a missing file throws.
        if (!f.exists() && default != null) return default
        return f.readText()
    }

    /** Lines of the file, trimmed, without blank ones */
    fun readLines(file: String, default: List<String>? = null): List<String> {
        val f = File(file)
        if (!f.exists() && default != null) return default
        return f.readLines().map { it.trim() }.filter { it.isNotBlank() }
    }

    fun writeFile(text: String, file: String) {
        // absoluteFile gives a bare file name the working directory as parent;
        // File("x").parentFile is null.
        File(file).absoluteFile.parentFile.mkdirs()
        File(file).writeText(text)
    }

    /**
     * Lines are joined with "\n", with no newline after the last one.
     */
    fun writeFile(lines: Collection<String>, file: String) = writeFile(lines.joinToString("\n"), file)

    @JvmName("writeFileExt")
    fun Collection<String>.writeFile(file: String) = Util.writeFile(this, file)

    fun toJson(value: Any?): String = gson.toJson(value)

    fun toJsonAndWriteFile(value: Any?, file: String) = writeFile(toJson(value), file)

    @JvmName("toJsonAndWriteFileExt")
    fun Any?.toJsonAndWriteFile(file: String) = Util.toJsonAndWriteFile(this, file)

    // Excel

    fun readExcel(file: String): XSSFWorkbook = File(file).inputStream().use { XSSFWorkbook(it) }

    /** Rows of the first sheet as header -> cell text (blank cells as "") */
    fun readExcelRows(file: String): List<Map<String, String>> {
        val sheet = readExcel(file).getSheetAt(0)
        // An empty sheet gives no rows. Columns without a header name are dropped.
        val header = sheet.getRow(sheet.firstRowNum) ?: return emptyList()
        val names = (0 until header.lastCellNum).map { getString(header, it, "") }
        // Missing rows are skipped. When two columns share a header name, the later column wins.
        return (sheet.firstRowNum + 1..sheet.lastRowNum).mapNotNull { sheet.getRow(it) }.map { row ->
            names.withIndex().filter { it.value.isNotBlank() }.associate { it.value to getString(row, it.index, "") }
        }
    }

    /** Text of the cell as it is shown; [default] when there is no such cell, an error without it */
    fun getString(row: Row, column: Int, default: String? = null): String {
        // DataFormatter gives the text the cell shows, so a whole number reads "5", not "5.0".
        val cell = row.getCell(column) ?: return default ?: throw NoSuchElementException("No cell $column in row ${row.rowNum}")
        return DataFormatter().formatCellValue(cell)
    }

    /**
     * Reads back what [util.parser.Writer] wrote: the columns `name`, `category`, `images`, `description`, `price`,
     * `price special`, `sku`, `parent`, `available`, `link` fill the product, every other column is a spec.
     * @param skipBlank leave blank cells out of the specs
     */
    fun readProducts(file: String, skipBlank: Boolean = false): List<Product> = readExcelRows(file).map { row ->
        val specs = row.filterKeys { it !in PRODUCT_COLUMNS }.filterValues { !skipBlank || it.isNotBlank() }.toMutableMap()
        Product(
            row["name"] ?: "", row["category"] ?: "", row["images"] ?: "", row["description"] ?: "", row["price"] ?: "",
            row["price special"] ?: "", row["sku"] ?: "", row["parent"] ?: "", row["available"] == "true", specs, row["link"] ?: ""
        )
    }

    private val PRODUCT_COLUMNS = setOf("name", "category", "main image", "images", "description", "price", "price special", "sku", "parent", "available", "link")

    // XML

    fun readXmlString(xml: String): org.w3c.dom.Document =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))

    fun toList(nodes: NodeList): List<Node> = (0 until nodes.length).map { nodes.item(it) }

    /** Text of the first node named [tag], null when there is none */
    fun textFirst(nodes: NodeList, tag: String): String? = toList(nodes).firstOrNull { it.nodeName == tag }?.textContent

    // HTTP

    fun connect(url: String): Connection = Jsoup.connect(url)

    @JvmName("connectExt")
    fun String.connect(): Connection = Util.connect(this)

    fun xhr(con: Connection): Connection = con.header("X-Requested-With", "XMLHttpRequest")

    @JvmName("xhrExt")
    fun Connection.xhr(): Connection = Util.xhr(this)

    fun defaultUserAgent(con: Connection): Connection = con.userAgent(USER_AGENT)

    @JvmName("defaultUserAgentExt")
    fun Connection.defaultUserAgent(): Connection = Util.defaultUserAgent(this)

    fun userAgentPostman(con: Connection): Connection = con.userAgent(USER_AGENT_POSTMAN)

    fun accept(con: Connection, type: String): Connection = con.header("Accept", type)

    fun Connection.anyContentType(): Connection = ignoreContentType(true)

    fun Connection.ignoreContentType(): Connection = ignoreContentType(true)

    fun Connection.contentType(type: String): Connection = header("Content-Type", type)

    /** Adds the cookies of a browser export: a JSON list of objects with `name` and `value` */
    fun Connection.addCookies(file: String): Connection {
        // Values go through toString, so a numeric value arrives as Gson's Double text, "1.0", and
        // a missing name becomes "null".
        val cookies: List<Map<String, Any?>> = Gson().fromJson(readString(file), object : TypeToken<List<Map<String, Any?>>>() {}.type)
        cookies.forEach { cookie(it["name"].toString(), it["value"].toString()) }
        return this
    }

    fun download(con: Connection, file: String) {
        File(file).absoluteFile.parentFile.mkdirs()
        // ignoreContentType keeps jsoup from rejecting binary bodies such as images. The flag
        // stays set on con afterwards.
        File(file).writeBytes(con.ignoreContentType(true).execute().bodyAsBytes())
    }

    /** GET of the page; [browser] sends a browser's user agent */
    fun gget(url: String, browser: Boolean = false): Document = connect(url).let { if (browser) defaultUserAgent(it) else it }.get()

    fun String.gget(): Document = gget(this, false)

    /** Name of the file that keeps this connection's answer in the cache, instead of one made from its URL */
    fun setCacheFilename(con: Connection, name: String) {
        cacheFilenames[con] = name
    }

    private fun cacheFile(con: Connection): File {
        val request = con.request()
        // A name set by setCacheFilename wins. Otherwise the key joins URL, form data and body, so
        // POSTs that differ only in payload get separate files. Headers and cookies are not part
        // of it. The file name is the URL without its scheme, other characters as '_', at most 100
        // characters, then '-' and 12 hex digits of the SHA-1.
        val name = cacheFilenames[con] ?: run {
            val key = request.url().toString() + request.data().joinToString("&") + (request.requestBody() ?: "")
            val hash = MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
            request.url().toString().substringAfter("://").replace(Regex("[^A-Za-z0-9._-]"), "_").take(100) + "-" + hash.take(12)
        }
        return File(CACHE_DIR, name)
    }

    /**
     * Executes the request once: its body is kept in the cache and read from there the next time.
     * @param ignoreFailures an error status does not throw; its body is returned and not cached
     * @return whether the body came from the cache, and the body
     */
    fun executeCached(con: Connection, ignoreFailures: Boolean = false): Pair<Boolean, String> {
        val file = cacheFile(con)
        // A cached body is returned with no request and never expires; delete the file to fetch
        // again.
        if (file.exists()) return true to file.readText()
        // Without this, jsoup throws on a 4xx or 5xx status, and nothing is written.
        if (ignoreFailures) con.ignoreHttpErrors(true)
        val response = con.execute()
        val body = response.body()
        // Only statuses below 400 are stored, so a failed request is tried again next time.
        if (response.statusCode() < 400) {
            file.parentFile.mkdirs()
            file.writeText(body)
        }
        return false to body
    }

    @JvmName("executeCachedExt")
    fun Connection.executeCached(ignoreFailures: Boolean = false): Pair<Boolean, String> = Util.executeCached(this, ignoreFailures)

    fun getCached(url: String): Document = connect(url).getCached()

    @JvmName("getCachedExt")
    fun String.getCached(): Document = Util.getCached(this)

    /**
     * The request URL is the base URI, so absUrl resolves relative links even for a page read from
     * the cache.
     */
    fun Connection.getCached(): Document = Jsoup.parse(executeCached(this).second, request().url().toString())

    // Reading pages

    fun Element.textFirst(selector: String, default: String? = null): String =
        selectFirst(selector)?.text() ?: default ?: throw NoSuchElementException("No $selector")

    fun Element.ownTextFirst(selector: String, default: String? = null): String =
        selectFirst(selector)?.ownText() ?: default ?: throw NoSuchElementException("No $selector")

    fun Element.htmlFirst(selector: String, default: String? = null): String =
        selectFirst(selector)?.html() ?: default ?: throw NoSuchElementException("No $selector")

    /**
     * The default is computed only when nothing matches.
     */
    fun Element.htmlFirst(selector: String, default: () -> String): String = selectFirst(selector)?.html() ?: default()

    fun Element.contentFirst(selector: String, default: String? = null): String =
        selectFirst(selector)?.attr("content") ?: default ?: throw NoSuchElementException("No $selector")

    fun Element.valueFirst(selector: String): String = selectFirst(selector)?.attr("value") ?: throw NoSuchElementException("No $selector")

    fun exists(element: Element, selector: String): Boolean = element.selectFirst(selector) != null

    @JvmName("existsExt")
    fun Element.exists(selector: String): Boolean = Util.exists(this, selector)

    /** Absolute link of the element */
    fun Element.href(): String = absUrl("href").ifBlank { attr("href") }

    /** Link of the element resolved against [base] */
    fun href(element: Element, base: String): String = StringUtil.resolve(base, element.attr("href"))

    @JvmName("hrefExt")
    fun Element.href(base: String): String = Util.href(this, base)

    fun Elements.href(): List<String> = map { it.href() }

    fun Elements.href(base: String): List<String> = map { href(it, base) }

    fun Elements.src(): List<String> = map { it.attr("src") }

    /** The attribute's value after [prefix] (a relative link made absolute) */
    fun Element.attrWithPrefix(attribute: String, prefix: String = ""): String = prefix + attr(attribute)

    fun Elements.attrWithPrefix(attribute: String, prefix: String = ""): List<String> = map { it.attrWithPrefix(attribute, prefix) }

    fun Elements.eachHtml(): List<String> = map { it.html() }

    /** Each element (a `li`) as name -> value: its first and last child, or its text split at ':' */
    fun Elements.specs(): MutableMap<String, String> = associate {
        // With two or more children, the first child's text minus spaces and ':' is the name and
        // the last child's text the value. Otherwise "Color: Red" -> "Color" to "Red", and text
        // with no ':' becomes a name with "". A repeated name keeps the last value.
        if (it.childrenSize() > 1) it.child(0).text().trim(' ', ':') to it.child(it.childrenSize() - 1).text().trim()
        else it.text().substringBefore(':').trim() to it.text().substringAfter(':', "").trim()
    }.toMutableMap()

    /** scheme://host of the page: its location, else its canonical link */
    fun Document.getMainUrl(): String {
        // location() is empty for a page parsed from a string without a base URI, hence the
        // fallbacks.
        val url = location().ifBlank { selectFirst("link[rel=canonical]")?.attr("href") ?: contentFirst("meta[property=og:url]", "") }
        return URI(url).let { "${it.scheme}://${it.host}" }
    }

    fun parseHtml(html: String): Document = Jsoup.parse(html)

    @JvmName("parseHtmlExt")
    fun String.parseHtml(): Document = Util.parseHtml(this)

    /** https://youtu.be/<id> of a YouTube link (watch?v=, embed/, youtu.be/) */
    fun convertToShortYoutubeUrl(url: String): String {
        // Any "v=" wins: ".../watch?v=abc&t=5" -> "abc". Otherwise the last path segment:
        // ".../embed/abc?rel=0" -> "abc".
        val id = if ("v=" in url) url.substringAfter("v=").substringBefore('&')
        else url.substringBefore('?').trimEnd('/').substringAfterLast('/')
        return "https://youtu.be/$id"
    }

    fun <V> rename(map: MutableMap<String, V>, from: String, to: String) {
        // A value already under to is replaced. A null value stored under from is moved as well.
        if (map.containsKey(from)) map[to] = map.remove(from) as V
    }

    /** Ties the variations of one product together: each gets the first one's sku as its parent */
    fun Collection<Product>.addParent(): Collection<Product> {
        // The first product gets its own sku as parent too. An empty collection comes back
        // unchanged.
        val parent = firstOrNull()?.sku ?: return this
        forEach { it.parent = parent }
        return this
    }
}
