/*
 * Writes the category link map, the car and column mappings and three small spreadsheets, runs the
 * catalogue program, then runs the naming program on its output in the same folder. The first run
 * writes one sheet per category under rigid/, with car years merged into ranges; the fog link for
 * 40000 leaves no row. The second run turns the fog sheet into a final sheet that opens with
 * category rows, followed by product names in four languages.
 */
package auto.rigid

import java.io.File
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import runMain
import util.Util
import workFolder

class RigidIndustriesTest {

	/**
	 * Writes a one-sheet workbook from rows of strings; the first row serves as headers when the
	 * sheet is read back.
	 */
	private fun xlsx(file: File, vararg rows: List<String>) = XSSFWorkbook().use { book ->
		val sheet = book.createSheet()
		// Cells are set as text, so codes such as 46740 are read back as strings, not numbers.
		rows.forEachIndexed { r, row -> sheet.createRow(r).also { row.forEachIndexed { c, v -> it.createCell(c).setCellValue(v) } } }
		file.outputStream().use(book::write)
	}

	@Test
	fun catalogueThenNamesOfTheFogLights() {
		val dir = workFolder("rigid")
		val site = "https://www.rigidindustries.com"
		// a dead link (404) is skipped, the other products are collected
		File(dir, "rigid.json").writeText("""{
			"Backlit": ["$site/sr-series-pro-10-inch-light-bar-spot-amber-backlight-910213.html"],
			"Bar": ["$site/e-series-pro-20-inch-light-bar-spot-flood-combo-120313.html"],
			"Pod": ["$site/d-series-pro-flood-pair-202113.html"],
			"Rock Light": ["$site/rock-light-kit-white-6-pack-400183.html"],
			"Fog": ["$site/d-series-pro-fog-light-replacement-kit-46740.html", "$site/sr-series-pro-fog-light-kit-40211.html", "$site/fog-light-kit-40000.html"]
		}""")
		// Two single years of the same make and model become the range 2019-2020, with F-150
		// RAPTOR written as F-150.
		File(dir, "auto_sku.json").writeText("""{"120313": ["2019||FORD||F-150 RAPTOR", "2020||FORD||F-150 RAPTOR"]}""")
		File(dir, "mapping.json").writeText("""{"Series": "Серия", "Light Size": "Размер фары", "Beam Pattern": "Тип луча", "Wattage": "Мощность Вт."}""")
		// Pairs article code 46740 with product ID 1501.
		xlsx(File(dir, "rigid_exists.xlsx"), listOf("Код артикула", "ID товара"), listOf("46740", "1501"))
		// Gives 910213 an amber backlight colour, matched by sku.
		xlsx(File(dir, "backlit.xlsx"), listOf("sku", "Backlit Color"), listOf("910213", "Amber"))
		// Supplies a UPC code for part 40211.
		xlsx(File(dir, "add-rigid.xlsx"), listOf("Part Number", "UPC (GTIN) Code"), listOf("40211", "849774012345"))
		runMain("auto.rigid.RigidIndustries", dir)
		val bar = Util.readExcelRows(File(dir, "rigid/Bar-Rigid.xlsx").path).associateBy { it["Код артикула"] }
		// The Backlit link ends up in the Bar sheet, with Bar in Exact selector.
		assertEquals("Bar", bar["910213"]!!["Exact selector"])
		assertEquals("{2019-2020||FORD||F-150}", bar["120313"]!!["auto"])
		// The Pod link and the Rock Light link share the Pod sheet.
		assertEquals(setOf("202113", "400183"), Util.readExcelRows(File(dir, "rigid/Pod-Rigid.xlsx").path).map { it["Код артикула"] }.toSet())

		// Namer reads the sheets that the first run left under rigid/ in this same folder.
		runMain("auto.Namer", dir)
		val rows = Util.readExcelRows(File(dir, "rigid/Fog-Rigid-final.xlsx").path)
		// The first three rows name the category path, not products.
		assertEquals(listOf("Unsorted Rigid", "!Автосвет", "!!Противотуманные фары"), rows.take(3).map { it["Наименование товара"] })
		// the products follow their category rows
		val fog = rows.drop(3).associateBy { it["Код артикула"] }
		assertEquals(setOf("46740", "40211"), fog.keys)
		// Collapses runs of spaces so the names compare word by word; the empty locale picks the
		// plain column, which holds the Russian name.
		fun names(sku: String) = listOf("en_US", "", "uk_UA", "pl_PL").map { fog[sku]!![if (it == "") "Наименование товара" else "Наименование товара ($it)"]!!.split(' ').filter { it.isNotBlank() }.joinToString(" ") }
		assertEquals(listOf(
			"Rigid Industries 46740 D-Series LED Fog Light Replacement Kit 4\" Diffused",
			"Сменный комплект противотуманных фар 4\" Diffused D-Series Rigid Industries 46740",
			"Змінний комплект протитуманних фар 4\" Diffused D-Series Rigid Industries 46740",
			"Zestaw wymienny świateł przeciwmgielnych LED 4\" Diffused D-Series Rigid Industries 46740"
		), names("46740"))
		assertEquals(listOf(
			"Rigid Industries 40211 SR-Series LED Fog Light Kit 2\" Spot/Flood",
			"Комплект светодиодных противотуманных фар 2\" Spot/Flood SR-Series Rigid Industries 40211",
			"Комплект світлодіодних протитуманних фар 2\" Spot/Flood SR-Series Rigid Industries 40211",
			"Zestaw świateł przeciwmgielnych LED 2\" Spot/Flood SR-Series Rigid Industries 40211"
		), names("40211"))
	}

}
