/*
 * Scrapes a vegan food shop's catalogue into an xlsx sheet. main first calls links, which pages
 * through every category filter and records in filterSpecs which filter values listed each product
 * link. Collector then visits only those recorded links through collectProduct.
 * collectProductVariations expands a link into its variant pages, and collectSingle reads each
 * page into a Product. Because collectSingle reads filterSpecs for its filter columns, links has
 * to run before collection starts.
 */
package syrevel

import com.google.gson.Gson
import org.jsoup.Connection
import util.Util
import util.Util.addParent
import util.Util.attrWithPrefix
import util.Util.castTo
import util.Util.contentFirst
import util.Util.exists
import util.Util.href
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object SyreVelCom {
    @JvmStatic
    fun main(args: Array<String>) {
        links()
        // The keys of filterSpecs are the only product links handed to Collector, so a product
        // that appears on no filter page is never scraped.
        val products = Collector(SyreVelCom::collectProduct).collectProducts(filterSpecs.keys)
        Writer().writeXlsx("pani_vegan", products)
    }

    // product link -> (filter name -> filter values joined with ";;;")
    private val filterSpecs = mutableMapOf<String, MutableMap<String, String>>()

    /**
     * Each category page's first-level filter anchors, prefixed with the domain, are fed one by
     * one to category.
     */
    private fun links() {
        listOf(
            "https://syrevel.com/roslynni-kovbasni-vyroby/",
            "https://syrevel.com/vehetarianski-napivfabrykaty/",
            "https://syrevel.com/roslynni-molochni-produkty/",
            "https://syrevel.com/naturalni-solodoshchi/",
            "https://syrevel.com/bakaliia/",
            "https://syrevel.com/zaminnyky-tsukru/",
            "https://syrevel.com/superfudy/",
            "https://syrevel.com/napoi/",
            "https://syrevel.com/spetsii/",
            "https://syrevel.com/konservatsiya/",
            "https://syrevel.com/sousy/",
            "https://syrevel.com/horikhovi-pasty/",
            "https://syrevel.com/roslynni-olii/",
            "https://syrevel.com/sneky/",
            "https://syrevel.com/tovary-dlia-domu/",
        )
            .map { Util.getCached(it).select("li.filter-lv1-i > a").attrWithPrefix("data-fake-href", "https://syrevel.com/") }
            .flatten()
            .forEach(SyreVelCom::category)
    }

    /**
     * For a plain filter link such as ".../napoi/filter/x=1/", page 2 becomes
     * ".../napoi/filter/x=1;page=2/". A link without "/filter" gets "/filter/page=2/" appended
     * instead.
     */
    private fun category(link: String) {
        println(link)
        // The walk stops after at most 30 pages, or earlier on a 404 or on any exception.
        for (i in 1..30) {
            try {
                val page = if (i == 1) link else if (link.contains("/filter")) "${link.trim('/')};page=${i}/" else "${link.trim('/')}/filter/page=${i}/"

                val res = Util.connect(page).ignoreHttpErrors(true).execute()
                // past the last page
                if (res.statusCode() == 404) {
                    return
                }
                val all = res.parse()
                val newLinks = all.select("div.catalogCard-title > a").href("https://syrevel.com/")
                // The !! throws when the page shows no active filter group, and the catch below
                // then ends the walk for this link.
                val current = all.selectFirst("div.filter-current-group")!!
                // The group's first direct anchor gives the filter name with colons and spaces
                // trimmed off, and the active anchor gives the value.
                val specName = current.textFirst(":root > a").trim(':', ' ')
                val specValue = current.textFirst(":root > a.filter-current-i")
                println(newLinks)
                for (link in newLinks) {
                    // Values are merged without duplicates. Existing "A" plus "B" gives "A;;;B",
                    // and adding "A" again leaves it unchanged.
                    filterSpecs.getOrPut(link) { mutableMapOf() }
                        .compute(specName) { _, value -> (value?.split(";;;") ?: emptyList()).plus(specValue).distinct().joinToString(";;;") }
                }
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * A page with catalogue-card images is a listing, so it yields nothing. A page without a
     * modification form is a single product, so it yields only itself.
     */
    private fun collectProductVariations(link: String): Collection<String> {
        val all = Util.getCached(link)
        if (all.exists("a.catalogCard-image")) {
            return emptyList()
        }

        if (!all.exists("form[data-action*=\"/catalog/load-modification/\"]")) {
            return listOf(link)
        }

        val api = all.selectFirst("form[data-action*=\"/catalog/load-modification/\"]")!!.attrWithPrefix("data-action", "https://syrevel.com/")
        val mods = all.select("form[data-action*=\"/catalog/load-modification/\"] div.modification")
        val links = mutableSetOf(link)
        for (i in mods.indices) {
            i.print()
            // current values of all the other modification groups
            val other = mods.filterIndexed { index, _ -> index != i }.map { it.selectFirst(":root input") }.map { it!!.attr("data-prop") to it.attr("value") }
            val param = mods[i].selectFirst(":root input")!!.attr("name")
            val name = mods[i].selectFirst(":root input")!!.attr("data-prop")
            val types = mods[i].select(":root a:not([onclick=\"return false;\"])").lastOrNull()
            if (types?.hasAttr("data-tooltip-id") == true) {
            }
            // Each option value is POSTed as an XHR to the form's action plus the group's
            // data-prop. The body holds this group's input name with the option, plus the other
            // groups' pairs. Results are cached, and failures are ignored.
            for (it in mods[i].select(":root a").attrWithPrefix("data-value")) {
                val json = Util.executeCached(Util.defaultUserAgent(Util.xhr(Util.connect((api+name+"/").print())).ignoreContentType(true).method(Connection.Method.POST))
                    .data(param, it)
                    .also { other.forEach { (k, v) -> it.data(k, v) } },
                    ignoreFailures = true,
                ).second

                // The variant URL is the domain joined to response.link from the JSON reply.
                links.add("https://syrevel.com" + Gson().fromJson<Map<String, Any>>(json, SyreVelComCollectProductVariationsInlinedFromJsonClosure().type)["response"].castTo<Map<String, Any>>()["link"].castTo<String>())
            }
        }
        println(links)
        links.add(link)
        // links built from a missing "link" in the response
        return links.filterNot { it.endsWith("comnull") }
    }

    /**
     * Every variant page is read by collectSingle, and the resulting list is passed through
     * addParent.
     */
    private fun collectProduct(link: String): Collection<Product> {
        val products = collectProductVariations(link).map { collectSingle(it) }
        return products.addParent()
    }

    private fun collectSingle(link: String): Product {
        val res = Util.getCached(link)
        val sku = res.contentFirst("meta[itemprop=\"sku\"]")
        // Each modification group becomes "MOD-" plus its title, paired with the selected option's
        // text, or its title attribute when the text is blank. Groups with no selected option are
        // dropped.
        var mods = res.select("div.modification")
            .map { elem -> "MOD-" + elem.textFirst(":root div.modification__title").remove("\n", ).trim() to elem.selectFirst(":root a[onclick=\"return false;\"]")?.let { it.text()?.trim()?.takeIf { it.isNotBlank() } ?: it.attr("title") } }
            .filter { it.second != null }
            .map { it.castTo<Pair<String, String>>() }

        // With sku "123" and groups 5=7 and 6=9, this gives "1235-7_6-9", with no separator after
        // the sku.
        val variantSku = sku+res.select("div.modification").joinToString("_") { it.selectFirst(":root input").let { it.attr("data-prop")+"-"+it.attr("value") } }
        val newName = res.textFirst("h1.product-title")
        val newCategory = res.select("div.breadcrumbs-i [itemprop=\"item\"]").dropLast(1).joinToString("/") { it.text() }
        // The three gallery selectors may overlap, and the set keeps each URL only once.
        val images = res.select("a.gallery__thumb-link").attrWithPrefix("data-href", "https://syrevel.com").toMutableSet().also { images ->
            images.addAll(res.select("li.gallery__item a").attrWithPrefix("href", "https://syrevel.com"))
            images.addAll(res.select("span.gallery__link").attrWithPrefix("data-href", "https://syrevel.com"))
        }
        val newImages = images.joinToString(";")
        // 32700 characters stays under the 32,767-character limit of an xlsx cell.
        val newDescription = res.selectFirst("div.product-description")?.html()?.take(32700) ?: ""
        val newPrice = res.selectFirst("meta[itemprop=\"price\"]").attr("content")
        val newParentSku = variantSku
        // A product counts as available unless the out-of-stock marker is present.
        val newAvail = res.select("div.product-header__availability--out-of-stock").isEmpty()

        // Specs start from the feature table's header/value rows. The original sku, the MOD
        // entries and the "filter-" prefixed filter values are then added on top.
        return Product(
            newName, newCategory, newImages, newDescription, newPrice, "", variantSku, newParentSku, newAvail,
            specs =  (res.select("tr.product-features__row")
                .map { it.selectFirst(":root th").text().trim() to it.selectFirst(":root td").text().trim() }.toMap().toMutableMap()).also {
                it["ORIGINAL SKU"] = sku
                it += mods
                // filterSpecs must hold this exact link, or the !! throws.
                it += filterSpecs[link]!!.mapKeys { "filter-"+it.key }
            },
            link = link,
        )
    }
}
