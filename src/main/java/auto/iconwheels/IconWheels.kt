/*
 * Scrapes wheel products from the pages listed in icon.txt and writes them to the icon-raw
 * spreadsheet. Spec-button links on those pages are deduplicated, and each link becomes a Product.
 * Spec table rows are keyed by part number, and the page's own part number picks which row becomes
 * the product's attributes.
 */
package auto.iconwheels

import util.CarUtil.setCarImages
import util.CarUtil.setSeries
import util.Util
import util.Util.href
import util.Util.htmlFirst
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object IconWheels {

    @JvmStatic
    fun main(args: Array<String>) {
        val links = Util.readLines("icon.txt")
            .flatMap {
                Util.getCached(it)
                    .select("div.wheel-spec-panel a.wheel-spec-btn")
                    .href("https://www.iconvehicledynamics.com")
            }
            .distinct()

        val collector = Collector<String> { listOf(product(it)) }
        val writer = Writer().forCars()

        writer.writeXlsx("icon-raw", collector.collectProducts(links))
    }

    private fun product(link: String): Product {
        val all = Util.getCached(link)
        val specsBySku = mutableMapOf<String, MutableMap<String, String>>()

        all.select("div.wheel-spec-panel").forEach { panel ->
            val headers = panel.select(":root thead th").mapIndexed { index, element -> element.text() to index }.toMap()
            // Each header text is mapped to its column index. A panel without a Part Number column
            // throws here.
            val skuIndex = headers["Part Number"]!!

            panel.select(":root tbody tr").forEach {
                // A later row with the same part number, from any panel, replaces an earlier one,
                // and Price is dropped from each row's specs.
                specsBySku[it.child(skuIndex).text()] = headers.mapValues { entry -> it.child(entry.value).text() }.toMutableMap()
                specsBySku[it.child(skuIndex).text()]!!.remove("Price")
            }
        }

        // This throws if the page's part number matches no row in any spec table.
        return Product("", "", "", all.htmlFirst("div.details-overview > div"), all.textFirst("div.price > span.sale"), "", all.textFirst("div.part-number > span.content"), "",
                false, specsBySku[all.textFirst("div.part-number > span.content")]!!, link).also { product ->
            product.setSeries(all.textFirst("span.breadcrumb-current").substringBefore(" /"))
            product.setCarImages(all.select("div.images a").map { it.href() })
        }
    }

}
