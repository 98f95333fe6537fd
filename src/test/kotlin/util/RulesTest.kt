/*
 * Checks several helpers: Product price ordering, divided specs and spec transforms; CarUtil year
 * merging and car-string encoding; and the Logger's file output. Each test builds its own inputs,
 * and the logger test removes the logs folder it writes.
 */
package util

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import util.parser.Product

class RulesTest {
    /**
     * Only price and special price vary. The specs map is mutable because later tests write into
     * it directly.
     */
    private fun product(price: String, special: String) = Product("Lamp", "", "", "", price, special, "L1", "", true, mutableMapOf())

    @Test
    fun `prices are ordered so that the special price is the lower one`() {
        // movePrices puts the higher value in price: 90/120 becomes 120/90, 120/90 stays the same,
        // and an empty price with special 90 becomes price 90 with an empty special.
        assertEquals("120" to "90", product("90", "120").movePrices().let { it.price to it.priceSpecial })
        assertEquals("120" to "90", product("120", "90").movePrices().let { it.price to it.priceSpecial })
        assertEquals("90" to "", product("", "90").movePrices().let { it.price to it.priceSpecial })
    }

    @Test
    fun `divided values and spec transforms`() {
        val p = product("1", "")
        // With the default unique adds, the repeated Red is dropped, leaving Color 0 and Color 1.
        // The unique=false call then stores Blue again as Color 2, while getDividedValues still
        // returns the distinct set.
        listOf("Red", "Blue", "Red").forEach { p.addDividedValue("Color", it) }
        p.addDividedValue("Color", "Blue", unique = false)
        assertEquals(mapOf("Color 0" to "Red", "Color 1" to "Blue", "Color 2" to "Blue"), p.specs)
        assertEquals(setOf("Red", "Blue"), p.getDividedValues("Color"))
        p.specs["Power"] = "12W"
        // transformSpec returns the product, so calls chain. The absent Lumen key is left absent,
        // while skipIfEmpty=false runs the lambda on the missing Size and stores "-".
        p.transformSpec("Power") { it.removeSuffix("W") }.transformSpec("Lumen") { "never" }
        p.transformSpec("Size", skipIfEmpty = false) { "$it-" }
        assertEquals(listOf("12", null, "-"), listOf(p.specs["Power"], p.specs["Lumen"], p.specs["Size"]))
    }

    @Test
    fun `cars are merged into year ranges per make and model`() {
        val cars = listOf(2018, 2019, 2020, 2022).map { "$it||Ford||F-150" } + "2019||Ram||1500"
        val merged = CarUtil.transformCars(cars)
        // 2018 to 2020 are consecutive and collapse into one range. 2022 comes after a gap and
        // gets its own range, and the Ram keeps its own entry because make and model differ.
        assertEquals(listOf("2018-2020||Ford||F-150", "2022-2022||Ford||F-150", "2019-2019||Ram||1500"), merged)
        assertEquals("2018-2022", CarUtil.getNameYear(merged))
        // getNameYear gives the overall earliest-to-latest span, the same for merged ranges as for
        // raw single years.
        assertEquals("2018-2022", CarUtil.getNameYear(cars))
        assertEquals("{a,b}", CarUtil.toCarString("a", "b"))
        assertEquals(listOf("a", "b"), CarUtil.fromCarString("{a,b}"))
        assertEquals(listOf<String>(), CarUtil.fromCarString(""))
    }

    @Test
    fun `the logger writes its line`() {
        val logger = Logger("test")
        try {
            logger.log("collected 3 products")
            assertTrue(File(logger.dir, "log.log").readText().trim().endsWith("] collected 3 products"))
        } finally {
            // The writer is closed before the folder is deleted, so log.log is not held open
            // during deletion.
            logger.writer.close()
            File("logs").deleteRecursively()
        }
    }
}
