/*
 * Round-trip tests for Writer. Products are written to a temp folder, as an XML offers feed or,
 * with the car variant, as an XLSX sheet. The file is then read back with XmlReader or
 * Util.readProducts to check which fields survive. The product helper derives every field from
 * name, sku and category, so expected values follow directly.
 */
package util.parser

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.CarUtil.exactSelector
import util.CarUtil.setCarImages
import util.Util

class WriterTest {
    /**
     * Images are two URLs joined by ';', and specs carry Color and stock_quantity.
     */
    private fun product(name: String, sku: String, category: String) =
        Product(name, category, "https://a/$sku-1.jpg;https://a/$sku-2.jpg", "<p>$name</p>", "120", "99.5", sku, "", true,
            mutableMapOf("Color" to "Black", "stock_quantity" to "7"), "https://shop/$sku")

    @Test
    fun `the offers feed is read back with names, prices, categories, images and params`() {
        val dir = Files.createTempDirectory("feed").toFile()
        val writer = Writer().also { it.directory = dir }
        // Offer IDs come from the sku, so L1 becomes 1_L1, and they return as the offerID spec.
        writer.offerID { "1_" + it.sku }
        // stock_quantity is passed in the list, and on reading, tagsAsSpecs brings it back under
        // the spec key "stock" with value 7. Color comes back unchanged.
        writer.writeXml("feed.xml", listOf(product("Lamp", "L1", "Light/Lamps"), product("Cable", "C2", "Cable")), listOf("stock_quantity"))

        val read = XmlReader().also { it.tagsAsSpecs = mapOf("stock" to "stock_quantity") }.readFile(dir.resolve("feed.xml").path).toList()
        assertEquals(listOf("Lamp", "Cable"), read.map { it.name })
        assertEquals(listOf("Light/Lamps", "Cable"), read.map { it.category })
        assertEquals(listOf("120", "99.5", true), read[0].let { listOf(it.price, it.priceSpecial, it.available) })
        assertEquals("https://a/L1-1.jpg;https://a/L1-2.jpg", read[0].images)
        assertEquals(mapOf("Color" to "Black", "offerID" to "1_L1", "stock" to "7"), read[0].specs)
        assertEquals(listOf("L1", "C2"), read.map { it.sku })
    }

    @Test
    fun `a car sheet is read back with the columns Namer needs`() {
        val dir = Files.createTempDirectory("cars").toFile()
        val products = listOf(product("Fog Kit", "46740", ""), product("Pod", "202053", "")).onEach {
            // Car images and exactSelector are set through CarUtil extensions, and the sheet must
            // keep both.
            it.setCarImages(listOf("https://a/${it.sku}.jpg", "https://b/${it.sku}.jpg"))
            it.exactSelector = "Fog, Kit"
        }
        // The name is written under directory with a subfolder, and .xlsx is appended, as the read
        // path shows.
        Writer.forCars().also { it.directory = dir }.writeXlsx("rigid/Fog-Rigid", products)

        val read = Util.readProducts(dir.resolve("rigid/Fog-Rigid.xlsx").path, true)
        assertEquals(listOf("Fog Kit", "Pod"), read.map { it.specs["original name"] })
        // The sheet uses Russian column headers. The sku lands in the article-code column, and
        // both images are joined with ';' in the images column.
        assertEquals(listOf("46740", "202053"), read.map { it.specs["Код артикула"] })
        assertEquals("https://a/46740.jpg;https://b/46740.jpg", read[0].specs["Изображения товаров"])
        assertEquals("Fog, Kit", read[1].exactSelector)
    }
}
