/*
 * Covers two ways of starting the scraper. With the arguments xml and file, it reads links from
 * ibis-links.txt and writes one XML feed per category under ibis/. With answers on stdin, it
 * crawls a category and writes Ukrainian spreadsheets: ibis-ua.xlsx for all products and one sheet
 * per last category part under ua/. Both tests read the results back and check names, codes,
 * prices, stock and category paths.
 */
package ibis

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import util.Util
import util.parser.XmlReader
import workFolder
import java.io.File

class IbisNetUaTest {
    @Test
    fun writesOneFeedPerCategoryFromTheLinksFile() {
        val dir = workFolder("ibis")
        File(dir, "ibis-links.txt").writeText("https://ibis.net.ua/ua/product/namet-trek-2/\nhttps://ibis.net.ua/product/kylymok-air/\n")
        // The arguments choose XML output and the links file, so nothing is typed on stdin.
        runMain("ibis.IbisNetUa", dir, "xml", "file")
        // With directCategory set, the reader returns each category as a slash path, as checked
        // for tents[1].
        val reader = XmlReader().apply { directCategory = true }
        val tents = reader.readFile(File(dir, "ibis/Палатки.xml").path).toList()
        // single() requires exactly one offer in the mats feed.
        val mat = reader.readFile(File(dir, "ibis/Коврики.xml").path).single()
        assertEquals(listOf("Палатка Trek 2", "Палатка Trek 2 зелёная"), tents.map { it.name })
        assertEquals(listOf("IB-101", "IB-102"), tents.map { it.sku })
        // price is the regular price and priceSpecial the lower one: 2099.0 against 1899.0.
        assertEquals(listOf("2099.0", "1899.0"), listOf(tents[0].price, tents[0].priceSpecial))
        assertEquals("https://ibis.net.ua/img/trek-2.jpg;https://ibis.net.ua/img/trek-2-b.jpg", tents[0].images)
        assertEquals("Туризм/Палатки/Двухместные", tents[1].category)
        assertEquals("зелёный", tents[1].specs["Цвет"])
        assertEquals(listOf("1299.0", "999.0", false), listOf(mat.price, mat.priceSpecial, mat.available))
        assertEquals("<p>Коврик для сна</p>", mat.description)
    }

    @Test
    fun writesTheUkrainianSheetsOfACategory() {
        val dir = workFolder("ibis")
        // Stdin answers, one per line: the language, the command, then the category URL.
        runMain("ibis.IbisNetUa", dir, input = "ua\ncategory\nhttps://ibis-gear.com/kempinh/\n")
        val rows = Util.readExcelRows(File(dir, "ibis-ua.xlsx").path)
        assertEquals(listOf("Намет Trek 2", "Намет Trek 2 зелений", "Килимок Air"), rows.map { it["name"] })
        assertEquals("https://ibis.net.ua/ua/product/namet-trek-2-green/", rows[1]["link"])
        assertEquals(listOf("true", "true", "false"), rows.map { it["available"] })
        assertEquals("2,4 кг", rows[0]["Вага"])
        // Each file is named after the last part of its category path: Двомісні for the tents and
        // Самонадувні for the mat.
        assertEquals(2, Util.readExcelRows(File(dir, "ua/Двомісні.xlsx").path).size)
        assertEquals("Туризм/Килимки/Самонадувні", Util.readExcelRows(File(dir, "ua/Самонадувні.xlsx").path).single()["category"])
    }
}
