/*
 * Gives the main class a file of product page links and a file of already-known SKUs, runs it
 * once, and reads baja-raw.xlsx back keyed by article code. The variant named in exists is
 * dropped, and three rows remain. The checks cover the series, beam, wattage, notes taken from
 * listed specs, the PDF and video links, the ordered image list and the recommended-product SKU.
 */
package auto.bajadesigns

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import util.Util
import workFolder
import java.io.File

class BajaDesignsTest {
    @Test
    fun writesEveryVariantNotInExists() {
        val dir = workFolder("baja")
        // 497801 is a known variant, so it must not appear among the rows.
        File(dir, "exists").writeText("497801\n")
        // The links file is baja-uniq, with one product page link per line.
        File(dir, "baja-uniq").writeText("https://www.bajadesigns.com/products/squadron-pro-led-pod/\nhttps://www.bajadesigns.com/products/s2-sport-led-pod/\n" +
            "https://www.bajadesigns.com/products/rear-work-light/\n")
        runMain("auto.bajadesigns.BajaDesigns", dir)
        val rows = Util.readExcelRows(File(dir, "baja-raw.xlsx").path).associateBy { it["Код артикула"] }
        // A list comparison, so the sheet must also keep the rows in this order.
        assertEquals(listOf("497803", "540001", "560001"), rows.keys.toList())
        val pod = rows["497803"]!!
        assertEquals("Squadron Pro LED Light Pod", pod["original name"])
        assertEquals("299.95", pod["Цена"])
        assertEquals("Squadron Pro", pod["Серия"])
        assertEquals("Spot", pod["Тип луча"])
        assertEquals("40", pod["Мощность Вт."])
        assertEquals("Sold individually.", pod["Примечание"])
        assertEquals("Mount: Bracket", pod["Примечание1"])
        assertEquals("https://www.bajadesigns.com/media/497803.pdf", pod["File 0"])
        // Images are joined with ';' in the order z2 then z1, so the order the program keeps is
        // part of this check.
        assertEquals("https://cdn11.bigcommerce.com/z2.jpg;https://cdn11.bigcommerce.com/z1.jpg", pod["Изображения товаров"])
        assertEquals("http://youtu.be/a1b2c3", pod["Адрес видео на YouTube или Vimeo 0"])
        assertEquals("640165", pod["Recommended"])
        val s2 = rows["540001"]!!
        assertEquals("S2 Sport", s2["Серия"])
        assertEquals("Application: Universal", s2["Примечание"])
        // The inch sign stays inside the cell text: Размер фары holds only the light size, and
        // Точный размер holds the full dimensions.
        assertEquals("3\"", s2["Размер фары"])
        assertEquals("3.0\" L x 3.0\" H x 2.5\" D", s2["Точный размер"])
        assertEquals("Durability: IP69K", s2["Стандарты защиты"])
        assertEquals("https://www.bajadesigns.com/media/s2-sport.pdf", s2["File 0"])
        // no known series and no accessory word; two listed specs with the same value both become notes
        val work = rows["560001"]!!
        assertEquals(listOf("", "Switch Included: Yes", "Street Legal: Yes"), listOf("Серия", "Примечание", "Примечание1").map { work[it] })
    }
}
