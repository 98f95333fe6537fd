/*
 * Reads search terms from the "delete" input and searches the shop admin for each term. It keeps
 * only products whose name contains "Baja", ignoring case, and posts all their ids in one bulk
 * delete request. Every request goes through prepare, which sends cookies from cookies.json.
 * Before its first request, delete fetches a CSRF token from the products page, then reuses it
 * from lastCsrf.
 */
package auto.product_removal

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import org.jsoup.Connection
import util.Util
import util.Util.addCookies
import util.Util.contentType
import util.Util.valueFirst
import util.Util.xhr

object ProductRemoval {

    private var lastCsrf: String = ""

    /**
     * Returns the receiver with its own type so builder calls keep chaining; ignoring content type
     * lets non-HTML bodies be read.
     */
    private fun <T : Connection> T.prepare(): T {
        this.xhr()
        this.addCookies("cookies.json")
        this.ignoreContentType(true)
        return this
    }

    private fun delete(ids: Collection<String>) {
        if (lastCsrf.isBlank()) {
            getCsrf()
        }
        Util.connect("https://shop.example/webasyst/shop/?module=products&action=deleteList")
            .prepare()
            .method(Connection.Method.POST)
            .contentType("application/x-www-form-urlencoded; charset=UTF-8")
            .data("get_lists", "true")
            .data("_csrf", lastCsrf)
            .also {
                // Repeats product_id[] once per id, so a single POST covers every product.
                ids.forEach { id ->
                    it.data("product_id[]", id)
                }
            }
            .execute()
    }

    private fun getCsrf() {
        lastCsrf = Util
            .connect("https://shop.example/webasyst/shop/?action=products#/products/view=table&sort=count&order=desc")
            .prepare()
            .get()
            .valueFirst("input[name=\"_csrf\"]")
    }

    private fun find(searchQuery: String): List<SearchResult> {
        val response = Util
            .connect("https://shop.example/webasyst/shop/?module=products&view=table&text=${URLEncoder.encode(searchQuery, "utf8")}&_=1696949119366")
            .prepare()
            .execute()
            .body()
        // The products list is embedded in the page as a JSON array after "products: "
        val productsJson = response
            .substringAfter("products: ")
            .substringBefore("],")
        // substringBefore dropped the closing bracket, so it is added back: "[{...}], x" becomes
        // "[{...}" and then "[{...}]".
        return Gson().fromJson(productsJson + "]", object : TypeToken<List<SearchResult>>() {}.type)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val search = Util.readLines("delete")
        val results = search.flatMap(::find).filter { it.name.contains("Baja", true) }
        val ids = results.map { it.id }
        delete(ids)
    }
}
