package auto.realtruck

import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import repo
import runMain
import workFolder
import java.io.File

/**
 * Runs the main class twice on a steps file that names two product types, and checks both sheets
 * it writes: single-SKU products in steps-single.xlsx and products with variants in
 * steps-multiple.xlsx. Requests are counted from the server's log, so the first run must make the
 * expected number of calls and the second must make none while producing identical sheets. Each
 * sheet is read with POI into maps of header to cell text, plus the row's fill colour.
 */
class RealTruckComTest {
    // Rows as header -> value, with the fill colour of each row
    private fun sheet(file: File) = file.inputStream().use { XSSFWorkbook(it) }.use { book ->
        val rows = book.getSheetAt(0).toList()
        val head = rows[0].map { it.stringCellValue }
        rows.drop(1).map { row ->
            head.indices.associate { head[it] to row.getCell(it).stringCellValue } + ("fill" to row.getCell(0).cellStyle.fillForegroundColor.toString())
        }
    }

    @Test
    fun drillsEveryYearIntoBothSheetsAndThenAnswersFromTheCache() {
        val dir = workFolder("realtruck")
        File(dir, "real").mkdirs()
        File(dir, "real/steps.txt").writeText("tonneau-covers\nrunning-boards\n")
        val log = File(repo, "stubs/web/.run/server.log")
        // Only log lines that start with that host name followed by a space count as requests to
        // it.
        fun asked() = log.readLines().count { it.startsWith("uwp.thiecommerce.com ") }
        // Counting a difference rather than a total allows the log to already hold lines from
        // earlier tests.
        val before = asked()
        runMain("auto.realtruck.RealTruckCom", dir)
        // 2 types x 26 years, then each drill choice once: 21 for the covers, 8 for the boards
        assertEquals(81, asked() - before)

        val single = sheet(File(dir, "real/steps-single.xlsx")).associateBy { it["Код артикула"] }
        assertEquals(setOf("448329", "77101"), single.keys)
        val cover = single["448329"]!!
        assertEquals("{2019-2021||Ford||F-150,2020-2021||Chevrolet||Silverado 1500}", cover["auto"])
        assertEquals("{5.5 ft. Bed,5.8 ft. Bed}", cover["bedSlug"])
        assertEquals("MX4", cover["Серия"])
        assertEquals("Матовый черный", cover["Цвет"])
        assertEquals("https://youtu.be/abc123", cover["install_video 1"])
        assertEquals("Folds up in panels. Low profile.", cover["Описание (en_US)"])
        // The English name column and the plain name column carry the same English title.
        assertEquals(List(2) { "Stand-in MX4 Hard Folding Tonneau Cover" }, listOf(cover["Наименование товара (en_US)"], cover["Наименование товара"]))
        // fits only a Dakota, which RealTruckCom drops: no cars left, the row is red
        assertEquals("", single["77101"]!!["auto"])
        // The stored fill index is compared as text with the index of IndexedColors.RED.
        assertEquals(IndexedColors.RED.index.toString(), single["77101"]!!["fill"])
        assertNotEquals(single["77101"]!!["fill"], cover["fill"])

        val multiple = sheet(File(dir, "real/steps-multiple.xlsx"))
        // A product with variants is written as one product row followed by its variant rows, and
        // the product row has an empty article code.
        assertEquals(listOf("product", "variant", "variant"), multiple.map { it["Тип строки"] })
        assertEquals(listOf("", "901L", "901"), multiple.map { it["Код артикула"] })
        assertEquals("Stand-in LUX Power Running Boards with Lights", multiple[0]["Наименование товара"])
        assertEquals(List(3) { "{2021-2022||Ford||F-150}" }, multiple.map { it["auto"] })
        assertEquals("{With Step Lights LED}", multiple[1]["Some submodel"])
        assertEquals("{Without Step Lights}", multiple[2]["Some submodel"])

        // second run: every answer from cache.db and the cached files, none from the stand-in
        val asked = asked()
        // The sheets are removed so the second run has to write them again, from cached answers
        // only.
        File(dir, "real/steps-single.xlsx").delete()
        File(dir, "real/steps-multiple.xlsx").delete()
        runMain("auto.realtruck.RealTruckCom", dir)
        assertEquals(asked, asked())
        // associateBy keeps insertion order, so this comparison also checks the order of the rows.
        assertEquals(single.values.toList(), sheet(File(dir, "real/steps-single.xlsx")))
        assertEquals(multiple, sheet(File(dir, "real/steps-multiple.xlsx")))
    }
}
