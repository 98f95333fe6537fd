/*
 * Scrapes products from the ibis shop pages through one shared Chrome browser and writes them out
 * as XML files or Excel workbooks. main first gathers product page links from a console menu, a
 * saved links file or a category crawl, then passes them with a language choice to writeXml or
 * writeExcel. Both hand the links to a Collector that calls collectProducts for each link.
 * collectProducts asks the shop API for the page's variants and turns each variant page into a
 * Product through collectProductSingle. Every page load goes through gget and the one driver,
 * which main quits once writing is done.
 */
package ibis

import com.google.gson.Gson
import org.jsoup.nodes.Document
import org.openqa.selenium.chrome.ChromeDriver
import util.Util
import util.Util.castTo
import util.Util.exists
import util.Util.getMainUrl
import util.Util.href
import util.Util.htmlFirst
import util.Util.ownTextFirst
import util.Util.remove
import util.Util.specs
import util.Util.src
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

object IbisNetUa {

    /**
     * Single browser instance behind every gget call; main calls quit on it after the write step
     * in both modes.
     */
    private val driver = ChromeDriver()

    private val ua = ConcurrentHashMap<String, Pair<String?, String?>>()

    /**
     * Links are first mapped to the Russian form, then cut at the first ';' and deduplicated, so
     * ".../ua/x/" and ".../x/" end up as one ".../x/" entry.
     */
    private val writeXml = { links: Collection<String>, lang: String ->
        val collector = Collector(::collectProducts)

        val products = collector.collectProducts(getRu(links).distinct().map { it.substringBefore(';') })

        val writer = Writer()
        writer.offerID { it.sku }

        // one XML file per top-level category
        val groups = products.groupBy {
            // Groups by the second breadcrumb part: "Camping/Tents/Small" gives "Tents", while a
            // category with no '/' such as "Camping" stays "Camping", because substringAfter
            // returns the whole string when the delimiter is missing.
            it.category.substringAfter('/').substringBefore('/')
        }
        for ((category, products) in groups) {
            // A blank group name is written as "empty.xml"; every file goes under the ibis/
            // folder.
            writer.writeXml("ibis/" + category.ifBlank { "empty" } + ".xml", products, arrayOf("name_ua", "description_ua"), true)
        }
    }

    /**
     * For each chosen language it writes one combined workbook, then the same products again split
     * into per-category files under ua/ or ru/, with at most 5000 products per file.
     */
    private val writeExcel = { links: Collection<String>, lang: String ->
        val collector = Collector(::collectProducts)
        collector.threads(3)
        val writer = Writer()
        writer.skipColumns(arrayOf("main image"))
        File("ua").mkdirs()
        File("ru").mkdirs()
        writer.splitFilesByCount(5000)
        if (lang == "ua") {
            val products = collector.collectProducts(getUa(links))
            writer.writeXlsx(products, "ibis-ua")
            // Folder name is the third breadcrumb part, else the second, else the first: "A/B/C"
            // goes to "ua/C", "A/B" to "ua/B", and "A" to "ua/A".
            writer.splitFilesBy { _, products ->
                products.groupBy { "ua/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it[0] } }
            }
            writer.writeXlsx(products)
            // Restores the default split so a later write on this writer is not grouped by
            // category.
            writer.setSplitFilesBy(writer.defaultSplitFiles)
        }
        if (lang == "ru") {
            val products = collector.collectProducts(getRu(links))
            writer.writeXlsx(products, "ibis-ru")
            writer.splitFilesBy { _, products ->
                products.groupBy { "ru/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it[0] } }
            }
            writer.writeXlsx(products)
            writer.setSplitFilesBy(writer.defaultSplitFiles)
        }
        if (lang == "both") {
            // In "both" mode the pages are fetched twice, once per language URL form, so each
            // language gets its own scraped text.
            var products = collector.collectProducts(getUa(links))
            writer.writeXlsx(products, "ibis-ua")
            writer.splitFilesBy { _, products ->
                products.groupBy { "ua/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it[0] } }
            }
            writer.writeXlsx(products)
            writer.setSplitFilesBy(writer.defaultSplitFiles)
            products = collector.collectProducts(getRu(links))
            writer.writeXlsx(products, "ibis-ru")
            writer.splitFilesBy { _, products ->
                products.groupBy { "ru/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it[0] } }
            }
            writer.writeXlsx(products)
        }
    }

    /**
     * Every link handed to collectProductSingle is appended here.
     */
    private val collected = mutableListOf<String>()

    private val exists = CopyOnWriteArrayList<String>()

    /**
     * Loads the URL in the shared driver and waits a random 1000 to 3499 ms before reading the
     * page source, so the parsed Document reflects the page after that pause.
     */
    private fun gget(url: String, browser: Boolean = true): Document {
        driver.get(url)
        Thread.sleep(Random.nextLong(1000, 3500))
        val html = driver.pageSource!!
        return Util.parseHtml(html)
    }

    private fun saveUa() {}

    /**
     * "single" is accepted even though the menu does not list it; any other input, including end
     * of input, ends the process with exit code 2.
     */
    private fun getLinks(): Collection<String> {
        println("Enter command")
        println("category - ссылка на категорию")
        println("search - поиск по артикулу или ключевым словам")
        println("file - список ссылок из файла")
        println("all - все товары")
        when (readLine()) {
            "category" -> {
                println("Enter link")
                return category(readLine()!!)
            }

            "search", "sku" -> {
                println("Enter Search string")
                // The search text is URL-encoded as UTF-8 because it is placed directly into the
                // query string.
                return collectSearch(readLine()!!.let { URLEncoder.encode(it, "utf8") })
            }

            "single" -> {
                println("Введите ссылку на товар")
                return listOf(readLine()!!)
            }

            "file" -> {
                println("Enter file name")
                return Util.readLines(readLine()!!)
            }

            "all" -> {
                return collectAllLinks()
            }

            else -> {
                println("Unknown command")
                exitProcess(2)
            }
        }
    }

    private fun getUa(collected: Collection<String>) = collected.map { if (it.contains(".ua/ua/")) it else it.replace(".ua/", ".ua/ua/") }

    /**
     * Reverse of getUa: removes the "/ua" segment after ".ua" so the Russian page is loaded.
     */
    private fun getRu(collected: Collection<String>) = collected.map { if (!it.contains(".ua/ua/")) it else it.replace(".ua/ua/", ".ua/") }

    @JvmStatic
    fun main(args: Array<String>) {
        println("IBIS Parser")
        val links = mutableListOf<String>()
        var lang = ""
        val writeFunction: (Collection<String>, String) -> Unit
        val start: Long
        // In xml mode lang stays empty. The second argument "file" reuses the saved
        // ibis-links.txt; otherwise a full crawl runs and its result is saved to that file.
        if (args.isNotEmpty() && args[0] == "xml") {
            start = System.currentTimeMillis()
            writeFunction = writeXml
            if (args.getOrNull(1) == "file") {
                links.addAll(Util.readLines("ibis-links.txt"))
            } else {
                links.addAll(collectAllLinks())
                Util.writeFile(links, "ibis-links.txt")
            }
        } else {
            println("Выберите язык: ru, ua, both (оба)")
            lang = Collector.handleLanguage().toString().lowercase()
            start = System.currentTimeMillis()
            links.addAll(getLinks())
            writeFunction = writeExcel
        }
        Util.print("Найдено ссылок на товары: " + links.size)
        // Measures only the link-gathering phase; for example 3725 s prints as 1 hour, 2 minutes
        // and 5 seconds.
        var diff = (System.currentTimeMillis() - start) / 1000
        val hours = diff / 3600
        val minutes = diff % 3600 / 60
        val seconds = diff % 60
        println("Парсинг списка ссылок занял : $hours часов, $minutes минут и $seconds секунд, парсинг...")
        writeFunction(links, lang)
        // xml mode returns without waiting for a key press, so it can run unattended.
        if (args.isNotEmpty() && args[0] == "xml") {
            println("Done")
            driver.quit()
            return
        }
        println("Нажмите любую кнопку для завершения.")
        driver.quit()
        readLine()
    }

    // Collects the product page and all of its variants listed by the shop API
    internal fun collectProducts(link: String): Collection<Product> {
        // Loads the page itself, then keeps its link with exactly one trailing slash. The API slug
        // is the last path segment, so ".../cat/tent-x/" queries "tent-x".
        gget(link)
        val links = mutableSetOf(link.trim('/') + "/")
        val apiUrl = "https://shop.ibis.net.ua/api/v2/shop/products-by-variant-slug/" + link.trim('/').substringAfterLast('/')
        var con = Util.connect(apiUrl.trim(' ', '/')).ignoreContentType(true)
        var res = Util.userAgentPostman(con).execute().body()
        Util.writeFile(res,"x.txt")
        // The response body is saved to x.txt and parsed with Gson into a string-keyed map, using
        // the type from IbisNetUaCollectProductsInlinedFromJsonClosure.
        var data: Map<String, Any?> = Gson().fromJson(res, IbisNetUaCollectProductsInlinedFromJsonClosure().type)
        // Each variant URL is the parent path of the link plus the slug. The set drops the
        // original page if the API also lists it as a variant. When the "variants" cast yields
        // null, only the original link is scraped.
        data["variants"].castTo<List<Map<String, Any?>>>()?.forEach {
            val referer = link.trim('/').substringBeforeLast('/') + '/'
            val slug = it["slug"].castTo<String>()
            links.add(referer + slug.trim(' ', '/') + '/')
        }
        return links.map { collectProductSingle(it) }
    }

    private fun collectProductSingle(link: String): Product {
        return collectProductSingle(link, gget(link))
    }

    private fun collectProductSingle(link: String, all: Document): Product {
        collected.add(link)
        Util.print("Single $link")
        val allImages = all.select("div.lst > a").href(all.getMainUrl()).toMutableSet()
        if (allImages.isEmpty()) allImages.addAll(all.select("div.pi_imgwrp > a").href(all.getMainUrl()))
        val prices = mutableSetOf<Float>()
        // Removes the small label and the icon inside each price block so the remaining text
        // parses as a number. An unparsable current price is skipped, but an unparsable old price
        // throws.
        all.selectFirst("div.pi_pak_content")?.remove()
        if (all.exists("div.product_info_header div.pb_price")) {
            all.selectFirst("div.product_info_header div.pb_price > small")?.remove()
            all.selectFirst("div.product_info_header div.pb_price > span.estimated-price-icon")?.remove()
            all.textFirst("div.product_info_header div.pb_price").remove("\n").toFloatOrNull()?.let { prices.add(it) }
        }
        if (all.exists("div.product_info_header div.pb_oldprice")) {
            all.selectFirst("div.product_info_header div.pb_oldprice > small")?.remove()
            all.selectFirst("div.product_info_header div.pb_oldprice > span.estimated-price-icon")?.remove()
            prices.add(all.textFirst("div.product_info_header div.pb_oldprice").remove("\n").toFloat())
        }

        // The initial-price attribute is required: the !! throws if no element carries it.
        val initialPrice = all.selectFirst("div[initial-price]")!!.attr("initial-price")
        prices.add(initialPrice.toFloat())

        if (prices.isEmpty()) prices.add(0f)

        val name = all.textFirst("h1#variant-title")
        // The first two breadcrumb links are dropped; the rest are joined with '/' to build the
        // category path that the writers split on.
        val category = all.select("nav[aria-label=\"Breadcrumb\"] a").drop(2).joinToString("/") { it.text() }
        var img = all.select("#mainContentWrapper > main > div.bg-white.lg\\:bg-gray.h-full.lg\\:pb-\\[100px\\] > div.container.space-y-2\\.5.pt-0 > div.space-y-4.lg\\:space-y-0 > div.bg-white.auto-rows-min.grid-cols-2.gap-x-\\[30px\\].pl-\\[41px\\].pb-6.hidden.lg\\:grid > div:nth-child(1) > div:nth-child(1) > div.relative.width-full.max-w-full.z-0 > div.swiper.swiper-initialized.swiper-horizontal.preview-swiper.w-full.h-\\[300px\\].lg\\:h-\\[400px\\] > div img").src().joinToString(";")
        var description = all.htmlFirst("div[expandable] > div[class=\"\"]", "")
        // The highest collected price becomes price and the lowest becomes priceSpecial; with 1200
        // and 999 they are "1200.0" and "999.0".
        var price = prices.maxOrNull().toString()
        var priceSpecial = prices.minOrNull().toString()
        var article = all.ownTextFirst("span#variant-code").trim()
        // A red stock marker means out of stock. Otherwise the product counts as in stock only
        // when the availability link is exactly the schema.org InStock URL.
        var stock = if (all.exists("div.product_info_header div.pb_stock > span.red")) false else {
            val availability = all.selectFirst("link[itemprop=\"availability\"]")?.href()
            availability == "https://schema.org/InStock"
        }

        var elements = all.select("ul.space-y-3 > li")
        println(elements.size)

        var properties = elements.specs()

        return Product(name, category, img, description, price, priceSpecial, article, "", stock, properties, link)
    }

    /**
     * Crawls a single category root and saves the deduplicated result to ibis-links.txt, the file
     * that xml mode's "file" option reads.
     */
    private fun collectAllLinks(): Collection<String> {
        val links = listOf(
            "https://ibis-gear.com/kempinh/"
        ).map { category(it) }.flatten().distinct()

        Util.writeFile(links, "ibis-links.txt")
        return links
    }

    private fun collectSearch(request: String): Collection<String> {
        val links = mutableListOf<String>()
        // Reads up to 200 result pages and stops at the first page that has no product name links.
        for (i in 1..200) {
            val res = gget("https://ibis.net.ua/ua/search/?searchstring=$request&page=$i")
            if (!res.exists("a.pb_product_name")) break
            links.addAll(res.select("a.pb_product_name").href(res.getMainUrl()))
        }
        return links
    }

    private fun category(category: String): Collection<String> {
        val links = mutableListOf<String>()
        // Pages through the category until a page shows no item-container links; 1079 is only the
        // upper limit on pages read.
        for (i in 1..1079) {
            Util.print(category + " " + (i+1))
            val all = gget(category + "?page=" + i)
            if (!all.exists("div.item-container > a")) break
            links.addAll(all.select("div.item-container > a").href(all.getMainUrl()))
        }

        return links
    }

    private fun collectChildren(links: Collection<String>): MutableList<String> {
        return links.mapNotNull {
            Util.print("Children " + it)
            val exist = exists.any { r -> r.contains(it) }
            if (exist) {
                Util.print("$it exists")
                null
            } else {
                val all = try {
                    gget(it, true)
                } catch (e: Exception) {
                    Thread.sleep(1500)
                    try {
                        gget(it, true)
                    } catch (e: Exception) {
                        null
                    }
                }
                val links = all?.run { if (exists("div.pb_right_side > a.pb_product_name")) select("div.pb_right_side > a.pb_product_name").href(getMainUrl()) else listOf(it) }?.joinToString(";")
                links?.also { exists.add(it) }
            }
        }.toMutableList()
    }

}
