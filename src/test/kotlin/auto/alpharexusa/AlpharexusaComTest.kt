/*
 * Runs the category scraper's main class once in a fresh working folder and checks its two
 * outputs: alpharex.txt, which must hold two lines, and alpharex-all.xlsx, read back as rows keyed
 * by article code. exists.txt lists an SKU that must be left out, so only two products remain. The
 * checks then pin the price, the fitted cars in {years||make||model} form, translated spec values,
 * the storefront slug, the images and the description.
 */
package auto.alpharexusa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import util.Util
import workFolder
import java.io.File

class AlpharexusaComTest {
    @Test
    fun writesTheCategoryPagesProductsWithTheirCars() {
        val dir = workFolder("alpharex")
        // 880138 is listed as already present, which is why it is absent from both outputs.
        File(dir, "exists.txt").writeText("880138\n")
        runMain("auto.alpharexusa.AlpharexusaCom", dir)
        // page 1 and 2 of the NOVA category, without the listed SKU; the other categories answer 404
        assertEquals(2, File(dir, "alpharex.txt").readLines().size)
        val rows = Util.readExcelRows(File(dir, "alpharex-all.xlsx").path).associateBy { it["Код артикула"] }
        // Comparing a list rather than a set also fixes the order of the rows in the sheet.
        assertEquals(listOf("880212", "880120"), rows.keys.toList())
        val tahoe = rows["880212"]!!
        assertEquals("NOVA-Series LED Projector Headlights Chevy Tahoe", tahoe["original name"])
        assertEquals("1099.99", tahoe["Цена"])
        assertEquals("{2007-2014||Chevrolet||Tahoe,2007-2014||Chevrolet||Suburban,2007-2013||Chevrolet||Avalanche}", tahoe["auto"])
        assertEquals("Поликарбонат", tahoe["Lens Material"])
        assertEquals("Перед", tahoe["Сторона установки"])
        assertEquals("alpharex-880212-nova-series-headlights-chevrolet-tahoe-suburban-avalanche-2007-2014", tahoe["Ссылка на витрину"])
        assertEquals("https://alpharexusa.com/img/880212-2.jpg", tahoe["Изображения товаров 2"])
        assertEquals("<p>Sequential <span>signal</span>.</p>", tahoe["Описание (en_US)"])
        val ford = rows["880120"]!!
        assertEquals("1249.5", ford["Цена"])
        // The range 250..550 step 100 yields F-250, F-350, F-450 and F-550, each for 2008-2010.
        assertEquals((250..550 step 100).joinToString(",", "{", "}") { "2008-2010||Ford||F-$it" }, ford["auto"])
        assertEquals("{Белый,Янтарный}", ford["Цвет света"])
        assertEquals("Тонированная", ford["Lens"])
    }
}
