/*
 * Runs the wheel scraper on a links file and checks icon-raw.xlsx. One wheel page yields one row
 * per finish, keyed by part number, with price, description, series, the page's spec table as
 * columns, images, and the link of the variant's own page.
 */
package auto.iconwheels

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import util.Util
import workFolder

class IconWheelsTest {
    @Test
    fun `writes the products of a wheel page`() {
        val dir = workFolder("icon")
        val wheel = "https://www.iconvehicledynamics.com/wheels/rebel-6-lug.html"
        // The same link appears twice; associateBy would merge duplicate rows, so the checks only
        // test the set of part numbers.
        File(dir, "icon.txt").writeText("$wheel\n$wheel\n")
        runMain("auto.iconwheels.IconWheels", dir)

        val rows = Util.readExcelRows(File(dir, "icon-raw.xlsx").path).associateBy { it["Код артикула"] }
        assertEquals(setOf("1817857345BR", "1817857345TT"), rows.keys)
        val bronze = rows["1817857345BR"]!!
        assertEquals("$289.00", bronze["Цена"])
        assertEquals("<p>Rebel 6 Lug wheel, Bronze finish.</p>", bronze["Описание (en_US)"])
        assertEquals("Rebel 6 Lug", bronze["Серия"])
        // Price comes back null because no column of that name exists in the row, while Part
        // Number is kept as a column next to the article code.
        assertEquals(listOf("17x8.5", "0", "Bronze", "1817857345BR", null), listOf("Size", "Offset", "Finish", "Part Number", "Price").map { bronze[it] })
        assertEquals("Titanium", rows["1817857345TT"]!!["Finish"])
        val media = "https://www.iconvehicledynamics.com/media/1817857345BR"
        assertEquals("$media-1.jpg;$media-2.jpg", bronze["Изображения товаров"])
        // The link is the variant's own page, not the wheel page listed in icon.txt.
        assertEquals("https://www.iconvehicledynamics.com/rebel-6-lug-17x8-5-bronze.html", bronze["link"])
    }
}
