/*
 * Runs the scraper with no input files and checks pani_vegan.xlsx. Each variation is its own row,
 * tied to a parent SKU, with its link, weight, filter values, category, images, composition and
 * price.
 */
package syrevel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import util.Util
import workFolder
import java.io.File

class SyreVelComTest {
    @Test
    fun collectsTheFilteredProductsWithTheirVariations() {
        val dir = workFolder("syrevel")
        runMain("syrevel.SyreVelCom", dir)
        val rows = Util.readExcelRows(File(dir, "pani_vegan.xlsx").path)
        // the 250 g paste and its 500 g variation (its link from load-modification) under one parent
        val (p250, p500) = rows.filter { it["parent"] == "PV-PA250vaha-250" }
        assertEquals(listOf("https://syrevel.com/pasta-arakhisova-250/", "https://syrevel.com/pasta-arakhisova-500/"), listOf(p250["link"], p500["link"]))
        assertEquals("PV-PA500vaha-500", p500["sku"])
        assertEquals("250 г", p250["MOD-Вага"])
        assertEquals("Pani Vegan", p500["filter-Бренд"])
        assertEquals("500 г", p500["filter-Вага"])
        // filter-Вага is empty for the 250 g row even though its MOD-Вага is set.
        assertEquals("", p250["filter-Вага"])
        assertEquals("Головна/Горіхові пасти", p250["category"])
        assertEquals("https://syrevel.com/content/images/PV-PA250-1.jpg;https://syrevel.com/content/images/PV-PA250-2.jpg", p250["images"])
        assertEquals("Арахіс 100%", p250["Склад"])
        assertEquals("289", p500["price"])
        val sauce = rows.single { it["sku"] == "PV-ST" }
        // For the unavailable sauce, sku and ORIGINAL SKU are both PV-ST.
        assertEquals(listOf("false", "PV-ST", "250 мл"), listOf(sauce["available"], sauce["ORIGINAL SKU"], sauce["Об'єм"]))
    }
}
