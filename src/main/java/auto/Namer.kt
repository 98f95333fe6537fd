/*
 * Reads a product spreadsheet, normalizes each product's specs, assigns a category and builds
 * product names in English, Russian, Ukrainian and Polish, then writes the products, with category
 * header rows between them, to a new spreadsheet. At startup the object loads a translation table
 * and a name-format table from JSON. downloadFormat and downloadTranslations can rebuild those
 * JSON files from exported spreadsheets. For each product, main calls matchCategory and then
 * commonName, and both depend on matchFormat to pick a Format by an exact selector or by words in
 * the product name. After the loop, addCategories orders the products by their slash-separated
 * category path.
 */
package auto

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Connection
import org.jsoup.HttpStatusException
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import util.CarUtil
import util.Util
import util.parser.Product
import util.parser.Writer

object Namer {
    /**
     * Fallback for matchFormat when no selector matches the name. While blank there is no
     * fallback, so matchFormat returns null.
     */
    private var defaultSelector = ""

    /**
     * Maps a spec name to a map from its English value to that value in four languages.
     * downloadTranslations fills a local map, not this field, so a new download only takes effect
     * the next time the JSON is loaded.
     */
    private var translations: Map<String, Map<String, Translation>>
    /**
     * Maps a product type such as "LED" to its naming rules. downloadFormat builds the keys from
     * sheet names with "Type-" removed, and matchFormat throws through !! for any type that is not
     * a key.
     */
    private var format: Map<String, List<Format>>
    /**
     * Cache from URL to local filename, so downloadFile fetches each URL only once.
     */
    private val files: MutableMap<String, String>
    /**
     * id numbers the downloaded files. rowId counts the wheels named by wheelName.
     */
    private var id = 0
    private var rowId = 0

    init {
        // The anonymous TypeToken subclass keeps the nested generic types, so Gson can build typed
        // maps instead of raw ones.
        translations = Gson().fromJson(Util.readString("auto/translation.json"), object : TypeToken<Map<String, Map<String, Translation>>>() {}.type)
        format = Gson().fromJson(Util.readString("auto/format.json", "{}"), object : TypeToken<Map<String, List<Format>>>() {}.type)
        files = mutableMapOf()
    }

    /**
     * Holds one value in four languages. downloadTranslations fills it from spreadsheet columns 0
     * to 3 in the order en, ru, ua, pl.
     */
    private data class Translation(val en: String, val ru: String, val ua: String, val pl: String)

    /**
     * One naming rule: the selector words must all appear in a product name, category is a
     * slash-separated path, and the other fields hold the product-type word for each language.
     * downloadFormat reads it from columns 0 (category), 1 (comma-separated selectors) and 2 to 5
     * (en, ru, ua, pl).
     */
    internal data class Format(
        val selector: Collection<String>,
        val category: String,
        val en: String,
        val ru: String,
        val ua: String,
        val pl: String,
    ) {
        /**
         * Only the four codes used by commonName are accepted; any other code throws.
         */
        operator fun get(lng: String): String {
            return when (lng) {
                "ru" -> ru
                "en" -> en
                "ua" -> ua
                "pl" -> pl
                else -> throw Exception("Lang $lng is not available")
            }
        }
    }

    /**
     * Products are deduplicated by article code, keeping the first occurrence, and rows with a
     * missing or blank code are then dropped.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val brand = "Rigid Industries"
        val type = "LED"
        val file = "rigid/Fog-Rigid"
        var products: Collection<Product> = Util.readProducts("$file.xlsx", true)
            .distinctBy { it.specs["Код артикула"] }
            .filter { !it.specs["Код артикула"].isNullOrBlank() }

        // This shortened brand goes only into names. The full brand is still passed to setBrand.
        // For the brand set above, none of the replacements match, so the value is unchanged.
        val brandName = Util.remove(brand.replace("Amp Research", "AMP").replace("Amp Tires", "AMP"), "Road Wheels")
            .replace("Icon Vehicle Dynamics", "ICON")
            .replace("Anthem Off-Road", "Anthem")
            .replace("DV8 Offroad", "DV8")
            .replace("DV8 Off-Road", "DV8")
            .replace("Baja", "Baja Designs")
            .replace("Method Race Wheels", "Method")
        for (p in products) {
            CarUtil.setBrand(p, brand)
            // The original name moves out of the specs into name, and becomes blank if it is
            // absent.
            p.name = p.specs.remove("original name") ?: ""
            CarUtil.transformCars(p)
            // The filter above ensures the code is present and not blank, so !! does not fail
            // here.
            p.sku = p.specs.remove("Код артикула")!!
            // Throws if the image column is missing. Image entries are split on ';' and blank ones
            // are dropped.
            CarUtil.setCarImages(p, Util.filterNotBlank(p.specs["Изображения товаров"]!!.split(";")))
            CarUtil.setAuto(p, CarUtil.getAuto(p))
            if (!p.specs["Разболтовка"].isNullOrBlank()) {
                // The bolt pattern is split on both '/' and space before being re-joined by
                // CarUtil.
                p.specs["Разболтовка"] = CarUtil.toCarString(p.specs["Разболтовка"]!!.split("/", " "))
            }

            // Names containing "Reverse" get the rear installation side.
            if (p.name.contains("Reverse")) {
                p.specs["Сторона установки"] = "Зад"
            }

            CarUtil.setProductType(p, type)
            // The category is fixed here, before fixLED (called from commonName) can set an exact
            // selector. So a product that only matches through that selector keeps the category
            // "Unknown".
            matchCategory(p, type)
            commonName(p, type, brandName)
        }

        CarUtil.prepare(products)
        val excel = Util.readExcel("rigid_exists.xlsx")
        val sku = excel.getSheetAt(0).rowIterator().asSequence()
        excel.close()
        // Replaces the product list with the ordered list that includes category header rows.
        products = addCategories(products)

        Writer().forCars().writeXlsx("$file-final", products)
    }

    /**
     * Builds wheel names. The coating is used unchanged in every language. Size is "diameter x
     * width". A positive integer offset gains a plus sign, so ET "35" gives "+35" in English and
     * "ET+35" elsewhere, while "-12" gives "ET-12".
     */
    private fun wheelName(product: Product, brand: String) {
        wheel(product)

        val nameRU = "Колесный диск"
        val nameUA = "Диск"
        val nameEN = "Wheel"
        val namePL = "Felgi"

        // All four fields hold the same raw coating value, so writing color.ru back leaves the
        // spec as it was.
        val color = Translation(product.specs["Покрытие"]!!, product.specs["Покрытие"]!!, product.specs["Покрытие"]!!, product.specs["Покрытие"]!!)
        product.specs["Покрытие"] = color.ru


        CarUtil.setProductType(product, "Диск")
        rowId++
        Util.print(rowId)

        val size = "${product.specs["Посадочный диаметр"]!!}x${product.specs["Ширина профиля (дюйм)"]!!}"
        var offset = product.specs["ET"]!!
        // A non-integer offset such as "12.5" parses to null and counts as 0, so it gets no plus
        // sign.
        if ((offset.toIntOrNull() ?: 0) > 0) {
            offset = "+$offset"
        }
        // A blank offset stays blank, so no bare "ET" appears in the name.
        val offsetEU = offset.let{
            if (it.isNotBlank()) "ET$it" else it
        }
        val series = Util.remove(CarUtil.getSeries(product), " (Old School Cap)")

        // The English name starts with brand and sku. The other three start with the type word and
        // end with the sku.
        CarUtil.setNameEN(product, mutableListOf(
            brand,
            product.sku,
            series,
            nameEN,
            color.en,
            size,
            offset,
        ).joinToString(" "))

        CarUtil.setNameRU(product, mutableListOf(
            nameRU,
            brand,
            series,
            color.ru,
            size,
            offsetEU,
            product.sku
        ).joinToString(" "))

        CarUtil.setNameUA(product, mutableListOf(
            nameUA,
            brand,
            series,
            color.ua,
            size,
            offsetEU,
            product.sku
        ).joinToString(" "))

        CarUtil.setNamePL(product, mutableListOf(
            namePL,
            brand,
            series,
            color.pl,
            size,
            offsetEU,
            product.sku
        ).joinToString(" "))
    }

    /**
     * Picks a base name from substrings of the original name. Any name containing "Converter", or
     * containing neither phrase, is treated as a converter. For example, "Tail Light Converter"
     * becomes "Конвертер задних фар" and "Tail Lights Converters".
     */
    private fun lightName(product: Product, brand: String) {
        CarUtil.setProductType(product, "Headlight")
        val productName = product.specs["original name"]!!

        var nameEN: String? = null
        var nameRU: String? = null
        var nameUA: String? = null
        var namePL: String? = null

        // A non-blank series gains "-Series", for example "SR" becomes "SR-Series".
        val series = CarUtil.getSeries(product).let { if (it.isNotBlank()) "$it-Series" else it }

        if (productName.contains("Tail Lights") && !productName.contains("Converter")) {
            nameEN = "LED Tail Lights"
            nameRU = "Комплект задних светодиодных фар"
            nameUA = "Комплект задніх світлодіодних фар"
            namePL = "Komplet tylnych świateł LED"
        } else if (productName.contains("Headlight") && !productName.contains("Converter")) {
            nameEN = "Headlights"
            nameRU = "Комплект передних фар"
            nameUA = "Комплект передніх фар"
            namePL = "Zestaw świateł przednich"
        }
        else {
            nameRU = "Конвертер";
            nameUA = "Конвертер"
            namePL = "Konwerter"

            if (productName.contains("Tail")) {
                nameRU += " задних"
                nameUA += " задніх"
                namePL += " świateł tylnych"
                nameEN = "Tail Lights"

            }
            else {
                nameRU += " передних"
                nameUA += " передніх"
                namePL += " reflektorów"
                nameEN = "Headlights"
            }

            nameRU += " фар"
            nameUA += " фар"
            nameEN += " Converters"
        }

        val auto = CarUtil.getAuto(product)
        // Blank when there is no sub model; otherwise its values are joined with '/'.
        val subModel =
            product.specs["Sub model"]?.let { CarUtil.fromCarString(it)?.joinToString("/") } ?: ""
        val year = CarUtil.getNameYear(CarUtil.getAuto(product))

        // The car part is the car name, sub model and year, joined by spaces.
        val name = Util.print(Util.joinToString(listOf(CarUtil.getNameCar(auto), subModel, year), ' '))

        // English puts brand, sku and series before the type and car. The other languages lead
        // with the type and car and end with brand and sku.
        CarUtil.setNameEN(product, mutableListOf(brand, product.sku, series, nameEN, name)
            .joinToString(" "))

        CarUtil.setNameRU(product, mutableListOf(nameRU, name, series, brand, product.sku)
            .joinToString(" "))

        CarUtil.setNameUA(product, mutableListOf(nameUA, name, series, brand, product.sku)
            .joinToString(" "))

        CarUtil.setNamePL(product, mutableListOf(namePL, name, series, brand, product.sku)
            .joinToString(" "))
    }

    /**
     * Sets the beadlock and dually flags when the series contains those words, ignoring case.
     */
    private fun wheel(p: Product) {
        if (CarUtil.getSeries(p).contains("Beadlock", true)) {
            p.specs["Бедлок"] = "Да"
        }
        if (CarUtil.getSeries(p).contains("Dually", true)) {
            p.specs["Спарка"] = "Да"
        }
    }

    /**
     * The id is incremented before use, so the first file is "arc/1.<ext>". The extension is the
     * text after the URL's last '.', for example "…/img.jpg" gives "arc/1.jpg". A repeated URL
     * returns its first filename without downloading again.
     */
    private fun downloadFile(name: String): String {
        return files.computeIfAbsent(name) {
            val filename = "arc/" + ++id + "." + name.substringAfterLast('.')
            val connect = Util.connect(name).header("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
                .method(Connection.Method.GET)
            Util.download(Util.defaultUserAgent(connect), filename)
            return@computeIfAbsent filename
        }
    }

    /**
     * Rebuilds the format table from the exported workbook. Three named sheets are skipped, and
     * every other sheet becomes the rule list for one type.
     */
    private fun downloadFormat() {
        val book = XSSFWorkbook(Util.connect("https://docs.google.com/spreadsheets/d/FORMAT_SPREADSHEET_ID/export").ignoreContentType(true).execute().bodyStream())

        // A fresh mutable map is needed so the cast below can add to it.
        format = mutableMapOf()
        for (sheet in book.sheetIterator()) {
            if (listOf("Name Format", "Spelling", "Type-Common").contains(sheet.sheetName)) {
                continue
            }
            val list = mutableListOf<Format>()
            for (row in sheet.rowIterator()) {
                // Rows with a blank category are skipped. Selectors are split on commas and
                // trimmed, so "Bar, RGB" becomes ["Bar", "RGB"].
                if (Util.getString(row, 0, "").isBlank()) {
                    continue
                }
                list.add(Format(Util.getString(row, 1).split(",").map { it.trim() }, Util.getString(row, 0), Util.getString(row, 2), Util.getString(row, 3), Util.getString(row, 4), Util.getString(row, 5)))
            }
            (format as MutableMap<String, List<Format>>).put(Util.remove(sheet.sheetName, "Type-"), list)
        }

        // Writes the table to the file that init reads at the next start.
        Util.toJsonAndWriteFile(format, "auto/format.json")
    }

    /**
     * The first row of each sheet is a header and is dropped. The trimmed English value is the
     * key, so a later duplicate row overwrites an earlier one.
     */
    private fun downloadTranslations() {
        val book = XSSFWorkbook(Util.connect("https://docs.google.com/spreadsheets/d/TRANSLATION_SPREADSHEET_ID/export").ignoreContentType(true).execute().bodyStream())

        val translations = mutableMapOf<String, Map<String, Translation>>()
        for (sheet in book.sheetIterator()) {
            val list = mutableMapOf<String, Translation>()
            for (row in sheet.rowIterator().asSequence().drop(1)) {
                list[Util.getString(row, 0).trim()] =
                    Translation(Util.getString(row, 0).trim(), Util.getString(row, 1, "").trim(), Util.getString(row, 2, "").trim(), Util.getString(row, 3, "").trim())
            }
            // A sheet named "A_B" registers the same value map under both spec names "A" and "B".
            for (name in sheet.sheetName.split("_")) {
                translations.put(name, list)
            }
        }

        Util.toJsonAndWriteFile(translations, "auto/translation.json")
    }

    /**
     * Replaces each translatable spec with its Russian value, skipping the spec names listed in
     * except. Blank or missing specs are skipped. A value with no translation is logged and left
     * in English.
     */
    private fun translateSpecs(product: Product, vararg except: String) {
        for ((name, translate) in translations.filterKeys { !except.contains(it) }) {
            val value = (product.specs[name] ?: continue).trim()
            if (value.isBlank()) {
                continue
            }
            if (!translate.containsKey(value)) {
                println("No translation '$name:$value'")
                continue
            }
            product.specs[name] = translate[value]!!.ru
        }
    }

    /**
     * Only light bars that are not mounts get a size. The English form drops the quotes, so `30"`
     * becomes "30 Inch", while the other languages keep the raw size. Throws if the size spec is
     * missing.
     */
    private fun commonNameSpecs(product: Product, _nameEN: String): Translation {
        val nameEN = _nameEN.lowercase(Locale.ROOT)

        if (nameEN.contains("light bar") && !nameEN.contains("mount")) {
            val size = product.specs["Размер фары"]!!
            return Translation("${size.trim('"')} Inch", size, size, size)
        } else {
            return Translation("", "", "", "")
        }
    }

    /**
     * A 404 response leaves the product without notes. Any other HTTP error is rethrown.
     */
    private fun addDV8Notes(product: Product) {
        val doc: Document = try {
            Util.getCached(product.link)
        } catch (e: HttpStatusException) {
            if (e.statusCode == 404) {
                return
            }
            throw e
        }

        // Skips the header row. Each row's cells are joined with spaces and the rows with ", ",
        // then prefixed with "Fitment: " unless the result is blank.
        var fitment = doc.select("div.fitmentAccordion tbody tr")
            .drop(1)
            .map { tr: Element -> tr.children().eachText().joinToString(" ") }
            .joinToString(", ")

        if (fitment.isNotBlank()) {
            fitment = "Fitment: $fitment"
            CarUtil.addNote(product, fitment)
        }

        // The paragraph match ignores case and the "Note:" prefix is stripped from the text. The
        // tech-spec match below is case-sensitive and keeps only the text after the first colon.
        doc.select("div.product-details p")
            .eachText()
            .filter { it.contains("Note:", true) }
            .map { Util.remove(it, "Note:", true).trim().capitalize() }
            .forEach { CarUtil.addNote(product, it) }

        doc.select("div.techSpecAccordion li")
            .eachText()
            .filter { it.contains("Note") }
            .map { it.substringAfter(':').trim() }
            .forEach { CarUtil.addNote(product, it) }
    }

    /**
     * Output order is: the root header, then for each first path segment a "!" header followed by
     * products with no slash, then for each second segment a "!!" header with products that have
     * one slash, then "!!!" headers with products that have two slashes. The number of '!' marks
     * the depth. groupBy keeps first-appearance order, so products with three or more slashes are
     * not emitted.
     */
    private fun addCategories(_list: Collection<Product>): Collection<Product> {
        // Здесь генерируем всё
        val list = ArrayList<Product>()

        // Начальный корень
        list.add(CarUtil.getCategoryProduct("Unsorted Rigid"))

        // Цикл 1-й level
        for ((main, second) in _list.groupBy { it.category.substringBefore('/') }) {

            // Collects one top-level group so it is appended as a block.
            val localList = mutableListOf<Product>()

            // Здесь на уровне мейна-level-a
            localList.add(CarUtil.getCategoryProduct("!$main"))

            // Цикл 2-й level
            localList.addAll(second.filter { Util.count(it.category, '/') == 0 })

            // For "LED/Bars/Curved", the key here is "Bars" and the key in the inner loop is
            // "Curved".
            for (i in second.filter { Util.count(it.category, '/') != 0 }.groupBy { it.category.split('/')[1] }) {
                localList.add(CarUtil.getCategoryProduct("!!" + i.key))

                // Цикл 3-й level
                localList.addAll(i.value.filter { Util.count(it.category, '/') == 1 })

                for (j in i.value.filter { Util.count(it.category, '/') == 2 }.groupBy { it.category.split('/')[2] }) {
                    localList.add(CarUtil.getCategoryProduct("!!!" + j.key))

                    // Цикл 4-й level
                    localList.addAll(j.value.filter { Util.count(it.category, '/') == 2 })
                }
            }


            list.addAll(localList)
        }

        return list
    }

    /**
     * When an exact selector is set, the rule whose selectors joined by ", " equal it is chosen,
     * and first throws if none does. Otherwise the rules are sorted with the given comparator and
     * the first one whose selector words all occur in the name, ignoring case, wins, so the sort
     * order settles overlapping rules.
     */
    private fun matchFormat(product: Product, type: String): Format? {
        if (CarUtil.getExactSelector(product).isNotBlank()) {
            Util.print(CarUtil.getExactSelector(product))
            return format[type]!!.first { it.selector.joinToString(", ") == CarUtil.getExactSelector(product) }
        } else {
            Util.print(product.name)

            return (format[type]!!.sortedWith(NamerMatchFormatInlinedSortedByDescendingClosure()))
                .firstOrNull { Util.containsAll(product.name, it.selector, true) }
                ?: if (defaultSelector.isBlank()) null else format[type]!!.first { it.selector.joinToString(", ") == defaultSelector }
        }
    }

    /**
     * No matching rule gives "Unknown". A product tied to specific cars, meaning the auto list is
     * not empty and not all "all", keeps only the last segment plus "/Наборы", so "Lights/Pods"
     * becomes "Pods/Наборы".
     */
    private fun matchCategory(product: Product, type: String) {
        val selected = matchFormat(product, type)
        product.category = selected?.category ?: "Unknown"

        val allAuto = CarUtil.getAuto(product).all { it == "all" }

        if (CarUtil.getAuto(product).isNotEmpty() && !allAuto) {
            product.category = product.category.substringAfterLast('/') + "/Наборы"
        }

    }

    private fun fixLED(product: Product) {
        var kw = product.specs["Мощность Вт."] ?: ""

        if (kw.isNotBlank()) {
            // Dots and commas are removed before parsing, so "1,200" becomes "1200". An
            // unparseable value becomes blank.
            product.specs["Мощность Вт."] = Util.remove(product.specs["Мощность Вт."]!!, '.', ',').toDoubleOrNull().let { if (it == null) "" else it.toInt().toString() }
        }

        Util.print(product.name)
        // Unmatched "ADAPT " products are forced onto the "Bar, RGB" rule, which the !! below
        // relies on.
        if (matchFormat(product, "LED") == null && product.name.contains("ADAPT ")) {
            CarUtil.setExactSelector(product, "Bar, RGB")
        }
        val format = matchFormat(product, "LED")!!
        // Mount categories return here, leaving both the size and the wiring spec untouched.
        if (format.category.contains("Крепление")) {
            return
        }

        // For bars only the first number is kept, so `30" Single Row` becomes "30". Other lights
        // drop their quotes, drop "Universal", and get a single quote appended.
        if (Util.joinToString(matchFormat(product, "LED")!!.selector).contains("Bar")) {
            product.specs["Размер фары"] = Util.remove((product.specs["Размер фары"] ?: "").trim().substringBefore('"').substringBefore(' '), "Universal")
        } else {
            product.specs["Размер фары"] = Util.remove(Util.remove((product.specs["Размер фары"] ?: "").trim(), '"'), "Universal").let { if (it.isNotBlank()) "$it\"" else it }
        }

        // && binds tighter than ||, so this applies to light bars, or to kits whose names contain
        // "Inch". "SR 20 Inch Light Bar" yields "20".
        if ((product.specs["Размер фары"] ?: "").isBlank() && (product.name.contains("Light Bar") || product.name.contains("Kit") && product.name.contains("Inch"))) {
            product.specs["Размер фары"] = product.name.substringBefore(" Inch").trim().substringAfterLast(' ')
        }

        // Убрать это слово из размера
        product.specs["Размер фары"] = Util.remove(product.specs["Размер фары"] ?: "", "Universal")

        // Final form: spaces, ".0" and quotes are removed, the text is lowercased, and one quote
        // is appended, so "20.0" becomes `20"` and `4 X 6"` becomes `4x6"`.
        if ((product.specs["Размер фары"] ?: "Размер фары").isNotBlank()) {
            product.specs["Размер фары"] =
                Util.remove(product.specs["Размер фары"]!!, " ", ".0", "\"").toLowerCase() + '"'
        }

        // Plain substring replacement; a missing spec becomes "".
        product.specs["Проводка в комплекте"] =
            (product.specs["Проводка в комплекте"] ?: "").replace("Yes", "Да").replace("No", "Нет")
    }

    /**
     * English uses its own word order; the other three languages share the second template. For
     * LED, fixLED runs first, so the size is normalized before it goes into the name.
     */
    private fun commonName(product: Product, type: String, brand: String) {
        val nameENG = "@brand @sku @series @type @backlit @size @beamPattern @auto"
        val nameEURO = "@type @size @beamPattern @auto @series @brand @sku"

        if (type == "LED") {
            fixLED(product)
        }

        // With no matching rule, an empty Format makes the type placeholder resolve to "".
        val match = matchFormat(product, type) ?: Format(listOf(), "", "", "", "", "")

        product.specs["auto"] = Util.remove(product.specs["auto"] ?: "", ';')
        var series = CarUtil.getSeries(product)
        val year = CarUtil.getNameYear(CarUtil.getAuto(product))
        val auto =  CarUtil.getNameCar(CarUtil.getAuto(product))
        // Takes every non-blank spec whose key contains "Sub model" but not "5". Each value is
        // '/'-joined, and the values are joined by spaces. Blank parts leave extra spaces in
        // fullCar.
        val subModel = product.specs.filterKeys { it.contains("Sub model") && !it.contains("5") }
            .filterValues { it.isNotBlank() }
            .values
            .joinToString(" ") { CarUtil.fromCarString(it).joinToString("/") }
        val fullCar = "$auto $subModel $year"
        val beamPattern = product.specs["Тип луча"] ?: ""
        val backlit = product.specs["Backlit Color"] ?: ""

        CarUtil.setNameEN(product, replaceCommonName(match, product, series, fullCar, brand, backlit, beamPattern, nameENG, "en"))

        CarUtil.setNameUA(product, replaceCommonName(match, product, series, fullCar, brand, backlit, beamPattern, nameEURO, "ua"))

        CarUtil.setNamePL(product, replaceCommonName(match, product, series, fullCar, brand, backlit, beamPattern, nameEURO, "pl"))

        CarUtil.setNameRU(product, replaceCommonName(match, product, series, fullCar, brand, backlit, beamPattern, nameEURO, "ru", ))
    }

    /**
     * A rule whose text is "{basename}" makes the name from product.name in a fixed brand-first
     * order, whatever the language.
     */
    private fun replaceCommonName(match: Format, product: Product, series: String, fullCar: String, brand: String, backlit: String, beamPattern: String, template: String, lng: String): String {

        if (match[lng] == "{basename}") {
            return "@brand @sku @series @base @auto"
                .replace("@base", product.name)
                .replace("@sku", product.sku)
                .replace("@series", CarUtil.fromCarString(series).joinToString("/"))
                .replace("@type", match[lng])
                .replace("@auto", fullCar)
                .replace("@brand", brand)
                .replace("@backlit", backlit)
        }

        // Light bars, and products missing length or height, use the headlight size with one
        // quote. Otherwise the size is "LxH" from the two inch specs, with comma decimals
        // converted before parsing.
        var size: String = if (product.name.contains("Light Bar")
            || (product.specs["Length (in.)"] ?: "").isBlank()
            || (product.specs["Height (in.)"] ?: "").isBlank()
        ) {
            Util.remove(product.specs["Размер фары"]!!, '"') + "\""
        } else {
            "${Util.two2Digits(product.specs["Length (in.)"]!!.replace(',', '.').toDouble())}x${Util.two2Digits(product.specs["Height (in.)"]!!.replace(',', '.').toDouble())}\""
        }
        // An empty size would leave a lone quote, so it becomes "".
        if (size == "\"") { size = "" }

        // Placeholders are replaced as plain substrings, and none is a prefix of another. Blank
        // values are not collapsed, so they leave double spaces in the name.
        var res = template
            .replace("@brand", brand)
            .replace("@sku", product.sku)
            .replace("@series", CarUtil.fromCarString(series).joinToString("/"))
            .replace("@type", match[lng])
            .replace("@size", size)
            .replace("@auto", fullCar)
            .replace("@backlit", backlit)

        res = res.replace("@beamPattern", beamPattern)

        return res
    }

}
