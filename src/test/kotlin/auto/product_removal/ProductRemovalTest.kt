/*
 * Resets the shop's stubbed admin, runs the removal program with a word list and a saved session
 * cookie, then queries the product table itself and checks that only one product is left. The test
 * sets its own trust store first because, like the child JVM, it also talks to the server over
 * HTTPS.
 */
package auto.product_removal

import com.google.gson.Gson
import org.jsoup.Connection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import repo
import runMain
import util.Util
import workFolder
import java.io.File

class ProductRemovalTest {
    private val shop = "https://shop.example/webasyst/shop/"

    @Test
    fun deletesTheFoundBajaProducts() {
        System.setProperty("javax.net.ssl.trustStore", File(repo, "stubs/web/.run/truststore.jks").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        // The POST reset returns the shop to its starting products, so earlier runs cannot change
        // the result.
        Util.connect("$shop?module=stand-in&action=reset").method(Connection.Method.POST).ignoreContentType(true).execute()
        val dir = workFolder("removal")
        File(dir, "delete").writeText("squadron\npro\n")
        File(dir, "cookies.json").writeText("""[{"domain": "shop.example", "name": "webasyst", "value": "5e1f0c9a7b2d4e3f"}]""")
        runMain("auto.product_removal.ProductRemoval", dir)
        val page = Util.connect("$shop?module=products&view=table&text=").cookie("webasyst", "5e1f0c9a7b2d4e3f").execute().body()
        // The page embeds a JSON array after 'products: '. Cutting at the first '],' and adding
        // ']' back gives text that Gson parses into SearchResult objects.
        val left = Gson().fromJson(page.substringAfter("products: ").substringBefore("],") + "]", Array<SearchResult>::class.java)
        // With the words squadron and pro in delete, product 103 must be the only one left.
        assertEquals(listOf(SearchResult("103", "Rigid Industries D-SS Pro Pod")), left.toList())
    }
}
