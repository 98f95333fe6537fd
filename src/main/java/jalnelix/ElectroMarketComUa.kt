/*
 * Scrapes product data from a shop site and writes it to XML or XLSX files. main picks the mode:
 * the "xml" argument forces Russian, crawls every root category and writes XML with a stock
 * column, while interactive use asks for a language and a command. all() and category() turn
 * category pages into product links, following subcategories and pagination. product() parses each
 * page and also records that page's Russian URL in ru, which the BOTH mode later collects a second
 * time.
 */
package jalnelix

import util.Util
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.remove
import util.Util.src
import util.Util.textFirst
import util.parser.Collector
import util.parser.Collector.Companion.Language
import util.parser.Product
import util.parser.Writer
import kotlin.system.exitProcess

@Suppress("unused")
object ElectroMarketComUa {
    /**
     * Must be assigned before all(), category() or setLang() run, because setLang's default
     * parameter reads it and an unassigned lateinit throws.
     */
    private lateinit var lng: Language
    private val ru = mutableListOf<String>() // full links to russian version

    @JvmStatic
    fun main(args: Array<String>) {
        val collector = Collector<String> { listOf(product(it)) }
        val writer = Writer()
        if (args.getOrNull(0) == "xml") {
            lng = Language.RU
            writer.setXmlOfferID { it.sku + "987123" } // add suffix to offer id
            Util.split(collector.collectProducts(all()), 3).forEachIndexed { i, list ->
                list.forEach { pr -> pr.specs["stock_quantity"] = if (pr.available) "100" else "0" }
                writer.writeXml("electro-$i.xml", list, listOf("stock_quantity"))
            }
        } else {
            lng = Collector.handleLanguage()
            println("all - весь сайт")
            println("category - категория (можно с фильтрами)")
            val command = readLine()
            val links = when (command) {
                "all" -> all()
                "category" -> {
                    println("Введите ссылку на категорию")
                    val category = readLine()!!
                    category(category)
                }

                else -> {
                    println("Команда не найдена")
                    exitProcess(1)
                }
            }
            writer.splitFilesByCount(4500)
            // The Russian list is read only after the Ukrainian products are collected, because
            // product() fills ru during that first collection.
            if (lng == Language.BOTH) {
                writer.writeXlsx("electro-market-$command-ua", collector.collectProducts(links))
                writer.writeXlsx(
                    "electro-market-$command-ru",
                    collector.collectProducts(ru.toList())
                )
            } else {
                writer.writeXlsx("electro-market-$command-${lng.name}", collector.collectProducts(links))
            }
        }
    }

    /**
     * @param link link to product in any language
     */
    private fun product(link: String): Product {
        val doc = gget(link, true)
        // The first language link without a class is taken as the Russian page; the !! throws if a
        // page has none.
        val russianUrl = doc.selectFirst("div.languages a:not([class])")!!
        ru.add(href(russianUrl, "https://electro-market.com.ua/"))

        val images = mutableListOf<String>()
        val specs = mutableMapOf<String, String>()

        // Only list items with at least two children count, and the first child's text is trimmed
        // of spaces and colons, so "Power:" becomes the key "Power". A repeated key keeps the
        // later value.
        specs.putAll(doc.select("ul.product-char__list li").toList()
            .filter { it.childrenSize() > 1 }
            .map { Pair(it.child(0).text().trim(' ', ':'), it.child(1).text()) }
        )
        val imgs = doc.select("div.product-single__images > a > img")
        images.addAll(imgs.src().map { it.replaceFirst("//", "https://") })
        val name = doc.textFirst("div.product-single__header h1")
        // The first breadcrumb is dropped, and the rest form a path such as "Lighting/Lamps".
        val category = doc.select("div.breadcrumbs a").toList().drop(1).joinToString("/") { it.text() }
        val imgsJoined = images.distinct().joinToString(";")
        val desc = doc.htmlFirst("div#productwholereviewdescription", "")
        // The price is cut from the raw HTML after the first "price": up to a quote, then up to a
        // comma. For example, "price":120.5,"x" yields 120.5.
        val price = when {
            "\"price\":" in doc.html() -> doc.html().substringAfter("\"price\":").substringBefore('"')
                .substringBefore(',')
            else -> ""
        }
        // Keeps the text after the first colon, so "SKU: 4411" becomes "4411".
        val sku = doc.textFirst("span.sku").substringAfter(':').trim()
        val available = "\"availability\":\"InStock\"" in doc.html()
        return Product(
            name, category, imgsJoined, desc, price, "",
            sku, "", available, specs, link
        )
    }

    /**
     * A page showing subcategory tiles is expanded by recursing into each tile. Otherwise the
     * page's product titles are collected across at most 200 pages.
     */
    private fun category(link: String): Collection<String> {
        val doc = gget(setLang(link), true)
        if (doc.exists("div.productcat-list__img > a")) {
            return doc.select("div.productcat-list__img > a")
                .href("https://electro-market.com.ua/")
                .map { category(it) }.flatten()
        }
        val res = mutableListOf<String>()
        for (i in 1..200) {
            Util.print("Page $i")
            if (i == 1) Util.print("Collecting category ${doc.select("ul.breadcrumbs-list > li").last()!!.text()}")
            // Later pages are built from the category URL with ".html" removed, so
            // ".../lamps.html" becomes ".../lamps/page-2.html", with the language segment applied.
            val page = if (i == 1) doc else gget(
                setLang(
                    link.remove(".html") + "/page-$i.html"
                ), true
            )
            res.addAll(page.select("div.products-list__title > a").href("https://electro-market.com.ua/"))
            // pagination is always read from the first page
            if (!doc.exists("div.pagination a")) break
            // Ignoring the next arrow, the last pagination link holds the highest page number.
            // With links "1 2 3 next", the loop stops after i = 3.
            if (doc.select("div.pagination a").toList()
                    .filterNot { it.hasClass("pagination-next") }.last()!!.text() == i.toString()
            ) break
        }
        return res
    }

    private fun all(): Collection<String> {
        var list = listOf(
            "https://electro-market.com.ua/uk/ctcat/osvitlennya.html",
            "https://electro-market.com.ua/uk/ctcat/elektroobladnannya.html",
            "https://electro-market.com.ua/uk/ctcat/elektrofyrnityra.html",
            "https://electro-market.com.ua/uk/ctcat/kabel-provid.html",
            "https://electro-market.com.ua/uk/ctcat/vse-dlya-montazhy.html",
            "https://electro-market.com.ua/uk/ctcat/schitove-obladnannya.html",
            "https://electro-market.com.ua/uk/ctcat/tovari-dlya-domy.html",
            "https://electro-market.com.ua/uk/ctcat/tepla-pidloga.html",
            "https://electro-market.com.ua/uk/ctcat/instrymenti.html",
            "https://electro-market.com.ua/uk/actions.html"

        )
        // In Russian mode, each root URL is swapped for the Russian link read from its own page.
        if (lng == Language.RU) {
            list = list.map {
                href(
                    gget(it, true).selectFirst(
                        "div.languages a:not([class])"
                    )!!,
                    "https://electro-market.com.ua/"
                )
            }
        }
        // distinct drops products that are reachable from more than one category.
        return list.map { category(it) }.flatten().distinct()
    }

    /**
     * @param lang - force language. If omitted, global lang is used (UA when both)
     */
    private fun setLang(url: String, lang: Language = if (lng == Language.BOTH) Language.UA else lng): String {
        // Russian removes the "/uk/" segment and any other language inserts it, so
        // ".ua/ctcat/a.html" becomes ".ua/uk/ctcat/a.html". A URL already in the target form is
        // returned unchanged.
        return if (lang == Language.RU)
            if (".ua/uk/" in url) url.replaceFirst(".ua/uk/", ".ua/") else url
        else
            if (".ua/uk/" !in url) url.replaceFirst(".ua/", ".ua/uk/") else url
    }
}
