/*
 * Scrapes product pages from the kchilites.com storefront into Product records, normalizes their
 * specs and vehicle fitment, and writes them out as grouped category files plus one xlsx. main
 * reads link and SKU lists and a SKU-to-vehicle JSON, then hands each link to Collector with
 * product as the per-page parser. product turns one page into one Product, or one per variant when
 * the page has an spConfig script. category and search gather product URLs, and auto builds the
 * kc_auto.json fitment map that main reads back.
 */
package auto.kchilites

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import org.jsoup.Connection
import util.CarUtil.prepare
import util.CarUtil.setAuto
import util.CarUtil.setCarImages
import util.Util
import util.Util.castTo
import util.Util.connect
import util.Util.contentFirst
import util.Util.convertToShortYoutubeUrl
import util.Util.defaultUserAgent
import util.Util.eachHtml
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.ignoreContentType
import util.Util.parseHtml
import util.Util.remove
import util.Util.src
import util.Util.substringAfter
import util.Util.textFirst
import util.Util.toJsonAndWriteFile
import util.Util.toMutableMap
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
object KchilitesCom {
    @JvmStatic
    fun main(args: Array<String>) {
        // Each value list holds fitment strings in the "year||make||model" form that auto writes.
        val skuToAuto: Map<String, List<String>> = Gson().fromJson(Util.readString("kc_auto.json"), object : TypeToken<Map<String, List<String>>>(){}.type)
        val links = Util.readLines("kc.txt").distinct()
        println("Links: ${links.size}")
        val writer = Writer.forCars()
        val collector = Collector(::product)
        // SKUs listed in kc_sku.txt are excluded, and names containing "nut" or "set" are dropped.
        val skuFilter = Util.readLines("kc_sku.txt")
        val products = collector.collectProducts(links)
            .filter { p -> p.sku !in skuFilter }
            .filter { p -> !Util.containsAny(p.name, arrayOf<CharSequence>("nut", "set"), true) }
        // Products from kc_new.txt are appended after both filters, so they bypass them.
        // distinctBy keeps the first product per SKU, so a SKU found in both lists keeps its
        // kc.txt version.
        val withNew = products + collector.collectProducts(Util.readLines("kc_new.txt"))
        val filtered = withNew.distinctBy { it.sku }
            .filter { !it.name.contains("Halogen", true) }
        println("Not found: ${skuFilter.filter { sku -> filtered.none { it.sku == sku } }.joinToString(", ")}")
        for (p in filtered) {
            println("Process ${p.link}")
            // A missing Prop 65 entry counts as "No"; any other value adds the California warning
            // spec.
            val prop65 = p.specs["Prop 65"] ?: "No"
            if (prop65 != "No") {
                p.specs["California Residents:"] = "Prop65 Warning"
            }
            p.specs["Световой поток, Лм"] = p.specs["Световой поток, Лм"] ?: ""
            p.specs["Тип монтажа"] = "Поверхностное крепление"
            p.replaceCarSpecs("led", true)
            // Keeps the text before the first 'W' and truncates it to an integer, e.g. "37.5W"
            // gives "37". Placeholder text yields an empty value.
            p.transformSpec("Мощность Вт.") {
                it.substringBefore('W')
                    .takeIf { value -> value != "See Individual Light" && value != "SeeIndividual" }
                    ?.toDouble()?.toInt()?.toString()
                    ?: ""
            }
            // Drops the last word, then strips commas, dots and spaces. "See Individual Light"
            // therefore becomes "SeeIndividual", which is why both forms are checked. For example,
            // "1,200lm/2,400 lm" becomes "1200lm/2400", and the slash branch keeps the larger
            // value, 2400. A dash range such as "1000-2000" keeps its upper bound.
            p.transformSpec("Световой поток, Лм") {
                var value = it.substringBeforeLast(' ').remove(',', '.', ' ')
                if (value == "See Individual Light" || value == "SeeIndividual") return@transformSpec ""
                if (value.contains('/')) {
                    value = value.split('/').maxOf { it.remove(" ", ",", "lm").toInt() }.toString()
                }
                if (value.contains("-")) {
                    value = value.split("lm").maxOf { it.substringAfter('-').toInt() }.toString()
                }
                value.toInt().toString()
            }
            p.translateSpecs()
            // Trim markers move from the fitment strings into specs. Raptor entries are removed
            // outright, while the Non-Limited, Mojave and 392 tags are only cut out of the
            // strings. Later checks overwrite Sub model, so "Rubicon 392" wins over "Mojave" if
            // both appear.
            var auto = skuToAuto[p.sku]
            if (auto != null) {
                auto = auto.map { it.replace("Gladiator", "Gladiator JT") }
                if (auto.any { it.contains("Raptor") }) {
                    p.specs["Sub model"] = "Raptor"
                    auto = auto.filter { !it.contains("Raptor") }
                }
                if (auto.any { it.contains("Non-Limited") }) {
                    auto = auto.map { it.remove("Non-Limited").trim() }
                    p.specs["Примечание"] = "4Runner Non-Limited"
                }
                if (auto.any { it.contains("Mojave") }) {
                    p.specs["Sub model"] = "Mojave"
                    auto = auto.map { it.remove("Mojave").trim() }
                }
                if (auto.any { it.contains("392") }) {
                    p.specs["Sub model"] = "Rubicon 392"
                    auto = auto.map { it.remove("392").trim() }
                }
            }
            // SKUs with no fitment entry get an empty vehicle set.
            p.setAuto(auto?.toSet() ?: setOf())
            p.prepare()
        }
        // find takes the first phrase whose every word occurs anywhere in the lowercased name, so
        // order matters. "light bar mount" is tested before "light bar" and "mount". For example,
        // "Rock Light Kit" matches "rock light" and is later merged into kc/pod.
        val splitBy = listOf("light bar mount", "light bar", "light cover",
            "bracket set", "wire", "wiring", "single light", "rock light", "pod",
            "mount", "headlight", "fog", "light system")
        val grouped = filtered.groupBy { item ->
            "kc/" + (splitBy.find { a -> a.split(' ').all { it in item.name.lowercase(Locale.ROOT) } } ?: "other")
        }.mapValues { l -> l.value.toMutableList() }
            .toMutableMap()
        // Merge related categories into the pod and wiring groups
        grouped.computeIfAbsent("kc/pod") { mutableListOf() }
        grouped.computeIfAbsent("kc/wiring") { mutableListOf() }
        grouped["kc/pod"]!!.addAll(grouped.remove("kc/single light") ?: listOf())
        grouped["kc/pod"]!!.addAll(grouped.remove("kc/rock light") ?: listOf())
        grouped["kc/pod"]!!.addAll(grouped.remove("kc/light system") ?: listOf())
        grouped["kc/wiring"]!!.addAll(grouped.remove("kc/wire") ?: listOf())
        // The lambda ignores its arguments and always returns the precomputed grouping.
        writer.splitFilesBy { _, _ -> grouped }
        writer.writeXlsx("kc", filtered)
    }

    /**
     * Reads the cached page and builds specs from the attribute table, the download links and the
     * video buttons. Every related-product link is fetched as well, to read its SKU, so one page
     * can trigger several more fetches.
     */
    fun product(link: String): Collection<Product> {
        val all = link.getCached()
        val specifications = all.select("table#product-attribute-specs-table tbody tr")
        val specs = specifications.map { Pair(it.child(0).text(), it.child(1).text()) }.toMutableMap()
        specs += all.select("div.row-downloads a").map { Pair("File ${it.child(0).text().trim()}", href(it, "https://www.kchilites.com")) }
        // Videos are keyed by position, e.g. "Video 0" and "Video 1".
        specs += all.select("div[data-role=\"content\"] button[data-videourl]").mapIndexed { index, it -> Pair("Video $index", convertToShortYoutubeUrl(it.attr("data-videourl"))) }
        specs["Recommended products"] = all.select("ol#related_products a.product").href()
            .distinct()
            .filter { it.isNotBlank() }
            .joinToString(",") { it.getCached().textFirst("div[itemprop=\"sku\"]") }
        val product = Product(
            all.textFirst("span.base"),
            "",
            "",
            all.htmlFirst("div#pdp-editorial-info-boxes") { all.htmlFirst("div#description", "") },
            all.contentFirst("meta[property=\"product:price:amount\"]"),
            "",
            all.textFirst("div[itemprop=\"sku\"]"),
            "",
            false,
            specs = specs,
            link = link,
        )
        // A linked set keeps first-seen order and drops duplicate URLs. The final list is
        // reversed, so script images come before gallery-tab images.
        val photos = linkedSetOf<String>()
        photos += all.select("img.gallery_tab_images").src()
        // first throws if no script contains the gallery placeholder, so such a page fails instead
        // of producing a product.
        val pictures = all.select("script").eachHtml().first { it.contains("data-gallery-role=gallery-placeholder") }
        // Takes the JSON after "\"data\": " on that line, and substringBeforeLast drops the
        // trailing comma so Gson can parse it.
        val picture = pictures.split("\n").first { it.contains("\"data\"") }.substringAfter("\"data\": ").substringBeforeLast(',')
        val pics = Gson().fromJson<List<Map<String, Any?>>>(picture, object : TypeToken<List<Map<String, Any?>>>() {}.type)
            .map { it["full"].castTo<String>() }
        photos += pics
        product.setCarImages(photos.toList().reversed())

        // With no spConfig script, the elvis branch returns the single product from inside also,
        // so the empty map is never used.
        val mods: Map<String, Any?> = all.select("script").eachHtml().find { it.contains("spConfig") }
            ?.let {
                it.split("\n").first { it.contains("spConfig") }.substringAfter("\"spConfig\": ").substringBeforeLast(',')
            }
            ?.let { Gson().fromJson<Map<String, Any?>>(it, object : TypeToken<Map<String, Any?>>(){}.type) }
            ?: mapOf<String, Any>().also { return listOf(product) }
        // Maps each option id to its variant SKU. Each copy gets its own mutable specs map, so one
        // variant's detail rows do not leak into another. The !! throws if details has no entry
        // for an id.
        val sku = mods["sku"].castTo<Map<String, String>>()
        return sku.map { (id, s) ->
            val product = product.copy(specs = specs.toMutableMap())
            product.specs += mods["details"].castTo<Map<String, String>>()[id]!!
                .parseHtml()
                .select("td")
                .map { Pair(it.attr("data-th"), it.text()) }

            product.sku = s
            product
        }
    }

    /**
     * Flattens the product URLs from five top-level category pages, removing duplicates across
     * categories.
     */
    private fun links(): Collection<String>  =
        listOf("https://www.kchilites.com/lights.html",
            "https://www.kchilites.com/roof-racks.html",
            "https://www.kchilites.com/accessories.html",
            "https://www.kchilites.com/vehicle.html",
            "https://www.kchilites.com/lifestyle.html")
            .map(::category)
            .flatten()
            .distinct()

    /**
     * Requests up to 45 scroll pages. It stops at the first response whose Content-Type is not
     * exactly "application/json", so a header with a charset suffix also ends the loop.
     * maxBodySize(0) lifts jsoup's body size limit.
     */
    private fun category(link: String): Collection<String> {
        val links = mutableListOf<String>()
        for (i in 1..45) {
            println("Page $i")
            val request = connect("$link?p=$i&is_scroll=1")
                .xhr()
                .ignoreContentType(true)
                .maxBodySize(0)
                .execute()
            if (request.header("Content-Type") != "application/json") break
            val map = request.body().let { Gson().fromJson<Map<String, Any>>(
                it,
                object : TypeToken<Map<String, Any>> (){}.type) }
            val page = map["categoryProducts"].castTo<String>().parseHtml()
            val elements = page.select("a.product, a.product-item-link")
            println("Found ${elements.size}, total: ${links.size + elements.size}")
            links += elements.href()
        }
        return links
    }

    /**
     * Posts a single search request and flattens the hit URLs of every result set into one list.
     * The query text is inserted into the request body unencoded.
     */
    private fun search(query: String): Collection<String> {
        val connection = connect("https://YOUR_APP_ID-3.algolianet.com/1/indexes/*/queries?x-algolia-agent=Algolia%20for%20JavaScript%20(4.13.1)%3B%20Browser%3B%20instantsearch.js%20(4.41.0)%3B%20Magento2%20integration%20(3.10.4)%3B%20JS%20Helper%20(3.8.2)")
            .requestBody("{\"requests\":[{\"indexName\":\"PROD_default_products\",\"params\":\"highlightPreTag=__ais-highlight__&highlightPostTag=__%2Fais-highlight__&page=0&ruleContexts=%5B%22magento_filters%22%5D&hitsPerPage=9&clickAnalytics=true&query=$query&maxValuesPerFacet=10&facets=%5B%22price.USD.default%22%2C%22color%22%2C%22pim_beampattern%22%2C%22categories.level0%22%5D&tagFilters=&numericFilters=%5B%22visibility_search%3D1%22%5D\"}]}")
            .method(Connection.Method.POST)
        val body = connection.xhr().ignoreContentType().execute().body()
        val json: Map<String, Any?> = Gson().fromJson(body, object : TypeToken<Map<String, Any?>>() {}.type)
        return json["results"].castTo<List<Map<String, Any?>>>().map {
            it["hits"].castTo<List<Map<String, Any?>>>().map { it["url"].castTo<String>() }
        }.flatten()
    }

    /**
     * Queries every combination of year (1997 to 2023), model and page (1 and 2). With the 22
     * models listed, that is 27 × 22 × 2 = 1188 requests. The result records, for each SKU, every
     * year, make and model under which it appeared.
     */
    private fun auto() {
        val makeModel = mapOf("Ford" to listOf("Bronco", "F-150", "F-250 Super Duty", "F-350 Super Duty", "F-450 Super Duty", "Raptor", "SVT Raptor"),
            "Jeep" to listOf("Gladiator JT", "Gladiator Mojave", "Wrangler 392", "Wrangler 4XE", "Wrangler JK", "Wrangler JL", "Wrangler TJ", "Wrangler YJ"),
            "Polaris" to listOf("RZR XP"),
            "Subaru" to listOf("Forester", "Crosstrek"),
            "Toyota" to listOf("4Runner", "4Runner Non-Limited", "Tacoma", "Tundra"))
        val sku = mutableMapOf<String, MutableSet<String>>()
        for (year in 1997..2023) {
            for ((make, model) in makeModel) {
                for (m in model) {
                    for (page in 1..2) {
                        // Spaces in the model become "%2B" inside the already-encoded initial_url,
                        // but "+" in the outer query parameters.
                        val link = "https://kchilites-com.ecomm-nav.com/nav.js?" +
                                "initial_url=https%3A%2F%2Fwww.kchilites.com%2Fymm.html%23%3FYear%3D${year}%26Make%3D$make%26Model%3D${m
                                    .replace(" ", "%2B")}%26search_return%3Dall%26page%3D$page&search_return=all&Year=$year&" +
                                "Make=$make&Model=${m.replace(' ', '+')}&page=$page&callback=jQuery33102717366798853844_1713785081472&_=1713785081474"
                        val body = connect(Util.print(link))
                            .ignoreContentType().xhr().defaultUserAgent().execute().body()
                        val url = body.split("href=\"").asSequence().map { it.substringBefore('"') }
                            .filter { it.startsWith("https://") }
                            .map(KchilitesComAutoProductClosure(this))
                            .flatten()
                            .map(KchilitesComAutoSkuClosure)
                            .toList()
                        // A set per SKU stops repeats, such as the same item on both pages, from
                        // producing duplicate entries.
                        url.forEach { sku.computeIfAbsent(it as String){ mutableSetOf() }.add("$year||$make||$m") }
                    }
                }
            }
        }
        // Writes the map that main loads as skuToAuto.
        sku.toJsonAndWriteFile("kc_auto.json")
    }
}
