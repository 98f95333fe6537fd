/*
 * Runs the feed scraper with no inputs beyond the data folder, then reads bulb.xml back with
 * XmlReader, with offers keyed by their offerID spec. Three offers must come out in order, and a
 * lamp that appears on a second category page is counted once. Their name, category path, images,
 * description, price, specs and stock are checked.
 */
package bulb

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import util.parser.XmlReader
import workFolder
import java.io.File

class BulbUaTest {
    @Test
    fun writesTheFeedOfEveryCategoryPage() {
        val dir = workFolder("bulb")
        runMain("bulb.BulbUa", dir)
        // Maps the stock_quantity tag to a spec named stock, so the stock is read as
        // specs["stock"].
        val reader = XmlReader().apply { tagsAsSpecs = mapOf("stock" to "stock_quantity") }
        val offers = reader.readFile(File(dir, "bulb.xml").path).associateBy { it.specs["offerID"] }
        // page 2 of the lamps, and the lamp listed again under the luminaires only once
        assertEquals(listOf("123456_BL-101", "123456_BL-102", "123456_BL-201"), offers.keys.toList())
        val lamp = offers["123456_BL-101"]!!
        assertEquals("Лампа LED E27 10W", lamp.name)
        assertEquals("Головна/Лампи", lamp.category)
        assertEquals("https://bulb.ua/img/101-1.jpg;https://bulb.ua/img/101-2.jpg", lamp.images)
        assertEquals("<p>Лампа 10 Вт</p>", lamp.description)
        assertEquals("85.5", lamp.price)
        assertEquals("E27", lamp.specs["Цоколь"])
        assertEquals("12", lamp.specs["stock"])
        assertEquals("3", offers["123456_BL-102"]!!.specs["stock"])
        // out of stock, no shipment label: no stock_quantity
        assertEquals(false, offers["123456_BL-201"]!!.available)
        assertEquals(null, offers["123456_BL-201"]!!.specs["stock"])
    }
}
