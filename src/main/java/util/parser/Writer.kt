package util.parser

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.poi.ss.SpreadsheetVersion
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.w3c.dom.Element

/**
 * Writes products to .xlsx sheets (row 0 = header, then one row per product, all cells strings)
 * and to XML offer feeds that [XmlReader] reads. Files go to [directory].
 */
class Writer {
    /**
     * The relative default resolves against the working directory.
     */
    var directory: File = File(".")

    private val renamed = mutableMapOf<String, String>()
    private val skippedColumns = mutableSetOf<String>()
    private val skippedSpecs = mutableSetOf<String>()
    private var maxRows = Int.MAX_VALUE
    private var offerId: (Product) -> String = { it.sku }

    /**
     * One file: name -> all products
     */
    val defaultSplitFiles: (String, List<Product>) -> Map<String, List<Product>> = { name, products -> mapOf(name to products) }
    private var splitFiles = defaultSplitFiles

    /**
     * Only the header changes. A spec named like the new header fills this column.
     */
    fun renameColumn(from: String, to: String) = apply { renamed[from] = to }

    fun skipColumns(vararg columns: String) = apply { skippedColumns += columns }

    @JvmName("skipColumnsArray")
    fun skipColumns(columns: Array<String>) = apply { skippedColumns += columns }

    fun skipSpecs(vararg specs: String) = apply { skippedSpecs += specs }

    /**
     * The car-shop columns
     */
    fun forCars() = renameColumn("name", "original name")
        .renameColumn("sku", "Код артикула")
        .renameColumn("price", "Цена")
        .renameColumn("description", "Описание (en_US)")
        .skipColumns("category", "main image", "images", "price special", "parent", "available")

    /**
     * How the products of one [writeXlsx] call go to files: (name, products) -> file name -> products
     */
    fun splitFilesBy(split: (String, List<Product>) -> Map<String, List<Product>>) = apply { splitFiles = split }

    fun setSplitFilesBy(split: (String, List<Product>) -> Map<String, List<Product>>) = splitFilesBy(split)

    /**
     * At most [count] products a file; the rest go to `<file>-2`, `<file>-3`, ...
     */
    fun splitFilesByCount(count: Int) = apply { maxRows = count }

    /**
     * Offer id in XML (the sku by default)
     */
    fun offerID(id: (Product) -> String) = apply { offerId = id }

    fun setXmlOfferID(id: (Product) -> String) = offerID(id)

    /**
     * Without a name the files are named by [splitFilesBy] ("products" for [defaultSplitFiles])
     */
    fun writeXlsx(products: Collection<Product>, name: String = "products") = writeXlsx(name, products)

    fun writeXlsx(name: String, products: Collection<Product>) {
        for ((file, list) in splitFiles(name.removeSuffix(".xlsx"), products.toList())) {
            // count must be positive once a file has any products, since chunked rejects 0 or
            // less. An empty list still writes a file with only the header.
            val parts = if (list.size <= maxRows) listOf(list) else list.chunked(maxRows)
            parts.forEachIndexed { i, part ->
                writeSheet(directory.resolve(file.removeSuffix(".xlsx") + (if (i == 0) "" else "-${i + 1}") + ".xlsx"), part)
            }
        }
    }

    // A spec named like a column fills that column
    private fun writeSheet(file: File, products: List<Product>) {
        // Columns are skipped by their original name but headed by the renamed one.
        val columns = productColumns.filter { it.first !in skippedColumns }.map { (renamed[it.first] ?: it.first) to it.second }
        val headers = columns.map { it.first }
        // Spec columns follow the order in which keys first appear across the products. Specs
        // already shown as a product column are not repeated.
        val specs = products.flatMap { it.specs.keys }.distinct().filter { it !in skippedSpecs && it !in headers }
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet()
            // One style per color, shared by all rows of that color, so rows do not each add a
            // workbook style.
            val styles = mutableMapOf<Short, CellStyle>()
            val header = sheet.createRow(0)
            (headers + specs).forEachIndexed { i, h -> header.createCell(i).setCellValue(h) }
            products.forEachIndexed { r, p ->
                val row = sheet.createRow(r + 1)
                val style = p.highlightColor?.let { color ->
                    styles.getOrPut(color) {
                        book.createCellStyle().apply {
                            setFillForegroundColor(color)
                            setFillPattern(FillPatternType.SOLID_FOREGROUND)
                        }
                    }
                }
                (columns.map { (h, value) -> p.specs[h] ?: value(p) } + specs.map { p.specs[it] ?: "" }).forEachIndexed { i, v ->
                    row.createCell(i).apply {
                        // POI rejects cell text longer than Excel's limit, so longer values are
                        // cut to fit.
                        setCellValue(v.take(maxText))
                        style?.let { setCellStyle(it) }
                    }
                }
            }
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use(book::write)
        }
        println("Written ${file.path}: ${products.size} products")
    }

    /**
     * Writes the offers feed [XmlReader] reads: `<category id parentId>` for every level of the `/`-split category paths,
     * then `<offer id available category_id>` per product with name, sku, price, price_special, description, url,
     * an `image` per image, the specs named in [tags] as tags of their own and the other specs as `<param name>`.
     * @param directCategory true: no category tree; each offer holds its category path as a `<category>` tag
     * (read with [XmlReader.directCategory]), as Ibis writes its one file per category
     */
    fun writeXml(file: String, products: Collection<Product>, tags: Collection<String>, directCategory: Boolean = false) {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        // Null text adds no text node. Text and attribute values are cleaned of characters XML 1.0
        // forbids.
        fun Element.add(tag: String, text: String? = null, vararg attrs: Pair<String, String>): Element =
            doc.createElement(tag).also { e ->
                text?.let { e.textContent = clean(it) }
                attrs.forEach { (k, v) -> e.setAttribute(k, clean(v)) }
                appendChild(e)
            }

        val shop = doc.createElement("yml_catalog").also { doc.appendChild(it) }.add("shop")
        val categories = if (directCategory) null else shop.add("categories")
        val offers = shop.add("offers")
        val ids = mutableMapOf<String, String>()
        // Ids are cached by full path, and parents are made first, so a parent's id is smaller
        // than its children's: "Auto/Lights/Bars" -> Auto 1, Auto/Lights 2, Bars 3 with parentId
        // 2. Equal names under different parents get different ids. A blank path gives an empty
        // category_id.
        fun categoryId(path: String): String = if (path.isBlank()) "" else ids[path] ?: run {
            val parent = if ('/' in path) categoryId(path.substringBeforeLast('/')) else ""
            (ids.size + 1).toString().also { id ->
                ids[path] = id
                // categories is null only with directCategory, and this function is not called
                // then.
                val e = categories!!.add("category", path.substringAfterLast('/'), "id" to id)
                if (parent.isNotEmpty()) e.setAttribute("parentId", parent)
            }
        }

        for (p in products) {
            val offer = offers.add("offer", null, "id" to offerId(p), "available" to p.available.toString())
            if (directCategory) offer.add("category", p.category) else offer.setAttribute("category_id", categoryId(p.category))
            offer.add("name", p.name)
            offer.add("sku", p.sku)
            offer.add("price", p.price)
            if (p.priceSpecial.isNotBlank()) offer.add("price_special", p.priceSpecial)
            offer.add("description", p.description)
            if (p.link.isNotBlank()) offer.add("url", p.link)
            // Image links are trimmed here, unlike CarUtil.carImages.
            p.images.split(';').filter { it.isNotBlank() }.forEach { offer.add("image", it.trim()) }
            // Spec names listed in tags must be valid XML element names, or createElement throws
            // DOMException.
            p.specs.forEach { (k, v) -> if (k in tags) offer.add(k, v) else offer.add("param", v, "name" to k) }
        }

        val out = directory.resolve(file)
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use {
            TransformerFactory.newInstance().newTransformer().apply {
                setOutputProperty(OutputKeys.INDENT, "yes")
                setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            }.transform(DOMSource(doc), StreamResult(it))
        }
        println("Written ${out.path}: ${products.size} offers")
    }

    fun writeXml(file: String, products: Collection<Product>, tags: Array<String>, directCategory: Boolean = false) =
        writeXml(file, products, tags.toList(), directCategory)

    companion object {
        /**
         * A writer with the car-shop columns
         */
        fun forCars() = Writer().forCars()

        private val maxText = SpreadsheetVersion.EXCEL2007.maxTextLength

        // Characters XML 1.0 does not allow
        private val invalidXml = Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]")

        private fun clean(text: String) = text.replace(invalidXml, "")

        // List order is the column order of the sheet. "main image" is the part of images before
        // the first ';'.
        private val productColumns = listOf<Pair<String, (Product) -> String>>(
            "name" to Product::name,
            "category" to Product::category,
            "main image" to { p: Product -> p.images.substringBefore(';') },
            "images" to Product::images,
            "description" to Product::description,
            "price" to Product::price,
            "price special" to Product::priceSpecial,
            "sku" to Product::sku,
            "parent" to Product::parent,
            "available" to { p: Product -> p.available.toString() },
            "link" to Product::link
        )
    }
}
