/*
 * Sets up three input lists and a car map, runs the main class, then reads one spreadsheet per
 * product group under kc/. Links come from kc.txt and kc_new.txt, and an SKU listed in kc_sku.txt
 * is skipped and reported as "Not found" in the output. kc_auto.json attaches cars per SKU. The
 * checks show spec names replaced by Russian columns with translated values, the English column
 * gone, and both cars and submodels taken from the car map.
 */
package auto.kchilites

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import runMain
import util.Util
import workFolder

class KchilitesComTest {
    @Test
    fun `writes the products by group with replaced and translated specs, variants and cars`() {
        val dir = workFolder("kc")
        val site = "https://www.kchilites.com"
        // a gone page is skipped; variant 1282 is left out by kc_sku.txt; the harness comes from kc_new.txt
        File(dir, "kc.txt").writeText("$site/c-series-c20-led-light-bar.html\n$site/flex-era-3-single-light.html\n$site/gone.html\n")
        File(dir, "kc_new.txt").writeText("$site/gravity-led-pro-wiring-harness.html\n")
        File(dir, "kc_sku.txt").writeText("1282\n")
        // For 337 the Raptor entry ends up in Sub model and only the Bronco stays in auto, while
        // both Gladiator years of 1281 are written as Gladiator JT.
        File(dir, "kc_auto.json").writeText("""{"337": ["2021||Ford||Bronco", "2022||Ford||Raptor"], "1281": ["2020||Jeep||Gladiator", "2021||Jeep||Gladiator"]}""")
        val output = runMain("auto.kchilites.KchilitesCom", dir)
        assertTrue("Not found: 1282" in output)

        // Each group name is also the name of its sheet file, for example kc/light bar.xlsx.
        fun rows(group: String) = Util.readExcelRows(File(dir, "kc/$group.xlsx").path).associateBy { it["Код артикула"] }
        val bar = rows("light bar")["337"]!!
        assertEquals(listOf("100", "4800", "Широкий", "Черный", "Prop65 Warning", "{Raptor}", "{2021||Ford||Bronco}"),
            listOf("Мощность Вт.", "Световой поток, Лм", "Тип луча", "Цвет корпуса", "California Residents:", "Sub model", "auto").map { bar[it] })
        // Wattage has been renamed, so the English key must be absent from the row.
        assertFalse("Wattage" in bar)
        assertEquals("https://youtu.be/c20Video01", bar["Video 0"])
        assertEquals("$site/media/c20-instructions.pdf", bar["File Instructions"])
        assertEquals("6310", bar["Recommended products"])
        val media = "$site/media/catalog/product"
        // Images are expected in the order c20-2, c20-1, c20-tab, joined with ';'.
        assertEquals("$media/c20-2.jpg;$media/c20-1.jpg;$media/c20-tab.jpg", bar["Изображения товаров"])

        val pod = rows("pod")
        assertEquals(setOf("1281", "1283"), pod.keys)
        assertEquals(listOf("Дальний", "Комбинированный"), listOf("1281", "1283").map { pod[it]!!["Тип луча"] })
        // The California Residents note is on the light bar only; this row has no such key.
        assertEquals(listOf("40", "3000", "{2020||Jeep||Gladiator JT,2021||Jeep||Gladiator JT}", null),
            listOf("Мощность Вт.", "Световой поток, Лм", "auto", "California Residents:").map { pod["1281"]!![it] })
        assertEquals("<p>Single FLEX ERA 3 light.</p>", pod["1283"]!!["Описание (en_US)"])

        // The wiring group holds only 6310, which is also the light bar's recommended product.
        assertEquals(setOf("6310"), rows("wiring").keys)
    }
}
