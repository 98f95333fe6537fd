/*
 * Scrapes the bulb.ua site into an XML product feed. links() reads the menu's category links and
 * pages through each category to gather product links. Each link then goes through product(),
 * which parses one page into a Product. Writer writes the products to bulb.xml with an added
 * stock_quantity column.
 */
package bulb

import util.Util
import util.Util.contentFirst
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.href
import util.Util.htmlFirst
import util.Util.ownTextFirst
import util.Util.remove
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object BulbUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()
        // Each link yields a list holding exactly one Product.
        val collector = Collector<String> {
            listOf(product(it))
        }
        val writer = Writer()
        // A product with sku "A1" gets offer id "123456_A1".
        writer.offerID{"123456_"+it.sku}
        writer.writeXml("bulb.xml", collector.collectProducts(links), listOf("stock_quantity"))
    }

    private fun product(link:String):Product{
        val doc = Util.gget(link.remove("/uk"), true)
        val name = doc.textFirst("h1.product-name")
        // The last breadcrumb is dropped, so "Home, Lamps, X" becomes "Home/Lamps".
        val c = doc.select("nav.breadcrumb a").eachText().dropLast(1).joinToString("/")
        val pics = doc.select("li.thumb-container-slide img").eachAttr("data-image-large-src")
            .filterNotBlank().joinToString(";")
        val descr = doc.htmlFirst("div.ecm_product_description div.product-description", "")
        val price = doc.contentFirst("meta[property=\"product:pretax_price:amount\"]", "")
        val id = doc.ownTextFirst("div.product > span")
        val ava = doc.html().contains("\"http://schema.org/InStock\"")
        // Only rows with two or more children count; the label loses spaces and colons around it.
        val dop = doc.select("section.product-features > div").toList().filter { it.childrenSize() > 1 }.map {
            val f = it.child(0).text().trim(' ', ':')
            val s = it.child(1).text().trim()
            f to s
        }.toMutableMap()
        // Stock count is the leading number of the shipment label
        if(doc.exists("span.ready_for_shipment")) {
            // A label of "12 pcs" gives 12; a non-numeric first word stores "0".
            val available = doc.textFirst("span.ready_for_shipment").substringBefore(' ').toIntOrNull()
            dop["stock_quantity"] = available?.toString() ?: "0"
        }

        return Product(name,c,pics,descr,price,"",id,"",ava,dop,link)
    }

    private fun category(link:String) : Collection<String>{
        val res = mutableSetOf<String>()
        // Stops when a page has no pagination list, or the last pagination item reads as the
        // current page, or after 1500 pages.
        for (i in 1..1500){
            println("$link $i")
            val g = Util.gget("$link?page=$i", true)
            res.addAll(g.select("div.product-title > a").href())
            if(!g.exists("ul.page-list > li") || g.select("ul.page-list > li").last()!!.text()==i.toString()) break
        }
        return res
    }
    private fun links(): Collection<String> {
        val doc = Util.gget("https://bulb.ua", true)
        // Both the menu links and the merged product links are de-duplicated, so a product listed
        // in several categories is parsed once.
        return doc.select("div#spverticalmenu_1 ul.level-1 > li > a").href().distinct().flatMap { category(it) }.distinct()
    }
}
