/*
 * Parses an XML product feed into Product objects. Configure it first: the tag names, flags and
 * extractor lambdas are all mutable, and read uses whatever values they hold when it runs. read
 * parses the text with Util.readXmlString and, unless directCategory is set, builds a map from
 * category id to name and parent id. It then turns each element named itemTag into a Product,
 * using the extractor lambdas and the category map.
 */
package util.parser

import java.io.File
import java.nio.charset.Charset
import org.w3c.dom.Document
import org.w3c.dom.Node
import util.Util

class XmlReader() {
    var itemTag = "offer"
    var lang = ""

    var categoryTag = "category"
    var nameTag = "name"
    var priceTag = "price"
    var priceSpecialTag = "price_special"
    var descriptionTag = "description"
    var imageTag = "image"

    var categoryIdAttribute = "category_id"
    var directCategory = false

    fun readFile(file: String, charset: Charset = Charsets.UTF_8): Collection<Product> =
        read(File(file).readText(charset))

    /**
     * Tries a child "sku" element first, then an "sku" attribute, then falls back to the "id"
     * attribute.
     */
    var sku: (Node) -> String = { a ->
        Util.textFirst(a.childNodes, "sku")
            ?: a.attributes.getNamedItem("sku")?.textContent
            ?: a.attributes.getNamedItem("id").textContent
    }

    var description: (Node) -> String? = { a ->
        Util.textFirst(a.childNodes, descriptionTag)
    }

    var price: (Node) -> String? = { a ->
        Util.textFirst(a.childNodes, priceTag)
    }

    var priceSpecial: (Node) -> String? = { a ->
        Util.textFirst(a.childNodes, priceSpecialTag)
    }

    /**
     * Only the exact text "true" counts as available, so "True" or "1" give false.
     */
    var available: (Node) -> Boolean = { a ->
        a.attributes.getNamedItem("available").textContent == "true"
    }

    var categoryId: (Node) -> String = { a ->
        a.attributes.getNamedItem(categoryIdAttribute).textContent
    }

    var name: (Node) -> String = { a ->
        Util.textFirst(a.childNodes, nameTag)!!
    }

    var categoriesSelector: (Document) -> List<Node> = { a ->
        Util.toList(a.getElementsByTagName(categoryTag))
    }

    /**
     * Joins the texts of all direct children named imageTag, e.g. a.jpg and b.jpg become
     * "a.jpg;b.jpg". With no images the result is an empty string.
     */
    var images: (Node) -> String = { a ->
        Util.toList(a.childNodes).filter { it.nodeName == imageTag }.joinToString(";") { it.textContent }
    }

    /**
     * If two param elements share a name, associate keeps the later one.
     */
    var specs: (Node) -> Map<String, String> = { a ->
        Util.toList(a.childNodes).filter { it.nodeName == "param" }.associate { it.attributes.getNamedItem("name").textContent to it.textContent }
    }

    /**
     * Both maps go from spec key to the source name: a child tag name here, an item attribute name
     * below.
     */
    var tagsAsSpecs = mapOf<String, String>()
    var attributesAsSpecs = mapOf("GroupID" to "group_id")

    fun read(data: String): Collection<Product> {
        data class Category(
            var name: String,
            var parent: String?
        )

        val doc = Util.readXmlString(data)
        // With directCategory, no category map is built and each item's category is the text of
        // its own "category" child.
        val cats = if (directCategory) {
            null
        } else {
            categoriesSelector(doc).associate {
                val id = it.attributes.getNamedItem("id").textContent
                val name = it.textContent
                val parent = it.attributes.getNamedItem("parentId")?.textContent
                id to Category(name, parent)
            }
        }

        // Builds the category path from the root down to the given category id
        fun readFullCategory(cats: Map<String, Category>?, start: String): String {
            val result = mutableListOf<String>()
            val visited = mutableSetOf<String>()
            var id: String? = start
            var cur = cats!![start]
            // The visited set ends the walk on a parent cycle. With A→B→A, starting at A yields
            // B's name then A's, i.e. "nameB/nameA". An unknown start id yields "".
            while (cur != null && id != null && visited.add(id)) {
                result.add(0, cur.name)
                id = cur.parent
                cur = id?.let { cats[it] }
            }
            return result.joinToString("/")
        }

        val items = Util.toList(doc.getElementsByTagName(itemTag)).map { item ->
            val tags = Util.toList(item.childNodes).associate { it.nodeName to it.textContent }
            val specs = LinkedHashMap<String, String>()
            specs.putAll(this.specs(item))

            // offerID is set after the param specs, so it replaces any param of that name. The tag
            // and attribute copies below can replace it in turn.
            specs["offerID"] = item.attributes.getNamedItem("id")?.textContent ?: ""

            tagsAsSpecs.filterValues(tags::containsKey).forEach {
                specs[it.key] = tags[it.value]!!
            }
            attributesAsSpecs.filterValues { item.attributes.getNamedItem(it) != null }.forEach {
                specs[it.key] = item.attributes.getNamedItem(it.value).textContent
            }

            Product(
                name = name(item),
                category = if (directCategory) tags["category"] ?: "" else readFullCategory(cats, categoryId(item)),
                images = images(item),
                description = description(item) ?: "",
                price = price(item) ?: "",
                priceSpecial = priceSpecial(item) ?: "",
                sku = sku(item),
                parent = "",
                available = available(item),
                specs = specs,
                link = tags["url"] ?: ""
            )
        }
        return items
    }
}
