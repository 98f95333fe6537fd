/*
 * Runs the scraper once with the argument xml, which writes three feed files, electro-0.xml to
 * electro-2.xml, each holding a single offer. It then runs the scraper again through stdin, which
 * writes a category's products to a Ukrainian sheet and a Russian sheet. A separate test types an
 * unknown command and expects exit code 1 with the refusal message in the output.
 */
package jalnelix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runMain
import util.Util
import util.parser.XmlReader
import workFolder
import java.io.File

class ElectroMarketComUaTest {
    @Test
    fun writesTheRussianFeedsAndTheSheetsOfBothLanguages() {
        val dir = workFolder("electro")
        runMain("jalnelix.ElectroMarketComUa", dir, "xml")
        val reader = XmlReader().apply { tagsAsSpecs = mapOf("stock" to "stock_quantity") }
        val offers = (0..2).map { reader.readFile(File(dir, "electro-$it.xml").path).single() }
        assertEquals(listOf("EM-A60987123", "EM-G45987123", "EM-P36987123"), offers.map { it.specs["offerID"] })
        // Stock is written as 100 or 0, so an item with no stock still has the tag, with value 0.
        assertEquals(listOf("100", "0", "100"), offers.map { it.specs["stock"] })
        assertEquals(listOf("Освещение/Лампы", "Освещение/Лампы", "Освещение/Светильники"), offers.map { it.category })
        assertEquals("https://electro-market.com.ua/image/a60.jpg", offers[0].images)
        assertEquals("89.5", offers[0].price)
        assertEquals("36 Вт", offers[2].specs["Мощность"])

        // an unknown language is asked again
        val out = runMain("jalnelix.ElectroMarketComUa", dir, input = "de\nboth\ncategory\nhttps://electro-market.com.ua/uk/ctcat/osvitlennya.html\n")
        assert("Unknown language" in out)
        val ua = Util.readExcelRows(File(dir, "electro-market-category-ua.xlsx").path)
        val ru = Util.readExcelRows(File(dir, "electro-market-category-ru.xlsx").path)
        assertEquals(listOf("Лампа LED A60 10W", "Лампа LED G45 6W", "Світильник LED 36W"), ua.map { it["name"] })
        assertEquals("https://electro-market.com.ua/svitylnyk-led-36w.html", ru[2]["link"])
        assertEquals(listOf("Освітлення/Світильники", "Освещение/Светильники"), listOf(ua[2]["category"], ru[2]["category"]))
        // The first lamp is available and the second is not, in line with its stock of 0 in the
        // feed.
        assertEquals(listOf("true", "false"), ua.take(2).map { it["available"] })
    }

    @Test
    fun refusesAnUnknownCommand() {
        // The expected exit code of 1 makes runMain accept the failure and still return the
        // output.
        val out = runMain("jalnelix.ElectroMarketComUa", workFolder("electro"), input = "ua\nsearch\n", expectExit = 1)
        assert("Команда не найдена" in out)
    }
}
