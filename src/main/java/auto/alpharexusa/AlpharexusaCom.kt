/*
 * Scrapes product pages from a lighting catalogue site, turns each page into a Product whose spec
 * map uses Russian-labelled marketplace fields, and writes all products to an xlsx sheet. First,
 * collectLinks gathers product URLs, either from the saved alpharex.txt list or by paging through
 * category listings. Next, collectProduct parses each page into a name, price, specs, images and a
 * cleaned description, rewriting the fitment text into slash-separated "YY-YY Make Model" entries.
 * Finally, main expands those entries per year with addAutos and derives the title, storefront
 * link and naming fields. Every page is fetched before any product is post-processed.
 */
package auto.alpharexusa

import java.io.File
import util.CarUtil.getNameCar
import util.CarUtil.getNameYear
import util.CarUtil.toUrl
import util.CarUtil.transformCars
import util.Util.connect
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.getCached
import util.Util.href
import util.Util.print
import util.Util.readLines
import util.Util.remove
import util.Util.textFirst
import util.Util.writeFile
import util.parser.Product
import util.parser.Writer

object AlpharexusaCom {

    @JvmStatic
    fun main(args: Array<String>) {
        val links = collectLinks()
        val products = links.map { collectProduct(it) }
        for (product in products) {
            print("Current ${product.link}")
            // The series is the word just before "-Series", so "X LUXX-Series Headlights" gives
            // "LUXX". Names without "-Series" yield an empty series.
            val series = product.name.substringBefore("-Series", "").substringAfterLast(' ')
            val autos = mutableSetOf<String>()
            // collectProduct always sets "auto", possibly to "". An empty value splits into one
            // blank entry, which makes addAutos throw.
            for (car in product.specs["auto"]!!.split("/")) {
                try {
                    // An entry that fails to parse is printed and skipped, so one bad fitment does
                    // not abort the whole run.
                    autos.addAutos(car)
                } catch (e: Exception) {
                    print(car)
                }
            }
            // The fitment cell is the transformed year||make||model entries, comma-joined inside
            // braces.
            product.specs["auto"] = "{${transformCars(autos).joinToString(",")}}"

            // Only names containing "Tail Lights" are marked as rear. Every other product, fog
            // lights and converters included, is treated as front "Headlights".
            val light = if (product.name.contains("Tail Lights")) {
                product.specs["Сторона установки"] = "Зад"
                if (product.name.contains("LED")) "LED Tail Lights" else "Tail Lights"
            } else {
                product.specs["Сторона установки"] = "Перед"
                "Headlights"
            }
            val carTitle = autos.getNameCar() + " " + autos.getNameYear()
            product.specs["Ссылка на витрину"] = "AlphaRex ${product.sku} ${series}-Series $light $carTitle".toUrl()
            product.specs["Наименование"] = "Конвертер для ${if (product.name.contains("Tail")) "передних фар" else "задних фонарей"} ${carTitle} AlphaRex ${product.sku}"
            product.specs["Наименование товара (en_US)"] = "AlphaRex ${product.sku} ${if (product.name.contains("Tail")) "Headlights" else "Tail Lights"} Converters $carTitle"
        }
        // The sheet is written only after every product's specs have been rewritten in place by
        // the loop above.
        Writer().forCars().writeXlsx(products, "alpharex-all.xlsx")
    }

    /**
     * Returns product URLs, caching them in alpharex.txt so that later runs skip the crawl
     * entirely.
     */
    private fun collectLinks(): Collection<String> {
        val file = File("alpharex.txt")
        // When the cache file exists it is returned as-is, and exists.txt is not consulted at all.
        if (file.exists()) return file.readLines()
        // SKUs listed here are left out of the crawl; emptyList() is passed as the fallback.
        val exists = readLines("exists.txt", emptyList())
        val categories = listOf(
            "https://alpharexusa.com/product-category/performance-lighting/nova-series-led-headlights/",
            "https://alpharexusa.com/product-category/performance-lighting/luxx-series-headlights/",
            "https://alpharexusa.com/product-category/performance-lighting/pro-series-headlights/",
            "https://alpharexusa.com/product-category/performance-lighting/luxx-series-led-tail-lights/",
            "https://alpharexusa.com/product-category/performance-lighting/pro-series-led-tail-lights/",
            "https://alpharexusa.com/product-category/performance-lighting/doubletap-dual-color-led-fog-lights/",
            "https://alpharexusa.com/product-category/arex-accessories/plugs-converters/"
        )
        val links = categories.map { category ->
            val links = mutableListOf<String>()
            var page = 1
            while (true) {
                println("$category $page")
                // Category URLs end with a slash, so this builds ".../category/page/N/".
                val doc = "${category}page/$page/"
                    .connect()
                    .ignoreHttpErrors(true)
                    .getCached()
                // A card is dropped when the text after "SKU: " in its card matches an entry in
                // exists.
                links += doc.select("div.product-information")
                    .filterNot {
                        val sku = it.textFirst(":root div.product__cardloop-6dc").substringAfter("SKU: ")
                        exists.contains(sku)
                    }
                    .map { it.selectFirst(":root a")!!.href() }
                // stop when the page is empty, has no pagination or is the last one
                if (!doc.exists("div.product-information")) break
                if (!doc.exists("ul.page-numbers > li > a")) break
                val pages = doc.select("ul.page-numbers > li > a")
                // The crawl stops when the second-to-last pagination link reads as the current
                // page number; the last link is not compared.
                if (pages.dropLast(1).last().text() == "$page") break
                // Guards the increment below against overflowing Int.
                if (page == Int.MAX_VALUE) break
                page += 1
            }
            links
        }.flatten().distinct()
        links.writeFile("alpharex.txt")
        // The list is written and then re-read, so this run returns exactly what later runs will
        // load from the cache.
        return file.readLines()
    }

    private fun collectProduct(link: String): Product {
        print(link)
        val doc = link.getCached()
        print(link)

        var name: String
        var description: String
        var category: String
        var price: Double

        val specs = mutableMapOf<String, String>()

        name = doc.textFirst("h1.product_title")

        price = doc.selectFirst("meta[property=\"product:price:amount\"]")?.attr("content")?.toDouble()
            ?: doc.html().substringAfter("display_price&quot;:").substringBefore(',').toDouble()

        // Rows with exactly two children are read as label/value pairs, but only "Light Color" is
        // kept from them.
        val attributes = doc.select("div.wd-before-add-to-cart div.elementor-container")
            .filter { it.childrenSize() == 2 }
            .map { it.child(0).text() to it.child(1).text() }
            .toMap()
        attributes["Light Color"]?.let {
            specs["Light Color"] = it
        }

        // Rows from the additional-information tab are added to specs; "SKU", which the Product
        // constructor needs, must come from here. Keys that match an earlier entry, such as "Light
        // Color", overwrite it.
        specs += doc.select("div#tab-wd_additional_tab div.elementor-container div.elementor-container")
            .map { it.child(0).text() to it.child(1).text() }
            .map {
                val key = when (it.first) {
                    "Fitment" -> "Примечание"
                    "Feature Color" -> "Цвет света"
                    else -> it.first
                }
                val value = when (it.second) {
                    "Polycarbonate (PC)" -> "Поликарбонат"
                    "DRL (White) Signal (Amber)" -> "{Белый,Янтарный}"
                    "Polypropylene (PP)" -> "Полипропилен"
                    "Red" -> "Красный"
                    "Smoke Lens" -> "Тонированная"
                    "Clear Lens" -> "Прозрачная"
                    else -> it.second
                }
                return@map key to value
            }
            .toMap()

        specs["Код бренда"] = "ALP"
        specs["Количество"] = "2PC Set"
        // Holds the selected option text with the " +$0.00)" suffix removed, or "" when no option
        // is selected.
        specs["Note nn"] = doc.textFirst("div.ts-product-attribute > div.selected", "").remove(" +$0.00)")

        // Fitment is looked up among the two-column rows, with "" when it is absent.
        specs["auto"] =  doc.select("div.elementor-widget-wrap section div.elementor-container")
            .filter { it.childrenSize() == 2 }
            .map { it.child(0).text() to it.child(1).text() }
            .toMap()["Fitment"]?.trim() ?: ""
        // Blank placeholders make these columns exist for every product, even when no notes apply.
        specs["Sub model"] = ""
        for (i in 1..5) specs["Note $i"] = ""

        // Known long fitment texts are replaced by hand-written entry lists plus notes. Only the
        // first matching branch applies.
        if (specs["auto"]!!.contains("15-17 Ford F150 (Not compatible with factory LED tail lights) 18-20 Ford F150")) {
            specs["auto"] = "15-20 Ford F-150"
            specs["Note 1"] = "15-17 Ford F150 (Not compatible with factory LED tail lights)"
            specs["Note 2"] = "18-20 Ford F150 (Require converter for installation, please select from the option box above if you need the converter)"
            specs["Note 3"] = "Does not fit models with blind spot sensor"
        } else if (specs["auto"]!!.contains("17-19 Ford F250 without blind spot sensor 17-19 Ford F350 without blind spot sensor 17-19 Ford F450 without blind spot sensor 17-19 Ford F550 without blind spot sensor")) {
            specs["auto"] = "17-19 Ford F-250/17-19 Ford F-350/17-19 Ford F-450/17-19 Ford F-550"
            specs["Note 1"] = "Without blind spot sensor"
        } else if (specs["auto"]!!.contains("09-18 Ram 1500 (Need converter for stock projector headlights) 10-18 Ram 2500 (Need converter for stock projector headlights) 10-18 Ram 3500 (Need converter for stock projector headlights) * Compatible with both dual beam and quad beam models headlights, Ram with stock projector headlights require converter to install")) {
            specs["auto"] = "9-18 Ram 1500/10-18 Ram 2500/10-18 Ram 3500"
            specs["Note 1"] = "Need converter for stock projector headlights"
            specs["Note 2"] = "Compatible with both dual beam and quad beam models headlights, Ram with stock projector headlights require converter to install"
        } else if (specs["auto"]!!.contains("(Compatible with Styleside truc bed models only, not compatible with Flareside truc bed models)")) {
            specs["auto"] = "9-14 Ford F-150"
            specs["Note 1"] = "Compatible with Styleside truc bed models only, not compatible with Flareside truc bed models"
        } else if (specs["auto"]!!.contains("07-13 GMC Sierra 1500 (Fits new body style only, does not fit classic body style) 07-14 GMC Sierra 2500HD (Fits new body style only, does not fit classic body style) 07-14 GMC Sierra 3500HD (Fits new body style only, does not fit classic body style)")) {
            specs["auto"] = "7-13 GMC Sierra 1500/7-14 GMC Sierra 2500/7-14 GMC Sierra 3500"
            specs["Note 1"] = "Fits new body style only, does not fit classic body style"
        }
        // These replacements rewrite other known phrasings into slash-separated entries. For
        // example, "08-10 Ford F250/F350/F450/F550 Super Duty" becomes four "8-10 Ford F-x50"
        // entries.
        specs["auto"] = specs["auto"]!!
            .replace("08-10 Ford F250/F350/F450/F550 Super Duty", "8-10 Ford F-250/8-10 Ford F-350/8-10 Ford F-450/8-10 Ford F-550")
            .replace("3500 Excluding Dodge Ram Van models.", "2-5 Ram 1500/3-5 Ram 2500/3-5 Ram 3500")
            .replace("07-14 Chevy Tahoe 07-14 Chevy Suburban 07-13 Chevy Avalanche", "7-14 Chevrolet Tahoe/7-14 Chevrolet Suburban/7-13 Chevrolet Avalanche")
            .replace("06-08 Dodge Ram 1500 06-09 Dodge Ram 2500 06-09 Dodge Ram 3500", "6-8 Ram 1500/6-9 Ram 2500/6-9 Ram 3500")
            .replace("02-05 Dodge Ram 1500 03-05 Dodge Ram 2500", "2-5 Ram 1500/3-5 Ram 2500/3-5 Ram 3500")
            .remove("Super Duty")
        // A Silverado entry without "Silverado 1500" gets " 1500" appended, so "14-15 Chevrolet
        // Silverado" becomes "14-15 Chevrolet Silverado 1500".
        specs["auto"] = specs["auto"]!!.split("/").joinToString("/") {
            if (it.contains("Silverado")) {
                if (!it.contains("Silverado 1500")) {
                    "$it 1500"
                } else it
            } else it
        }
        // f runs 150, 250, …, 650, so "F250" becomes "F-250".
        for (f in 150..650 step 100) {
            specs["auto"] = specs["auto"]!!.replace("F$f", "F-$f")
        }

        val images = mutableSetOf<String>()
        // Using a set drops gallery links that repeat.
        images += doc.select("figure.woocommerce-product-gallery__image > a").href()

        val desc = doc.select("div#tab-description")
        // Each description image's data-src is collected, and the img element itself is removed
        // from desc, so the stored description carries no images.
        images += desc.select(":root img").map { it.attr("data-src").apply { it.remove() } }

        // Blank slots 1 to 25 are created first, then overwritten from 1 upward; with more than 25
        // images, extra keys are added.
        for (i in 1..25) specs["Изображения товаров ${i}"] = ""
        specs += filterNotBlank(images).mapIndexed { index, s ->
            "Изображения товаров ${index + 1}" to s
        }

        // All attributes are stripped and links become spans, so the description HTML keeps its
        // text but no URLs.
        desc.select(":root *").forEach {
            it.clearAttributes()
            if (it.tagName() == "a") it.tagName("span")
        }
        description = desc.html()

        // The category is the text of the last breadcrumb link.
        category = doc.select("nav.woocommerce-breadcrumb a").last()!!.text()

        // specs["SKU"]!! throws when the additional tab had no SKU row. The specs are sorted so
        // that image keys come after all other keys.
        return Product(
            name, category, "", description, price.toString(), "", specs["SKU"]!!, "", false,
            specs.toSortedMap(Comparator { o1, o2 ->
                if (o1.contains("Изобра")) {
                    if (o2.contains("Изобра")) {
                        // Two image keys compare by their trailing number, so "Изображения товаров
                        // 2" sorts before "Изображения товаров 10".
                        return@Comparator o1.substringAfterLast(' ').toInt().compareTo(o2.substringAfterLast(' ').toInt())
                    }
                }
                // When only one key is an image key it sorts last; all other keys keep plain
                // string order.
                return@Comparator if (o1.contains("Изобра")) 1 else if (o2.contains("Изобра")) -1 else o1.compareTo(o2)
            }),
            link
        )
    }

    // expands "YY-YY Make Model" into one "year||Make||Model" entry per year
    private fun MutableSet<String>.addAutos(cars: String) {
        // Two-digit years are taken as 2000s. For example, "15-20 Ford F-150" yields
        // "2015||Ford||F-150" through "2020||Ford||F-150", with everything after the make becoming
        // the model. A non-numeric start throws, which main catches.
        val startYear = cars.substringBefore('-').toInt() + 2000
        val endYear = cars.substringAfter('-').substringBefore(' ').toInt() + 2000
        for (year in startYear..endYear) {
            this += "$year||" +
                    cars.substringAfter(' ').substringBefore(' ') + "||" +
                    cars.substringAfter(' ').substringAfter(' ')
        }
    }
}
